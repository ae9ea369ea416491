package com.branetra.news.modules.start.scroll.animation;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lets the tiles of a RecyclerView slide in and fade in when they first appear while the user
 * scrolls down. Tiles bound again, or bound while scrolling up, are shown at once. runWait pauses
 * the animation for a short time, so a full rebind (for example when the edit mode changes) does
 * not animate every visible tile.
 */
public class RecyclerViewScrollAnimator implements RecyclerViewItemOnScrollAnimator {

    private static final long ANIMATION_DURATION_MS = 300;
    private static final long WAIT_MS = 500;

    private final RecyclerView mRecyclerView;

    /**
     * Highest adapter position that has been animated; lower positions are not animated again.
     */
    private int mLastAnimatedPosition = -1;
    private boolean mScrollingUp = false;
    private long mWaitUntil = 0;

    public RecyclerViewScrollAnimator(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A call with dy 0 keeps the last direction, so a pass without movement does not
                // count as scrolling down.
                if (dy != 0) {
                    mScrollingUp = dy < 0;
                }
            }
        });
    }

    /**
     * No tile is animated during the next WAIT_MS milliseconds.
     */
    public void runWait() {
        mWaitUntil = SystemClock.uptimeMillis() + WAIT_MS;
    }

    @Override
    public void onAnimateViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reset first, so a recycled view that returns early below is still shown in place at full
        // alpha.
        onPrepareToAnimateViewHolder(holder);

        boolean waiting = SystemClock.uptimeMillis() < mWaitUntil;
        // Any of these shows the tile at once. Positions up to mLastAnimatedPosition were already
        // seen.
        if (waiting || mScrollingUp || position <= mLastAnimatedPosition) {
            return;
        }
        mLastAnimatedPosition = position;

        View view = holder.itemView;
        // A quarter of the list height, e.g. 200 px for an 800 px list. Before the list is laid
        // out its height is 0, so a fixed 100 px is used.
        float offset = mRecyclerView.getHeight() > 0 ? mRecyclerView.getHeight() / 4f : 100f;
        view.setTranslationY(offset);
        view.setAlpha(0f);
        view.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(ANIMATION_DURATION_MS)
                .start();
    }

    /**
     * Stops a running animation and puts the view back in its resting state, since recycled views
     * may still carry the values of an animation.
     */
    @Override
    public void onPrepareToAnimateViewHolder(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        view.animate().cancel();
        view.setTranslationY(0f);
        view.setAlpha(1f);
    }
}
