package com.branetra.news.model.consumers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.branetra.news.model.CacheItem;
import com.branetra.news.model.db.CachedItemsColumns;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class NewsConsumer {

    private static final String TAG = "NewsConsumer";

    public static final String SQLITE_TRUE  = "1";
    public static final String SQLITE_FALSE = "0";

    public static Uri ITEMS_CONTENT_URI = Uri.parse("content://com.branetra.news.model.providers.newsprovider/items");

    private NewsConsumer () {
        //hidden constructor
    }

    /**
     * Loads a cache item from the cache db. If the item is not yet in
     * the db, but registered within the cache preferences, it
     * gets added to the db.
     *
     * @param c Context
     * @param wwwPath URL for which to search the CacheItem
     * @return CacheItem
     */
    public static CacheItem loadCacheItemByWWWPath(Context c, String wwwPath) {
        // Returns the database row when one exists; otherwise creates a non-favourite row from the
        // local path recorded in CachePreferences, or returns null when nothing was cached.
        Cursor cursor = null;
        try {
            String[] projection = CachedItemsColumns.ALL_COLUMNS;
            String[] whereArgs = new String[] {
                    wwwPath
            };
            String where = "wwwPath=?";
            cursor = c.getContentResolver().query(ITEMS_CONTENT_URI, projection,
                    where, whereArgs, null);
            // A null cursor from the resolver throws here and ends in the catch, which returns
            // null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return adaptCacheItem(cursor);
            } else {
                // no entry in db
                String localPath = CachePreferences.getInstance(c).getLocalPath(wwwPath);

                // if local path is empty, there is no such file cached
                if (!TextUtils.isEmpty(localPath)) {
                    // local path is set, so the file has been cached previously
                    return saveItem(c, localPath, wwwPath, false, new Date().getTime(), DateTime.now().toString());
                } else {
                    // we don't cache this, return null
                    return null;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "loading failed. ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     *
     * @param c context for content resolver
     * @param where sql select for cache items, if null all entries will be returned
     * @param whereArgs arguments for the where clause
     * @return list of retrieved CacheItems
     */

    public static List<CacheItem> loadListOfCacheItems(Context c, String where, String[] whereArgs) {
        // Returns an empty list when the provider is unavailable (null cursor) and null only on a
        // SecurityException, so callers must handle both.
        Cursor cursor = null;

        try {
            String[] projection = CachedItemsColumns.ALL_COLUMNS;
            cursor = c.getContentResolver().query(ITEMS_CONTENT_URI, projection,
                    where, whereArgs, null);
            List<CacheItem> items = new ArrayList<CacheItem>();
            if (cursor != null && cursor.getCount() > 0) {
                //move to first
                if (cursor.moveToFirst()) {
                    items.add(adaptCacheItem(cursor));
                }

                while (cursor.moveToNext()) {
                    items.add(adaptCacheItem(cursor));
                }
            }
            if (cursor == null) {
                Log.e(TAG, "Content Provider " + ITEMS_CONTENT_URI + " not available.");
            }
            return items;

        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;

    }
    /**
     *
     * @param c context for content resolver
     * @param id id of the item to delete
     * @return number of deleted rows
     */

    public static int deleteItem(Context c, long id) {
        try {
            Uri uri = ContentUris.withAppendedId(ITEMS_CONTENT_URI, id);
            return c.getContentResolver().delete(uri, null, null);

        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }
        return 0;
    }

    /**
     *
     *
     * @param c context for content resolver
     * @param localPath local path of an item supposed to be save
     * @param wwwPath url of an item
     * @param favourite determines wheter the item is a favourite or just cached
     * @param lastModifiedLocallyTimestamp timestamp of local last modification
     * @return saved cache item
     */
    public static CacheItem saveItem(Context c, String localPath, String wwwPath,
            boolean favourite, long lastModifiedLocallyTimestamp, String lastModifiedOnRemoteServer) {
        ContentValues cv = new ContentValues();
        cv.put("localPath", localPath);
        cv.put("wwwPath", wwwPath);
        cv.put("favourite", favourite);
        cv.put("last_modified_locally_timestamp", lastModifiedLocallyTimestamp);
        cv.put("last_modified_on_remote_server", lastModifiedOnRemoteServer);
        Uri uri = c.getContentResolver().insert(ITEMS_CONTENT_URI, cv);
        // A null insert result throws here instead of logging.
        if (uri.toString().length() <= 0) {
            Log.w(TAG, "Cache item not saved to database!");
        }

        // Returns the row read back from the database, so the returned item carries the id the
        // provider assigned.
        return loadCacheItemByWWWPath(c, wwwPath);
    }

    public static int updateItem(Context c, ContentValues values) {
        // Matches on the wwwPath inside values, so values must contain it or no row is updated.
        return c.getContentResolver().update(ITEMS_CONTENT_URI, values, "wwwPath=?",
                new String [] {values.getAsString("wwwPath")});
    }

    private static CacheItem adaptCacheItem(final Cursor cursor) {

        int idColumn = cursor.getColumnIndex("_id");

        int localPathColumn = cursor.getColumnIndex("localPath");
        int wwwPathColumn = cursor.getColumnIndex("wwwPath");
        int favouriteColumn = cursor.getColumnIndex("favourite");
        int lastModifiedLocally = cursor
                .getColumnIndex("last_modified_locally_timestamp");
        int lastModifiedOnRemoteServer = cursor
                .getColumnIndex("last_modified_on_remote_server");

        CacheItem ci = new CacheItem();

        ci.setId(cursor.getLong(idColumn));
        // Favourite is stored as an integer; any positive value counts as true.
        ci.setFavourite(cursor.getInt(favouriteColumn) > 0);
        ci.setLocalPath(cursor.getString(localPathColumn));
        ci.setWwwPath(cursor.getString(wwwPathColumn));
        ci.setLastModifiedLocallyTimestamp(cursor.getLong(lastModifiedLocally));
        ci.setLastModifiedOnRemoteServer(cursor.getString(lastModifiedOnRemoteServer));

        return ci;
    }
}
