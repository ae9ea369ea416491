/*
 * Passes each NewscloudTracker call to a fixed list of trackers in list order, so one call site
 * can feed several analytics back ends. The list is the only state, and this class adds no
 * filtering or validation of its own; each delegate applies its own rules.
 */
package com.branetra.news.modules.tracking;

import com.branetra.news.model.TransactionInfo;

import java.util.Collections;
import java.util.List;

/**
 * Forwards tracking calls to multiple tracker instances.
 */
class MultiTracker implements NewscloudTracker {

    private final List<NewscloudTracker> trackers;

    MultiTracker(final List<NewscloudTracker> trackers) {
        // unmodifiableList is a read-only view, not a copy: later changes to the passed list still
        // show here, but this class cannot alter it.
        this.trackers = Collections.unmodifiableList(trackers);
    }

    @Override
    public void trackView(int screenNameResourceId) throws IllegalArgumentException {
        // Delegates run in list order with no catch, so an exception from one tracker propagates
        // and the trackers after it are skipped. With an empty list, every call does nothing.
        for (NewscloudTracker tracker : trackers) {
            tracker.trackView(screenNameResourceId);
        }
    }

    @Override
    public void trackView(String screenName, String objectName, String customSubCategory) throws IllegalArgumentException {
        for (NewscloudTracker tracker : trackers) {
            tracker.trackView(screenName, objectName, customSubCategory);
        }
    }

    @Override
    public void trackView(int screenNameResourceId, String objectName) throws IllegalArgumentException {
        for (NewscloudTracker tracker : trackers) {
            tracker.trackView(screenNameResourceId, objectName);
        }
    }

    @Override
    public void trackView(int screenNameResourceId, String objectName, int dimensionIndex) throws IllegalArgumentException {
        for (NewscloudTracker tracker : trackers) {
            tracker.trackView(screenNameResourceId, objectName, dimensionIndex);
        }
    }

    @Override
    public void trackView(int screenNameResourceId, int dimensionIndex, String dimensionValue) throws IllegalArgumentException {
        for (NewscloudTracker tracker : trackers) {
            tracker.trackView(screenNameResourceId, dimensionIndex, dimensionValue);
        }
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId) throws IllegalArgumentException {
        for (NewscloudTracker tracker : trackers) {
            // GATracker throws here when a label resolves to an empty string, which stops delivery
            // to any tracker later in the list.
            tracker.trackEvent(categoryResourceId, actionResourceId, labelResourceId);
        }

    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, String label) throws IllegalArgumentException {
        for (NewscloudTracker tracker : trackers) {
            tracker.trackEvent(categoryResourceId, actionResourceId, label);
        }
    }

    @Override
    public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value) throws IllegalArgumentException {
        for (NewscloudTracker tracker : trackers) {
            tracker.trackEvent(categoryResourceId, actionResourceId, labelResourceId, value);
        }
    }

    @Override
    public void trackEcommerceEvent(TransactionInfo transaction) throws IllegalArgumentException {
        // A product error thrown by one tracker leaves the trackers after it without this
        // transaction.
        for (NewscloudTracker tracker : trackers) {
            tracker.trackEcommerceEvent(transaction);
        }
    }

    @Override
    public void toggleTracking() {
        // Each delegate decides what toggling means; the trackers in this document leave their
        // tracking unchanged.
        for (NewscloudTracker tracker : trackers) {
            tracker.toggleTracking();
        }
    }

    @Override
    public void toggleTracking(boolean activated) {
        for (NewscloudTracker tracker : trackers) {
            tracker.toggleTracking(activated);
        }

    }

    @Override
    public void trackException(Throwable throwable) {
        for (NewscloudTracker tracker : trackers) {
            // Every tracker receives the same Throwable instance.
            tracker.trackException(throwable);
        }

    }
}
