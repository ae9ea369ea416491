/*
 * Loads the start page data, in either the list or the flip variant, on a background job and posts
 * the result on the EventBus. onRun refreshes the push categories, then picks a loader from
 * mDataToLoad. The flip path first asks the NC2 service for the user's active ressorts and topics,
 * and uses a cloud endpoint when that yields nothing. Every loader keeps a file cache keyed by
 * URL: a copy younger than nine minutes is reused unless the job runs at high priority; otherwise
 * the response is written to the cache and read back. On an error, the earlier cached copy is used
 * if one exists. A cancelled job posts an event with null data, so listeners also hear about
 * cancellation.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.AvailablePushCategoriesManager;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class StartDataFetcherJob extends BaseJob {

    private static final String TAG = "StartDataFetcherJob";

    /**
     * These selector values pick the loader in onRun and are passed along in the event, where
     * isFlip compares against FLIP_DATA.
     */
    public static final int LIST_DATA = 0;
    public static final int FLIP_DATA = 1;

    private final Context mContext;
    private final FileUtils mFileUtils;
    private CategoriesSettings mSettings;
    private Cache mCache;
    private final int mDataToLoad;

    /**
     * The priority goes into Params and is read back through getPriority; Priority.HIGH skips the
     * fresh-cache shortcut in every loader.
     */
    public StartDataFetcherJob(int dataToLoad, int priority, Context context) {
        super(new Params(priority));

        mDataToLoad = dataToLoad;
        mContext = context;
        mCache = Cache.getInstance(context);
        mFileUtils = FileUtils.getInstance(context);
        mSettings = CategoriesSettings.getInstance(context);
    }

    @Override
    public void onRun() throws Throwable {
        // load available push ressorts
        AvailablePushCategoriesManager.getInstance().download();

        StartData startData = null;
        // A selector other than these two constants leaves startData null, but the event below is
        // still posted.
        switch (mDataToLoad) {
            case LIST_DATA:
                startData = fetchListStartData();
                break;
            case FLIP_DATA:
                startData = fetchFlipStartData();
                break;
        }

        // load available ressorts
        AvailableRessortsManager.getInstance().download();

        // startData is null when neither the network nor the cache produced data, so subscribers
        // must handle a null payload.
        EventBus.getDefault().post(new OnStartDataFetchedEvent(startData, mDataToLoad));
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().post(new OnStartDataFetchedEvent(null, mDataToLoad));
    }

    /**
     * Only active, non-special ressorts are used: topics go into topicList and the rest into
     * ressortList. This method returns null when nothing usable was fetched or cached, which makes
     * getStartData fall back to the cloud.
     */
    private StartData loadStartDataFlipFromNC2(List<Ressort> ressorts) {

        List<Ressort> ressortList = new ArrayList<>();
        List<Ressort> topicList = new ArrayList<>();
        for (Ressort ressort : ressorts) {
            if (ressort.isActiveRessort() && !ressort.isSpecialRessort()) {
                if (!ressort.isTopic()) {
                    ressortList.add(ressort);
                } else {
                    topicList.add(ressort);
                }
            }
        }

        String url = NewsNC2RESTClient.BASE_URL + "flipapi/getflipview";
        StartData startData = null;

        // getLastModified yielding -1 is treated as "no cached copy", so cacheAvail is false and
        // the download branch always runs.
        long lastModified = mCache.getLastModified(url);
        // a cached copy exists
        final boolean cacheAvail = lastModified > -1;
        boolean downloadFile = false;

        ResponseBody body = null;
        try {
            // Example: at normal priority, with a copy written five minutes ago, the cached file
            // is returned and no request is made. If the copy is ten minutes old, or the job is
            // HIGH priority, the request is sent.
            if (cacheAvail && getPriority() != Priority.HIGH &&
                    mCache.lastModificationWithinMinutes(9, lastModified)) {
                // use cache
                startData = getCachedStartData(url);
                downloadFile = false;
            } else {
                downloadFile = true;
            }

            if (downloadFile) {
                List<String> ressortPaths = new ArrayList<>();

                List<Ressort> available = AvailableRessortsManager.getInstance().getAvailableRessorts();
                // A ressort path is sent only when the same path appears in the available list.
                // TextUtils.equals treats two null paths as equal, and the inner loop keeps
                // scanning after a match.
                for (Ressort ressort : ressortList) {
                    boolean found = false;
                    for (Ressort availableRessort : available) {
                        if (TextUtils.equals(availableRessort.getRessortPath(), ressort.getRessortPath())) {
                            found = true;
                        }
                    }
                    if (found) {
                        ressortPaths.add(ressort.getRessortPath());
                    }
                }

                // Without topics the request carries only ressort paths; otherwise each topic's
                // search item is sent as well.
                if (topicList.isEmpty()) {
                    Call<ResponseBody> call = NewsNC2RESTClient.getInstance(mContext.getResources())
                            .getStartData(ressortPaths);
                    body = call.execute().body();
                } else {
                    List<String> searchItems = new ArrayList<>();
                    for (Ressort topic : topicList) {
                        searchItems.add(topic.getSearchItem());
                    }
                    Call<ResponseBody> call = NewsNC2RESTClient.getInstance(mContext.getResources())
                            .getStartData(ressortPaths, searchItems);
                    body = call.execute().body();
                }

                // Retrofit gives a null body for unsuccessful responses. The cache then stays
                // untouched, and the read-back below returns the older cached copy, or null if
                // there is none.
                if (body != null) {
                    mCache.writeToCache(url, body.source());
                }

                // read from cache
                startData = getCachedStartData(url);
            }

        } catch (Exception ex) {
            // The fallback applies only if a copy existed before this attempt. Without one, null
            // is returned, which sends getStartData to the cloud loader.
            Log.w(TAG, "Error while loading startDataFlip " + url + ". Trying to use cached file..", ex);

            // use cache
            if (cacheAvail) {
                startData = getCachedStartData(url);
            }
        }

        return startData;
    }

    /**
     * Follows the same cache rules as the NC2 loader, but uses a fixed URL and a conditional
     * request.
     */
    private StartData loadStartDataFlipFromCloud() {
        String url = NewsCloudRESTClient.BASE_URL + "/flip/flipView.json";
        StartData startData = null;

        long lastModified = mCache.getLastModified(url);
        // a cached copy exists
        final boolean cacheAvail = lastModified > -1;
        boolean downloadFile = false;

        ResponseBody body = null;
        try {
            if (cacheAvail && getPriority() != Priority.HIGH &&
                    mCache.lastModificationWithinMinutes(9, lastModified)) {
                // use cache
                startData = getCachedStartData(url);
                downloadFile = false;
            } else {
                downloadFile = true;
            }

            if (downloadFile) {
                Call<ResponseBody> call;
                // With a cached copy, If-Modified-Since carries its timestamp. A not-modified
                // reply has no body, so nothing is written and the existing file is read back.
                if (cacheAvail) {
                    String ifModifiedSince = mCache.toHTTPDateFormat(lastModified);
                    call = NewsCloudRESTClient.getInstance().getStartDataFlip(ifModifiedSince);
                } else {
                    call = NewsCloudRESTClient.getInstance().getStartDataFlip();
                }

                body = call.execute().body();
                if (body != null) {
                    mCache.writeToCache(url, body.source());
                }

                // read from cache
                startData = getCachedStartData(url);
            }

        } catch (Exception ex) {
            // Unlike the NC2 loader, the exception itself is not logged here.
            Log.w(TAG, "Error while loading startDataFlip " + url);

            // use cache
            if (cacheAvail) {
                startData = getCachedStartData(url);
            }
        }

        return startData;
    }

    /**
     * Fetches the list variant from the cloud start URL, using the same nine-minute cache and
     * conditional request as the flip cloud loader.
     */
    private StartData fetchListStartData() {
        String url = NewsCloudRESTClient.BASE_URL + "/start/start.json";
        StartData startData = null;

        long lastModified = mCache.getLastModified(url);
        // a cached copy exists
        final boolean cacheAvail = lastModified > -1;
        boolean downloadFile = false;

        ResponseBody body = null;
        try {
            if (cacheAvail && getPriority() != Priority.HIGH &&
                    mCache.lastModificationWithinMinutes(9, lastModified)) {
                // use cache
                startData = getCachedStartData(url);
                downloadFile = false;
            } else {
                downloadFile = true;
            }

            if (downloadFile) {
                Call<ResponseBody> call;
                if (cacheAvail) {
                    String ifModifiedSince = mCache.toHTTPDateFormat(lastModified);
                    call = NewsCloudRESTClient.getInstance().getStartDataList(ifModifiedSince);
                } else {
                    call = NewsCloudRESTClient.getInstance().getStartDataList();
                }

                body = call.execute().body();
                if (body != null) {
                    mCache.writeToCache(url, body.source());
                }

                // read from cache
                startData = getCachedStartData(url);
            }

        } catch (Exception ex) {
            Log.w(TAG, "Error while loading startDataList " + url);

            // use cache
            if (cacheAvail) {
                startData = getCachedStartData(url);
            }
        }

        return startData;
    }

    /**
     * Takes the saved category configuration. When it is empty, the defaults are fetched by
     * running the fetcher task's doInBackground directly on this job's thread.
     */
    private StartData fetchFlipStartData() {
        // get category settings
        List<Ressort> categorySelection = mSettings.getConfiguration();

        // if there is no setting, load defaults
        if (categorySelection.isEmpty()) {
            CategoriesFetcherTask task = new CategoriesFetcherTask(mContext, null);
            categorySelection = task.doInBackground();
        }

        Ressort special = CategoriesFetcherTask.createSpecialRessort(mContext);
        // The special ressort is appended and persisted only when the list lacks it, so later runs
        // skip this save. The check relies on Ressort equality.
        if (special != null && !categorySelection.contains(special)) {
            categorySelection.add(special);
            // save for later use
            mSettings.saveConfiguration(categorySelection);
        }

        return getStartData(categorySelection);
    }

    /**
     * NC2 is tried first; the cloud flip view is used only when NC2 returns null, whether from a
     * failure or from having no cache.
     */
    private StartData getStartData(List<Ressort> ressorts) {
        final StartData data;
        // first load from NC2
        data = loadStartDataFlipFromNC2(ressorts);

        // if no response with category data
        if (data == null) {
            // use start data from cloud instead
            return loadStartDataFlipFromCloud();
        }
        return data;
    }

    /**
     * Returns null when the URL has no cached file, when the file content is empty, or when
     * reading or parsing throws. The last case is only logged.
     */
    private StartData getCachedStartData(String url) {
        StartData startData = null;
        try {
            File file = mCache.getFileFromCache(url);
            if (file == null) {
                return null;
            }

            String json = mFileUtils.read(file).asString();
            if (!TextUtils.isEmpty(json)) {
                startData = new Gson().fromJson(json, StartData.class);
                // The parsed data records its cache file's absolute path.
                startData.setLocalPath(file.getAbsolutePath());
            }

        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached startData " + url, e);
        }

        return startData;
    }

    /**
     * Only this job creates the event, through the private constructor. Any type other than
     * FLIP_DATA, including LIST_DATA, makes isFlip return false.
     */
    public static class OnStartDataFetchedEvent {

        private final StartData startData;
        private final int type;

        private OnStartDataFetchedEvent(StartData startData, int type) {
            this.startData = startData;
            this.type = type;
        }

        public StartData getStartData() {
            return startData;
        }

        public boolean isFlip() {
            return type == FLIP_DATA;
        }

    }
}
