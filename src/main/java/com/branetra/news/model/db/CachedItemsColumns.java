/*
 * Column names for the cached_items table, inherited by the schema class that implements this
 * interface; ID reuses the platform's standard _id name.
 */
package com.branetra.news.model.db;

import android.provider.BaseColumns;

public interface CachedItemsColumns {
    String ID = BaseColumns._ID;
    String LOCAL_PATH = "localPath";/** user visited resource*/
    String WWW_PATH = "wwwPath";
    String FAVOURITE = "favourite";
    String LAST_MODIFIED_LOCALLY_TIMESTAMP = "last_modified_locally_timestamp";
    String LAST_MODIFIED_ON_REMOTE_SERVER = "last_modified_on_remote_server";


    /**
     * Every column in declaration order, for use as a query projection.
     */
    String[] ALL_COLUMNS = new String[] {
            ID,
            LOCAL_PATH,
            WWW_PATH,
            FAVOURITE,
            LAST_MODIFIED_LOCALLY_TIMESTAMP,
            LAST_MODIFIED_ON_REMOTE_SERVER
    };
}
