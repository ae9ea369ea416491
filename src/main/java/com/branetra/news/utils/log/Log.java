/*
 * Static logging facade over android.util.Log in which every overload taking a Throwable also
 * posts an OnExceptionEvent on the default EventBus. A Log instance, created once by
 * initializeWithContext or by a subclass, registers for those events and hands each throwable to
 * the app's tracker. Logging an exception therefore also reports it.
 */
package com.branetra.news.utils.log;

import android.content.Context;

import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.exception.OnExceptionEvent;

import de.greenrobot.event.EventBus;

public class Log {
    public static final int LOG_VERBOSE = 0;
    public static final int LOG_DEBUG = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_DEV_INFO = 2;
    public static final int LOG_WARN = 3;
    public static final int LOG_ERROR = 4;
    public static final int LOG_AUTO = 7;

    public static final int LOG_LEVEL = LOG_VERBOSE;

    private static Log singleton = null;

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable throwable) {
        EventBus.getDefault().post(new OnExceptionEvent(throwable));
        android.util.Log.v(tag, message, throwable);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        EventBus.getDefault().post(new OnExceptionEvent(throwable));
        android.util.Log.d(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        EventBus.getDefault().post(new OnExceptionEvent(throwable));
        android.util.Log.i(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
        EventBus.getDefault().post(new OnExceptionEvent(throwable));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
        EventBus.getDefault().post(new OnExceptionEvent(throwable));
    }

    public static void devInfo(String tag, String message) {
        // Goes to logcat at warning level and, unlike the throwable overloads, posts no event.
        android.util.Log.w(tag, "DEV_INFO: " + message);
    }

    private Context appContext = null;

    /**
     * Registering makes onEvent receive every OnExceptionEvent posted by the static methods, and
     * the bus keeps this instance reachable from then on.
     */
    protected Log(Context context) {
        this.appContext = context.getApplicationContext();
        EventBus.getDefault().register(this);
    }

    public static void initializeWithContext(Context context) {
        // Null contexts are ignored, and only the first call with a context creates the instance,
        // so later contexts are never used.
        if (context != null && singleton == null) {
            singleton = new Log(context);
        }
    }

    public void onEvent(OnExceptionEvent exceptionEvent) {
        if (appContext == null)
            return;

        // With the de.greenrobot bus, a method named onEvent runs on the posting thread, so the
        // tracker is called from whichever thread logged the throwable.
        TrackingUtils.getTracker(appContext).trackException(exceptionEvent.getThrowable());
    }
}
