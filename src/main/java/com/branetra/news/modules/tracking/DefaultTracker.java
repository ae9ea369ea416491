/*
 * Accepts every NewscloudTracker call and does nothing with it, so code that holds a tracker can
 * call it without checks. No method here records, validates or throws, even where
 * IllegalArgumentException is declared.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;

import com.branetra.news.model.TransactionInfo;

/**
 * Default/Noop implementation for {@link NewscloudTracker}.
 */
public class DefaultTracker implements NewscloudTracker {

    /**
     * Takes a context like FirebaseTracker and GATracker do, but does not keep it.
     */
    public DefaultTracker(final Context context) {
    }

    @Override
    public void toggleTracking() {
    }

    @Override
    public void toggleTracking(boolean activated) {
    }

    @Override
    public void trackView(int screenNameResourceId) throws IllegalArgumentException {
    }

    @Override
    public void trackView(String screenName, String objectName, String customSubCategory)
            throws IllegalArgumentException {
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId)
            throws IllegalArgumentException {
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, String label)
            throws IllegalArgumentException {
    }

    public void trackEvent(int categoryResourceId, int actionResourceId, String label, Long value)
            throws IllegalArgumentException {
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value)
            throws IllegalArgumentException {
    }

    @Override
    public void trackView(int screenNameResourceId, String screenName)
            throws IllegalArgumentException {
    }

    @Override
    public void trackView(int screenNameResourceId, String screenName, int dimensionIndex)
            throws IllegalArgumentException {
    }

    @Override
    public void trackView(int screenNameResourceId, int dimensionIndex, String dimensionValue)
            throws IllegalArgumentException {
    }

    @Override
    public void trackEcommerceEvent(TransactionInfo transaction) throws IllegalArgumentException {
    }

    @Override
    public void trackException(Throwable throwable) {
    }
}
