/*
 * Holds two tag strings for a ressort, exposed only through getters.
 */
package com.branetra.news.model;

public class RessortTags {
    private String ivw_tag;
    private String oms_tag;

    public String getIVWTag () {
        return ivw_tag;
    }

    public String getOMSTag () {
        return oms_tag;
    }
}
