/*
 * Resolves one article on a job queue and posts the result, which may be null, in an
 * OnArticleFetchedEvent on the default EventBus together with its position and title. When offline
 * it reads only the cache. When online, a high-priority job reuses a cache entry modified within
 * the last five minutes. Other jobs request the article, passing the cached date when an entry
 * exists, write any returned body to the cache as JSON and record its local path. A null body or
 * an exception falls back to the cached copy. setTitle must be called before the job runs for the
 * event to carry a title.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Article;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ArticleFetcherJob extends BaseJob {

    private static final String TAG = "ArticleFetcherJob";

    private final String mArticlePath;
    private final int mFragmentId;
    private Cache mCache;
    private Context mContext;
    private String mTitle;

    private FileUtils mFileUtils;

    /**
     * getId returns the position given to the job's constructor.
     */
    public static class OnArticleFetchedEvent {
        private Article article;
        private int position;
        private String title;

        private OnArticleFetchedEvent(Article article, int position, String title) {
            this.article = article;
            this.position = position;
            this.title = title;
        }

        public Article getArticle() {
            return article;
        }

        public int getId() {
            return position;
        }

        public String getTitle() {
            return title;
        }
    }

    @Override
    protected void onCancel() {
        // nothing to do on cancel()
    }

    public ArticleFetcherJob(String articlePath, int priority, int position, Context context) {
        super(new Params(priority));
        mArticlePath = articlePath;
        mFragmentId = position;
        mCache = Cache.getInstance(context);
        mFileUtils = FileUtils.getInstance(context);
        mContext = context;
    }

    @Override
    public void onRun() throws Throwable {
        Article article = getArticle();
        // The event is posted even when no article was found, so subscribers receive null then.
        EventBus.getDefault().post(new OnArticleFetchedEvent(article, mFragmentId, mTitle));
    }

    private Article getArticle() {
        String url = NewsCloudRESTClient.BASE_URL + "/articles/" + mArticlePath;
        Article article = null;

        NetworkUtils networkUtils = NetworkUtils.getInstance(mContext);
        boolean online = networkUtils.isOnline();

        if (!online) {
            Log.d(TAG, "Offline, try to fetch article from cache: " + url);
            article = getCachedArticle(url);
            if (article == null) {
                Log.d(TAG, "Could not find article in cache: " + url);
            }
            return article;
        }


        long lastModified = mCache.getLastModified(url);
        // A value of -1 or below is treated as having no cache entry, which skips every cache read
        // below.
        boolean cannotBeCached = lastModified <= -1;

        // For example, a HIGH-priority job whose entry was written three minutes ago returns the
        // cached copy with no request. Lower priorities always go to the network.
        if (!cannotBeCached && getPriority() >= Priority.HIGH && mCache.lastModificationWithinMinutes(5, lastModified)) {
            return getCachedArticle(url);
        }

        try {
            if (!cannotBeCached) {
                // The stored timestamp is sent in HTTP date format through toHTTPDateFormat.
                article = NewsCloudRESTClient.getInstance().getArticle(mArticlePath, mCache.toHTTPDateFormat(lastModified)).execute().body();
            } else {
                article = NewsCloudRESTClient.getInstance().getArticle(mArticlePath).execute().body();
            }

            // With no cache entry to fall back on, a null body leaves the article null.
            if (article == null) {
                if (!cannotBeCached) {
                    article = getCachedArticle(url);
                }
            } else {
                Gson gson = new Gson();
                String articleAsJson = gson.toJson(article);
                // The cached JSON is the re-serialized response, and the article gets the path of
                // that cache file.
                String articlePath = mCache.writeToCache(url, articleAsJson);
                article.setLocalPath(articlePath);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading article " + mArticlePath, e);
            if (!cannotBeCached) {
                article = getCachedArticle(url);
            }
        }

        return article;
    }

    private Article getCachedArticle(String url) {
        Article article = null;
        try {
            File articleFile = mCache.getFileFromCache(url);
            String articleContent = mFileUtils.read(articleFile).asString();

            // Empty content yields null. Read or parse errors are caught below and also yield
            // null.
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

    public void setTitle(String title) {
        mTitle = title;
    }
}
