/*
 * Column names for the tracking_infos table. They are inherited by the schema class that
 * implements this interface and used in TrackingConsumer's content-resolver calls.
 */
package com.branetra.news.model.db;

import android.provider.BaseColumns;

/**
 * column names of the tracking_infos table
 */
public interface TrackingInfoColumns {
    String ID = BaseColumns._ID;
    String ACTION_NAME = "actionName";
    String URL = "url";
    String COUNT_OF_CURRENT_VISIT = "visitCount";
    String ID_SITE = "idSite";
    String TIMESTAMP = "timestamp";
    String PREVIOUS_TIMESTAMP = "previousTimestamp";

    // ecommerce attributes
    String ORDER_ID = "orderId";
    String GRAND_TOTAL = "grandTotal";
    String TAX_AMOUNT = "taxAmount";
    String DISCOUNT = "discount";
    String ITEM_JSON = "itemJson";

    /**
     * Every column in declaration order, passed as the projection when tracking rows are loaded.
     */
    String[] ALL_COLUMNS = new String[] {
            ID,
            ACTION_NAME,
            URL,
            COUNT_OF_CURRENT_VISIT,
            ID_SITE,
            TIMESTAMP,
            PREVIOUS_TIMESTAMP,

            // ecommerce data
            ORDER_ID,
            GRAND_TOTAL,
            TAX_AMOUNT,
            DISCOUNT,
            ITEM_JSON
    };
}
