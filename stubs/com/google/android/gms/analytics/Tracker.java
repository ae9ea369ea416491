/*
 * Stand-in for the unserved Google Analytics Tracker, written from its caller (GATracker): it
 * takes the hits built by HitBuilders, adds its tracking id, the current screen name and the
 * anonymize-IP flag, and keeps them in a list. Nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;
    private boolean mAnonymizeIp = false;

    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setAnonymizeIp(boolean anonymize) {
        mAnonymizeIp = anonymize;
    }

    /**
     * The screen name stays on the tracker and goes with every later hit.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (mAnalytics.mAppOptOut) {
            return;
        }
        Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("cd", mScreenName);
        }
        if (mAnonymizeIp) {
            hit.put("aip", "1");
        }
        synchronized (mHits) {
            mHits.add(hit);
        }
    }
}
