/*
 * Builds a discovery screen with two swipeable child pages under a tab strip, plus a publish
 * button that opens the publishing screen for logged-in users and the login screen otherwise.
 * onCreateView first fills the page list, then builds the pager adapter from that list and binds
 * the tab strip, then pads the root below the status bar. initPages must run before initViewPager,
 * because the adapter is built from the list it creates.
 */
package com.talletia.ifun.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talletia.ifun.DiscoveryModual.activity.PublishDynamicActivity;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.adapter.TabPagerAdapter;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class FindFragment extends BaseFragment {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private List<Fragment> pages;
    private RelativeLayout rootLayout;
    private ImageView publishImage;

    @Override
    protected String getPageName() {
        return "发现模块Fragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find, container,
                false);
        initPages();
        initViewPager(rootView);
        setupStatusBarPadding(rootView);
        return rootView;
    }

    /**
     * Uses the reported status bar height, and falls back to 25 dp converted to pixels when the
     * reported value is zero or less. The padding is applied, and rootLayout assigned, only on
     * KitKat and later, so rootLayout stays null on older releases.
     */
    private void setupStatusBarPadding(View rootView) {
        int paddingTop = CommonUtils.getStatusBarHeight(getContext());
        if (paddingTop <= 0) {
            paddingTop = CommonUtils.dpToPx(getContext(), 25.0F);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootLayout = (RelativeLayout) findView(rootView, R.id.fragment_find_root);
            rootLayout.setPadding(0, paddingTop, 0, 0);
        }
    }

    /**
     * A fresh list of new child fragments is built on every onCreateView call. List order is the
     * order handed to the adapter: the hot page first, then the focus page.
     */
    private void initPages() {
        HotFragment hotFragment = new HotFragment();
        FocusFragment focusFragment = new FocusFragment();

        pages = new ArrayList<Fragment>();
        pages.add(hotFragment);
        pages.add(focusFragment);
    }

    private void initViewPager(View rootView) {
        publishImage = (ImageView) rootView.findViewById(R.id.fragment_find_publish_image);
        publishImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is checked at tap time rather than when the view is built, so
                // logging in or out later changes where the button leads.
                if (UserManager.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getContext(), PublishDynamicActivity.class));
                } else {
                    startActivity(new Intent(getContext(), LoginNewActivity.class));
                }
            }
        });
        tabStrip = (PagerSlidingTabStrip) findView(rootView, R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.fragment_find_vp_content);
        // Uses getChildFragmentManager for the nested pages.
        TabPagerAdapter contentPagerAdapter = new TabPagerAdapter(this.getChildFragmentManager(), pages);
        viewPager.setAdapter(contentPagerAdapter);
        // The tab strip is bound only after the pager already has its adapter.
        tabStrip.setViewPager(viewPager);
    }

}
