/*
 * Builds the SQL text for the tracking_infos table from the inherited column names. It covers
 * CREATE and DROP statements, a default sort, an id filter, a full-row insert, a delete by id and
 * one insert per column.
 */
package com.branetra.news.model.db;

public final class TrackingInfoSchema implements TrackingInfoColumns {
    public static final String TABLE_NAME = "tracking_infos";

    /** The order items by id, newest first*/
    public static final String SQL_DEFAULT_ORDER = ID + " DESC";

    // +++ SQL statements +++
    public static final String WHERE_ID_EQUALS = ID + "=? ";

    /**
     * The id uses AUTOINCREMENT, so inserts omit it and each new row gets a larger id than any
     * used before. The descending default order relies on this to put the newest rows first.
     * Timestamps, visit count and discount are INTEGER; totals are REAL.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ACTION_NAME + " TEXT," +
            URL + " TEXT," +
            COUNT_OF_CURRENT_VISIT + " INTEGER," +
            ID_SITE + " TEXT," +
            TIMESTAMP + " INTEGER," +
            PREVIOUS_TIMESTAMP + " INTEGER," +

            ORDER_ID + " TEXT," +
            GRAND_TOTAL + " REAL," +
            TAX_AMOUNT + " REAL," +
            DISCOUNT + " INTEGER," +
            ITEM_JSON + " TEXT" +
            ");";

    /**
     * IF EXISTS keeps this from failing on a database that lacks the table.
     */
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Eleven placeholders bind, in order: action name, URL, visit count, site id, timestamp,
     * previous timestamp, order id, grand total, tax amount, discount and item JSON.
     */
    public static final String SQL_INSERT_ALL = "INSERT INTO " + TABLE_NAME + " (" +
            ACTION_NAME + ", " +
            URL + ", " +
            COUNT_OF_CURRENT_VISIT + ", " +
            ID_SITE + ", " +
            TIMESTAMP + ", " +
            PREVIOUS_TIMESTAMP + ", " +
            ORDER_ID + ", " +
            GRAND_TOTAL + ", " +
            TAX_AMOUNT + ", " +
            DISCOUNT + ", " +
            ITEM_JSON +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Binds a single argument, the id of the row to remove.
     */
    public static final String SQL_DELETE_BY_ID = "DELETE FROM " + TABLE_NAME + " WHERE " + ID + "= ? ";

    /**
     * Each single-column insert adds a new row with only that column set. The other columns stay
     * NULL, and the id is assigned automatically.
     */
    public static final String SQL_INSERT_ACTION_NAME = "INSERT INTO " + TABLE_NAME + " (" +
            ACTION_NAME +
            ") VALUES (?)";

    public static final String SQL_INSERT_URL = "INSERT INTO " + TABLE_NAME + " (" +
            URL +
            ") VALUES (?)";

    public static final String SQL_INSERT_COUNT_OF_CURRENT_VISIT = "INSERT INTO " + TABLE_NAME + " (" +
            COUNT_OF_CURRENT_VISIT +
            ") VALUES (?)";

    public static final String SQL_INSERT_ID_SIDE = "INSERT INTO " + TABLE_NAME + " (" +
            ID_SITE +
            ") VALUES (?)";

    public static final String SQL_INSERT_TIMESTAMP = "INSERT INTO " + TABLE_NAME + " (" +
            TIMESTAMP +
            ") VALUES (?)";

    public static final String SQL_INSERT_PREVIOUS_TIMESTAMP = "INSERT INTO " + TABLE_NAME + " (" +
            PREVIOUS_TIMESTAMP +
            ") VALUES (?)";

    public static final String SQL_INSERT_ORDER_ID = "INSERT INTO " + TABLE_NAME + " (" +
            ORDER_ID +
            ") VALUES (?)";

    public static final String SQL_INSERT_GRAND_TOTAL = "INSERT INTO " + TABLE_NAME + " (" +
            GRAND_TOTAL +
            ") VALUES (?)";

    public static final String SQL_INSERT_TAX_AMOUNT = "INSERT INTO " + TABLE_NAME + " (" +
            TAX_AMOUNT +
            ") VALUES (?)";

    public static final String SQL_INSERT_DISCOUNT = "INSERT INTO " + TABLE_NAME + " (" +
            DISCOUNT +
            ") VALUES (?)";

    public static final String SQL_INSERT_ITEM_JSON = "INSERT INTO " + TABLE_NAME + " (" +
            ITEM_JSON +
            ") VALUES (?)";
}
