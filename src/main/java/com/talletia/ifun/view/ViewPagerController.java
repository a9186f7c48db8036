package com.talletia.ifun.view;

import android.support.v4.view.ViewPager;

/**
 * Extends OnPageChangeListener, so every implementation must also handle the page scroll,
 * selection and scroll-state callbacks.
 */
public interface ViewPagerController extends ViewPager.OnPageChangeListener {

    /**
     * Bind to a ViewPager.
     *
     * @param pager The ViewPager instance
     */
    void setViewPager(ViewPager pager);

    /**
     * Bind to a ViewPager.
     *
     * @param pager The ViewPager instance
     */
    void setViewPager(ViewPager pager, int initCount);

    /**
     * Set a page change listener.
     *
     * @param listener The page change listener.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Set the current page.
     *
     * @param item Item index to select
     */
    void setCurrentItem(int item);


    /**
     * Notify that the dataset has changed.
     */
    void notifyDataSetChanged();

}
