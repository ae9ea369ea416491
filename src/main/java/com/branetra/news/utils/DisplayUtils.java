package com.branetra.news.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * Height one row of start page tiles takes at least, in dp.
     */
    private static final int MIN_TILE_ROW_HEIGHT_DP = 130;
    /**
     * Height taken by the action bar above the flip view, in dp.
     */
    private static final int ACTION_BAR_HEIGHT_DP = 56;
    private static final int MIN_ROWS = 3;
    private static final int MAX_ROWS = 6;

    /**
     * @return how many rows of two tiles fit on one page of the start page flip view: as many
     * rows of at least 130 dp as the screen height below the action bar holds, between 3 and 6
     * (e.g. 3 on a 470 dp high screen, 4 on 640 dp)
     */
    public static int getFlipRowCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float heightDp = metrics.heightPixels / metrics.density;
        // The cast cuts off the fraction: (640 - 56) / 130 = 4.49 gives 4. Any screen below 446 dp
        // gives 2 or fewer and is raised to MIN_ROWS.
        int rows = (int) ((heightDp - ACTION_BAR_HEIGHT_DP) / MIN_TILE_ROW_HEIGHT_DP);
        return Math.max(MIN_ROWS, Math.min(MAX_ROWS, rows));
    }
}
