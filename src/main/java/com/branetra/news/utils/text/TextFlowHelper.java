/*
 * A flag is set once when the class loads, recording whether the device runs API level FROYO or
 * later; tryFlowTextLeft has an empty body, so calling it changes nothing.
 */
package com.branetra.news.utils.text;

import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

public class TextFlowHelper {

    private static boolean mNewClassAvailable = false;

    static {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            mNewClassAvailable = true;
    }

    @SuppressWarnings("unused")
    public static void tryFlowTextLeft(final String htmlSummary, final View container,
                                       final TextView summaryText, final Display display, final int padding) {
    }
}
