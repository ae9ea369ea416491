/*
 * Handles two kinds of queued work: an action that activates the default push channels, and
 * incoming GCM message intents that become notifications. The action first checks GlobalSettings,
 * and only when the device is not yet registered for default categories does it run GCM init and
 * then activate them. For a message, a link that matches the article file pattern is normalized
 * and passed to MainActivity as EXTRA_ARTICLE_URL. Any other link produces a notification that
 * only opens the app. On Android O and later, notifications go to the "news" channel, which is
 * created the first time it is missing.
 */
package com.branetra.news.modules.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

public class GCMIntentService extends JobIntentService {

    private static final String TAG = "GCMIntentService";

    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    // notificaitons extras
    public static final String GCM_TITLE_EXTRA = "title";
    public static final String GCM_LINK_EXTRA = "link";
    public static final String RESET_NOTIFICATION = "RESET_NOTIFICATION";
    public static final String NOTIFICATION_URL = "NOTIFICATION_URL";
    /**
     * Marks an intent as the default-channel job; onHandleWork treats every other intent as a GCM
     * message.
     */
    public static final String ACTION_ACTIVATE_DEFAULT_CHANNELS = "com.branetra.news.AUTO_REGISTER_DEFAULTS";
    public static final String CHANNEL_ID = "news";
    /**
     * JobIntentService requires the same job id for every enqueue of this service class.
     */
    static final int JOB_ID = 1000;

    /**
     * Returns without queuing anything on devices without Play Services.
     */
    public static void startActionActivateDefaultChannels(Context context) {
        if (!MiscUtils.getInstance(context).playServicesAvailable()) {
            return;
        }
        Intent intent = new Intent(context, GCMIntentService.class);
        intent.setAction(ACTION_ACTIVATE_DEFAULT_CHANNELS);
        enqueueWork(context, intent);
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GCMIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The action branch returns early, so the message handling below never sees it.
        if (ACTION_ACTIVATE_DEFAULT_CHANNELS.equals(intent.getAction())) {
            handleActionActivateDefaultChannels();
            return;
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType tells normal messages apart from the other kinds GCM delivers, which are
        // ignored here.
        String messageType = gcm.getMessageType(intent);

        // Only plain GCM messages are turned into notifications.
        if (!extras.isEmpty() && "gcm".equals(messageType)) {
            // Both extras are cast to String; a null or empty link fails isArticleURL, and that
            // message gets a plain notification.
            String link = (String) extras.get("link");
            String title = (String) extras.get("title");

            Log.d(TAG, "message receipt: title: " + title + ", url: " + link);

            if (isArticleURL(link)) {
                sendNotification(title, ensureArticleUrlIsCorrect(link));
            } else {
                sendNotification(title);
            }

            Log.i(TAG, "Received: " + extras.toString());
        }
    }

    private void handleActionActivateDefaultChannels() {
        // Skips the work once GlobalSettings reports the device as registered, so queuing this
        // action again is harmless.
        if(!GlobalSettings.getInstance(this).isDeviceRegisteredForDefaultPushCategories()) {
            GCMUtils.getInstance(this).handleGCMInit(new GCMUtils.GCMCallback() {

                public void onSuccess() {
                    GCMChannelClient.getInstance(GCMIntentService.this).activateDefaultCategories();
                }

                public void onFailure(int code) {
                    Log.w(TAG, "registration failed");
                }
            });
        }
    }

    /**
     * Accepts, for example, "/article_123.json" and "article_123.json", but not "/articles/123";
     * the unescaped dot in the pattern matches any character.
     */
    public static boolean isArticleURL(String value) {
        return !TextUtils.isEmpty(value) && value.matches("/?article_\\d+.json");
    }

    /**
     * Traced for links accepted by isArticleURL: "/article_123.json" loses its first slash and
     * becomes "article_123.json", and "article_123.json" is returned unchanged. "articles/x" gains
     * a leading slash, and any other shape becomes an empty string, which sendNotification treats
     * as no URL.
     */
    private static String ensureArticleUrlIsCorrect(String value) {
        if (value.matches("/articles/\\w?+")) {
            return value;
        } else if (value.matches("articles/\\w?+")) {
            return "/" + value;
        } else if (value.startsWith("/article_")) {
            return value.replaceFirst("/", "");
        } else if (value.startsWith("article_")) {
            return value;
        } else {
            return "";
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title) {
        sendNotification(title, null);
    }
    /**
     * The notification manager is looked up on each call and the channel is checked each time, so
     * the first notification after install creates the channel.
     */
    private void sendNotification(String title, String url) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings back a running MainActivity instead of
        // stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The extra is added only for a non-empty URL, so a plain notification only opens the app.
        if (!TextUtils.isEmpty(url)) {
            notificationIntent.putExtra("EXTRA_ARTICLE_URL", url);
        }
        try {
            // createNotificationChannel runs only while the channel is missing, so it runs once
            // after install unless the channel is deleted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "News", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(true);
                mNotificationManager.createNotificationChannel(channel);
            }

            // The same title gives the same id, so it replaces the earlier notification and reuses
            // its PendingIntent request code. A null title throws here, the catch below handles
            // it, and no notification is posted.
            int notifyID = title.hashCode();
            // The channel-id constructor is needed from Android O on; older versions use the plain
            // constructor.
            NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(this,CHANNEL_ID) : new NotificationCompat.Builder(this);
            // The LED blinks 600 ms on and 7000 ms off, and the one-shot, immutable PendingIntent
            // opens MainActivity when the notification is tapped.
            mNotificationManager.notify(notifyID,
                    builder.setAutoCancel(true)
                    .setContentText(title)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.icon)
                    .setLights(getResources().getInteger(R.integer.led), 600, 7000)
                            .setOnlyAlertOnce(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION)
                            .setTicker(title)
                    .setContentIntent(PendingIntent.getActivity(this, notifyID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .build());  

        } catch (Exception e) {
            // Any failure while posting only prints the stack trace; the job still ends normally.
            e.printStackTrace();

        }
    }
}
