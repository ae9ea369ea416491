/*
 * Shows a spinning action view on a menu item while a refresh runs. onRefreshStarted installs a
 * layout and starts an endlessly repeating rotation. onRefreshDone only clears the flag; the
 * animation listener removes the spinner at the next repeat boundary, so the current turn finishes
 * first. The in-progress flag is static, shared by all instances and reset by every constructor.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.branetra.news.R;

public class RefreshManager {

    private final MenuItem mRefreshItem;
    private final Animation mRotationAnimation;
    /**
     * Static, so a refresh started through one instance blocks onRefreshStarted on every other
     * instance.
     */
    private static boolean IS_REFRESH_IN_PROGRESS;

    public RefreshManager(Context context, final MenuItem refreshItem) {
        mRefreshItem = refreshItem;

        mRotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        mRotationAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // The flag is checked once per cycle, so the spinner stops at most one rotation
                // after onRefreshDone.
                if (!IS_REFRESH_IN_PROGRESS) {
                    stopAnimation();
                }
            }
        });
        // Building a new manager clears a flag that another instance may have set.
        IS_REFRESH_IN_PROGRESS = false;
        mRotationAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void onRefreshStarted() {
        // A repeated start is ignored while a refresh is marked in progress.
        if (IS_REFRESH_IN_PROGRESS) {
            return;
        }

        IS_REFRESH_IN_PROGRESS = true;
        // Removes any action view left over from an earlier refresh before the new one is
        // installed.
        stopAnimation();
        MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_action_view);

        View iv = mRefreshItem.getActionView();
        if (iv != null) {
            iv.setVisibility(View.VISIBLE);
            iv.startAnimation(mRotationAnimation);
        }
    }

    public void onRefreshDone() {
        IS_REFRESH_IN_PROGRESS = false;
    }

    /**
     * Stops the spinner at once without touching the flag; it returns early when the item has no
     * action view.
     */
    public void stopAnimation() {
        View iv = mRefreshItem.getActionView();
        if (iv == null) {
            return;
        }

        iv.clearAnimation();
        iv.setVisibility(View.GONE);
        MenuItemCompat.setActionView(mRefreshItem, null);
    }
}
