/*
 * Builds the SQL text for the cached_items table from the inherited column names: CREATE and DROP
 * statements, a default sort, an id filter, a full-row insert, a delete by id, one insert per
 * column and a delete of all rows. Placeholders are written as ? and are bound in the order the
 * columns appear.
 */
package com.branetra.news.model.db;

/**
 * Contains the schema and helper sql statements for the cached_items table
 */
public final class CachedItemsSchema implements CachedItemsColumns {
    public static final String TABLE_NAME = "cached_items";

    /** The order items by when last modified locally, newest first*/
    public static final String SQL_DEFAULT_ORDER = LAST_MODIFIED_LOCALLY_TIMESTAMP + " DESC";

    // +++ SQL statements +++
    public static final String WHERE_ID_EQUALS = ID + "=? ";

    /**
     * The id is an autoincrementing primary key, so the inserts leave it out and SQLite assigns
     * it. The locally modified time is stored as REAL, and the default order sorts on that column
     * with larger values first.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ( " +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    LOCAL_PATH + " TEXT," +
                    WWW_PATH + " TEXT," +
                    FAVOURITE + " NUMERIC," +
                    LAST_MODIFIED_LOCALLY_TIMESTAMP + " REAL," +
                    LAST_MODIFIED_ON_REMOTE_SERVER + " TEXT" +
            ");";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Five placeholders bind, in order: local path, web path, favourite, local timestamp and
     * remote timestamp.
     */
    public static final String SQL_INSERT_ALL = "INSERT INTO " + TABLE_NAME + " (" +
            LOCAL_PATH + ", " +
            WWW_PATH + ", " +
            FAVOURITE + ", " +
            LAST_MODIFIED_LOCALLY_TIMESTAMP + ", " +
            LAST_MODIFIED_ON_REMOTE_SERVER +
            ") VALUES (?, ?, ?, ?, ?)";

    public static final String SQL_DELETE_BY_ID = "DELETE FROM " + TABLE_NAME + " WHERE " + ID + "= ? ";

    /**
     * Each single-column insert creates a new row with only that column set. The other columns,
     * apart from the id, stay NULL.
     */
    public static final String SQL_INSERT_LOCAL_PATH = "INSERT INTO " + TABLE_NAME + " (" +
            LOCAL_PATH +
            ") VALUES (?)";

    public static final String SQL_INSERT_WWW_PATH = "INSERT INTO " + TABLE_NAME + " (" +
            WWW_PATH +
            ") VALUES (?)";

    public static final String SQL_INSERT_FAVOURITE = "INSERT INTO " + TABLE_NAME + " (" +
            FAVOURITE +
            ") VALUES (?)";

    public static final String SQL_INSERT_MODIFIED_LOCALLY_TIMESTAMP = "INSERT INTO " + TABLE_NAME + " (" +
            LAST_MODIFIED_LOCALLY_TIMESTAMP +
            ") VALUES (?)";

    public static final String SQL_INSERT_MODIFIED_ON_REMOTE_SERVER = "INSERT INTO " + TABLE_NAME + " (" +
            LAST_MODIFIED_ON_REMOTE_SERVER +
            ") VALUES (?)";

    public static final String SQL_DELETE_ALL_ITEMS = "DELETE FROM " + TABLE_NAME;
}
