/*
 * Serves the tracking_infos table of the app's database as a content provider with two URI shapes:
 * the items collection and items/<number> for one row. A static UriMatcher turns each URI into a
 * code that picks a whole-table or id-restricted SQL call, and all calls share one database field
 * set in onCreate and replaced in query. A successful insert also stores the new row id in the
 * application object's currentIndex field, which lets other app code read the id of the tracking
 * row added most recently. Writes notify the content resolver, which reaches cursors that query
 * registered on CONTENT_URI.
 */
package com.branetra.news.model.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.model.db.NewsDatabaseHelper;
import com.branetra.news.utils.log.Log;

import java.io.FileNotFoundException;

public class TrackingProvider extends ContentProvider {

    private static final String TAG = TrackingProvider.class
            .getSimpleName();

    public static final String AUTHORITY = "com.branetra.news.model.providers.tracking";
    public static final String CONTENT_PATH = "items";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            CONTENT_PATH);
    public static final String CONTENT_MIME_TYPE = "vnd.android.cursor.dir/vnd.newscope.trackingitems";
    public static final String CONTENT_ITEM_MIME_TYPE = "vnd.android.cursor.item/vnd.newscope.trackingitems";

    private static final UriMatcher URI_MATCHER;

    private static final int ITEMS = 1;
    private static final int ITEM_ID = 2;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER
                .addURI(AUTHORITY, CONTENT_PATH, ITEMS);
        // Only a numeric second segment matches ITEM_ID, so items/7 selects one row, while items/x
        // or any other path gets NO_MATCH and is rejected by every operation.
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH
                + "/#", ITEM_ID);
    }

    private NewsDatabaseHelper newsDatabaseHelper;

    private SQLiteDatabase sqLiteDatabase;

    @Override
    public String getType(Uri uri) {
        String type = null;
        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case ITEMS:
                type = CONTENT_MIME_TYPE;
                break;
            case ITEM_ID:
                type = CONTENT_ITEM_MIME_TYPE;
                break;
            default:
                // Any URI outside the two registered shapes fails here with an exception, not a
                // null type.
                throw new IllegalArgumentException(
                        "TrackingProvider Unkown uri. "
                                + uri);
        }
        return type;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "TrackingProvider activ");

        Context context = getContext();
        newsDatabaseHelper = new NewsDatabaseHelper(context);
        // Opens the handle that update, insert and delete use directly; none of them open the
        // database on their own.
        sqLiteDatabase = newsDatabaseHelper.getWritableDatabase();
        return sqLiteDatabase == null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Each query swaps the shared field for the readable handle, and later writes use whatever
        // handle the field holds at that time.
        sqLiteDatabase = newsDatabaseHelper.getReadableDatabase();
        // Without a caller sort, rows come back newest id first; a null or empty sortOrder counts
        // as no sort.
        String orderby = "_id DESC";
        if (!TextUtils.isEmpty(sortOrder)) {
            orderby = sortOrder;
        }
        int uritype = URI_MATCHER.match(uri);
        switch (uritype) {
            case ITEMS:
                cursor = sqLiteDatabase.query(
                        "tracking_infos", projection,
                        selection, selectionArgs, null, null, orderby);
                // Registering on CONTENT_URI instead of the request URI lets item-level
                // notifications, such as items/<id> from insert, refresh this cursor too.
                cursor.setNotificationUri(getContext().getContentResolver(),
                        CONTENT_URI);
                break;
            case ITEM_ID:
                // For items/7 this builds _id=7; any caller selection is appended as AND
                // (selection), and selectionArgs bind only to placeholders inside that selection.
                long itemId = ContentUris.parseId(uri);
                String itemClause = "_id="
                        + itemId;
                if (!TextUtils.isEmpty(selection)) {
                    itemClause += " AND (" + selection + ")";
                }
                cursor = sqLiteDatabase.query(
                        "tracking_infos", projection, itemClause,
                        selectionArgs, null, null, orderby);
                cursor.setNotificationUri(getContext().getContentResolver(),
                        CONTENT_URI);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int uritype = URI_MATCHER.match(uri);
        int affectedrows = 0;
        // An unknown URI throws inside this try, so it is logged and 0 is returned rather than
        // propagated to the caller.
        try {
            switch (uritype) {
                case ITEMS:
                    affectedrows = sqLiteDatabase.update(
                            "tracking_infos", values,
                            selection,
                            selectionArgs);
                    break;
                case ITEM_ID:
                    long itemId = ContentUris.parseId(uri);
                    String clause = "_id="
                            + itemId;
                    if (!TextUtils.isEmpty(selection)) {
                        clause += " AND (" + selection + ")";
                    }
                    affectedrows = sqLiteDatabase.update(
                            "tracking_infos",
                            values, clause, selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported URI: "
                            + uri);
            }
            // Notifies the request URI whenever no exception occurred, including updates that
            // touched no rows.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.w(TAG, "update() Exception", e);
        }
        return affectedrows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uritype = URI_MATCHER.match(uri);
        // Insert accepts only the collection URI. Because this check sits outside the try, a wrong
        // URI throws to the caller.
        if (uritype != ITEMS)
            throw new IllegalArgumentException(
                    "You can't insert data using this URI: " + uri);
        Uri contenturi = null;
        try {
            long id = 0;
            id = sqLiteDatabase
                    .insert(
                            "tracking_infos",
                            "tracking_infos",
                            values);
            // A failed insert returns -1, so no id is stored, no notification is sent, and null is
            // returned.
            if (id > 0) {
                CustomApplication customApplication = (CustomApplication) getContext().getApplicationContext();
                // The application object keeps the id of the last tracking row inserted through
                // this provider, updated only on success.
                customApplication.currentIndex = id;
                contenturi = ContentUris.withAppendedId(CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(contenturi, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "insert() Exception", e);
        }
        return contenturi;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionargs) {
        int uritype = URI_MATCHER.match(uri);
        int rowsdeleted = 0;
        try {
            switch (uritype) {
                case ITEMS:
                    rowsdeleted = sqLiteDatabase.delete(
                            "tracking_infos",
                            selection,
                            selectionargs);
                    break;
                case ITEM_ID:
                    // Binds the second path segment as the id: items/7 has segments [items, 7], so
                    // "7" fills the placeholder. Any caller selection is dropped for single-row
                    // deletes.
                    rowsdeleted = sqLiteDatabase.delete(
                            "tracking_infos",
                            "_id=? ",
                            new String[] {
                                uri.getPathSegments().get(1)
                            });
                    break;
                default:
                    throw new IllegalArgumentException("Unkown URI " + uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "delete() Exception", e);
        }
        // Also reached after a caught exception, where rowsdeleted stays 0 and no notification is
        // sent.
        if (rowsdeleted > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return rowsdeleted;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // openFileHelper reads the row's _data column through this provider's query and opens the
        // file path it names, so it needs a single-row URI.
        if (URI_MATCHER.match(uri) == ITEM_ID) {
            return openFileHelper(uri, mode);
        }
        else {
            throw new IllegalArgumentException("Operation only supported on a file");
        }
    }
}
