package com.branetra.news.modules.tracking;

/**
 * Keys and flags used for tracking.
 *
 */
public interface TrackingConstants {

  /**
   * These keys name the order and item fields.
   */
  public static final String ORDER_ID_NONCE = "orderIdNonce";
  public static final String ORDER_ITEMS = "orderItems";
  public static final String GRAND_TOTAL = "grandTotal";
  public static final String TAX_AMOUNT  = "taxAmount";
  public static final String PRODUCT_ID = "productId";
  public static final String PRODUCT_NAME = "productName";
  public static final String PRODUCT_CATEGORY = "productCategory";
  public static final String PRODUCT_PRICE = "productPrice";
  /**
   * Product fields are repeated for each entry in ORDER_ITEMS.
   */
  public static final String PRODUCT_QUANTITY = "productQuantity";

  /**
   * If set to true, views carry the detailed view name.
   */
  static final boolean ARTICLE_TRACKING_DETAILED_VIEW_NAME_AUTO = true;
  /**
   * Same setting for gallery views.
   */
  static final boolean GALLERY_TRACKING_DETAILED_VIEW_NAME_AUTO = true;
  /*
   * Whether to add the search term as title in the tracking view string.
   */
  static final boolean SEARCH_TRACKING_DETAILED_VIEW_NAME_AUTO = true;

	/**
	 * General flag to enable or disable tracking.
	 */
	boolean TRACKING_ENABLED_GLOBAL_AUTO = true;
	/**
	 * E-commerce flag to enable or disable tracking.
	 */
	boolean TRACKING_ENABLED_ECOMMERCE_AUTO = true;
	/**
	 * EPaper flag to enable or disable tracking.
	 */
	boolean TRACKING_ENABLED_EPAPER_AUTO = true;
	/**
	 * News flag to enable or disable tracking.
	 */
	boolean TRACKING_ENABLED_NEWS_AUTO  = true;
}
// ----------------------------------------------------------------- end of file
