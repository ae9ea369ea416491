/*
 * Replacement for the flipview library's FlipView, written from its callers (StartFlipFragment,
 * DragContainer): a ViewGroup that shows its adapter's pages one at a time, flips to the next or
 * previous page on a vertical swipe and on flipTo/smoothFlipTo, and reports each flip and each
 * swipe past the first or last page to its listeners. No 3D flip animation: the new page slides in.
 */
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.branetra.news.R;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);
    }

    public interface OnOverFlipListener {
        void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious,
                        float overFlipDistance, float flipDistancePerPage);
    }

    private static final int SLIDE_DURATION = 250;

    private ListAdapter mAdapter;
    private int mCurrentPage = 0;
    private View mCurrentPageView;
    private View mEmptyView;

    private OnFlipListener mOnFlipListener;
    private OnOverFlipListener mOnOverFlipListener;
    private OverFlipMode mOverFlipMode = OverFlipMode.GLOW;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping = false;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets the pages to show; null removes them, and then the empty view is shown. The current
     * page is kept if the new adapter still has it, else it moves to the last page.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        dataSetChanged();
    }

    public int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void flipTo(int page) {
        showPage(page, false);
    }

    public void smoothFlipTo(int page) {
        showPage(page, true);
    }

    /**
     * Peeking at the next page belongs to the flip animation, which this FlipView does not have,
     * so there is nothing to switch.
     */
    public void peakNext(boolean peak) {
    }

    public void setOverFlipMode(OverFlipMode overFlipMode) {
        // The mode is only handed on to the OnOverFlipListener and no edge glow is drawn, unlike
        // the library's GLOW.
        mOverFlipMode = overFlipMode;
    }

    public void setOnFlipListener(OnFlipListener onFlipListener) {
        mOnFlipListener = onFlipListener;
    }

    public void setOnOverFlipListener(OnOverFlipListener onOverFlipListener) {
        mOnOverFlipListener = onOverFlipListener;
    }

    /**
     * The empty view is shown instead of this view while there are no pages.
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    private void dataSetChanged() {
        int count = getPageCount();
        int page = Math.max(0, Math.min(mCurrentPage, count - 1));
        boolean pageChanged = page != mCurrentPage;
        mCurrentPage = page;
        setPageView(count > 0 ? mAdapter.getView(page, null, this) : null);
        updateEmptyView();
        if (pageChanged && count > 0) {
            notifyFlipped();
        }
    }

    private void showPage(int page, boolean animate) {
        int count = getPageCount();
        if (page < 0 || page >= count || page == mCurrentPage) {
            return;
        }
        boolean forward = page > mCurrentPage;
        mCurrentPage = page;
        // Every page view is built anew with a null convertView, so nothing is recycled, unlike
        // the flipview library, which reuses page views.
        View pageView = mAdapter.getView(page, null, this);
        setPageView(pageView);
        if (animate && pageView != null) {
            // The new page slides in from below when flipping forward, from above when back.
            Animation slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, forward ? 1 : -1, Animation.RELATIVE_TO_SELF, 0);
            slide.setDuration(SLIDE_DURATION);
            pageView.startAnimation(slide);
        }
        notifyFlipped();
    }

    /**
     * The shown page is the only child. It carries the currentFlipView tag, by which the
     * DragContainer finds the current page among a FlipView's children.
     */
    private void setPageView(View pageView) {
        if (mCurrentPageView != null) {
            mCurrentPageView.setTag(R.id.currentFlipView, false);
        }
        removeAllViews();
        mCurrentPageView = pageView;
        if (pageView != null) {
            pageView.setTag(R.id.currentFlipView, true);
            addView(pageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void updateEmptyView() {
        if (mEmptyView == null) {
            return;
        }
        boolean empty = getPageCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void notifyFlipped() {
        if (mOnFlipListener != null) {
            mOnFlipListener.onFlippedToPage(this, mCurrentPage, mAdapter.getItemId(mCurrentPage));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkSwipeStart(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taken so the rest of the gesture arrives here when no page view wants it.
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkSwipeStart(ev)) {
                    reportOverFlip(ev.getY() - mDownY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    endSwipe(ev.getY() - mDownY);
                }
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
    }

    /**
     * A gesture becomes a swipe once it has moved past the touch slop, more vertically than
     * horizontally, so taps and horizontal swipes stay with the page views.
     */
    private boolean checkSwipeStart(MotionEvent ev) {
        if (!mSwiping) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            mSwiping = Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx);
        }
        return mSwiping;
    }

    /**
     * dy < 0 (finger moved up) asks for the next page, dy > 0 for the previous one.
     */
    private void reportOverFlip(float dy) {
        boolean previous = dy > 0;
        boolean overFlipping = previous ? mCurrentPage == 0 : mCurrentPage >= getPageCount() - 1;
        if (overFlipping && mOnOverFlipListener != null) {
            mOnOverFlipListener.onOverFlip(this, mOverFlipMode, previous, Math.abs(dy), getHeight());
        }
    }

    /**
     * A swipe over more than an eighth of the height flips one page.
     */
    private void endSwipe(float dy) {
        if (Math.abs(dy) < Math.max(mTouchSlop, getHeight() / 8f)) {
            return;
        }
        smoothFlipTo(dy < 0 ? mCurrentPage + 1 : mCurrentPage - 1);
    }
}
