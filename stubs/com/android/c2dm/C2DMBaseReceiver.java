/*
 * Stand-in for the unserved C2DM client library's C2DMBaseReceiver, written from its caller
 * (C2DMBroadcastReceiver): runIntentInService hands a received push intent to the app's push
 * service, GCMIntentService, queued as its work under the job id that service uses (1000).
 */
package com.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.branetra.news.modules.push.GCMIntentService;

public final class C2DMBaseReceiver {

    /** GCMIntentService.JOB_ID, which is not visible from here. */
    private static final int PUSH_SERVICE_JOB_ID = 1000;

    private C2DMBaseReceiver() {
    }

    public static void runIntentInService(Context context, Intent intent) {
        // Unlike C2DM, which takes a wake lock and starts the app's C2DMReceiver service.
        JobIntentService.enqueueWork(context, GCMIntentService.class, PUSH_SERVICE_JOB_ID, intent);
    }
}
