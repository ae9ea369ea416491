package com.branetra.news.utils;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;

/**
 * Base URIs of the news servers. They are settings, read from the string resources s3_server_uri
 * (static JSON, with a trailing "/") and newscloud_server_uri (the API). Callers use them without
 * a context, so they are read through the application object.
 */
public class CommonUriUtils {

    public static String getS3ServerURI() {
        return getString(R.string.s3_server_uri);
    }

    public static String getNewscloudServerUri() {
        return getString(R.string.newscloud_server_uri);
    }

    private static String getString(int resId) {
        CustomApplication application = CustomApplication.getInstance();
        // Without the application object there are no resources to read, so this throws instead of
        // returning null.
        if (application == null) {
            throw new IllegalStateException("CustomApplication has not been created yet");
        }
        return application.getString(resId);
    }
}
