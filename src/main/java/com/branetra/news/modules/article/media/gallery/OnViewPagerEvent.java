/*
 * Carries one flag that ImagePagerFragment copies from the swipe event, and returns it unchanged.
 */
package com.branetra.news.modules.article.media.gallery;

public class OnViewPagerEvent {

    boolean scrollingInProgress;

    public OnViewPagerEvent(boolean scrollingInProgress) {
        this.scrollingInProgress = scrollingInProgress;
    }

    public boolean disablePagerEvent() { return scrollingInProgress; }
}
