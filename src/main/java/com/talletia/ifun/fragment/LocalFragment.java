package com.talletia.ifun.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.TabFragmentAdapter;
import com.talletia.ifun.fragment.local.AudioContainerFragment;
import com.talletia.ifun.fragment.local.ImageContainerFragment;
import com.talletia.ifun.fragment.local.LocalVideoContainerFragment;
import com.talletia.ifun.fragment.local.SwitchFragment;
import com.talletia.ifun.view.NoScrollViewPager;
import com.talletia.ifun.view.PagerSlidingTabStrip;
import com.talletia.util.BitmapCache;
import com.talletia.util.LocalFragmentInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * This class is used for displaying different kinds of medias.
 */
@Deprecated
public class LocalFragment extends Fragment implements
		ViewPager.OnPageChangeListener {

	private final String[] tabTitles = {"图片", "视频" ,"音乐", "        "};

	private List<BaseFragment> fragmentList;
	private TabFragmentAdapter<BaseFragment> pagerAdapter;
	private int currentPosition;

	private NoScrollViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private LocalFragmentInfo fragmentInfo;
	private ImageView otherTabIcon;
	private View otherTabLine;

	private int otherTabMarginLeft;
	private int otherTabMarginTop;

	View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentList = new ArrayList<BaseFragment>();
		fragmentList.add(new ImageContainerFragment());
		fragmentList.add(new LocalVideoContainerFragment());
		fragmentList.add(new AudioContainerFragment());
		fragmentList.add(new OtherFragment());
		fragmentInfo = new LocalFragmentInfo(0, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.local_fragment, container,
					false);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
		otherTabIcon = (ImageView) rootView
				.findViewById(R.id.frag_local_iv_other_tab);

		otherTabIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fragmentList.size() > 0) {
					viewPager.setCurrentItem(fragmentList.size() - 1);
				}
			}
		});

		if (savedInstanceState != null) {
			otherTabMarginLeft = savedInstanceState.getInt("otherTabMaginLeft",
					otherTabMarginLeft);
			otherTabMarginTop = savedInstanceState.getInt("otherTabMaginTop",
					otherTabMarginTop);
			setOtherTabMargin(otherTabMarginLeft, otherTabMarginTop);
		} else {
			tabStrip.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							try {
								ViewGroup tabContainer = (ViewGroup) tabStrip
										.getChildAt(0);
								View lastTab = tabContainer
										.getChildAt(tabContainer
												.getChildCount() - 1);
								int[] location = new int[2];
								lastTab.getLocationOnScreen(location);
								int left = location[0] + lastTab.getWidth() / 2;
								otherTabMarginLeft = left
										- otherTabIcon.getWidth() / 2;
								otherTabMarginTop = lastTab.getHeight() / 2
										- otherTabIcon.getHeight() / 2;
								setOtherTabMargin(otherTabMarginLeft,
										otherTabMarginTop);
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
									tabStrip.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								} else {
									tabStrip.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}

		otherTabLine = rootView.findViewById(R.id.frag_local_iv_other_v_line);

		viewPager = (NoScrollViewPager) rootView.findViewById(R.id.pager);
		viewPager.setCanScroll(true);

		return rootView;

	}

	private void setOtherTabMargin(int left, int top) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) otherTabIcon
				.getLayoutParams();
		layoutParams.leftMargin = left;
		layoutParams.topMargin = top;
		otherTabIcon.setLayoutParams(layoutParams);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("otherTabMaginLeft", otherTabMarginLeft);
		outState.putInt("otherTabMaginTop", otherTabMarginTop);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pagerAdapter = new TabFragmentAdapter<BaseFragment>(
				getChildFragmentManager(), fragmentList, tabTitles);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(3);

		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());

		viewPager.setPageMargin(pageMargin);

		tabStrip.setViewPager(viewPager);

		tabStrip.setOnPageChangeListener(this);
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int index) {
		if (fragmentList.size() > 0) {
			otherTabIcon.setSelected(index == fragmentList.size() - 1);
		}
		fragmentInfo.setCurFragmentId(index);
		BaseFragment baseItemFragment = fragmentList.get(index);
		if (baseItemFragment instanceof MediaListFragment) {
			fragmentInfo
					.setCurFragmentLevel(((MediaListFragment) baseItemFragment)
							.getDepth());
		} else {
			fragmentInfo.setCurFragmentLevel(1);
		}
		EventBus.getDefault().post(fragmentInfo);
		currentPosition = index;

		// 清除缓存
		if (index == 0) {
			BitmapCache.getInstance().clearCache();
		} else {
			ImageLoader.getInstance().clearMemoryCache();
		}
	}

	public LocalFragmentInfo getLocalFragmentInfo() {

		try {
			BaseFragment baseItemFragment = fragmentList.get(currentPosition);
			if (baseItemFragment instanceof MediaListFragment) {
				fragmentInfo
						.setCurFragmentLevel(((MediaListFragment) baseItemFragment)
								.getDepth());
			} else if (baseItemFragment instanceof SwitchFragment) {
				fragmentInfo
						.setCurFragmentLevel(((SwitchFragment) baseItemFragment)
								.getViewMode());
			} else {
				fragmentInfo.setCurFragmentLevel(1);
			}
		} catch (Exception e) {
			MobclickAgent.reportError(
					LocalFragment.this.getActivity(),
					"getLocalFragmentInfo Exception:" + e.getMessage()
							+ "  mFragmentList："
							+ (fragmentList == null ? "空" : "非空"));
		}

		return fragmentInfo;
	}

	public void setScrollEnabled(boolean enabled) {
		viewPager.setCanScroll(enabled);
	}

	public void setTabsVisible(boolean isVisible) {
		tabStrip.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		otherTabIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		otherTabLine.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

}
