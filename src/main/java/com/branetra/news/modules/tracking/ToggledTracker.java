/*
 * Wraps another tracker and drops each call while its own active flag is off; all other calls go
 * to the wrapped tracker unchanged. The flag is copied from GlobalSettings once, at construction.
 * After that it changes only through toggleTracking(boolean), which also persists the state and
 * passes it on to the wrapped tracker.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.TransactionInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A tracker decorator that adds toggling capabilities to whatever tracker is used.
 *
 */
class ToggledTracker implements NewscloudTracker {
  private final Context context;
  private final NewscloudTracker tracker;
  private final GlobalSettings settings;
  /**
   * An AtomicBoolean, so every thread sees the latest toggle; it stays false until the constructor
   * copies the stored setting.
   */
  private final AtomicBoolean active = new AtomicBoolean(false);

  ToggledTracker(Context context, NewscloudTracker tracker) {
    this.context = context;
    this.tracker = tracker;
    settings = GlobalSettings.getInstance(context);
    // Changes made to the setting elsewhere later on do not update this flag.
    active.set(settings.isTrackingEnabled());
  }

  public void trackView(int screenNameResourceId) throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackView(screenNameResourceId);
  }

  public void trackView(String screenClass, String pageUrl, String title) throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackView(screenClass, pageUrl, title);
  }

  @Override
  public void trackView(int pageNameResourceId, String title)
      throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackView(pageNameResourceId, title);
  }
  @Override
  public void trackView(int pageNameResourceId, String title,
                        int index) throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackView(pageNameResourceId, title, index);
  }

  public void trackView(int screenNameResourceId, int screenTitleResourceId, String additionDescription) throws IllegalArgumentException {
    // The view named by R.string.tracking_view_tracking passes even while inactive, so that screen
    // is reported when tracking is off; every other view needs the flag.
    if (! (active.get() || (screenNameResourceId == R.string.tracking_view_tracking))) {
      return;
    }
    tracker.trackView(screenNameResourceId, screenTitleResourceId, additionDescription);
  }

  public void trackEvent(int categoryId, int actionId, int valueId) throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackEvent(categoryId, actionId, valueId);
  }

  public void trackEvent(int categoryId, int actionId, String label) throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackEvent(categoryId, actionId, label);
  }

  public void trackEvent(int categoryId, int actionId, int labelId, Long value) throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackEvent(categoryId, actionId, labelId, value);
  }

  @Override
  public void trackEcommerceEvent(TransactionInfo transactionInfo) throws IllegalArgumentException {
    if (! active.get()) {
      return;
    }
    tracker.trackEcommerceEvent(transactionInfo);
  }

  /**
   * Toggle global tracking on/off.
   */
  @Override
  public void toggleTracking() {
    // Reads the stored setting rather than active, so the two agree only while the setting changes
    // through this class.
    toggleTracking(! settings.isTrackingEnabled());
  }

  @Override
  public void toggleTracking(boolean enable) {
    // The order is persist, update the local flag, then notify the wrapped tracker, so calls made
    // after the toggle are already filtered by the new state.
    settings.storeTrackingState(enable);
    active.set(enable);
    tracker.toggleTracking(enable);
  }

	@Override
	public void trackException(Throwable t) {
		// Exceptions are dropped too while tracking is inactive.
		if (!active.get()) {
			return;
		}

		tracker.trackException(t);
	}
}
