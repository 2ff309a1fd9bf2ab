package com.zalretro.little_elephant.view;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments. It uses the legacy behaviour that calls
 * setUserVisibleHint on page changes (true for the shown page, false for the others), which is
 * what BaseLazyFragment's lazy loading and visibility callbacks are driven by.
 */
public class PublicFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    /**
     * The list is read on every call, not copied. Fragments are added once per position and kept
     * by the FragmentManager afterwards.
     */
    @SuppressWarnings("deprecation")
    public PublicFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }
}
