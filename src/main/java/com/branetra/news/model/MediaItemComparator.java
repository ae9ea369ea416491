/*
 * Orders media items by ascending position; Integer.compareTo throws NullPointerException if
 * either position is null.
 */
package com.branetra.news.model;

import java.util.Comparator;

public class MediaItemComparator implements Comparator<MediaItem> {

    @Override
    public int compare(MediaItem mediaItem, MediaItem mediaItem2) {
        return mediaItem.position.compareTo(mediaItem2.position);
    }
}
