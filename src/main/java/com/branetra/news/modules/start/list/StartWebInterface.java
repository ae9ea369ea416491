/*
 * Page scripts call these methods through the JavaScript bridge, and each is mapped to a native
 * action via the Callback that the fragment supplies. The template signals readiness, which the
 * fragment combines with its fetch state. Article taps first pass an Authenticator access check
 * before ArticlePagerActivity opens, and both outcomes call resetSelection() in the page. Ressort
 * taps either open RessortListActivity with a given local path or fetch the ressort first through
 * RessortFetcherTask.
 */
package com.branetra.news.modules.start.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.branetra.auth.Authenticator;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.RessortFetcherTask;

import java.util.List;

public class StartWebInterface {

    Activity mActivity;
    Callback mCallback;
    private static final String TAG = "StartWebInterface";
    /**
     * Holds the callback for the latest article tap; each tap replaces it.
     */
    private Authenticator.OnAuthenticationFinished mAuthCallback;

    public StartWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The flag must be set before handleTemplateState checks it, or the readiness signal would
        // be lost.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void loadRessort(final String localPathToContent, final String actionBarTitle) {
        ((DialogActionBarActivity)mActivity).showLoadingOverlay();
        Intent intent = new Intent(mActivity, RessortListActivity.class);
        intent.putExtra("ARG_PATH", localPathToContent);
        intent.putExtra("ARG_ACTIONBAR_TITLE", actionBarTitle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void loadTopTeaserArticle(final String articleUrl, final int position) {
        mAuthCallback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                mCallback.loadUrl("javascript:resetSelection();");
                // show article in separate activity
                ArticlePagerActivity.openArticle()
                        .fromRessort(mCallback.getTopTeasers())
                        .atPosition(position)
                        .withActionBarTitle(mActivity.getString(R.string.app_name))
                        .now(mActivity);
            }

            @Override
            public void onNotAllowed() {
                mCallback.loadUrl("javascript:resetSelection();");
            }
        };
        // position indexes the articles of the top-teaser ressort; that article's node id and
        // paywall property drive the access check.
        Article article = mCallback.getTopTeasers().getArticles().get(position);
        Log.d(TAG, "Artikel: " + article.getTitle());
        final String nodeId = article.getArticleNodeId();
        Authenticator.getInstance(mActivity).checkSection(-1, mAuthCallback, nodeId, null, article.getPaywallProperty());
    }

    @JavascriptInterface
    public void loadArticle(final String articleUrl, final String title, final String ressort, final String paywallProperty) {
        mAuthCallback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                mCallback.loadUrl("javascript:resetSelection();");
                // show article in separate activity
                ArticlePagerActivity.openArticle()
                        .withNodeId(articleUrl)
                        .fromRessort(ressort)
                        .withActionBarTitle(title)
                        .now(mActivity);
            }

            @Override
            public void onNotAllowed() {
                mCallback.loadUrl("javascript:resetSelection();");
            }
        };
        // The check uses the node id extracted from the URL, while the pager receives the raw URL
        // through withNodeId.
        final String nodeId = MiscUtils.nodeIdFromUrlString(articleUrl);
        Authenticator.getInstance(mActivity).checkSection(-1, mAuthCallback, nodeId, ressort, paywallProperty);
    }

    @JavascriptInterface
    public void loadRessort(final String ressortPath) {
        new RessortFetcherTask(mActivity, new RessortFetcherTask.Callback() {
            @Override
            public void oneFetched(Ressort ressort) {
                // A null ressort means the fetch failed: the overlay is hidden and an alert is
                // shown instead of opening the list.
                mCallback.loadUrl("javascript:resetSelection();");
                ((DialogActionBarActivity)mActivity).hideLoadingOverlay();
                if(ressort == null) {
                    ((DialogActionBarActivity)mActivity).openAlertDialog(R.string.title_info,
                            R.string.downloadFailed, R.string.message_ressort, R.string.empty);
                    return;
                }
                // The overlay is shown again while the ressort list activity starts.
                RessortListActivity.openLocalRessort(ressort.getLocalPath()).withActionBarTitle(ressort.getRessortTitle()).now(mActivity);
                ((DialogActionBarActivity)mActivity).showLoadingOverlay();
            }

            @Override
            public void allFetched(List<Ressort> ressorts) {

            }
        }, false).execute(ressortPath);

    }

    @JavascriptInterface
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

    @JavascriptInterface
    public void complete() {

    }

    /**
     * Implemented by StartListFragment.templateCallback, which gives the bridge access to fragment
     * state and page script calls.
     */
    public interface Callback {

        public void loadUrl(String link);

        public void setTemplateLoaded(boolean isLoaded);

        public void handleTemplateState();

        public String getLocalPathToJSON();

        public void jsonLoaded();

        public Ressort getTopTeasers();
    }

}
