package com.branetra.news.modules.media;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.branetra.auth.Authenticator;
import com.branetra.news.CustomApplication;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

public class MediaCenterWebInterface {

    /**
     * Log tag
     */
    private static final String TAG = "MediaCenterWebInterface";

    /**
     * These hold a gallery that was requested but not yet opened, so it can be retried after
     * authentication.
     */
    private String openGalleryUrl = null;
    private String openGalleryPaywallProperty = null;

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
    public MediaCenterWebInterface(Activity activity, Callback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
    }

    /**
     * When opening media center for the first time,
     * template will await for this info
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The order matters: the flag has to be set before handleTemplateState checks it.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    /**
     * Loads next entries for the media center
     */
    @JavascriptInterface
    public void loadNext(String nextJSON) {
        // The argument is ignored; the next URL always comes from the stored media center.
        mCallback.loadNext();
    }

    @JavascriptInterface
    public void startVideo(final String vid) {
        ((CustomApplication) mActivity.getApplication()).isVideoViewOpenNow.set(true);
        mCallback.openVideo(vid);
    }

    @JavascriptInterface
    public void stopVideo() {
        ((CustomApplication) mActivity.getApplication()).isVideoViewOpenNow.set(false);
        mCallback.closeVideo();
        Log.d(TAG, "stop video hack executed");
    }

    @JavascriptInterface
    public void openGallery(final String uri, final String prop) {
        // Selection is reset before the check, so the page is cleared whatever the outcome.
        mCallback.loadUrl("javascript:resetSelection();");

        openGalleryUrl = uri;
        openGalleryPaywallProperty = prop;

        String galleryId = MiscUtils.nodeIdFromUrlString(uri);

        Authenticator.getInstance(mActivity).checkSection(-2, new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                // The URL is cleared only after a successful open; when access is denied it stays,
                // so checkAndOpenGallery can retry it on resume. The requested uri is opened, as
                // the field may have been cleared or overwritten meanwhile.
                FullscreenGalleryActivity.openGalleryUrl(mActivity, uri);
                openGalleryUrl = null;
            }

            @Override
            public void onNotAllowed() {

            }
        }, galleryId, null, prop);
    }

    void checkAndOpenGallery() {
        if (!TextUtils.isEmpty(openGalleryUrl)) {
            // The URL is copied into a local, since the fields are cleared below before the
            // asynchronous result may arrive.
            final String galleryUrl = openGalleryUrl;
            final String galleryId = MiscUtils.nodeIdFromUrlString(openGalleryUrl);
            Authenticator.getInstance(mActivity).checkSection(-2, new Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage() {
                @Override
                public void onAllowed(Context context) {
                    FullscreenGalleryActivity.openGalleryUrl(mActivity, galleryUrl);
                }

                @Override
                public void onNotAllowed() {

                }
            }, galleryId, null, openGalleryPaywallProperty);
        }

        // The pending gallery is cleared whatever the result, so each request is retried at most
        // once.
        openGalleryUrl = null;
        openGalleryPaywallProperty = null;
    }

    @JavascriptInterface
    public void complete() {
    }

    /**
     * Media template notifies here once its JSON is loaded,
     * further work is passed back to the callback
     */
    @JavascriptInterface
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

    /*
     * Receives the result of a js method
     */
    public interface WebCallback {
        void done(String json);
    }

    /**
     * Callback to the hosting fragment
     */
    public interface Callback {
        void setTemplateLoaded(boolean templateLoaded);
        void handleTemplateState();
        void loadUrl(String url);
        void loadNext();
        void jsonLoaded();
        void openVideo(String vid);
        void openVideoIfAccess();
        void closeVideo();
        String getLocalPathToJSON();
    }
}
