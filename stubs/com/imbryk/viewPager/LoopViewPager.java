/*
 * Replacement for the LoopViewPager library's LoopViewPager, written from its callers
 * (TopTeaserAdapter, TopTeaserFragment, PageIndicator): a ViewPager whose pages go on past the
 * last item back to the first and before the first to the last. The adapter it is given is shown
 * LOOPS times in a row, so the pager's positions are raw indexes (position % real count is the
 * item, as TopTeaserAdapter maps them), getAdapter().getCount() is the looped count, and a pager
 * started in the middle (TopTeaserFragment: real count * 1000 / 2) can be swiped far either way.
 */
package com.imbryk.viewPager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LoopViewPager extends ViewPager {

    /** How often the real items are repeated. */
    private static final int LOOPS = 1000;

    private LoopAdapter mLoopAdapter;

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (mLoopAdapter != null) {
            mLoopAdapter.release();
        }
        mLoopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        // The library's pager gives the real adapter from getAdapter and real positions from
        // getCurrentItem; this one gives the looped adapter and raw positions.
        super.setAdapter(mLoopAdapter);
    }

    /**
     * Shows the real adapter LOOPS times and passes the raw positions on to it; its changes are
     * passed on to the pager.
     */
    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter mAdapter;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetChanged();
            }
        };

        LoopAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount() * LOOPS;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mAdapter.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mAdapter.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return mAdapter.getItemPosition(object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mAdapter.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public Parcelable saveState() {
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }
    }
}
