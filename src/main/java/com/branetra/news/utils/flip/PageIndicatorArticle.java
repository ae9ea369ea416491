/*
 * Same shape as PageIndicator, but it binds only to a plain ViewPager, optionally at an initial
 * position, with refresh, page selection and listener setters.
 */
package com.branetra.news.utils.flip;

import android.support.v4.view.ViewPager;
import android.view.View;

public interface PageIndicatorArticle extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setOnItemClickedListener(View.OnClickListener listener);
}
