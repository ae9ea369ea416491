/*
 * Bridges the page's JavaScript to native code: the page reports template readiness, removes
 * favourites, opens articles by position and asks for ressorts to be cached offline. Everything
 * that touches the page or the host screen goes through the Callback, so replies such as
 * didDeleteArticle reach the page only via Callback.loadUrl.
 */
package com.branetra.news.modules.download;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadWebInterface {
    private static final String TAG = DownloadWebInterface.class.getSimpleName();
    public static final String DOWNLOAD_DIALOG_START = "startDownload";
    public static final String ACTION_OFFLINE_RESSORT = "cacheRessort";
    public static final String ACTION_OFFLINE_IMAGE = "cacheImage";
    public static final String ACTION_OFFLINE_ARTICLE = "cacheArticle";


    Activity mActivity;
    Callback mCallback;


    public DownloadWebInterface(Activity activity, Callback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The flag is set before handleTemplateState runs, so the host already sees the template
        // as ready when it decides whether to push data.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void removeArticle(final String completeCloudUrl) {
        // Bridge calls arrive on a WebView background thread, so the preference work and the page
        // callback are posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CachePreferences preferences = CachePreferences.getInstance(mActivity);

                preferences.startProgress();
                if (preferences.unmarkFavourite(completeCloudUrl)) {
                    mCallback.loadUrl("javascript:didDeleteArticle();");
                }
                // Another thread stops the progress started above after about one second, so the
                // UI thread is not blocked; an interrupt only shortens the wait.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "interrupted");
                        }
                        preferences.stopProgress();
                    }
                }).start();
            }
        });
    }

    @JavascriptInterface
    public void loadArticle(int position) {
        Intent intent = new Intent(mActivity, ArticlePagerActivity.class);
        intent.putExtra("EXTRA_POSITION", position);
        intent.putExtra("EXTRA_LOCAL_RESSORT_PATH", mCallback.getLocalPathToJSON());
        intent.putExtra("EXTRA_ACTIONBAR_TITLE", mActivity.getString(R.string.favourites));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }


    @JavascriptInterface
    public void cacheRessortsForOfflineUsage(String ressortIds, int type) {
        NetworkUtils networkUtils = NetworkUtils.getInstance(mActivity);
        // Offline requests stop after an info dialog; mActivity must be a DialogActionBarActivity
        // here or the cast throws ClassCastException.
        if (!networkUtils.isOnline()) {
            ((DialogActionBarActivity) mActivity).openAlertDialog(R.string.info, R.string.device_is_offline);
            return;
        }

        if (ressortIds != null && !TextUtils.isEmpty(ressortIds)) {
            List<String> ids = new ArrayList<>();
            // Ids are split on the literal sequence ",.,": "a,.,b" gives a and b, and "a,.,,.,b"
            // gives an empty middle piece that is skipped. Emptiness is checked before trimming,
            // so a piece made only of spaces becomes an empty id.
            String[] idArray = ressortIds.split(",\\.,");
            for (String id : idArray) {
                if (!id.isEmpty()) ids.add(id.trim());
            }
            mCallback.startDownloadProgress(ids, type);
        }
    }

    public interface Callback {
        void loadUrl(String url);

        void setTemplateLoaded(boolean templateLoaded);

        void handleTemplateState();

        String getLocalPathToJSON();

        void startDownloadProgress(List<String> ids, int type);
    }
}
