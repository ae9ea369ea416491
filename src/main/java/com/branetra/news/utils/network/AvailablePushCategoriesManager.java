/*
 * Caches the push-category list from the news cloud in a lazily created singleton.
 */
package com.branetra.news.utils.network;

import com.branetra.news.model.DynamicPushCategory;

import java.util.ArrayList;
import java.util.List;

public class AvailablePushCategoriesManager {
    private static AvailablePushCategoriesManager instance;
    public static AvailablePushCategoriesManager getInstance() {
        if (instance == null)
            instance = new AvailablePushCategoriesManager();
        return instance;
    }

    List<DynamicPushCategory> availableRegions;

    private AvailablePushCategoriesManager() {
    }

    public List<DynamicPushCategory> download() {
        try {
            // execute() blocks the calling thread. A non-2xx reply gives a null body, which leaves
            // the cache empty so the next getPushCategories call downloads again. Any exception
            // instead caches an empty list that only an explicit download() replaces.
            availableRegions = NewsCloudRESTClient.getInstance().getPushCategories().execute().body();
        } catch (Exception ignored) {
            availableRegions = new ArrayList<>();
        }
        return availableRegions;
    }

    public List<DynamicPushCategory> getPushCategories() {
        return availableRegions == null ? download() : availableRegions;
    }
}
