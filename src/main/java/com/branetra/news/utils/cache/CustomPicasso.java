/*
 * Lazily creates one Picasso instance that uses CustomDownloader, with double-checked locking. The
 * context of the first call is used, and later calls always return that same instance.
 */
package com.branetra.news.utils.cache;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class CustomPicasso {
    private static Picasso picasso = null;
    private CustomPicasso(){}

    public static Picasso get(Context context){
        if (picasso == null) {
            synchronized (CustomPicasso.class) {
                if (picasso == null) {
                    picasso = new Picasso.Builder(context).loggingEnabled(false).downloader(new CustomDownloader(context)).build();
                }
            }
        }
        return picasso;
    }
}
