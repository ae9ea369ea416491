/*
 * Event pairing a Ressort of top teasers with optional breaking news for subscribers to read back.
 */
package com.branetra.news.modules.start.event;

import com.branetra.news.model.BreakingNews;
import com.branetra.news.model.Ressort;

public class OnNewTopTeasersAvailableEvent {

    Ressort topTeasers;
    BreakingNews breakingNews;

    /**
     * Leaves breakingNews unset, so getBreakingNews returns null for events built here.
     */
    public OnNewTopTeasersAvailableEvent(Ressort topTeasers){
        this.topTeasers = topTeasers;
    }

    public OnNewTopTeasersAvailableEvent(Ressort topTeasers, BreakingNews breakingNews){
        this.topTeasers = topTeasers;
        this.breakingNews = breakingNews;
    }

    public Ressort getTopTeasers() {
        return topTeasers;
    }

    public BreakingNews getBreakingNews() {
        return breakingNews;
    }
}
