package com.branetra.news.modules.media;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;
import com.branetra.news.utils.log.Log;

public class VideoWebInterface {

    /**
     * Log tag
     */
    private static final String TAG = "VideoWebInterface";

    /**
     * Hosting activity
     */
    Activity mActivity;

    /**
     * Callback from this page
     */
    Callback mCallback;

    /**
     * Constructor
     */
    public VideoWebInterface(Activity activity, Callback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
    }

    /**
     * When opening the video page for the first time,
     * template will await for this info
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // JavaScript bridge calls arrive on a background thread, so the work is moved to the UI
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is checked for null here, while stopVideo and jsonLoaded call it
                // without a check.
                if (mCallback == null) {
                    return;
                }
                mCallback.setTemplateLoaded(true);
                mCallback.handleTemplateState();
            }
        });
    }

    @JavascriptInterface
    public void stopVideo() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((CustomApplication) mActivity.getApplication()).isVideoViewOpenNow.set(false);
                mCallback.stop();
                Log.d(TAG, "stop video hack executed");
            }
        });
    }

    /**
     * Video template notifies here once its JSON is loaded,
     * further work is passed back to the callback
     */
    @JavascriptInterface
    public void jsonLoaded() {
        // This call does not switch threads, so the callback runs on the JavaScript bridge thread.
        mCallback.jsonLoaded();
    }

    /**
     * Callback to the hosting component
     */
    public interface Callback {
        void setTemplateLoaded(boolean templateLoaded);
        void handleTemplateState();
        void stop();
        void jsonLoaded();
    }
}
