/*
 * Stand-in for the unserved Google Analytics GoogleAnalytics, written from its caller (GATracker):
 * the shared instance that takes the client settings and makes Trackers. Nothing is dispatched
 * over the network; the dispatch period and dry-run settings are only kept.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance = null;

    private int mLocalDispatchPeriod;
    private boolean mDryRun;
    /** While true, trackers drop their hits. */
    boolean mAppOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        mLocalDispatchPeriod = seconds;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
