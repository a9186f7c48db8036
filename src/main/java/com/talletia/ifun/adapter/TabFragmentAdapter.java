/*
 * Supplies a ViewPager with a fixed list of fragments and optional tab titles, both looked up by
 * page index.
 */
package com.talletia.ifun.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabFragmentAdapter<T extends Fragment> extends FragmentPagerAdapter
{
    private List<T> fragments;
    private String[] titles;

    public TabFragmentAdapter(FragmentManager fm, List<T> fragments, String[] titles)
    {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int i)
    {
        return fragments == null ? null : fragments.get(i);
    }

    @Override
    public int getCount()
    {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Falls back to the superclass title when titles is null or shorter than the page count.
        // For example, 3 titles with 4 fragments leave page 3 to the default.
        return titles != null && titles.length > position ? titles[position] : super.getPageTitle(position);
    }
}
