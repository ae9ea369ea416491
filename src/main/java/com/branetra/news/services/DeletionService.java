package com.branetra.news.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.branetra.news.modules.download.CachePreferences;

import org.joda.time.DateTime;

/**
 * This Class implements a cleaning job for old content.
 * This Job should run once a day, to clean old articles.
 */
public class DeletionService extends IntentService {

    private static final String TAG = "DeletionService";
    /**
     * The repeat interval of the alarm.
     */
    private static final long TIMER_PERIOD = AlarmManager.INTERVAL_DAY; // once a day

    public DeletionService() {
        super("DeletionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        long keepDuration = 5;

        // Deletes every non-favourite item older than the cutoff, passed in epoch millis: five
        // days before the moment this intent is handled.
        CachePreferences.getInstance(this).deleteAllNoFavourites(DateTime.now().minusDays((int) keepDuration).getMillis());
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, DeletionService.class);
        // Request code 0 with the same flags yields a PendingIntent matching the same Intent on
        // every call, so cancel() removes the alarm set earlier. Targeting S+ requires a
        // mutability flag.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            // RTC does not wake the device; the first run fires immediately, later runs follow the
            // daily period.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), TIMER_PERIOD, pi);
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }
}
