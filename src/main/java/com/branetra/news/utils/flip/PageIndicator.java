/*
 * Contract for a page-change listener that binds to a ViewPager or a LoopViewPager, optionally at
 * a starting position. It can also be refreshed, moved to a page, and given page-change and click
 * listeners.
 */
package com.branetra.news.utils.flip;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.imbryk.viewPager.LoopViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(LoopViewPager view);

    void setViewPager(LoopViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setOnItemClickedListener(View.OnClickListener listener);
}
