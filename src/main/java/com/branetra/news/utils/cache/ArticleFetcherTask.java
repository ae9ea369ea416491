/*
 * Fetches the articles at the given paths on a background thread, reusing a cache entry modified
 * within five minutes unless forceDownload is set. Otherwise it requests each article with the
 * cached date, writes returned bodies to the cache, and falls back to the cached copy on a null
 * body or error. Each result, including null, is published as it is done and reaches oneFetched on
 * the main thread. The complete list then goes to allFetched. openArticle uses the task to fetch
 * one article and then open it or the authentication screen.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArticleFetcherTask extends AsyncTask<String, Article, List<Article>> {

    private static final String TAG = "ArticleFetcherTask";

    private final Cache mCache;
    private Callback mCallback;
    private Context mContext;
    private boolean mForceDownload;

    public interface Callback {
        void oneFetched(Article article);

        void allFetched(List<Article> articles);
    }

    public ArticleFetcherTask(Context context, Callback callback, boolean forceDownload) {
        mContext = context;
        mCallback = callback;
        mCache = Cache.getInstance(context);
        mForceDownload = forceDownload;
    }

    /**
     * Same as passing forceDownload as false.
     */
    public ArticleFetcherTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mCache = Cache.getInstance(context);
        mForceDownload = false;
    }

    @Override
    protected List<Article> doInBackground(String... paths) {
        List<Article> articles = new ArrayList<>();
        Log.d(TAG, "doInBackground " + Thread.currentThread().getId());
        // There is no online check here, unlike the job version. When offline the request fails
        // and the cached copy is used if one exists.
        for (String path : paths) {
            Article article = null;
            String url = NewsCloudRESTClient.BASE_URL + "/articles/" + path;

            long lastModified = mCache.getLastModified(url);
            boolean cannotBeCached = lastModified <= -1;

            // A cached read here can still give null if the file is empty or unreadable, and that
            // null is published.
            if (!cannotBeCached && !mForceDownload && mCache.lastModificationWithinMinutes(5, lastModified)) {
                article = getCachedArticle(url);

                publishProgress(article);
                articles.add(article);
            } else {
                try {
                    if (!cannotBeCached) {
                        article = NewsCloudRESTClient.getInstance().getArticle(path, mCache.toHTTPDateFormat(lastModified)).execute().body();
                    } else {
                        article = NewsCloudRESTClient.getInstance().getArticle(path).execute().body();
                    }

                    if (article == null) {
                        if (!cannotBeCached) {
                            article = getCachedArticle(url);
                        }
                    } else {
                        Gson gson = new Gson();
                        String articleAsJson = gson.toJson(article);
                        String articlePath = mCache.writeToCache(url, articleAsJson);
                        article.setLocalPath(articlePath);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error while loading article " + path, e);
                    if (!cannotBeCached) {
                        article = getCachedArticle(url);
                    }
                }

                publishProgress(article);
                // The list gets exactly one entry per path, in input order and including nulls, so
                // indexes match the paths passed to execute.
                articles.add(article);
            }
        }
        return articles;
    }

    @Override
    protected void onProgressUpdate(Article... articles) {
        super.onProgressUpdate(articles);
        Log.d(TAG, "progress " + Thread.currentThread().getId());
        // Each publishProgress call passes a single article, so only the first element is used.
        Article article = articles[0];
        mCallback.oneFetched(article);
    }

    @Override
    protected void onPostExecute(List<Article> articles) {
        super.onPostExecute(articles);
        Log.d(TAG, "onPostExecute " + Thread.currentThread().getId());
        mCallback.allFetched(articles);
    }

    private Article getCachedArticle(String url) {
        Article article = null;
        try {
            File articleFile = mCache.getFileFromCache(url);
            String articleContent = FileUtils.getInstance(mContext).read(articleFile).asString();

            if (!TextUtils.isEmpty(articleContent)) {
                Gson gson = new Gson();
                article = gson.fromJson(articleContent, Article.class);
                article.setLocalPath(articleFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached startDataFlip " + url, e);
        }

        return article;
    }

    /**
     * The path is turned into the article_<path>.json resource name. When nothing is found,
     * context is cast to DialogActionBarActivity, so callers pass such an activity. A found
     * article goes through checkSection with section -1 and its paywall property. If allowed, the
     * article pager opens, and if not, the auth screen opens with the same callback.
     */
    public static void openArticle(final Context context, final String path, final boolean pushNotification) {
        new ArticleFetcherTask(context, new Callback() {
            @Override
            public void oneFetched(final Article article) {

                if (context == null) {
                    return;
                }

                if (article == null) {
                    ((DialogActionBarActivity) context).openAlertDialog(R.string.title_info, R.string.downloadFailed, Integer.valueOf(R.string.message_article), Integer.valueOf(R.string.empty));
                    return;
                }

                Authenticator.getInstance(context).checkSection(-1, new Authenticator.OnAuthenticationFinished() {
                    @Override
                    public void onAllowed(Context allowedContext) {
                        ArticlePagerActivity.openArticle(context, article, pushNotification);
                    }

                    @Override
                    public void onNotAllowed() {
                        AuthActivity.openUniversalScreen(context, -1, this);
                    }
                }, path, null, article.getPaywallProperty());
            }

            @Override
            public void allFetched(List<Article> articles) {

            }
        }).execute("article_" + path + ".json");
    }
}
