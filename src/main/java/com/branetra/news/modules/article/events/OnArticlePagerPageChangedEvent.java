package com.branetra.news.modules.article.events;

/**
 * Posted when the article pager shows another page.
 */
public class OnArticlePagerPageChangedEvent {

    /**
     * Pager position of the page that is now shown.
     */
    private final int position;

    public OnArticlePagerPageChangedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
