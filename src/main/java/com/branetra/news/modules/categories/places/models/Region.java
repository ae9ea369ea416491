package com.branetra.news.modules.categories.places.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A region of flip/availableLocations.json: {"name": ..., "places": [Place, ...]}.
 */
public class Region {

    String name;
    List<Place> places;

    public Region(String name, List<Place> places) {
        this.name = name;
        this.places = places;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null; a region without places gives an empty list.
     */
    public List<Place> getPlaces() {
        // A fresh list on every call when places is null, so anything added to it is lost.
        return places == null ? new ArrayList<Place>() : places;
    }
}
