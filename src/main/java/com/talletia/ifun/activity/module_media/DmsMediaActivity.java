/*
 * Hosts three swipeable tabs, for image, video and audio in that order, each backed by a
 * DmsMediaListFragment, for media browsed on a DMS device. On a ServerUpdateEvent, the server's
 * containers are sorted into three events by keywords in their names and posted on EventBus, while
 * an empty server posts a ReadyEvent instead. Scan, retry and back events switch between tab mode
 * and a mode that hides the tabs and shows the push-mode toggle. The toggle's choice is copied to
 * every fragment. Back presses are routed to the fragment on the current page.
 */
package com.talletia.ifun.activity.module_media;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseViewActivity;
import com.talletia.ifun.adapter.TabFragmentAdapter;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.listener.EmptyPageChangeListener;
import com.talletia.ifun.view.CommonTitleView;
import com.talletia.ifun.view.ModeToggle;
import com.talletia.ifun.view.NoScrollViewPager;
import com.talletia.ifun.view.PagerSlidingTabStrip;
import com.talletia.server.MediaListHolder;
import com.talletia.util.BitmapCache;
import com.talletia.util.MediaListItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备媒体 主页面
 */
public class DmsMediaActivity extends BaseViewActivity implements DmsMediaContract.View {

    /**
     * These titles line up by index with the fragments added in initTabFragments, and
     * adjustTabPadding measures exactly these three.
     */
    private final String[] tabTitles = {"投照片", "投视频", "投音乐"};

    private List<DmsMediaListFragment> fragments = new ArrayList<>();
    private TabFragmentAdapter<DmsMediaListFragment> pagerAdapter;
    private NoScrollViewPager viewPager;
    private CommonTitleView titleView;
    private PagerSlidingTabStrip tabStrip;
    private ModeToggle modeToggle;

    /**
     * Index of the selected page; the tab strip listener updates it, and goBack uses it to pick
     * the fragment.
     */
    private int currentPage;

    @Override protected Presenter createPresenter() {
        return createDmsPresenter();
    }

    protected DmsDevicePresenter createDmsPresenter() {
        return new DmsDevicePresenter();
    }

    @Override protected String getPageName() {
        return "Dms设备媒体列表";
    }

    @Override public void onStop() {
        super.onStop();
        // Both image caches are dropped whenever the activity stops, in addition to the per-page
        // clearing in the page listener.
        BitmapCache.getInstance().clearCache();
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dms_media);

