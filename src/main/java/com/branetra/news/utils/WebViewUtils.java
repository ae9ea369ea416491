/*
 * Runs a JavaScript string in a WebView, but only on the main thread and only for a non-null view
 * and non-empty script; off-thread calls are logged and dropped.
 */
package com.branetra.news.utils;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.branetra.news.utils.log.Log;

public class WebViewUtils {

    private static final String TAG = "WebViewUtils";

    public static void evaluateJavascript(WebView webView, String js) {
        if (webView == null || TextUtils.isEmpty(js)) {
            return;
        }
        // WebView methods must be called on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "evaluateJavascript() called outside of main thread! " + js);
            return;
        }

        // evaluateJavascript is available from KitKat onward. Older versions run the script as a
        // javascript: URL, and neither branch returns a result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }
}
