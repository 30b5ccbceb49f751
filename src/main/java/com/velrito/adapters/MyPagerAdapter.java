/*
 * Holds pages built in advance: instantiateItem adds the view at a position to the container and
 * returns that same view as the page key, so isViewFromObject compares by identity and destroyItem
 * removes that view again; titles come from the same index.
 */
package com.velrito.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager over ready-made views, one page per view, each with its title for the tab strip.
 */
public class MyPagerAdapter extends PagerAdapter {

    private List<View> mPages;
    private List<String> mTitles;

    /**
     * Both lists are kept as given; mTitles needs an entry for every position below mPages.size().
     */
    public MyPagerAdapter(List<View> pages, List<String> titles) {
        mPages = pages;
        mTitles = titles;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = mPages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
