/*
 * Supplies pages to a ViewPager from a fixed list of fragments, one page per list entry in list
 * order.
 */
package com.example.zuizhongban.util;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主界面底部标签对应的页面适配器
 */
public class TabViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments;

    public TabViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        // With this behaviour only the page on screen is moved to RESUMED; pages off screen stay
        // at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the list's own instance, so each position needs its own fragment object.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
