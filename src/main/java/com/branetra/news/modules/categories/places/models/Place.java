package com.branetra.news.modules.categories.places.models;

/**
 * A place of a region: {"name": ..., "ressortPath": ...}. The ressort path is the ressort that
 * holds the place's news and becomes the path of its tile.
 */
public class Place {

    String name;
    /**
     * Left null by the constructor; such a place is never shown checked.
     */
    String ressortPath;

    public Place(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getRessortPath() {
        return ressortPath;
    }
}
