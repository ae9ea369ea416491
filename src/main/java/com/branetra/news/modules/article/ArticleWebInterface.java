/*
 * Bridge object whose @JavascriptInterface methods are called by script in an article WebView. It
 * stores zoom settings in GlobalSettings, starts articles and galleries, and forwards template and
 * load events to a Callback from the host, whose loadUrl also runs JavaScript back in the page.
 * These methods run on the WebView's script thread, so UI work such as menu invalidation is posted
 * with runOnUiThread.
 */
package com.branetra.news.modules.article;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Article;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.log.Log;

public class ArticleWebInterface {

    private final static String TAG = "ArticleWebInterface";
    Activity mActivity;
    Gson mGson;
    Callback mCallback;

    public interface Callback {
        String getFileName();

        void setTemplateLoaded(boolean loaded);

        void loadUrl(String url);

        void handleTemplateState();

        Article getArticleObject();

        long getGalleryFragmentId();

        void openGalleryWithNodeId(String nodeId, String title);

        void openVideoWithNodeId(String nodeId);

        void jsonLoaded();
    }

    public ArticleWebInterface(Activity ctx, Callback callback) {
        mActivity = ctx;
        mCallback = callback;
        mGson = new Gson();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void loadArticle(String url, boolean succeedRecommendation) {
        ArticlePagerActivity.openArticle()
                .withPath(url)
                .succeedRecommendation(succeedRecommendation)
                .now(mActivity);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void initCurrentZoom(String zoom) {
        // The first call stores the page's zoom; later calls push the stored zoom back through
        // initFontSize.
        String storedZoom = GlobalSettings.getInstance(mActivity).getCurrentZoom();
        if (TextUtils.isEmpty(storedZoom)) {
            storeCurrentZoom(zoom);
        } else {
            mCallback.loadUrl("javascript:initFontSize(" + toScriptValue(storedZoom) + ");");
        }
    }

    /**
     * Finite numbers pass through trimmed and unquoted; anything else becomes a JSON string
     * literal. For example, " 1.5 " becomes 1.5, "NaN" parses but is not finite and becomes
     * "\"NaN\"", and "large" becomes "\"large\"".
     */
    private String toScriptValue(String value) {
        try {
            double number = Double.parseDouble(value);
            if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                return value.trim();
            }
        } catch (NumberFormatException e) {
            // not a number, pass it on as a string literal
        }
        return mGson.toJson(value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void storeCurrentZoom(String zoom) {
        GlobalSettings.getInstance(mActivity).storeCurrentZoom(zoom);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void storeAvailableZooms(String zooms) {
        GlobalSettings.getInstance(mActivity).storeAvailableZooms(zooms);

        // ui switching
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.invalidateOptionsMenu();
            }
        });

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The flag is set first, so handleTemplateState sees the template as loaded.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getUniqueIdentifier() {
        String plistaId = GlobalSettings.getInstance(mActivity).getPlistaId();
        // The stored id is inserted between single quotes as it is.
        mCallback.loadUrl("javascript:receivedUniqueIdentifier('" + plistaId + "');");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openGallery() {
        Log.d(TAG, "starting gallery..");

        // work with first gallery item
        FullscreenGalleryActivity.openGallery(mActivity, mCallback.getArticleObject().getGalleries().get(0));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openGalleryWithNodeId(String nodeId, String nodePath) {
        // nodePath is passed on as the callback's title parameter.
        mCallback.openGalleryWithNodeId(nodeId, nodePath);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openVideoWithNodeId(String nodeId) {
        mCallback.openVideoWithNodeId(nodeId);
    }

}
