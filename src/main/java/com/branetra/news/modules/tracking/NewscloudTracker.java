package com.branetra.news.modules.tracking;

import com.branetra.news.model.TransactionInfo;

/**
 * Tracker for newscope specific events.
 */
public interface NewscloudTracker {

  /**
   * Tracks the selection of an item.
   *
   * @param activityResourceId
   * @throws IllegalArgumentException
   */
  void trackView(int activityResourceId) throws IllegalArgumentException;

  /**
   * Tracks the selection of an item.
   *
   * @param screenName
   * @param objectName   typically either a URL or some raw text
   * @param customSubCategory
   * @throws IllegalArgumentException
   */
  void trackView(String screenName, String objectName, String customSubCategory) throws IllegalArgumentException;

  /**
   * Tracks the selection of an item.
   *
   * @param activityResourceId
   * @param objectName   typically either a URL or some raw text
   * @throws IllegalArgumentException
   */
  void trackView(int activityResourceId, String objectName) throws IllegalArgumentException;

  /**
   * Tracks the selection of an item.
   *
   * @param activityResourceId
   * @param objectName         typically either a URL or some raw text
   * @param dimensionIndex     index of a custom dimension
   * @throws IllegalArgumentException
   */
  void trackView(int activityResourceId, String objectName, int dimensionIndex)
      throws IllegalArgumentException;

  /**
   * Tracks the selection of an item.
   *
   * @param activityResourceId
   * @param dimensionIndex     index of a custom dimension
   * @param dimensionValue     a raw text
   * @throws IllegalArgumentException
   */
  void trackView(int activityResourceId, int dimensionIndex, String dimensionValue)
      throws IllegalArgumentException;

  /**
   * Tracks events.
   * <ul>
   * <li>content_type stores the activity name
   * <li>item_category stores the action
   * <li>item_id stores the label
   * </ul>
   *
   * @param categoryResourceId
   * @param actionResourceId
   * @param label
   * @throws IllegalArgumentException
   */
  void trackEvent(int categoryResourceId, int actionResourceId, int label)
      throws IllegalArgumentException;

  /**
   * Tracks events.
   * <ul>
   * <li>content_type stores the activity name
   * <li>item_category stores the action
   * <li>item_id stores the label
   * </ul>
   *
   * @param categoryResourceId
   * @param actionResourceId
   * @param label
   * @throws IllegalArgumentException
   */
  void trackEvent(int categoryResourceId, int actionResourceId, String label)
      throws IllegalArgumentException;

  /**
   * Tracks events.
   * <ul>
   * <li>content_type stores the activity name
   * <li>item_category stores the action
   * <li>item_id stores the label
   * <li>event value
   * </ul>
   *
   * @param categoryResourceId
   * @param actionResourceId
   * @param labelResourceId
   * @param value
   * @throws IllegalArgumentException
   */
  void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value)
      throws IllegalArgumentException;

  /**
   * Tracks e-commerce events.
   *
   * @param transaction the payload for the e-commerce event
   * @throws IllegalArgumentException
   */
  void trackEcommerceEvent(TransactionInfo transaction) throws IllegalArgumentException;

  /** Toggles the activation of the tracking-feature. */
  void toggleTracking();

  /**
   * Sets the tracking to enabled/disabled.

   * @param activated
   */
  void toggleTracking(boolean activated);



  /**
   * Tracks exceptions.
   *
   * @param throwable
   */
  void trackException(Throwable throwable);

}