        // Fragments must exist before initViews, which sets the pager's offscreen limit from their
        // count and builds the adapter from them.
        initTabFragments();
        initViews();
        bindListeners();
        EventBus.getDefault().register(this);
    }

    /**
     * Matched as substrings against the lowercased container name. Video is tested before audio
     * and image, so the first list with a hit wins.
     */
    private String[] videoKeywords = {"video", "movie", "电影", "电视", "动画", "视频", "动漫"};
    private String[] audioKeywords = {"audio", "music", "album", "音乐", "音频"};
    private String[] imageKeywords = {"image", "photo", "pic", "相册", "图片", "照片", "camera"};

    /**
     * Rebuilt on each distributeMedia call, so each post carries only the latest server's
     * containers; the event classes pair with video, audio and image as written.
     */
    private EventMessage.PlaybackEvent videoEvent;
    private EventMessage.MuteEvent audioEvent;
    private EventMessage.NetworkEvent imageEvent;

    @Subscribe(threadMode = ThreadMode.MAIN) public void handleMessage(EventMessage.ServerUpdateEvent event) {
        MediaListHolder holder = event.getServer();
        // A holder with no entries posts a ReadyEvent rather than three empty media events.
        if (!holder.getAll().isEmpty()) {
            distributeMedia(event.success, holder);
        } else {
            EventBus.getDefault().post(new EventMessage.ReadyEvent());
        }
    }

    /**
     * Non-container entries are skipped, and a container matching no list is dropped. Example: a
     * container named Music Videos lowercases to music videos, which contains video, so it goes to
     * videoEvent even though music also matches.
     */
    public void distributeMedia(boolean success, MediaListHolder holder) {
        videoEvent = new EventMessage.PlaybackEvent(success);
        audioEvent = new EventMessage.MuteEvent(success);
        imageEvent = new EventMessage.NetworkEvent(success);

        for (MediaListItem item : holder.getAll()) {
            String type = item.toString().toLowerCase();
            if (item.getIsContainer()) {
                if (containsVideoKeyword(type)) {
                    videoEvent.add(item);
                } else if (containsAudioKeyword(type)) {
                    audioEvent.add(item);
                } else if (containsImageKeyword(type)) {
                    imageEvent.add(item);
                }
            }
        }

        postMediaEvents();
    }

    /**
     * Posts in image, video, audio order, the same order as the tabs.
     */
    private void postMediaEvents() {
        EventBus.getDefault().post(imageEvent);
        EventBus.getDefault().post(videoEvent);
        EventBus.getDefault().post(audioEvent);
    }

    /**
     * A plain substring test, so short keys such as pic or album also match inside longer words.
     */
    public boolean containsVideoKeyword(String string) {
        boolean exist = false;
        for (String key : videoKeywords) {
            if (string.contains(key)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    public boolean containsAudioKeyword(String string) {
        boolean exist = false;
        for (String key : audioKeywords) {
            if (string.contains(key)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    public boolean containsImageKeyword(String string) {
        boolean exist = false;
        for (String key : imageKeywords) {
            if (string.contains(key)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void handleMessage(EventMessage.ScanEvent event) {
        // A ScanEvent enters the non-tab mode; RetryEvent and BackEvent return to tab mode.
        switchMode(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void handleMessage(EventMessage.RetryEvent event) {
        switchMode(true);
    }

    /** A list that went back to its top posts a BackEvent: the tabs show again. */
    @Subscribe(threadMode = ThreadMode.MAIN) public void handleMessage(EventMessage.BackEvent event) {
        switchMode(true);
    }

    private void initTabFragments() {
        fragments.add(new DmsImageFragment());
        fragments.add(new VideoListFragment());
        fragments.add(new DmsAudioFragment());
    }

    private void initViews() {
        titleView = (CommonTitleView) findViewOf(R.id.act_dms_media_title);
        modeToggle = (ModeToggle) findViewOf(R.id.act_dms_media_toggle);
        tabStrip = (PagerSlidingTabStrip) findViewOf(R.id.act_dms_media_tabs);
        viewPager = (NoScrollViewPager) findViewOf(R.id.act_dms_media_pager);

        viewPager.setCanScroll(true);
        // Keeps every page alive off screen, so switching tabs does not recreate the three
        // fragments.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        pagerAdapter = new TabFragmentAdapter<>(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);

        adjustTabPadding(tabStrip);
    }

    /**
     * Assumes the strip's first child is the ViewGroup of tab views, and measures all three titles
     * with the first tab's paint. The leftover width is split over four gaps. If a gap is under 50
     * dp, 100 dp is reserved and the rest is halved, with a floor of 0. At 3 px per dp, a 1080 px
     * screen with 300 px of text gives 195, so each side gets 97; a 720 px screen with 500 px of
     * text gives 55, then -40, so 0.
     */
    private void adjustTabPadding(PagerSlidingTabStrip tabStrip) {
        ViewGroup tabsContainerLayout = (ViewGroup) tabStrip.getChildAt(0);
        View firstTab = tabsContainerLayout.getChildCount() > 0 ? tabsContainerLayout.getChildAt(0) : null;

        if (firstTab != null && firstTab instanceof TextView) {
            TextView tabTextView = (TextView) firstTab;

            float tabsTextSumWidth = tabTextView.getPaint().measureText(tabTitles[0] + tabTitles[1] + tabTitles[2]);
            int screenWidth = CommonUtils.getScreenWidth(this);
            float remainingSpace = (float) screenWidth - tabsTextSumWidth;
            float individualPadding = remainingSpace / (float) (tabTitles.length + 1);
            if (individualPadding < CommonUtils.dpToPx((Context) this, 50)) {
                individualPadding = (screenWidth - tabsTextSumWidth - CommonUtils.dpToPx((Context) this, 100)) / 2.0F;
                if (individualPadding < 0) {
                    individualPadding = 0F;
                }
            }

            // The cast binds before the division, so the padding is truncated to whole pixels and
            // then halved by integer division.
            tabStrip.setTabPaddingLeftRight((int) individualPadding / 2);
        }
    }

    private void bindListeners() {
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        tabStrip.setOnPageChangeListener(new EmptyPageChangeListener() {
            @Override public void onPageSelected(int position) {
                currentPage = position;
                /* 图片页释放BitmapCache缓存，其他页释放ImageLoader缓存 */
                if (position == 0) {
                    BitmapCache.getInstance().clearCache();
                } else {
                    ImageLoader.getInstance().clearMemoryCache();
                }
            }
        });

        /* 监听推送方式的改变 */
        modeToggle.setOnModeCheckListener(new ModeToggle.OnModeCheckListener() {
            @Override public void onModeChecked(int mode) {
                // The chosen mode goes to every fragment, not only the visible one.
                for (DmsMediaListFragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.setPushMode(mode);
                    }
                }
            }
        });
    }

	/**
	 * Routed through goBack so a nested fragment steps up one level instead of leaving the
	 * activity.
	 */
	@Override public void onBackPressed() {
    	goBack();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /** 处理返回事件：当前页面处于顶层时退出，否则返回上一级.  */
    protected void goBack() {
		// fragments is filled once in onCreate with three entries, so page positions 0 to 2 always
		// index it.
		DmsMediaListFragment fragment = fragments.get(currentPage);
    	
    	if (fragment != null) {
    		if (fragment.getDepth() == 0) {
        		dismissDialog();
        	} else {
        		fragment.goBack();
        	}
        }else {
        	dismissDialog();
        }
    }
    
	// 切换ViewPager的滑动以及标签栏和模式切换的显示
    public void switchMode(boolean canScroll) {
    	// The tab strip and the mode toggle are always shown opposite each other: true shows the
    	// tabs and allows swiping, false hides the tabs and shows the toggle.
    	viewPager.setCanScroll(canScroll);
    	tabStrip.setVisibility(canScroll ? View.VISIBLE : View.GONE);
    	modeToggle.setVisibility(canScroll ? View.GONE : View.VISIBLE);
    }

}
