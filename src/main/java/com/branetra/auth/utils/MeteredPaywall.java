package com.branetra.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.branetra.news.CustomApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * This class is used to check if users have already reached their threshold.
 *
 * Note: All methods should be called on a worker thread.
 */
public class MeteredPaywall {
    private static MeteredPaywall instance;

    private final static String PREFS = "metered_paywall_prefs";
    private Context mContext = null;
    private SharedPreferences mPrefs;

    private MeteredPaywall(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * Lazily created singleton with no synchronization, so two threads calling this at the same
     * time could each build an instance. The application context is stored so the singleton never
     * holds an Activity alive.
     */
    public static MeteredPaywall getInstance(Context context) {
        if (instance == null) {
            instance = new MeteredPaywall(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Removes articles older than 30 days from cache, and returns
     * the number of Article ids in the cache.
     *
     * @return the number of ids currently stored in the cache.
     */
    public int size() {
        // Pruning runs first so the returned count only includes entries from the last 30 days.
        removeOldEntries();
        return mPrefs.getAll().size();
    }
    /**
     * Check if the given node id is an info article.
     *
     * @return true if it is an info article.
     */
    private boolean isInfoArticle(String nodeId) {
        return CustomApplication.NODE_ID_INFO_ABOUT.contains(nodeId)
                || CustomApplication.NODE_ID_INFO_HELP.contains(nodeId)
                || CustomApplication.NODE_ID_INFO_DATA_PRIVACY.contains(nodeId)
                || CustomApplication.NODE_ID_INFO_AGB.contains(nodeId)
                || CustomApplication.NODE_ID_INFO_IMPRESS.contains(nodeId);
    }

    /**
     * This will store nodeId of newly read articles in the local cache.
     *
     * @param nodeId nodeId of the article
     */
    private void storeNodeId(String nodeId) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(nodeId, new Date().getTime());
        editor.commit();
    }

    /**
     * Remove entries older than 30 days from the local storage.
     *
     * Note: Should be called from within a worker thread.
     *
     */
    private void removeOldEntries() {
        String key;
        // The surviving entries are collected first and then written back after clear(). Removing
        // keys while iterating the live map from getAll() is avoided this way.
        Map<String, Long> newKeys = new HashMap();
        Map<String, ?> keys = mPrefs.getAll();
        DateTime min =  new DateTime().minusDays(30);

        Iterator iterator = keys.keySet().iterator();

        while (iterator.hasNext()) {
            key = (String) iterator.next();
            // Each value is expected to be a Long epoch-millisecond timestamp written by
            // storeNodeId(). Any other value type in this prefs file would break the cast below.
            DateTime time =  new DateTime(keys.get(key));
            // Entries stamped exactly at the 30-day cutoff are kept. Only entries strictly older
            // than the cutoff are dropped.
            if (!time.isBefore(min)) {
                newKeys.put(key, (Long) keys.get(key));
            }
        }

        SharedPreferences.Editor editor = mPrefs.edit();
        // clear() is applied before the puts in the same commit, so the result is exactly the
        // surviving set.
        editor.clear();

        iterator = newKeys.keySet().iterator();

        while (iterator.hasNext()) {
            key = (String) iterator.next();
            editor.putLong(key, newKeys.get(key));
        }

        // commit() writes synchronously, which is why these methods belong on a worker thread.
        editor.commit();

    }

    /**
     * Article metering check.
     *
     * @param nodeId nodeId of the article
     * @return always false.
     */
    public boolean checkArticleAndCountIfAllowed(String nodeId) {
        // Metering is currently disabled: this never records the article and never reports a limit
        // reached.
        return false;
    }


}
