/*
 * Fetches media centers for a list of service URLs on a background thread and reports each result,
 * then the full list, to a Callback on the main thread. Each URL always goes to
 * NewsCloudRESTClient first, sent with the cache time when a cached entry exists. A non-null reply
 * is written to Cache, while a null reply or any exception falls back to the cached file. The
 * result list keeps one entry per URL in input order, with null where neither source yielded data.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask for fetching MediaCenter from the webservice.
 * If no internet connection is available, MediaCenter are loaded from local cache.
 */
public class MediaCenterFetcherTask extends AsyncTask<String, MediaCenter, List<MediaCenter>> {

    public interface Callback {
        public void oneFetched(MediaCenter mediaCenter);

        public void allFetched(List<MediaCenter> mediaCenters);
    }

    private final static String TAG = "MediaCenterFetcherTask";

    Callback mCallback;
    Context mContext;
    private final Cache mCache;

    public MediaCenterFetcherTask(Context context, Callback cb) {
        mContext = context;
        mCallback = cb;
        mCache = Cache.getInstance(context);
    }

    @Override
    protected void onProgressUpdate(MediaCenter... values) {
        super.onProgressUpdate(values);
        mCallback.oneFetched(values[0]);
    }

    @Override
    protected void onPostExecute(List<MediaCenter> mediaCenters) {
        super.onPostExecute(mediaCenters);
        mCallback.allFetched(mediaCenters);
    }

    @SuppressWarnings("JavadocReference")
    @Override
    protected List<MediaCenter> doInBackground(String... serviceUrls) {

        List<MediaCenter> mediaCenters = new ArrayList<MediaCenter>();
        for (String serviceUrl : serviceUrls) {

            MediaCenter mediaCenter = null;

            // The full request URL is the cache key for both writing and reading this media
            // center.
            final String mediaCenterPath = NewsCloudRESTClient.BASE_URL + "/mediaCenters/" + serviceUrl;
            long lastModified = mCache.getLastModified(mediaCenterPath);

            final boolean useCache = lastModified > -1;

            try {
                if (useCache) {
                    // Unlike the gallery and ressort tasks there is no five-minute shortcut, so a
                    // cached entry only serves as the fallback when the network reply is null or
                    // fails.
                    mediaCenter = NewsCloudRESTClient.getInstance().getMediaCenter(serviceUrl, mCache.toHTTPDateFormat(lastModified)).execute().body();
                } else {
                    mediaCenter = NewsCloudRESTClient.getInstance().getMediaCenter(serviceUrl).execute().body();
                }

                if (mediaCenter == null) {
                    if (useCache) {
                        mediaCenter = getMediaCenter(mediaCenterPath);
                    }
                } else {
                    // setLocalPath records where writeToCache put the JSON copy.
                    mediaCenter.setLocalPath(mCache.writeToCache(mediaCenterPath, new Gson().toJson(mediaCenter)));
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while loading mediaCenter " + serviceUrl);
                if (useCache) {
                    mediaCenter = getMediaCenter(mediaCenterPath);
                }
            }

            publishProgress(mediaCenter);
            mediaCenters.add(mediaCenter);
        }

        return mediaCenters;
    }

    /**
     * Reads the cached file found by key, deserializes it and points the local path at that file.
     * Empty text or any read or parse error gives null.
     */
    private MediaCenter getMediaCenter(String mediaPath) {
        MediaCenter mediaCenter = null;
        try {
            File file = mCache.getFileFromCache(mediaPath);
            String string = FileUtils.getInstance(mContext).read(file).asString();
            if (!TextUtils.isEmpty(string)) {
                mediaCenter = new Gson().fromJson(string, MediaCenter.class);
                mediaCenter.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached startDataFlip " + mediaPath, e);
        }
        return mediaCenter;
    }

}
