/*
 * Turns NewscloudTracker calls into Firebase Analytics events: views become SELECT_CONTENT events
 * and events become "custom_event" entries, each built as a Bundle. Every view overload resolves
 * its screen-name resource and ends in trackView(String, String, String). That method drops
 * internal object names and reduces the object name to a numeric node id when decodePath finds
 * one. Every event overload ends in the four-argument trackEvent with a String label. Toggling,
 * e-commerce and exception tracking are empty.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.utils.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation for tracking user activity with Firebase instrumentation.
 */
class FirebaseTracker implements NewscloudTracker {

    private static final String TAG = "FirebaseTracker";
    /**
     * Captures the 5 to 9 digits between a slash and a hyphen; for ".../1234567-some-title", group
     * 1 is "1234567".
     */
    private static final Pattern NODE_ID_PATTERN = Pattern.compile("/(\\d{5,9})-");  // digits: 5-9
    private final Context context;
    private final FirebaseAnalytics analytics;

    FirebaseTracker(final Context context) {
        this.context = context;
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Object names containing "branetra.com" are skipped before any bundle is built, so no event
     * is logged for them; a null objectName throws NullPointerException here.
     */
    @Override
    public void trackView(String screenName, String objectName, String customSubCategory)
            throws IllegalArgumentException {
        // Don't track internals
        if (objectName.contains("branetra.com")) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, screenName);
        // ITEM_ID holds the node id when one is found, otherwise the decoded object name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, decodePath(objectName));
        // With a null sub-category, ITEM_NAME is left out of the bundle rather than stored as
        // null.
        if (customSubCategory != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, customSubCategory);
        }
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackView(int screenNameResourceId) throws IllegalArgumentException {
        final String screenName = context.getString(screenNameResourceId);
        // The screen name doubles as the object name, so a screen name containing "branetra.com"
        // logs nothing.
        trackView(screenName, screenName, null);
    }

    @Override
    public void trackView(int screenNameResourceId, String objectName) throws IllegalArgumentException {
        trackView(context.getString(screenNameResourceId), objectName, null);
    }

    @Override
    public void trackView(int screenNameResourceId, String objectName, int dimensionIndex)
            throws IllegalArgumentException {
        // dimensionIndex is not used; the view is logged exactly as in the two-argument form.
        trackView(screenNameResourceId, objectName);
    }

    @Override
    public void trackView(int screenNameResourceId, int dimensionIndex, String dimensionValue)
            throws IllegalArgumentException {
        // dimensionValue becomes the object name and dimensionIndex is not used.
        trackView(screenNameResourceId, dimensionValue);
    }

    /**
     * Category and action resources are resolved to text, and a null label is stored as a null
     * ITEM_ID. The VALUE parameter is added only for a non-null value.
     */
    public void trackEvent(int categoryResourceId, int actionResourceId, String label, Long value) throws IllegalArgumentException {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, context.getString(categoryResourceId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, context.getString(actionResourceId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label);
        if (value != null) {
            bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
        }
        // All events go under the fixed name "custom_event" and are told apart only by their
        // parameters.
        analytics.logEvent("custom_event", bundle);
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId) throws IllegalArgumentException {
        // Passes a null value, so no VALUE parameter is sent; GATracker sends 0 in the same case.
        trackEvent(categoryResourceId, actionResourceId, labelResourceId, null);
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, String label) throws IllegalArgumentException {
        trackEvent(categoryResourceId, actionResourceId, label, null);
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value) throws IllegalArgumentException {
        trackEvent(categoryResourceId, actionResourceId, context.getString(labelResourceId), value);
    }

    /**
     * Neither toggle changes logging; every call keeps reaching analytics.
     */
    @Override
    public void toggleTracking() {
    }

    @Override
    public void toggleTracking(boolean activated) {
    }

    @Override
    public void trackEcommerceEvent(TransactionInfo transaction) throws IllegalArgumentException {
    }

    @Override
    public void trackException(Throwable throwable) {
    }

    /**
     * Decodes in steps: "%26" becomes "&", the "%7C%7C%7C" run becomes "/", "%20" becomes a space,
     * then the rest is URL-decoded. Example: "news%7C%7C%7C1234567-title%20x" becomes
     * "news/1234567-title x", and the pattern then returns "1234567". The custom step runs first
     * so the encoded triple becomes a slash the pattern can match.
     */
    private String decodePath(String objectName) {
        String path = objectName;
        path = path.replaceAll("%26", "\\&");
        path = path.replaceAll("%7C%7C%7C", "/");
        path = path.replaceAll("%20", " ");
        // special characters
        try {
            // A malformed percent sequence (a lone "%") leaves the path undecoded.
            path = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.w(TAG, "decoding failed: ", e);
        }
        final Matcher matcher = NODE_ID_PATTERN.matcher(path);
        // find() takes only the first match; with no match the whole decoded path is returned.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return path;
        }
    }
}
