/*
 * Base screen for browsing a UPnP media server's content directory as a folder hierarchy.
 * initDevice, run from onActivityCreated, takes PlayerManager's device, starts a root browse on a
 * background executor and starts a 15 s refresh timer. loadPage issues later browses. Subclasses
 * set latestData from results (VideoListFragment does so from a ServerStatusEvent), and showData
 * promotes it to currentData, the list the adapters render. depth and pathStack track navigation,
 * and loadedNames lets refreshes report newly added entries.
 */
package com.talletia.ifun.activity.module_media;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.base.BaseFragment;
import com.talletia.ifun.im.ThreadManager;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.ScrollTopImageView;
import com.talletia.server.MediaListHolder;
import com.talletia.server.MediaServerManager;
import com.talletia.util.ContentDirectoryBrowser;
import com.talletia.util.DidlUtil;
import com.talletia.util.MediaListItem;
import com.talletia.util.PreferenceStore;
import com.talletia.util.stats.EventReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.item.Item;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * DMS中多媒体的列表界面
 * 进入后会后台查询相应的数据
 *
 * @see VideoListFragment  浏览视频资源
 */
public abstract class DmsMediaListFragment extends BaseFragment implements ImageListContract.Presenter {

    /**
     * depth is the navigation level, 0 at the root. savedScrollY is the offset captured before
     * entering a folder, and navigateBack reapplies it. pushMode is read from the push_mode
     * preference (default 0), and a value of 1 makes subclasses cast instead of playing locally.
     */
    protected int depth, savedScrollY, pushMode;
    //增量更新时用到
    public List<String> loadedNames = new ArrayList<>();

    protected List<MediaListItem> mediaItems = new ArrayList<>();
    public List<Item> items = new ArrayList<>();
    /**
     * currentData is what the adapters render; latestData is the newest result, waiting for
     * showData to promote it.
     */
    public MediaListHolder  currentData    = new MediaListHolder();
    public MediaListHolder  latestData;
    /**
     * Maps each depth to the container id loaded there, so navigateBack can reload the level
     * above.
     */
    public  SparseArray<String> pathStack = new SparseArray<>();

    protected RecyclerView.Adapter adapter;
    protected                              boolean                   loadingEnabled = true;
    protected                              int                       scrollY;
    protected                              ScrollTopImageView        scrollTopImageView;
    protected                              RecyclerView              recyclerView;
    protected                              View                      emptyLayout;
    protected                              ImageView                 loadingImage;
    protected                              LinearLayout              loadingLayout;
    protected                              ContentDirectoryBrowser   mediaLoader;
    protected                              Device                    device;
    public                                 boolean                   isRefreshing;
    private                                Timer                     refreshTimer;
    private                                TimerTask                 refreshTask;

    @Override
    protected com.talletia.ifun.base.mvp.presenter.Presenter createPresenter() {
        return newPresenter();
    }

    protected DmsMediaPresenter newPresenter() {
        return new DmsMediaPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled so its task stops browsing once the fragment is gone, and the
        // EventBus registration from onActivityCreated is undone last.
        stopRefreshTimer();
        if (scrollTopImageView != null) {
            scrollTopImageView.destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_dms_media_list, null, false);
        pushMode = (Integer) PreferenceStore.getInstance().getValue("push_mode", 0);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering before initDevice makes the event handlers live before the first browse is
        // queued.
        EventBus.getDefault().register(this);
        initDevice();
    }

