/*
 * Stand-in for the unserved Google Cloud Messaging client GoogleCloudMessaging, written from its
 * callers (GCMUtils, GCMIntentService): register hands back a registration token for this app and
 * its sender ids, without any network. The token is made from the package name, the senders and a
 * random id kept in the app's SharedPreferences, so it stays the same until unregister drops it.
 * getMessageType reads the type of a received push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** Type of a plain message, also given to intents that name no type. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFS_NAME = "gcm_standin";
    private static final String PREF_INSTANCE_ID = "instance_id";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance = null;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String instanceId = prefs.getString(PREF_INSTANCE_ID, null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_INSTANCE_ID, instanceId).commit();
        }
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + instanceId;
    }

    /**
     * Drops the token; the next register hands back a new one.
     */
    public synchronized void unregister() throws IOException {
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(PREF_INSTANCE_ID).commit();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
