/*
 * Bridges the favourites page's JavaScript to native code, and FavouritesOverviewFragment
 * registers it under the name Favourite. Removal and opening share the application's
 * deletionInProgress flag. removeArticle sets that flag first and clears it about a second after
 * the favourite is unmarked, and loadArticle ignores calls while it is set.
 */
package com.branetra.news.modules.favourites;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.log.Log;

public class FavouritesWebInterface {

    private static final String TAG = "FavouritesWebInterface";

    Activity mActivity;
    Callback mCallback;

    public FavouritesWebInterface(Activity activity, Callback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
    }

    public interface Callback {
        void loadUrl(String url);
        void setTemplateLoaded(boolean templateLoaded);
        void handleTemplateState();
        String getLocalPathToJSON();
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void removeArticle(final String completeCloudUrl) {
        final CustomApplication application = (CustomApplication) mActivity.getApplication();
        // The flag is set on the calling bridge thread before the UI work is posted, so a
        // loadArticle call that arrives right after is already blocked.
        application.deletionInProgress.set(true);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                CachePreferences preferences = CachePreferences.getInstance(mActivity);
                if (preferences.unmarkFavourite(completeCloudUrl)) {
                    mCallback.loadUrl("javascript:didDeleteArticle();");
                }
                // The flag is cleared on a background thread after a one-second sleep, so the UI
                // thread is not held; an interrupt clears it early.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "interrupted");
                        }
                        application.deletionInProgress.set(false);
                    }
                }).start();
            }
        });
    }

    @JavascriptInterface
    public void loadArticle(int position) {
        // During a removal and its one-second window, the tap is ignored and no article opens.
        if (((CustomApplication) mActivity.getApplication()).deletionInProgress.get()) return;
        Intent intent = new Intent(mActivity, ArticlePagerActivity.class);
        intent.putExtra("EXTRA_POSITION", position);
        intent.putExtra("EXTRA_LOCAL_RESSORT_PATH", mCallback.getLocalPathToJSON());
        intent.putExtra("EXTRA_ACTIONBAR_TITLE", mActivity.getString(R.string.favourites));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

}
