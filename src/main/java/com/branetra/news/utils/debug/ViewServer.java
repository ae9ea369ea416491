package com.branetra.news.utils.debug;

import android.app.Activity;
import android.content.Context;

/**
 * Debugging aid for inspecting the view hierarchy of the registered activity windows. This
 * version is a no-op: it only accepts the calls, registers nothing and opens no socket.
 */
public class ViewServer {

    private static ViewServer sServer;

    private ViewServer() {
    }

    /**
     * The context is not used. One shared instance serves every caller.
     */
    public static ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
        }
        return sServer;
    }

    public void addWindow(Activity activity) {
        // no-op
    }

    public void removeWindow(Activity activity) {
        // no-op
    }
}
