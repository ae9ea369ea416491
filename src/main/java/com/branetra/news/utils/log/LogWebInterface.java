/*
 * Lets JavaScript in a WebView write debug and error lines through the app's two-argument Log
 * calls, which post no exception event.
 */
package com.branetra.news.utils.log;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class LogWebInterface {

    private Context mContext;

    public LogWebInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @JavascriptInterface
    public void error(String tag, String message) {
        Log.e(tag, message);
    }
}
