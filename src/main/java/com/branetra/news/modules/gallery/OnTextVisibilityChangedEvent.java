package com.branetra.news.modules.gallery;

/**
 * Class declaration used in EventBus events
 */
public class OnTextVisibilityChangedEvent {

    /**
     * Holds a boolean flag that indicates that the visibility of the caption and copyright has changed.
     */
    boolean visible;

    /**
     * pVisible is the new state to show, not a toggle request.
     */
    public OnTextVisibilityChangedEvent(boolean pVisible) {
        visible = pVisible;
    }
    public boolean isVisible() {
        return visible;
    }
}
