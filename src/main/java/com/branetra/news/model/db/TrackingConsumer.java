/*
 * Reads and writes tracking rows through the ContentResolver at the tracking provider URI, and
 * turns cursor rows into EcommerceInfo objects. Action saves and ecommerce saves both go through
 * one insert that fills every column. It pads the unused columns with empty strings, zeros or
 * false. It also stamps each row with a previous timestamp taken from the row whose id is the
 * application's currentIndex. Loads return lists in EcommerceInfo's natural order, and the load
 * and delete methods log and swallow SecurityException.
 */
package com.branetra.news.model.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class TrackingConsumer {
    private static final String TAG = "TrackingConsumer";
    /**
     * Base URI for tracking items. deleteItem appends a row id to it; the other calls pass it
     * unchanged.
     */
    public static Uri ITEMS_CONTENT_URI = Uri.parse("content://com.branetra.news.providers.tracking/items");

    private TrackingConsumer() {}
    /**
     * fetch tracked items matching the given selection
     * @param context
     * @param where selection
     * @param whereArgs selection arguments
     * @return sorted items, or null on a security error
     */
    public static List<EcommerceInfo> loadListOfCacheItems(Context context, String where,
                                                           String[] whereArgs) {
        Cursor cursor = null;
        List<EcommerceInfo> trackingsInfoList;

        try {
            final String[] projection = TrackingInfoColumns.ALL_COLUMNS;

            // Any query failure, including a SecurityException, is caught here and leaves the
            // cursor null. In that case the method returns an empty list rather than null.
            try {

                Log.d(TAG, "cacheItems: where="+where + "whereargs=" + Arrays.asList(whereArgs));
                cursor = context.getContentResolver().query(ITEMS_CONTENT_URI, projection, where, whereArgs, null);

            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
                cursor = null;
            }

            trackingsInfoList = new ArrayList<>();

            // moveToFirst puts the cursor on row 0 so that row is read before the loop. moveToNext
            // returns false once it steps past the last row, which makes isAfterLast true and ends
            // the loop. With three rows, row 0 is read here and rows 1 and 2 in the loop, and the
            // third moveToNext fails.
            if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                trackingsInfoList.add(adaptTrackingInfo(cursor));

                while (!cursor.isAfterLast()) {
                    if (cursor.moveToNext()) {
                        trackingsInfoList.add(adaptTrackingInfo(cursor));
                    }
                }
            }

            // Sorting uses EcommerceInfo's compareTo, so the returned order comes from that class
            // and not from the query.
            if(trackingsInfoList.size() > 0) {
                Collections.sort(trackingsInfoList);
            }
        } catch (SecurityException e) {
            // A SecurityException thrown while reading rows or sorting lands here and makes the
            // result null, unlike a failed query.
            Log.e(TAG, "Error: ", e);
            trackingsInfoList = null;
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return trackingsInfoList;
    }

    /**
     * Resets the table to its first row. Row 1 is renamed to INIT, then every row with a larger id
     * is deleted. Returns the number of rows deleted, or 0 if a SecurityException is thrown at
     * either step.
     */
    public static int deleteAllButFirst(Context context) {
        int deletedItems = 0;

        try {
            updateActionName(context, 1, "INIT");
            String where = TrackingInfoSchema.ID + ">?";
            String whereArgs[] = new String[] { Long.toString(1)};
            deletedItems = context.getContentResolver().delete(ITEMS_CONTENT_URI, where, whereArgs);
        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }

        return deletedItems;
    }

    /**
     * True only when the application's appStarts counter equals 1.
     */
    private static boolean firstTracking(Context context) {
        return ((CustomApplication)context.getApplicationContext()).appStarts == 1;
    }

    /**
     * Appends the id to the URI (items/42 for id 42) and passes no selection, so the provider
     * picks the row from the path. Returns the provider's count, or 0 on a SecurityException.
     */
    public static int deleteItem(Context context, long itemId) {
        int deletedItems = 0;

        try {
            Uri uri = ContentUris.withAppendedId(ITEMS_CONTENT_URI, itemId);
            deletedItems = context.getContentResolver().delete(uri, null, null);
        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }

        return deletedItems;
    }

    /**
     * Saves an ecommerce row whose action name and URL are empty strings.
     */
    public static void saveEcommerceItem(Context context, String idSite, String orderId,
                                         double grandTotal, double taxAmount, boolean discount,
                                         String itemJson, long timestamp, long visitNum) {
        saveItem(context, "", "", visitNum, idSite, timestamp, orderId, grandTotal, taxAmount, discount, itemJson);
    }

    /**
     * Saves an action row with an empty order id and item JSON, zero totals and no discount.
     */
    public static void saveActionItem(Context context, String actionName, String url, long visitNum,
                                      String idSite, long timestamp) {
        saveItem(context, actionName, url, visitNum, idSite, timestamp, "", 0.0d, 0.0d, false, "");
    }

    /**
     * The previous timestamp is read before the insert, so the lookup sees the table without this
     * new row. If the insert returns a null or empty URI, that is only logged as a warning and the
     * caller is not told.
     */
    private static void saveItem(Context context, String action, String url, long visitNum,
                                 String idSite, long timestamp, String orderId, double grandTotal,
                                 double taxAmount, boolean discount, String itemJson) {
        long previousTimeStamp = getLastItemTimestamp(context);

        ContentValues values = new ContentValues();
        values.put(TrackingInfoSchema.ACTION_NAME, action);
        values.put(TrackingInfoSchema.URL, url);
        values.put(TrackingInfoSchema.COUNT_OF_CURRENT_VISIT, visitNum);
        values.put(TrackingInfoSchema.ID_SITE, idSite);
        values.put(TrackingInfoSchema.TIMESTAMP, timestamp);
        values.put(TrackingInfoSchema.PREVIOUS_TIMESTAMP, previousTimeStamp);
        values.put(TrackingInfoSchema.ORDER_ID, orderId);
        values.put(TrackingInfoSchema.GRAND_TOTAL, grandTotal);
        values.put(TrackingInfoSchema.TAX_AMOUNT, taxAmount);
        // adaptTrackingInfo reads this column back as an integer and treats any value above 0 as
        // true.
        values.put(TrackingInfoSchema.DISCOUNT, discount);
        values.put(TrackingInfoSchema.ITEM_JSON, itemJson);

        Uri uri = context.getContentResolver().insert(ITEMS_CONTENT_URI, values);

        if(uri == null || uri.toString() == null || TextUtils.isEmpty(uri.toString())) {
            Log.w(TAG, "Tracking not saved, Database Error!");
        }
    }

    /**
     * Starts from the current time in seconds, found by integer division of milliseconds by 1000
     * (5,250 ms becomes 5). When a row exists whose id equals the application's currentIndex, that
     * row's timestamp replaces it.
     */
    private static long getLastItemTimestamp(Context context) {
        CustomApplication myApp = (CustomApplication)context.getApplicationContext();
        long prev = DateTime.now().getMillis()/1000;


        List<EcommerceInfo> history = loadListOfCacheItems(context,
                TrackingInfoSchema.ID + "=?",
                new String[] {Long.toString (myApp.currentIndex)});

        if(history.size() > 0) {
            prev = history.get(0).getUnixTimestamp();
        }
        return prev;
    }

    /**
     * Changes only the action name of the row with the given id. It then runs a second query to
     * reload that row just to log it.
     */
    private static void updateActionName(Context context, long id, String value) {
        Log.d(TAG, "new actionName: " + value);
        ContentValues values = new ContentValues();
        values.put(TrackingInfoSchema.ACTION_NAME, value);
        String where = TrackingInfoSchema.ID + "=?";
        final String[] whereArgs = new String[] { Long.toString(id) };
        context.getContentResolver().update(ITEMS_CONTENT_URI, values, where, whereArgs);
        Log.d(TAG, "updated item: " + loadListOfCacheItems(context, TrackingInfoSchema.ID + "=?", whereArgs));
    }

    /**
     * @pre cursor.getPosition >= 0
     * @return adapted trackinginfo to cursor position
     */
    private static EcommerceInfo adaptTrackingInfo(Cursor cursor) {
        // Indexes are looked up by name, so they follow whatever order the projection used.
        // loadListOfCacheItems passes every tracking column.
        final int idIndex = cursor.getColumnIndex(TrackingInfoSchema.ID);
        final int actionNameIndex = cursor.getColumnIndex(TrackingInfoSchema.ACTION_NAME);
        final int urlIndex = cursor.getColumnIndex(TrackingInfoSchema.URL);
        final int countOfCurrentVisitIndex  =cursor.getColumnIndex(TrackingInfoSchema.COUNT_OF_CURRENT_VISIT);
        final int idSiteIndex = cursor.getColumnIndex(TrackingInfoSchema.ID_SITE);
        final int timestampIndex = cursor.getColumnIndex(TrackingInfoSchema.TIMESTAMP);
        final int previousTimestampIndex = cursor.getColumnIndex(TrackingInfoSchema.PREVIOUS_TIMESTAMP);
        final int orderIdIndex = cursor.getColumnIndex(TrackingInfoSchema.ORDER_ID);
        final int grandTotalIndex = cursor.getColumnIndex(TrackingInfoSchema.GRAND_TOTAL);
        final int taxAmountIndex = cursor.getColumnIndex(TrackingInfoSchema.TAX_AMOUNT);
        final int discountIndex = cursor.getColumnIndex(TrackingInfoSchema.DISCOUNT);
        final int itemJsonIndex = cursor.getColumnIndex(TrackingInfoSchema.ITEM_JSON);

        EcommerceInfo currentTrackingInfo = new EcommerceInfo();

        currentTrackingInfo.setId(cursor.getLong(idIndex));
        currentTrackingInfo.setActionName(cursor.getString(actionNameIndex));
        currentTrackingInfo.setUrl(cursor.getString(urlIndex));
        currentTrackingInfo.setCountOfCurrentVisit(cursor.getLong(countOfCurrentVisitIndex));
        currentTrackingInfo.setIdsite(cursor.getString(idSiteIndex));
        currentTrackingInfo.setUnixTimestamp(cursor.getLong(timestampIndex));
        currentTrackingInfo.setPreviousUnixTimestamp(cursor.getLong(previousTimestampIndex));
        currentTrackingInfo.setOrderId(cursor.getString(orderIdIndex));
        currentTrackingInfo.setGrandTotal(cursor.getFloat(grandTotalIndex));
        currentTrackingInfo.setTaxAmount(cursor.getFloat(taxAmountIndex));
        // The discount is stored as an integer, and any value above 0 maps to true.
        currentTrackingInfo.setDiscount(cursor.getInt(discountIndex) > 0);
        currentTrackingInfo.setItemJSON(cursor.getString(itemJsonIndex));

        return currentTrackingInfo;
    }
}
