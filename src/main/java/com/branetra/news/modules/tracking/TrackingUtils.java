package com.branetra.news.modules.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.branetra.news.R;

import java.util.ArrayList;

/**
 * Utility class which returns the applicable tracker, so that the rest of
 * the app uses one interface for all tracking mechanisms.
 *
 */
public class TrackingUtils implements TrackingConstants {

  private static NewscloudTracker tracker;

  /**
   * Available tracking mechanisms.
   */
  public static final int TRACKING_TYPE_PIWIK = 0;
  /**
   * Tracker selection in getTracker does not read these type constants; it reads resource values.
   */
  public static final int TRACKING_TYPE_GOOGLE_ANALYTICS = 1;

  private static final int TRACKING_TYPE_AUTO = 2;

  /**
   * The tracking mechanism in use.
   */
  public static final int TRACKING_TYPE =
      TRACKING_TYPE_GOOGLE_ANALYTICS;

  /**
   * Global flag to enable or disable tracking.
   */
  public static final boolean TRACKING_ENABLED_GLOBAL = TRACKING_ENABLED_GLOBAL_AUTO;
  /**
   * E-commerce flag to enable or disable tracking.
   */
  public static final boolean TRACKING_ENABLED_ECOMMERCE = TRACKING_ENABLED_ECOMMERCE_AUTO;
  /**
   * EPaper flag to enable or disable tracking.
   */
  public static final boolean TRACKING_ENABLED_EPAPER = TRACKING_ENABLED_EPAPER_AUTO;
  /**
   * News flag to enable or disable tracking.
   */
  public static final boolean TRACKING_ENABLED_NEWS = TRACKING_ENABLED_NEWS_AUTO;

  public static final boolean ARTICLE_TRACKING_DETAILED_VIEW_NAME = ARTICLE_TRACKING_DETAILED_VIEW_NAME_AUTO;
  public static final boolean GALLERY_TRACKING_DETAILED_VIEW_NAME = GALLERY_TRACKING_DETAILED_VIEW_NAME_AUTO;
  public static final boolean SEARCH_TRACKING_DETAILED_VIEW_NAME = SEARCH_TRACKING_DETAILED_VIEW_NAME_AUTO;

  // Debugging tag
  private static final String TAG = "TrackingUtils";

  /**
   * Not instantiable.
   */
  private TrackingUtils() {

  }

  /**
   * Returns the shared tracker, creating it on first use.
   */
  public static NewscloudTracker getTracker(Context context) {
    // Once a tracker has been built it is returned for every later caller, whatever the caller's
    // module or context.
    if (trackingActiveForModule(context)) {
      // This check and the assignment are not synchronized, so the first calls from two threads at
      // once can each build a tracker.
      if (tracker ==null){
        //Firebase, GA Tracker, Toggled Tracker, Multitracker
        ArrayList<NewscloudTracker> trackers = new ArrayList<>();
        // Trackers are added only if enabled in resources: Firebase when its bool is true, GA when
        // a tracking id is set.
        if (context.getResources().getBoolean(R.bool.firebase_analytics)){
          FirebaseTracker firebaseTracker = new FirebaseTracker(context);
          trackers.add(firebaseTracker);
        }
        if (!TextUtils.isEmpty(context.getString(R.string.ga_tracking_id))){
          GATracker gaTracker = new GATracker(context);
          trackers.add(gaTracker);
        }
        if (!trackers.isEmpty()){
          tracker = new ToggledTracker(context, new MultiTracker(trackers));
        } else {
          // With no trackers configured, a DefaultTracker is used, with no toggle wrapper.
          tracker = new DefaultTracker(context);
        }
      }
    } else if (tracker == null) {
      tracker = new DefaultTracker(context);
    }
    return tracker;
  }

  // check if tracking for this module is active
  private static boolean trackingActiveForModule(Context context) {
    // The module is chosen from the package of the context class. The epaper check comes first,
    // and a package that matches neither gets no tracking.
    String packageName = context.getClass().getPackage().getName();
      String modulePackage = "com.branetra.epaper";
      if(packageName.contains(modulePackage)){
          return TRACKING_ENABLED_EPAPER;
      }
      modulePackage = "com.branetra.news";
      if(packageName.contains(modulePackage)){
          return TRACKING_ENABLED_NEWS;
      }
      return false;
  }
}
// ----------------------------------------------------------------- end of file
