package com.branetra.news.basic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * The app's WebView. With the YouTube hack enabled (the default), the view pauses while it is not
 * visible and resumes when it is shown again, so an embedded (YouTube) video does not go on
 * playing in a page the user has left.
 */
public class CustomWebView extends WebView {

    private boolean mYoutubeHackEnabled = true;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When disabled, visibility changes neither pause nor resume. A view paused at that moment
     * stays paused until resumed.
     */
    public void setYoutubeHackEnabled(boolean enabled) {
        mYoutubeHackEnabled = enabled;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!mYoutubeHackEnabled) {
            return;
        }
        // Any visibility other than VISIBLE, INVISIBLE as well as GONE, pauses the view.
        if (visibility == View.VISIBLE) {
            onResume();
        } else {
            onPause();
        }
    }
}
