package com.prirovan.connector.sdk.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Central logging and toast helper. The logging methods are no-ops in this build.
 */
public final class Debug {
    
    /** hide utility class constructor */
    private Debug() {
        // private constructor
    }
    
    /**
     * Warning hook; the message is discarded.
     * 
     * @param message the warning message
     */
    public static void warning(final String message) {
        // Delegates with a null exception; the two-argument form discards both arguments.
        warning(message, null);
    }

    /**
     * Warning hook with additional exception; both are discarded.
     * 
     * @param message the warning message
     * @param exception the corresponding exception.
     */
    public static void warning(final String message, final Throwable exception) {
    }

    /**
     * Error hook; the message is discarded.
     * 
     * @param message description of error
     */
    public static void error(final String message) {
        // Delegates with a null exception; the target hook currently does nothing.
        error(message, null);
    }

    /**
     * Error hook with additional exception; both are discarded.
     * 
     * @param message description of error
     * @param exception exception in question
     */
    public static void error(final String message, final Throwable exception) {
    }

    /**
     * Debug hook; the statement is discarded.
     * 
     * @param line debug statement.
     */
    public static void debug(final String line) {
    }
    
    /**
     * Info hook; the statement is discarded.
     *
     * @param line info statement.
     */
    public static void info(final String line) {
    }
    
    /**
     * Verbose hook; the statement is discarded.
     * 
     * @param line verbose statement.
     */
    public static void verbose(final String line) {
    }

    /**
     * Short toast.
     * 
     * @param context from where toast is triggered
     * @param text text to show
     */
    public static void toast(final Context context, final String text) {
        // Defaults to a short toast.
        toast(context, text, true);
    }

    /**
     * Toast with selectable length.
     * 
     * @param context from where toast is triggered
     * @param text text to show
     * @param lengthShort true for a short toast, false for a long one.
     */
    public static void toast(final Context context, final String text, final boolean lengthShort) {
        // A null context is ignored silently, so no toast appears and no exception is thrown.
        if (context != null) {
            int duration = lengthShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            // Toast display must happen on a thread with a Looper, normally the main thread.
            Toast.makeText(context, text, duration).show();
        }
    }
}
