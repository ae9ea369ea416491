package com.branetra.news.modules.article.events;

/**
 * Posted while the user swipes through the images of an article's gallery; disableArticlePager
 * tells the article pager to leave the gesture to the gallery.
 */
public class OnSwipeToNextImageEvent {

    /**
     * True once a gallery swipe starts, false when that finger is lifted or the gesture is
     * cancelled.
     */
    private final boolean disableArticlePager;

    public OnSwipeToNextImageEvent(boolean disableArticlePager) {
        this.disableArticlePager = disableArticlePager;
    }

    public boolean isDisableArticlePager() {
        return disableArticlePager;
    }
}
