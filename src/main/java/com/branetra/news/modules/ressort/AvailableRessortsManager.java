package com.branetra.news.modules.ressort;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.IOException;
import java.util.List;

import retrofit2.Callback;

/**
 * Process-wide holder of the ressort list: set by download(), by setAvailableRessorts(), or
 * cleared to null when a download throws.
 */
public class AvailableRessortsManager {

    private static final String TAG = "AvailableRessortsManager";

    private static AvailableRessortsManager instance;

    List<Ressort> availableRessorts;

    private AvailableRessortsManager() {
    }

    /**
     * Lazy creation without locking, so two threads calling this at once can each build a separate
     * instance.
     */
    public static AvailableRessortsManager getInstance() {
        if (instance == null) {
            instance = new AvailableRessortsManager();
        }
        return instance;
    }

    /**
     * Downloads the available ressorts synchronously
     * @return list of ressorts (if download failed null is returned)
     */
    public List<Ressort> download() {
        try {
            // A non-2xx response gives a null body without an exception, so this stores null just
            // as a failed download would.
            availableRessorts = NewsCloudRESTClient.getInstance().getAvailableCategories().execute().body();
        } catch (IOException e) {
            Log.w(TAG, "download() failed! ", e);
            availableRessorts = null;
        }
        return availableRessorts;
    }

    /**
     * Downloads the available ressorts asynchronously
     * @param callback callback for onResponse
     */
    public void downloadAsync(Callback<List<Ressort>> callback) {
        NewsCloudRESTClient.getInstance().getAvailableCategories().enqueue(callback);
    }

    /**
     * Returns list of all available ressorts (attempts to download, if list is not set yet)
     * @return list of ressorts or null if the download failed
     */
    public List<Ressort> getAvailableRessorts() {
        // A null list triggers a synchronous download on the calling thread each time, so repeated
        // failures retry on every call.
        return availableRessorts == null ? download() : availableRessorts;
    }

    /**
     * Downloads the list of all available ressorts and passes it to the callback
     * @param callback call back for List<Ressort>
     */
    public void getAvailableRessortsAsync(Callback<List<Ressort>> callback) {
        // Always starts a fresh request and never reads or updates the stored list.
        downloadAsync(callback);
    }

    /**
     * Sets the available ressorts from outside
     * @param availableRessorts availableRessorts
     */
    public void setAvailableRessorts(List<Ressort> availableRessorts) {
        this.availableRessorts = availableRessorts;
    }

    /**
     * Returns null both when no list is held yet and when no entry has this exact path; this never
     * starts a download.
     */
    public Ressort getRessort(String ressortPath) {
        if (availableRessorts == null)
            return null;
        for (Ressort ressort : availableRessorts) {
            if (ressort.getRessortPath().equals(ressortPath))
                return ressort;
        }
        return null;
    }
}
