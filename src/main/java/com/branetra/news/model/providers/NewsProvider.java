/*
 * Exposes the cached_items table of the app's SQLite database as a content provider, addressed
 * either as the whole items collection or as one numeric row under it. A static UriMatcher turns
 * each incoming URI into one of two codes, and every operation switches on that code to run either
 * a table-wide statement or one restricted to a single _id. onCreate opens the database once into
 * a field that all operations share, and query replaces that field with a readable handle before
 * it reads. Writes notify the content resolver, so cursors that query returned, which watch
 * CONTENT_URI, can reload.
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

import com.branetra.news.model.db.NewsDatabaseHelper;
import com.branetra.news.utils.log.Log;

import java.io.FileNotFoundException;

public class NewsProvider extends ContentProvider {

    private static final String TAG = NewsProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.branetra.news.model.providers.newsprovider";

    public static final String CONTENT_PATH = "items";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            CONTENT_PATH);

    public static final String CONTENT_MIME_TYPE = "vnd.android.cursor.dir/vnd.newscope.items";

    public static final String CONTENT_ITEM_MIME_TYPE = "vnd.android.cursor.item/vnd.newscope.items";

    private static final UriMatcher URI_MATCHER;

    private static final int ITEMS = 1;

    private static final int ITEM_ID = 2;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH, ITEMS);
        // The '#' wildcard matches only a numeric segment, so items/42 maps to ITEM_ID while
        // items/abc, or any other path, yields NO_MATCH (-1), which every operation rejects.
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH + "/#", ITEM_ID);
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
            // An unmatched URI throws instead of returning null, so only items and items/<number>
            // have a MIME type.
            default:
                throw new IllegalArgumentException(
                        "NewsProvider Unkown uri. " + uri);
        }
        return type;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "NewsProvider activ");
        Context context = getContext();
        newsDatabaseHelper = new NewsDatabaseHelper(context);
        // update, insert and delete never open the database themselves; they rely on this field
        // having been set here. Startup is reported as successful only when a handle came back.
        sqLiteDatabase = newsDatabaseHelper.getWritableDatabase();
        return sqLiteDatabase != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Overwrites the shared field on every query, so later update, insert and delete calls use
        // whichever handle this field last held.
        sqLiteDatabase = newsDatabaseHelper.getReadableDatabase();

        // Newest local modification first by default. A null or empty sortOrder keeps this
        // default, and any other string replaces it verbatim.
        String orderby = "last_modified_locally_timestamp DESC";
        if (!TextUtils.isEmpty(sortOrder)) {
            orderby = sortOrder;
        }
        int uritype = URI_MATCHER.match(uri);
        switch (uritype) {
            case ITEMS:
                cursor = sqLiteDatabase.query(
                        "cached_items", projection,
                        selection, selectionArgs, null, null, orderby);
                // The cursor watches CONTENT_URI rather than the request URI, so notifications for
                // the collection or for any items/<id> below it, as sent by insert and update,
                // reach it.
                cursor.setNotificationUri(getContext().getContentResolver(),
                        CONTENT_URI);
                break;
            case ITEM_ID:
                // parseId reads the last path segment: items/42 gives 42 and the clause _id=42. A
                // caller selection is ANDed on inside parentheses, so an OR in it cannot widen the
                // match beyond that row. selectionArgs fill only the caller's placeholders,
                // because the id is inlined.
                long itemId = ContentUris.parseId(uri);
                String itemClause = "_id="
                        + itemId;
                if (!TextUtils.isEmpty(selection)) {
                    itemClause += " AND (" + selection + ")";
                }
                cursor = sqLiteDatabase.query(
                        "cached_items", projection,
                        itemClause, selectionArgs, null, null, orderby);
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
        // The try also covers the default branch, so an unknown URI's IllegalArgumentException is
        // caught and logged, and the method returns 0 instead of throwing.
        try {
            switch (uritype) {
                case ITEMS:
                    affectedrows = sqLiteDatabase.update(
                            "cached_items", values,
                            selection, selectionArgs);
                    break;
                case ITEM_ID:
                    long itemId = ContentUris.parseId(uri);
                    String clause = "_id="
                            + itemId;
                    if (!TextUtils.isEmpty(selection)) {
                        clause += " AND (" + selection + ")";
                    }
                    affectedrows = sqLiteDatabase.update(
                            "cached_items",
                            values, clause, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: "
                            + uri);
            }
            // Sent even when zero rows matched, unlike delete, which notifies only after a real
            // change.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.w(TAG, "update() Exception", e);
        }
        return affectedrows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uritype = URI_MATCHER.match(uri);
        // Only the collection URI is accepted, and this check runs before the try, so an item URI
        // or an unknown URI throws to the caller instead of being logged.
        if (uritype != ITEMS)
            throw new IllegalArgumentException(
                    "You can't insert data using this URI: " + uri);
        Uri contenturi = null;
        try {
            long id = 0;
            id = sqLiteDatabase.insert(
                    "cached_items",
                    "cached_items", values);
            // SQLiteDatabase.insert returns -1 when the insert fails, so only a real row id builds
            // the returned items/<id> URI and triggers a notification. Otherwise the method
            // returns null.
            if (id > 0) {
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
                            "cached_items", selection,
                            selectionargs);
                    break;
                case ITEM_ID:
                    // The id is the second path segment: items/42 splits into [items, 42] and
                    // binds 42 to the placeholder. Unlike query and update, a caller selection is
                    // ignored for single-item deletes.
                    rowsdeleted = sqLiteDatabase.delete(
                            "cached_items",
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
        if (rowsdeleted > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return rowsdeleted;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // openFileHelper queries this provider for the row's _data column and opens the file path
        // stored there, so only single-row URIs are routed to it.
        if (URI_MATCHER.match(uri) == ITEM_ID) {
            return openFileHelper(uri, mode);
        } else {
            throw new IllegalArgumentException("Operation only supported on a file");
        }
    }
}
