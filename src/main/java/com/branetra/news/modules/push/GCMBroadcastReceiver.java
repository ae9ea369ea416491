package com.branetra.news.modules.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards received push intents to the intent service.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // Start the service.
        GCMIntentService.enqueueWork(context, (intent.setComponent(comp)));
        // Reports to the sender of an ordered broadcast that the message was handled.
        setResultCode(Activity.RESULT_OK);
    }
}
