package com.android.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branetra.news.utils.log.Log;

/**
 * Receives C2DM broadcasts and hands them to the service via
 * {@link C2DMBaseReceiver#runIntentInService(Context, Intent)}.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("C2DMBroadcastReceiver", "Received Broadcast");
        C2DMBaseReceiver.runIntentInService(context, intent);
        // The result is set after the intent has been handed off, so an ordered broadcast always
        // reports success whatever the service later does.
        setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
    }
}
