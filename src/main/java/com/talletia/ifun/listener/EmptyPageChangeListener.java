/*
 * Implements all three ViewPager.OnPageChangeListener callbacks as empty methods, so a subclass
 * can override only the page events it handles.
 */
package com.talletia.ifun.listener;

import android.support.v4.view.ViewPager;

/**
 * 页面切换监听器空实现
 */

public class EmptyPageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
