/*
 * Fetches several ressorts on a background thread and reports each one, then the full list, to a
 * Callback on the main thread. Each name is first turned into a ressort file name. It is served
 * from Cache if modified within five minutes and no forced download was requested. Otherwise it is
 * fetched from NewsCloudRESTClient with the cache time, written back to Cache, and replaced by the
 * cached file on a null reply or error. Results stay in input order, one per name, with null where
 * nothing could be loaded.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask for fetching multiple ressorts from the webservice.
 * If no internet connection is available, ressorts are loaded from local cache.
 */
public class RessortFetcherTask extends AsyncTask<String, Ressort, List<Ressort>> {

    public interface Callback {
        public void oneFetched(Ressort ressort);

        public void allFetched(List<Ressort> ressorts);
    }

    private final static String TAG = "RessortFetcherTask";

    Callback mCallback;
    Context mContext;
    private final Cache mCache;
    private boolean mForceDownload;

    public RessortFetcherTask(Context context, Callback cb, boolean forceDownload) {
        mContext = context;
        mCallback = cb;
        mCache = Cache.getInstance(context);
        mForceDownload = forceDownload;
    }

    @Override
    protected void onProgressUpdate(Ressort... values) {
        super.onProgressUpdate(values);
        Log.d(TAG, "progress " + Thread.currentThread().getId());
        mCallback.oneFetched(values[0]);
    }

    @Override
    protected void onPostExecute(List<Ressort> ressorts) {
        super.onPostExecute(ressorts);
        Log.d(TAG, "onPostExecute " + Thread.currentThread().getId());
        mCallback.allFetched(ressorts);
    }

    @SuppressWarnings({"JavadocReference", "TryFinallyCanBeTryWithResources"})
    @Override
    protected List<Ressort> doInBackground(String... ressorts) {
        // The thread ids logged here and in the callbacks show that doInBackground runs on a
        // different thread from onProgressUpdate and onPostExecute.
        Log.d(TAG, "doInBackground " + Thread.currentThread().getId());
        List<Ressort> ressortList = new ArrayList<Ressort>();

        for (String serviceUrl : ressorts) {

            Ressort ressort = null;

            // Same rewrite as in RessortFetcherJob: "politik" becomes "ressort_politik_1.json", so
            // both classes use the same cache key for the same ressort.
            if (!serviceUrl.startsWith("ressort") && !serviceUrl.startsWith("special-ressort"))
                serviceUrl = "ressort_" + serviceUrl;
            if (!serviceUrl.endsWith(".json"))
                serviceUrl = serviceUrl + "_1.json";

            String ressortPath = NewsCloudRESTClient.BASE_URL + "/ressorts/" + serviceUrl;
            long lastModified = mCache.getLastModified(ressortPath);

            final boolean useCache = lastModified > -1;

            // mForceDownload only skips this shortcut, and a cached entry still serves as the
            // fallback below.
            if (useCache && !mForceDownload && mCache.lastModificationWithinMinutes(5, lastModified)) {
                ressort = getCachedRessort(ressortPath);
                publishProgress(ressort);
                ressortList.add(ressort);
            } else {

                try {
                    if (useCache) {
                        ressort = NewsCloudRESTClient.getInstance().getRessort(serviceUrl, mCache.toHTTPDateFormat(lastModified)).execute().body();
                    } else {
                        ressort = NewsCloudRESTClient.getInstance().getRessort(serviceUrl).execute().body();
                    }

                    if (ressort == null) {
                        if (useCache)
                            ressort = getCachedRessort(ressortPath);
                    } else {
                        // Unlike RessortFetcherJob, this path does not set the ressort path on the
                        // result.
                        ressort.setLocalPath(mCache.writeToCache(ressortPath, new Gson().toJson(ressort)));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error while loading ressort " + serviceUrl);
                    if (useCache)
                        ressort = getCachedRessort(ressortPath);
                }

                publishProgress(ressort);
                ressortList.add(ressort);
            }
        }

        return ressortList;
    }

    /**
     * Empty cache text or any read or parse error gives null. On success the local path points at
     * the cache file.
     */
    private Ressort getCachedRessort(String ressortPath) {
        Ressort ressort = null;
        try {
            File file = mCache.getFileFromCache(ressortPath);
            String string = FileUtils.getInstance(mContext).read(file).asString();
            if (!TextUtils.isEmpty(string)) {
                ressort = new Gson().fromJson(string, Ressort.class);
                ressort.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached startDataFlip " + ressortPath, e);
        }
        return ressort;
    }

}
