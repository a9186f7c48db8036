package com.talletia.ifun.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves a fixed list of Fragments to a ViewPager, one per page, through FragmentPagerAdapter. The
 * first two pages get titles from a built-in pair of labels.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * There are only two titles, so pages beyond index 1 take their title from the superclass.
     */
    private final String[] titles = { "热门", "关注" };
    List<Fragment> fragments;
    public TabPagerAdapter(final FragmentManager fm,List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Positions 0 and 1 get fixed labels, and anything higher falls back to the base
        // PagerAdapter, which returns null.
        return position < titles.length ? titles[position] : super.getPageTitle(position);
    }

    @Override public Fragment getItem(final int position) {
        return fragments.get(position);
    }

    @Override public int getCount() {
        // A null fragment list gives zero pages.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public int getItemPosition(final Object object) {
        // Delegates to the default, which reports each page's position as unchanged.
        return super.getItemPosition(object);
    }
}
