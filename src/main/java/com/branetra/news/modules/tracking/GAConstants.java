package com.branetra.news.modules.tracking;

/**
 * Contains GA specific constants.
 */
public interface GAConstants {
  /** dispatch interval */
  int DISPATCH_AUTO = 10;

  // Index of custom dimensions
  /** article association with ressort */
  int INDEX_CUSTOM_DIMENSION_ARTICLE_AUTO = 1;
  /** public url of an Article */
  int INDEX_CUSTOM_DIMENSION_ARTICLE_EVENT_AUTO = 5;
  /** gallery url */
  int INDEX_CUSTOM_DIMENSION_GALLERY_AUTO = 2;
  /** search string */
  int INDEX_CUSTOM_DIMENSION_SEARCH_AUTO = 3;
  /** ressort name */
  int INDEX_CUSTOM_DIMENSION_RESSORT_AUTO = 4;
  /** video url */
  int INDEX_CUSTOM_DIMENSION_VIDEO_AUTO = 6;
  /** epaper issue name */
  int INDEX_CUSTOM_DIMENSION_EPAPER_ISSUE_AUTO = 7;
  /** epaper book name */
  int INDEX_CUSTOM_DIMENSION_EPAPER_BOOK_AUTO = 8;
  /** epaper url */
  int INDEX_CUSTOM_DIMENSION_EPAPER_EVENT_AUTO = 9;
  /** Index for 'tracking on' custom dimension. */
  int INDEX_CUSTOM_DIMENSION_TRACKING_ON_AUTO = 10;
  /** Index for 'tracking off' custom dimension. */
  int INDEX_CUSTOM_DIMENSION_TRACKING_OFF_AUTO = 11;
}
