/*
 * Builds a fixed in-memory list of four regions in the same Region and Place shape the REST client
 * returns, each holding four or five places created from a name alone.
 */
package com.branetra.news.modules.categories.places;

import com.branetra.news.modules.categories.places.models.Place;
import com.branetra.news.modules.categories.places.models.Region;

import java.util.ArrayList;
import java.util.List;

public class DummyData {

    /**
     * Every call builds new lists, so a caller can change the result without affecting other
     * callers. No ressort path is passed to any place, so a path lookup over this data has nothing
     * set by this method to match.
     */
    public static List<Region> getData() {
        List<Region> regions = new ArrayList<>();

        List<Place> placesA = new ArrayList<>();
        placesA.add(new Place("Hafen City"));
        placesA.add(new Place("Altona"));
        placesA.add(new Place("St. Pauli"));
        placesA.add(new Place("Horn"));
        placesA.add(new Place("Veddel"));

        List<Place> placesB = new ArrayList<>();
        placesB.add(new Place("Bremen City"));
        placesB.add(new Place("Stadtmusikanten"));
        placesB.add(new Place("Hafen"));
        placesB.add(new Place("Bahnhof"));

        List<Place> placesC = new ArrayList<>();
        placesC.add(new Place("Oktoberfest"));
        placesC.add(new Place("Baggersee"));
        placesC.add(new Place("Brätzel-Bude"));
        placesC.add(new Place("Hofbrauhaus"));


        List<Place> placesD = new ArrayList<>();
        placesD.add(new Place("Kreuzberg"));
        placesD.add(new Place("Friedrichshein"));
        placesD.add(new Place("Reichstag"));
        placesD.add(new Place("Brandenburger Tor"));


        // Each region takes ownership of the place list built above it, and the regions are added
        // in this order, which is the order of the returned list.
        Region regionA = new Region("Hamburg", placesA);
        Region regionB = new Region("Bremen", placesB);
        Region regionC = new Region("München", placesC);
        Region regionD = new Region("Berlin", placesD);

        regions.add(regionA);
        regions.add(regionB);
        regions.add(regionC);
        regions.add(regionD);

        return regions;
    }

}
