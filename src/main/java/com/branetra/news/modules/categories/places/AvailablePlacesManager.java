/*
 * A lazily created singleton that fetches regions and their places over the REST client on the
 * calling thread and keeps the last response body in a shared field. getAvailableRegions downloads
 * only while that field is null. getRessort searches the field and never downloads, so it returns
 * null until a download has stored regions.
 */
package com.branetra.news.modules.categories.places;

import com.branetra.news.modules.categories.places.models.Place;
import com.branetra.news.modules.categories.places.models.Region;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.util.List;

import retrofit2.Response;

public class AvailablePlacesManager {

    List<Region> availableRegions;

    private static AvailablePlacesManager instance = null;

    public static AvailablePlacesManager getInstance() {
        if (instance == null) {
            instance = new AvailablePlacesManager();

        }
        return instance;
    }

    private AvailablePlacesManager() {
    }

    /**
     * Blocks until the call finishes. If the call throws, it returns null and leaves the stored
     * regions unchanged. Otherwise it stores and returns the body, which is null for an
     * unsuccessful response.
     */
    public List<Region> download(){
        Response<List<Region>> response;
        try{
            response = NewsCloudRESTClient.getInstance().getAvailableLocations().execute();
        } catch (Exception e){
            return null;
        }
        return availableRegions = response.body();
    }

    /**
     * Downloads only while no regions are stored.
     */
    public List<Region> getAvailableRegions(){
        if(availableRegions == null) {
            return download();
        } else {
            return availableRegions;
        }
    }

    /**
     * Walks each region's places in order and returns the first one whose ressort path equals the
     * argument, or null when nothing matches.
     */
    public Place getRessort(String ressortPath) {
        if(availableRegions == null) return null;
        for(Region region : availableRegions) {
            for(Place place : region.getPlaces()) {
                if(place.getRessortPath().equals(ressortPath)) {
                    return place;
                }
            }
        }
        return null;
    }
}
