/*
 * Fetches galleries for a list of service URLs on a background thread and reports each one to a
 * Callback as it completes, then the whole list at the end. For each URL, doInBackground returns
 * the cached copy if it is recent enough. Otherwise it requests the gallery from
 * NewsCloudRESTClient, unwraps the "gallery" object from the JSON reply and stores it through
 * Cache, falling back to the cached copy on failure. oneFetched and allFetched run through
 * AsyncTask's progress and post-execute hooks on the main thread, so the callback sees items in
 * input order and may receive null entries.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Gallery;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFetcherTask extends AsyncTask<String, Gallery, List<Gallery>> {

    /**
     * Receives results on the main thread. oneFetched is called once per requested URL, in request
     * order and possibly with null, and allFetched then gets the same items in the same order.
     */
    public interface Callback {
        void oneFetched(Gallery gallery);

        void allFetched(List<Gallery> galleries);
    }

    private final static String TAG = "GalleryFetcherTask";

    private Callback mCallback;
    private Context mContext;
    /**
     * When true, a cached copy is never used just because it is fresh and the network is always
     * asked first, though the cache still serves as the fallback.
     */
    private final boolean mForceDownload;

    private Cache mCache;

    public GalleryFetcherTask(Context context, Callback cb, boolean forceDownload) {
        mContext = context;
        mCallback = cb;
        mCache = Cache.getInstance(context);
        mForceDownload = forceDownload;
    }

    @Override
    protected void onProgressUpdate(Gallery... values) {
        super.onProgressUpdate(values);
        // publishProgress is always called with exactly one gallery, so only the first element
        // needs forwarding.
        mCallback.oneFetched(values[0]);
    }

    @Override
    protected void onPostExecute(List<Gallery> galleries) {
        super.onPostExecute(galleries);
        mCallback.allFetched(galleries);
    }

    @SuppressWarnings("JavadocReference")
    @Override
    protected List<Gallery> doInBackground(final String... serviceUrls) {

        final List<Gallery> galleries = new ArrayList<>();
        final Gson gson = new Gson();
        for (final String serviceUrl : serviceUrls) {

            // The full URL doubles as the cache key, so a given serviceUrl always maps to the same
            // cache entry.
            final String galleryPath = NewsCloudRESTClient.BASE_URL + "/galleries/" + serviceUrl;
            long lastModified = mCache.getLastModified(galleryPath);

            // Any lastModified above -1 is treated as an existing cache entry, which enables both
            // the freshness shortcut and the cache fallbacks below.
            final boolean useCache = lastModified > -1;

            // Skips the network when the entry was modified within the last five minutes and no
            // forced download was requested.
            if (useCache && !mForceDownload && mCache.lastModificationWithinMinutes(5, lastModified)) {
                Gallery gallery = getCachedGallery(galleryPath);
                publishProgress(gallery);
                galleries.add(gallery);
            } else {
                Gallery gallery = null;
                try {
                    InputStream dataStream = null;
                    String galleryString;
                    if (useCache) {
                        // Sends the cache time formatted as an HTTP date along with the request.
                        // An empty body leads to the exception below and so to the cached copy.
                        dataStream = NewsCloudRESTClient.getInstance().getGallery(serviceUrl, mCache.toHTTPDateFormat(lastModified)).execute().body().byteStream();

                        galleryString = MiscUtils.getInstance(mContext).readInputStream(galleryPath, dataStream);
                        if (!TextUtils.isEmpty(galleryString)) {
                            String galleryJson = parseGallery(gson, galleryString);
                            gallery = gson.fromJson(galleryJson, Gallery.class);
                            SettingsService.startActionCachePlainText(mContext, galleryJson, galleryPath);
                        } else {
                            throw new Exception("Unexpexcted Server Response");
                        }

                    } else {
                        dataStream = NewsCloudRESTClient.getInstance().getGallery(serviceUrl).execute().body().byteStream();

                        galleryString = MiscUtils.getInstance(mContext).readInputStream(galleryPath, dataStream);
                        if (!TextUtils.isEmpty(galleryString)) {
                            String galleryJson = parseGallery(gson, galleryString);
                            gallery = gson.fromJson(galleryJson, Gallery.class);
                            SettingsService.startActionCachePlainText(mContext, galleryJson, galleryPath);
                        } else {
                            throw new Exception("Unexpexcted Server Response");
                        }
                    }

                    // parseGallery yields null when the reply lacks a "gallery" key, and Gson
                    // turns a null string into a null gallery, so this branch covers replies
                    // without gallery data.
                    if (gallery == null) {
                        if (useCache) {
                            gallery = getCachedGallery(galleryPath);
                        }
                    } else {

                        // Stores the re-serialized Gallery rather than the wrapper JSON, which is
                        // why getCachedGallery can parse the cached text directly as a Gallery.
                        gallery.setLocalPath(mCache.writeToCache(galleryPath, gson.toJson(gallery)));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error while loading gallery " + serviceUrl);
                    if (useCache) {
                        gallery = getCachedGallery(galleryPath);
                    }
                }
                // Null is still published and added when nothing could be loaded, which keeps the
                // result list aligned one-to-one with serviceUrls.
                publishProgress(gallery);
                galleries.add(gallery);
            }
        }

        return galleries;
    }

    /**
     * Returns the "gallery" member re-serialized as a JSON string, so {"gallery":{...}} gives
     * {...}. Malformed input throws JSONException, which doInBackground catches.
     */
    private String parseGallery(Gson gson, String galleryString) throws JSONException {
        String gallery = null;
        JSONObject response = new JSONObject(galleryString);
        if (response.has("gallery")) {
            gallery = response.getJSONObject("gallery").toString();
        }
        return gallery;
    }

    private void sendIntentTocacheGallery(String galleryString, String prettyString) {
    }

    /**
     * Returns null when the cached text is empty or cannot be read or parsed. Unlike the network
     * path, it sets no local path on the gallery.
     */
    private Gallery getCachedGallery(String galleryPath) {
        Gallery gallery = null;
        try {
            String string = mCache.readData(galleryPath);
            if (!TextUtils.isEmpty(string)) {
                gallery = new Gson().fromJson(string, Gallery.class);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached startDataFlip " + galleryPath, e);
        }
        return gallery;
    }

}
