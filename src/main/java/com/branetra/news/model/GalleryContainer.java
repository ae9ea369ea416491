/*
 * Wraps a single Gallery in a field named gallery and exposes it for reading only.
 */
package com.branetra.news.model;

public class GalleryContainer {

    private Gallery gallery;

    public Gallery getGallery() {
        return gallery;
    }
}