    private void initDevice() {
        device = PlayerManager.getInstance().getDevice();
        // With no device, only the empty layout is shown and neither the browser nor the timer is
        // created, so mediaLoader stays null.
        if (device == null) {
            setEmptyVisible(true);
        } else {
            mediaLoader = new ContentDirectoryBrowser(device, MediaServerManager.getInstance().getUpnpService());
            ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
                @Override
                public void run() {
                    // Browses the root id "0" with the root tag prefix on the PUSH_DB_OPERATOR
                    // pool, off the main thread.
                    mediaLoader.browse("0", false, "root");
                }
            });
            startRefreshTimer();
        }
    }

    private void bindViews(View view) {
        loadingLayout = (LinearLayout) findView(view, R.id.loading_layout);
        loadingImage = (ImageView) findView(view, R.id.loading);
        emptyLayout = findView(view, R.id.frag_dms_media_list_empty_layout);
        scrollTopImageView = (ScrollTopImageView) findView(view, R.id.frag_dms_media_list_ScrollTopImageView);
        recyclerView = (RecyclerView) findView(view, R.id.frag_dms_media_list_recylerview);
        scrollTopImageView.setRecylerView(recyclerView);
        initRecyclerView();
    }

    public  void hideLoading2() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
    }

    public  void showLoading4() {
        loadingLayout.setVisibility(View.VISIBLE);
        ((AnimationDrawable) loadingImage.getDrawable()).start();
    }

    public  void loadPage(final String path, final boolean loadMore) {
        // A fresh page (loadMore false) empties the visible list and shows the spinner first. A
        // load-more keeps the current entries and only queues the browse.
        if (!loadMore) {
            currentData.clear();
            adapter.notifyDataSetChanged();
            showLoading4();
        }
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                // mediaLoader is null when initDevice found no device, and then nothing is
                // browsed.
                if (mediaLoader != null) mediaLoader.browse(path, loadMore, getItemTagPrefix());
            }
        });
    }

    protected void recordLoadedNames(MediaListHolder holder){
        // Replaces the list rather than appending, so afterwards loadedNames holds exactly the
        // toString names of the holder's items.
        loadedNames.clear();
        for (MediaListItem object : holder.getItems()) {
            loadedNames.add(object.toString());
        }
    }


    /**
     * 加载完成
     */
    protected void showData() {
        // parseData runs only when the new data has folders; otherwise whatever a subclass parsed
        // earlier is left as it was.
        currentData = latestData;
        if (!currentData.getFolders().isEmpty()) {
            parseData();
        }
        hideLoading2();
        adapter.notifyDataSetChanged();
        if (currentData.getAll().isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    protected boolean hasNewItems() {
        // Reports new items when the counts differ or, at equal counts, when any latest name is
        // missing from loadedNames. E.g. loaded [A, B] against latest [A, C] gives true, but
        // latest [A, A] against [A, B] gives false, because names are checked in one direction
        // only.
        if (latestData.getItems().size() == loadedNames.size()) {
            for (MediaListItem object : latestData.getItems())
                if (!loadedNames.contains(object.toString())) return true;
            return false;
        }
        return true;
    }

    protected void notifyNewItems(){
        if (loadedNames == null) loadedNames = new ArrayList<>();
        // Each unseen name is quoted and followed by 、, e.g. "C"、"D"、 for two new entries. No
        // toast is shown when every name is known, and loadedNames is refreshed to latestData in
        // both cases.
        StringBuffer sb = new StringBuffer();
        for (MediaListItem item : latestData.getItems()) {
            if (!loadedNames.contains(item.toString()))
                sb.append("\"").append(item.toString()).append("\"、");
        }
        if (!sb.toString().isEmpty())showToast(sb.toString());
        recordLoadedNames(latestData);
    }

    protected void postRefreshEvent() {
        EventBus.getDefault().post(new EventMessage.ScanEvent());
    }

    protected void setEmptyVisible(boolean show) {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void goBack() {
        navigateBack();
    }

    /**
     * Steps up one level. Reaching depth 0 or below posts a BackEvent; deeper levels post a
     * ScanEvent. E.g. depth 2 becomes 1 and reloads pathStack[1], depth 1 becomes 0 and reloads
     * pathStack[0], and depth 0 becomes -1 and loads nothing. The list then jumps to the top and
     * scrolls by savedScrollY, clamped at 0.
     */
    public void navigateBack() {
        ImageLoader.getInstance().stop();
        depth--;
        if (depth <= 0) EventBus.getDefault().post(new EventMessage.BackEvent());
        else postRefreshEvent();
        if (depth >= 0) loadPage(pathStack.get(depth), false);
        recyclerView.scrollToPosition(0);
        recyclerView.scrollBy(0, savedScrollY < 0 ? 0 : savedScrollY);
    }

    public void setPushMode(int pushMode) {
        this.pushMode = pushMode;
        adapter.notifyDataSetChanged();
    }

    public int getDepth() {
        return depth;
    }

    public void enterItem(int position) {
        depth++;
        postRefreshEvent();
        // The id is taken from getItems at this position and stored at the new depth before it is
        // loaded fresh.
        String id = currentData.getItems().get(position).getId();
        pathStack.put(depth, id);
        loadPage(id, false);
    }

    private void refreshDevice() {
        // Runs on the Timer thread every 15 s and sets MediaServerManager.ready from
        // DidlUtil.isTuituPc. It then re-browses the root with loadMore set, bypassing loadPage,
        // so the visible list is not cleared and no spinner is shown.
        if (DidlUtil.isTuituPc(device)) {
            MediaServerManager.getInstance().ready = true;
        } else {
            MediaServerManager.getInstance().ready = false;
        }
        ThreadManager.getInstance().getExecutor(ThreadManager.ThreadPoolType.PUSH_DB_OPERATOR).execute(new Runnable() {
            @Override
            public void run() {
                mediaLoader.browse("0", true, "root");
            }
        });
    }

    private void startRefreshTimer(){
        // The null guard keeps a second call from stacking timers. The first run comes after 15 s,
        // then one every 15 s.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTask = new RefreshTask();
            refreshTimer.schedule(refreshTask, 15000, 15000);
        }
    }

    private void stopRefreshTimer(){
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTask = null;
            refreshTimer = null;
        }
    }

    /**
     * 显示提示内容
     * @param msg
     */
    public abstract void showToast(String msg);

    /**
     * 分析数据data
     */
    public abstract void parseData();

    /**
     *
     * @return 浏览时使用的条目前缀
     */
    protected abstract String getItemTagPrefix();

    /**
     * 初始化 RecyclerView、 Adapter 以及监听器。
     */
    protected abstract void initRecyclerView();

    /**
     * Runs on the main thread and drops all shown data and loadedNames, so the next refresh treats
     * every entry as new.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ClearListEvent event) {
        currentData.clear();
        loadedNames.clear();
        adapter.notifyDataSetChanged();
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ReadyEvent event) {
        hideLoading2();
    }

    /**
     * Priority 10 delivers the event here ahead of lower-priority subscribers. The toast appears
     * only when the server that went offline has the same UDN as PlayerManager's current device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10)
    public void handleMessage(EventMessage.DeviceStateEvent event) {
        Device device = event.getDevice();
        if (!event.getConnected() && DidlUtil.isMediaServer(device)) {
            Device device1 = PlayerManager.getInstance().getDevice();
            if (device1 != null) {
                String udn = DidlUtil.getDeviceUdn(device);
                if (DidlUtil.getDeviceUdn(device1).equals(udn)) {
                    ToastDialogs.showShortToast("当前浏览的设备已掉线");
                }
            }
        }
    }

    /**
     * Maps the player to a push source. dlna_player, and any player that is not a
     * RemoteMediaPlayer, count as local. A RemoteMediaPlayer whose target is an IYWDBContact is
     * remote, and any other target is remoteTribe.
     */
    protected void reportPlayerSource(MyMediaPlayer player) {
        if (player != null) {
            String source = "local";
            if ("dlna_player".equals(player.getPlayerType())) {
                source = "local";
            } else if (player instanceof RemoteMediaPlayer) {
                Object tmpObj = ((RemoteMediaPlayer) player).getTarget();
                if (tmpObj instanceof IYWDBContact) {
                    source = "remote";
                } else {
                    source = "remoteTribe";
                }
            }
            EventReporter.reportPush(source, "Dms");
        }
    }

    class RefreshTask extends TimerTask{
        @Override
        public void run() {
            refreshDevice();
        }
    }
}
