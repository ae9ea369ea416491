/*
 * Stores tracking events in a content provider and reads them back as EcommerceInfo objects.
 * saveActionItem and saveEcommerceItem both go through one row writer. That writer fills unused
 * columns with empty strings, zeros or false, and stamps each row with the timestamp of the row at
 * the application's currentIndex. Reads go through one query helper that maps every cursor row and
 * sorts the result; the same helper serves the timestamp lookup and the logging after a rename.
 * deleteAllButFirst keeps only row 1, renamed to INIT.
 */
package com.branetra.news.model.consumers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.model.db.TrackingInfoColumns;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class TrackingConsumer {

    private static final String TAG = "TrackingConsumer";

    public static Uri ITEMS_CONTENT_URI = Uri.parse("content://com.branetra.news.model.providers.tracking/items");

    private TrackingConsumer () {
        //hidden constructor
    }

    /**
     *
     * @param c context for content resolver
     * @param where sql select for tracking items
     * @param whereArgs arguments for the where clause
     * @return sorted list of retrieved tracking items
     */

    public static List<EcommerceInfo> loadListOfCacheItems(Context c, String where, String[] whereArgs) {
        Cursor cursor = null;

        try {
            String[] projection = TrackingInfoColumns.ALL_COLUMNS;
            try {
                Log.d(TAG, "cacheItems: where=" + where
                        + "whereargs=" + Arrays.asList(whereArgs));
                // Query failures of any kind are logged here and leave the cursor null, so the
                // method then returns an empty list instead of throwing.
                cursor = c.getContentResolver().query(ITEMS_CONTENT_URI, projection,
                        where, whereArgs, null);
            }  catch (Exception ex) {
                Log.e(TAG, "Error: ", ex);
            }
            List<EcommerceInfo> items = new ArrayList<EcommerceInfo>();
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                items.add(adaptTrackingInfo(cursor));
                while (cursor.moveToNext()) {
                    items.add(adaptTrackingInfo(cursor));
                }
            }

            if (items.size() > 0) {
                // Rows come back in provider order, and this sort applies EcommerceInfo's own
                // ordering before the list is returned.
                Collections.sort(items);
            }

            return items;

        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached only when a SecurityException escapes the inner handler, so callers can receive
        // null as well as an empty list.
        return null;
    }

    /**
     * Renames row 1 to INIT, then deletes every row whose _id is greater than 1 and returns how
     * many rows went. If the rename throws a SecurityException, nothing is deleted and 0 is
     * returned.
     */
    public static int deleteAllButFirst(Context c) {
        try {
            // first one needs to get "INIT" actionName
            updateActionName(c, 1, "INIT");

            String [] whereArgs = new String [] {
                    Long.toString(1)
            };

            return c.getContentResolver().delete(ITEMS_CONTENT_URI, "_id>?", whereArgs);
        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }

        return 0;
    }

    private static boolean firstTracking(Context c) {
        CustomApplication app = (CustomApplication) c.getApplicationContext();
        // True only when the application's start counter equals 1.
        return app.appStarts == 1;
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

    public static void saveEcommerceItem(Context c, String idsite,
            String orderId, double grandTotal, double taxAmount, boolean discount,
            String itemJSON, long timestamp, long visitCount) {
        // Order rows leave actionName and url empty, and the remaining order fields pass through
        // unchanged.
        saveItem(c, "", "", visitCount, idsite, timestamp, orderId, grandTotal, taxAmount, discount, itemJSON);
    }

    public static void saveActionItem(Context c, String actionName,
            String url, long visitCount, String idsite, long timestamp) {
        // Action rows carry an empty orderId and itemJSON, zero totals and no discount, so order
        // rows and action rows share one table.
        saveItem(c, actionName, url, visitCount, idsite, timestamp, "", 0, 0, false, "");
    }

    private static void saveItem(Context c, String actionName, String url, long visitCount,
            String idsite, long timestamp, String orderId,
            double grandTotal, double taxAmount, boolean discount, String itemJSON) {

        // Looked up before the insert, so the new row records the timestamp of the row at
        // currentIndex, or the current time when that row is absent.
        long previousTimestamp = getLastItemTimestamp(c);
        ContentValues cv = new ContentValues();
        cv.put("actionName", actionName);
        cv.put("url", url);
        cv.put("visitCount", visitCount);
        cv.put("idSite", idsite);
        cv.put("timestamp", timestamp);
        cv.put("previousTimestamp", previousTimestamp);
        cv.put("orderId", orderId);
        cv.put("grandTotal", grandTotal);
        cv.put("taxAmount", taxAmount);
        // The boolean is stored as a flag that adaptTrackingInfo reads back as an integer,
        // treating any value above 0 as true.
        cv.put("discount", discount);
        cv.put("itemJson", itemJSON);

        Uri uri = c.getContentResolver().insert(ITEMS_CONTENT_URI, cv);
        // A null or empty result URI means the provider did not take the row. This is only logged,
        // and callers get no signal of it.
        if (uri == null || uri.toString() == null || TextUtils.isEmpty(uri.toString())) {
            Log.w(TAG, "Tracking not saved, Database Error!");
        }
    }

    private static long getLastItemTimestamp(Context c) {
        CustomApplication app = (CustomApplication) c.getApplicationContext();
        // Integer division truncates to whole seconds, so 5,999 ms gives 5.
        long now = (DateTime.now().getMillis())/1000;

        List<EcommerceInfo> items = loadListOfCacheItems(c,
                "_id=?",
                new String[] { Long.toString(app.currentIndex)} );

        // Uses the first row of the sorted result. With no row at currentIndex, the fallback is
        // the current time in seconds.
        return items.size() > 0 ?  items.get(0).getUnixTimestamp() : now;
    }

    private static void updateActionName(Context c, long firstId, String actionName) {
        Log.d(TAG, "new actionName: " + actionName);
        ContentValues cv = new ContentValues();
        cv.put("actionName", actionName);
        String where = "_id=?";
        String [] whereArgs = new String[] {
                Long.toString(firstId)
        };
        c.getContentResolver().update(ITEMS_CONTENT_URI, cv, where, whereArgs);
        // Reads the row back only to log its new state; the result is not used otherwise.
        List<EcommerceInfo> newInfo = loadListOfCacheItems(c, where, whereArgs);
        Log.d(TAG, "updated item: " + newInfo);
    }

    /**
     * Columns are looked up by name, so the projection from TrackingInfoColumns must include each
     * of these twelve. The visitCount column feeds the count of the current visit.
     */
    private static EcommerceInfo adaptTrackingInfo (final Cursor cursor) {

        int idColumn                 = cursor.getColumnIndex("_id");
        int actionNameColumn         = cursor.getColumnIndex("actionName");
        int urlColumn                = cursor.getColumnIndex("url");
        int visitCountColumn     = cursor.getColumnIndex("visitCount");
        int idsiteColumn             = cursor.getColumnIndex("idSite");
        int timestampColumn          = cursor.getColumnIndex("timestamp");
        int previousTimestampColumn      = cursor.getColumnIndex("previousTimestamp");
        int orderIdColumn            = cursor.getColumnIndex("orderId");
        int grandTotalColumn         = cursor.getColumnIndex("grandTotal");
        int taxAmountColumn          = cursor.getColumnIndex("taxAmount");
        int discountColumn           = cursor.getColumnIndex("discount");
        int itemJSONColumn           = cursor.getColumnIndex("itemJson");

        EcommerceInfo ei = new EcommerceInfo();
        ei.setId(cursor.getLong(idColumn));
        ei.setActionName(cursor.getString(actionNameColumn));
        ei.setUrl(cursor.getString(urlColumn));
        ei.setCountOfCurrentVisit(cursor.getLong(visitCountColumn));
        ei.setIdsite(cursor.getString(idsiteColumn));
        ei.setUnixTimestamp(cursor.getLong(timestampColumn));
        ei.setPreviousUnixTimestamp(cursor.getLong(previousTimestampColumn));
        ei.setOrderId(cursor.getString(orderIdColumn));
        ei.setGrandTotal(cursor.getFloat(grandTotalColumn));
        ei.setTaxAmount(cursor.getFloat(taxAmountColumn));
        ei.setDiscount(cursor.getInt(discountColumn) > 0);
        ei.setItemJSON(cursor.getString(itemJSONColumn));

        return ei;
    }
}
