/*
 * Moves a ViewPager forward one page every eight seconds after a nine-second start delay, and
 * wraps from the last page back to the first. The Timer runs the task on its own thread, and the
 * task only posts the page change to a Handler. That Handler is created on the calling thread,
 * which therefore needs a Looper and is where setCurrentItem runs.
 */
package com.branetra.news.modules.article.media.gallery;

import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.branetra.news.utils.log.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SwipeTimer {
    private static final String TAG = "SwipeTimer";

    public static TimerTask initAutoSwipeTimer(ViewPager pager, Timer timer, TimerTask... previousTasks) {
        return initScheduler(pager, 9000, timer, previousTasks);
    }

    private static TimerTask initScheduler(final ViewPager pager, int initialDelay, Timer timer, TimerTask... previousTasks) {
        // The last index is fixed when scheduling. With 5 pages it is 4, so page 4 steps to 0 and
        // every other page steps to the next one.
        final int max = pager.getAdapter().getCount() - 1;

        final Runnable update = new Runnable() {
            @Override
            public void run() {
                try {
                    int page = pager.getCurrentItem();
                    if (page == max) {
                        page = 0;
                    } else page++;
                    pager.setCurrentItem(page);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "pager content changed!");
                }
            }
        };

        final Handler handler = new Handler();
        TimerTask task = null;
        try {
            timer.purge();
            // Cancels the earlier tasks so that only the returned task keeps moving the pager.
            // purge then drops the cancelled tasks from the timer's queue.
            for (TimerTask t : previousTasks) t.cancel();
            timer.purge();

            task = new TimerTask() {
                @Override
                public void run() {
                    handler.post(update);
                }
            };
            timer.schedule(task, initialDelay, 8000);
        } catch (Exception e) {
            Log.d(TAG, "Scheduling failed: ", e);
        }
        return task;
    }
}
