package com.branetra.news.model;

/**
 * The C1 (Priro-Van connector) data of a ressort, read by Gson from the ressort's "c1json" object:
 * the entitlement its content needs ("free", "paid", "plus", ...) and the channel it is tracked
 * under.
 */
public class PriroVanRessort {

    /**
     * Set only by Gson. A field is null when the c1json object lacks it.
     */
    String entitlement;
    String channel;

    public String getEntitlement() {
        return entitlement;
    }

    public String getChannel() {
        return channel;
    }
}
