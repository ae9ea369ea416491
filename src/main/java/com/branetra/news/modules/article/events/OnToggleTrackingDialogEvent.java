package com.branetra.news.modules.article.events;

/**
 * Marker event: a page asked to open the tracking settings dialog.
 */
public class OnToggleTrackingDialogEvent {
    /**
     * Carries no data; the event's type alone is the message.
     */
    public OnToggleTrackingDialogEvent() {}
}
