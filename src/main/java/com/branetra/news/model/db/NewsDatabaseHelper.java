package com.branetra.news.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branetra.news.utils.log.Log;

/**
 * Owns the single database file that holds both the cached_items and tracking_infos tables.
 */
public class NewsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "NewsDatabaseHelper";

    /** file name of the database */
    private static final String DATABASE_NAME = "newscope_news_sdb_sql";
    /** database version */
    private static final int DATABASE_VERSION = 4;

    public NewsDatabaseHelper(Context context) {
        // Raising DATABASE_VERSION makes onUpgrade run on existing installs, and that erases all
        // stored rows.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "creating new database " + DATABASE_NAME);

        // Both tables must be created here, because onUpgrade relies on this method to rebuild
        // everything it dropped.
        db.execSQL(CachedItemsSchema.SQL_CREATE);
        db.execSQL(TrackingInfoSchema.SQL_CREATE);
    }

    /**
     * Called when the database needs to be upgraded. Drops all tables and
     * creates them again.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Dropping database " + DATABASE_NAME);
        // No migration is done, so cached and tracking data are lost on any version change. IF
        // EXISTS lets the drop succeed when a table was never created.
        db.execSQL(CachedItemsSchema.SQL_DROP);
        db.execSQL(TrackingInfoSchema.SQL_DROP);
        onCreate(db);
    }

    /**
     * Called when the database has been opened.
     *
     * @param db The database.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
    }
}
