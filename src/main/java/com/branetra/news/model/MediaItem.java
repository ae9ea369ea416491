/*
 * Base for list entries that carry a type code checked by isTypeOf, a title, an image URL and a
 * position that starts at 0 and that MediaItemComparator sorts on.
 */
package com.branetra.news.model;

import android.os.Parcelable;

public abstract class MediaItem implements Parcelable {

    public static final int GALLERY = 0;
    public static final int VIDEO = 1;
    protected Integer position = 0;

    abstract public String getTitle();

    abstract public String getImageUrl();

    abstract public boolean isTypeOf(int type);
}
