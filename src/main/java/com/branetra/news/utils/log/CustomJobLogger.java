/*
 * Adapts the job queue's CustomLogger interface to the app's Log class. Debug messages are
 * dropped, and errors go to Log.e under the tag "Job", with the arguments passed through
 * MiscUtils.joiner with a space and appended after the text.
 */
package com.branetra.news.utils.log;

import android.content.Context;

import com.branetra.news.utils.MiscUtils;
import com.path.android.jobqueue.log.CustomLogger;

public class CustomJobLogger extends Log implements CustomLogger {

    private static CustomJobLogger INSTANCE;

    private CustomJobLogger(final Context context) {
        super(context);
    }

    /**
     * Double-checked locking creates one instance even under concurrent first calls. Through the
     * Log constructor, that instance also registers with the EventBus.
     */
    public static CustomJobLogger getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (CustomJobLogger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CustomJobLogger(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void d(final String text, final Object... args) {
        // debug output of the job queue is discarded
    }

    @Override
    public void e(final Throwable t, final String text, final Object... args) {
        // The three-argument Log.e also posts an OnExceptionEvent, so job errors that carry a
        // throwable reach exception tracking.
        Log.e("Job", text + " " + MiscUtils.joiner(" ", args), t);
    }

    @Override
    public void e(final String text, final Object... args) {
        Log.e("Job", text + " " + MiscUtils.joiner(" ", args));
    }


}
