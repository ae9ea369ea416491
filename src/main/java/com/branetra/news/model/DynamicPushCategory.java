package com.branetra.news.model;

/**
 * A push category offered by the server (flip/pushCategories.json):
 * {"name": key, "title": display name, "defaultActive": switched on for new users}.
 */
public class DynamicPushCategory {

    /**
     * Filled by Gson from JSON keys of the same names. A missing defaultActive reads as false.
     */
    String name;
    String title;
    boolean defaultActive;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDefaultActive() {
        return defaultActive;
    }
}
