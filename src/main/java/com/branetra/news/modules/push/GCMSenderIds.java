package com.branetra.news.modules.push;

/**
 * Hard-coded GCM sender id and related constants.
 */
public final class GCMSenderIds {

    /**
     * The GCM sender id.
     */
    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.branetra.news.gcm.DISPLAY_MESSAGE";
    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";
}
