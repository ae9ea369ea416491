package com.branetra.news.utils.dialog;

/**
 * Asks the current activity to show its loading dialog with the given string resource ids (0 for
 * the default title or message).
 */
public class OnShowLoadingIndicatorEvent {
    /**
     * Both fields are final, so a posted event cannot change while subscribers read it.
     */
    private final int title;
    private final int message;

    public OnShowLoadingIndicatorEvent(int title, int message) {
        this.title = title;
        this.message = message;
    }

    public int getTitle() {
        return title;
    }

    public int getMessage() {
        return message;
    }
}
