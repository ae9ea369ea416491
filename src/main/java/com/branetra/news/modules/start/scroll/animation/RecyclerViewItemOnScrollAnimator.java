package com.branetra.news.modules.start.scroll.animation;

import android.support.v7.widget.RecyclerView;

/**
 * This interface defines basic routine to perform on scroll item animation.
 *
 * Only the part of the item that is visible on the screen should be animated.
 */
public interface RecyclerViewItemOnScrollAnimator {

  /**
   * Called when a ViewHolder element appears on the screen.
   * Requires to restore all the previous values saved in {@link #onPrepareToAnimateViewHolder} method and apply some animations.
   */
  void onAnimateViewHolder(RecyclerView.ViewHolder holder, int position);

  /**
   * Called when an item disappears from the screen to clear-up the state of an item.
   * Should save all the initial properties that will be needed to restore an object later.
   */
  void onPrepareToAnimateViewHolder(RecyclerView.ViewHolder holder);
}
