/*
 * Job for the job queue that loads one ressort and posts it on the default EventBus as an
 * OnRessortFetchedEvent together with the caller's position. getRessort turns the ressort name
 * into a file name and uses a fresh cached copy only for high-priority jobs. Otherwise it asks
 * NewsCloudRESTClient, writes a successful reply to Cache and falls back to the cached file on a
 * null reply or error. The event is posted even when the ressort is null, so subscribers must
 * handle that case.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Job for fetching a single ressort.
 */
public class RessortFetcherJob extends BaseJob {

    private final static String TAG = "RessortFetcherJob";

    /**
     * getRessort rewrites this in place. Rewriting an already rewritten name leaves it unchanged,
     * so repeated calls are stable.
     */
    String mRessortPath;
    Cache mCache;
    FileUtils mFileUtils;
    /**
     * Stays 0 when the three-argument constructor is used.
     */
    int mPosition;

    public RessortFetcherJob(String ressort, int priority, Context context) {
        super(new Params(priority));
        mRessortPath = ressort;
        mCache = Cache.getInstance(context);
        mFileUtils = FileUtils.getInstance(context);
    }

    public RessortFetcherJob(String ressort, int priority, int position, Context context) {
        super(new Params(priority));
        mRessortPath = ressort;
        mCache = Cache.getInstance(context);
        mFileUtils = FileUtils.getInstance(context);
        mPosition = position;
    }

    @Override
    public void onRun() throws Throwable {
        // The event goes out with a null ressort too. Failed loads do not make onRun throw,
        // because getRessort catches their exceptions.
        Ressort ressort = getRessort();
        EventBus.getDefault().post(new OnRessortFetchedEvent(ressort, mPosition));
    }

    /**
     * Gets the ressort.
     * <p/>
     * Lookes first for a local cached version of the ressort, then loads any ressorts from the webservice.
     *
     * @return The ressort, or null if not found.
     */
    public Ressort getRessort() {
        Ressort ressort = null;

        // Example: "sport" becomes "ressort_sport_1.json", "ressort_sport" only gets the suffix,
        // and "special-ressort_x.json" is left as it is.
        if (!mRessortPath.startsWith("ressort") && !mRessortPath.startsWith("special-ressort"))
            mRessortPath = "ressort_" + mRessortPath;
        if (!mRessortPath.endsWith(".json"))
            mRessortPath = mRessortPath + "_1.json";

        String ressortPath = NewsCloudRESTClient.BASE_URL + "/ressorts/" + mRessortPath;
        long lastModified = mCache.getLastModified(ressortPath);
        boolean useCache = lastModified > -1;

        // Here the job's priority decides, not a force flag. Only jobs at Priority.HIGH or above
        // accept a cache entry changed within five minutes, and lower priorities always query the
        // network.
        if (useCache && getPriority() >= Priority.HIGH && mCache.lastModificationWithinMinutes(5, lastModified)) {
            ressort = getCachedRessort(ressortPath);
        } else {
            try {
                if (useCache) {
                    ressort = NewsCloudRESTClient.getInstance().getRessort(mRessortPath, mCache.toHTTPDateFormat(lastModified)).execute().body();
                } else {
                    ressort = NewsCloudRESTClient.getInstance().getRessort(mRessortPath).execute().body();
                    Log.d(TAG, "Ressort from REST: " + ressort);
                }

                if (ressort == null) {
                    if (useCache)
                        ressort = getCachedRessort(ressortPath);
                } else {
                    Log.d(TAG, "Ressort URL: " + ressortPath);
                    Log.d(TAG, "Ressort: " + new Gson().toJson(ressort));
                    ressort.setLocalPath(mCache.writeToCache(ressortPath, new Gson().toJson(ressort)));
                    // The rewritten name is attached only to ressorts that came from the network,
                    // not to ones read from the cache.
                    ressort.setRessortPath(mRessortPath);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while loading ressort " + mRessortPath);
                if (useCache)
                    ressort = getCachedRessort(ressortPath);
            }
        }
        return ressort;
    }

    /**
     * Loads a cached ressort
     *
     * @param ressortPath Path to the ressort
     * @return The Ressort
     */
    private Ressort getCachedRessort(String ressortPath) {
        Ressort ressort = null;
        try {
            File file = mCache.getFileFromCache(ressortPath);
            String string = mFileUtils.read(file).asString();
            if (!TextUtils.isEmpty(string)) {
                ressort = new Gson().fromJson(string, Ressort.class);
                ressort.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached startDataFlip " + ressortPath, e);
        }

        return ressort;
    }

    /**
     * Successfully fetched ressort event
     */
    public static class OnRessortFetchedEvent {
        Ressort ressort;
        private final int position;

        public OnRessortFetchedEvent(Ressort ressort, int position) {
            this.ressort = ressort;
            this.position = position;
        }

        public Ressort getRessort() {
            return ressort;
        }

        public int getPosition() {
            return position;
        }
    }

}
