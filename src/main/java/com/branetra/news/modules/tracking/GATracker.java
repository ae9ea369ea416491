/*
 * Sends NewscloudTracker calls to Google Analytics through one Tracker, built in the constructor
 * from the tracking-id resource. Name-based view calls first pass a mapping step that picks a
 * custom-dimension index from the screen name. They then reach the four-argument trackView, which
 * filters internal object names, extends the screen name and sends a screen view with the decoded
 * object name in that dimension. Event overloads converge on the String-label trackEvent. An
 * e-commerce call sends one transaction hit plus one item hit per product.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.branetra.news.R;
import com.branetra.news.model.ProductInfo;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.gallery.FullscreenGalleryFragment;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Google Analytics Tracker.
 */
public class GATracker implements NewscloudTracker, GAConstants {
  /** tag for logging */
  private static final String TAG = "GATracker";

  /** GA dispatch interval */
  private static final int DISPATCH = DISPATCH_AUTO;

  //----------------------------------------------------------------------------------------------
  // Custom Dimensions to be read out by Google Analytics reports
  //----------------------------------------------------------------------------------------------

  /** article association with ressort. */
  public static final int INDEX_CUSTOM_DIMENSION_ARTICLE =
          INDEX_CUSTOM_DIMENSION_ARTICLE_AUTO;
  /** current gallery-page. */
  public static final int INDEX_CUSTOM_DIMENSION_GALLERY =
          INDEX_CUSTOM_DIMENSION_GALLERY_AUTO;
  /** current search pattern. */
  public static final int INDEX_CUSTOM_DIMENSION_SEARCH =
          INDEX_CUSTOM_DIMENSION_SEARCH_AUTO;
  /** current ressort. */
  public static final int INDEX_CUSTOM_DIMENSION_RESSORT =
          INDEX_CUSTOM_DIMENSION_RESSORT_AUTO;
  /** article URL currently open on screen. */
  public static final int INDEX_CUSTOM_DIMENSION_ARTICLE_EVENT =
          INDEX_CUSTOM_DIMENSION_ARTICLE_EVENT_AUTO;
  /** video url */
  public static final int INDEX_CUSTOM_DIMENSION_VIDEO =
          INDEX_CUSTOM_DIMENSION_VIDEO_AUTO;
  /** epaper issue name */
  public static final int INDEX_CUSTOM_DIMENSION_EPAPER_ISSUE =
          INDEX_CUSTOM_DIMENSION_EPAPER_ISSUE_AUTO;
  /** epaper book name */
  public static final int INDEX_CUSTOM_DIMENSION_EPAPER_BOOK =
          INDEX_CUSTOM_DIMENSION_EPAPER_BOOK_AUTO;
  /** epaper url */
  public static final int INDEX_CUSTOM_DIMENSION_EPAPER_EVENT =
          INDEX_CUSTOM_DIMENSION_EPAPER_EVENT_AUTO;

  // Config values from resource file
  private final String TRACKING_ID;

  // Dependency to App Context
  private Context mContext;

  // Default tracker
  private Tracker defaultTracker;

  /**
   * Constructs this Tracker.
   *
   * @param context
   *            the app context
   */
  GATracker(final Context context) {
    mContext = context;

    // Must run before initTracker, which creates the Tracker from TRACKING_ID; calling initTracker
    // first would pass a null id.
    TRACKING_ID = mContext.getResources().getString(R.string.ga_tracking_id);

    // Init default Tracker
    initTracker(context);
  }

  /**
   * Configures the process-wide GoogleAnalytics instance through the application context, with a
   * local dispatch period of DISPATCH (10 via DISPATCH_AUTO). It then creates defaultTracker,
   * which every send in this class uses, so this must finish inside the constructor before any
   * tracking call.
   */
  private void initTracker(final Context context) {
    //--------------------------------------------------------------
    // Init Config of GA client
    //--------------------------------------------------------------
    final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());

    // The dispatch interval defines in what frequency the Google
    // Analytics Client sends tracking information to the Analytics Server
    analytics.setLocalDispatchPeriod(DISPATCH);
    // set Dry Run
    analytics.setDryRun(false);
    // set App-Opt-Out
    analytics.setAppOptOut(false);
    Log.d(TAG, "Tracking-ID: " + TRACKING_ID);

    //--------------------------------------------------------------
    // Init default Tracker
    //--------------------------------------------------------------
    defaultTracker = analytics.newTracker(TRACKING_ID);
    // Anonymous IP
    defaultTracker.setAnonymizeIp(true); // false by default
  }

  /**
   * Picks the custom dimension from the screen name, and the first matching branch wins. The first
   * test uses contains, so any name that includes the article-gallery string maps to the gallery
   * dimension (2). The other tests need an exact match, and anything unmatched falls through to
   * the article dimension (1).
   */
  @Override
  public void trackView(final String screenName, final String objectName,
                        final String title) throws IllegalArgumentException {
    // Custom mapping of events to GA specific dimensions
    if (screenName.contains(mContext.getString(R.string.tracking_view_article_gallery))) {
      trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_GALLERY);
    } else if (screenName.equals(mContext.getString(R.string.tracking_view_gallery))) {
      trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_GALLERY);
    } else if (screenName.equals(mContext.getString(R.string.tracking_view_ressort))) {
      trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_RESSORT);
    } else if (screenName.equals(mContext.getString(R.string.tracking_view_video))) {
      trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_VIDEO);
    } else if (screenName.equals(mContext.getString(R.string.tracking_view_search))) {
      trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_SEARCH);
    } else if (screenName.equals(mContext.getString(R.string.tracking_view_epaper_issueoverview))) {
      // contains "Ausgabenauswahl" -> INDEX_CUSTOM_DIMENSION_EPAPER_ISSUE
      if (objectName.contains("Ausgabenauswahl")) {
        // An e-paper overview whose object name contains "Ausgabenauswahl" goes to the issue
        // dimension (7); every other e-paper overview goes to the book dimension (8). objectName
        // must be non-null here.
        trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_EPAPER_ISSUE);
      } else {
        trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_EPAPER_BOOK);
      }
    } else {
      trackView(screenName, objectName, title, INDEX_CUSTOM_DIMENSION_ARTICLE);
    }
  }

  @Override
  public void trackView(final int screenNameResourceId, final String resourceUrl) throws IllegalArgumentException {
    // No title is known here; an article-type screen gets an empty one, as a page without a
    // headline does.
    trackView(mContext.getString(screenNameResourceId), resourceUrl, "");
  }

  @Override
  public void trackView(final int screenNameResourceId, final String resourceUrl,
                        final int dimensionIndex) throws IllegalArgumentException {
    // Skips the screen-name mapping: the caller's dimensionIndex is used as given, with an empty
    // title.
    trackView(mContext.getString(screenNameResourceId), resourceUrl, "", dimensionIndex);
  }

  /**
   * Sends directly, without the internal-URL filter, screen-name extension or decoding;
   * dimensionValue is recorded exactly as passed.
   */
  @Override
  public void trackView(final int screenNameResourceId, final int dimensionIndex,
                        final String dimensionValue) throws IllegalArgumentException {
    // set current screen name to track
    defaultTracker.setScreenName(mContext.getString(screenNameResourceId));
    // track screen view hits
    defaultTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(dimensionIndex, dimensionValue)
            .build());
  }

  /**
   * Shared end point for name-based views. It requires a non-empty screenName and a non-null
   * objectName. An objectName containing "branetra.com" sends nothing and returns after a warning.
   */
  public void trackView(final String screenName, final String objectName,
                        final String title, final int dimensionIndex) throws IllegalArgumentException {
    MiscUtils.checkArgument(!TextUtils.isEmpty(screenName),
            "Argument was %s but expected was not-empty", screenName);

    // Do NOT track internal calls
    if (objectName.contains("branetra.com")) {
      Log.w(TAG, "Do not track app interna...");
      return;
    }

    // Extend screen name for specific tracking
    if (screenName.contains(mContext.getString(R.string.tracking_view_article))) {
      // The extension tests run in order with contains, so a name containing the article string
      // counts as an article even if it also holds a gallery string. With the empty title from the
      // resource-id overloads, this gives "screen/".
      defaultTracker.setScreenName(getArticleViewName(screenName, title));
    } else if (screenName.contains(mContext.getString(R.string.tracking_view_gallery))) {
      // Gallery names use the static FullscreenGalleryFragment.GALLERY_TITLE, not the title
      // argument, so they reflect whatever that field holds at call time.
      defaultTracker.setScreenName(getGalleryViewName(screenName, FullscreenGalleryFragment.GALLERY_TITLE));
    } else if (screenName.contains(mContext.getString(R.string.tracking_view_article_gallery))) {
      defaultTracker.setScreenName(getGalleryViewName(screenName, FullscreenGalleryFragment.GALLERY_TITLE));
    } else if (screenName.contains(mContext.getString(R.string.tracking_view_search))) {
      // Search views append the decoded objectName to the screen name.
      defaultTracker.setScreenName(getSearchViewName(screenName, objectName));
    } else {
      // The name set in any branch stays on defaultTracker, so later hits, including events from
      // trackEvent, carry it until the next view sets another.
      defaultTracker.setScreenName(screenName);
    }
    Log.w(TAG, "view tracked:" + screenName);

    // encodePath decodes rather than encodes; its decoded result is the value stored in the custom
    // dimension.
    final String decodedObjectName = encodePath(objectName);
    // track screen view hits
    defaultTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(dimensionIndex, decodedObjectName)
            .build());

    Log.d(TAG, "trackView() tracked: " + screenName + "/" + decodedObjectName);
  }

  /**
   * Removes common encodings for special characters.
   * 
   * @param path
   * @return normalized path
   */
  private String encodePath(String path) {
    // Example: "a%7C%7C%7Cb%20c%2Bd" becomes "a/b c+d". If URL decoding throws on a malformed
    // sequence such as a lone "%", the text after the three replacements is returned.
    String decodedObjectName = path;
    // The replacement "\\&" is an escaped ampersand and yields a literal "&".
    decodedObjectName = decodedObjectName.replaceAll("%26", "\\&");
    decodedObjectName = decodedObjectName.replaceAll("%7C%7C%7C", "/");
    decodedObjectName = decodedObjectName.replaceAll("%20", " ");
    // special characters
    try {
      decodedObjectName = URLDecoder.decode(decodedObjectName, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      Log.w(TAG, "decoding failed: ", e);
    }
    return decodedObjectName;
  }

  /**
   * If screenName contains the article-gallery string, only that string is kept before the slash
   * and the rest of screenName is dropped. Otherwise the full screenName is kept. A description of
   * "Bild%201" gives ".../Bild 1", and a malformed description is appended raw.
   */
  private String getGalleryViewName(String screenName, String description) {
    final String rootView = mContext.getString(R.string.tracking_view_article_gallery);
    boolean isArticleBased = screenName.contains(rootView);

    final StringBuilder viewName = new StringBuilder();
    if (isArticleBased) {
      viewName.append(rootView);
    } else {
      viewName.append(screenName);
    }
    viewName.append("/");
    try {
      viewName.append(URLDecoder.decode(description, StandardCharsets.UTF_8.name()));
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      viewName.append(description);
    }
    return viewName.toString();
  }

  /**
   * Result is screenName + "/" + the decoded description, falling back to the raw description when
   * decoding throws.
   */
  private String getArticleViewName(String screenName, String description) {
    // only extend view-name
    final StringBuilder viewName = new StringBuilder();
    viewName.append(screenName);
    viewName.append("/");
    try {
      viewName.append(URLDecoder.decode(description, StandardCharsets.UTF_8.name()));
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      viewName.append(description);
    }
    return viewName.toString();
  }

  /**
   * Same layout as getArticleViewName, applied to the search path: screen "S" with "a%2Fb" gives
   * "S/a/b".
   */
  private String getSearchViewName(String screenName, String elementPath) {
    // only extend view-name
    final StringBuilder viewName = new StringBuilder();
    viewName.append(screenName);
    viewName.append("/");
    try {
      viewName.append(URLDecoder.decode(elementPath, StandardCharsets.UTF_8.name()));
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      viewName.append(elementPath);
    }
    return viewName.toString();
  }

  /**
   * Sends a plain screen view with no custom dimension and no internal-URL filter.
   */
  @Override
  public void trackView(final int screenNameResourceId) throws IllegalArgumentException {
    final String screenName = mContext.getString(screenNameResourceId);
    // set current screen nam to track
    defaultTracker.setScreenName(screenName);
    // track screen view hits
    defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());

    Log.d(TAG, "trackView() tracked: " + screenName);
  }

  @Override
  public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId)
          throws IllegalArgumentException {
    // Sends 0 rather than null; the four-argument String form would turn null into 0 anyway.
    trackEvent(categoryResourceId, actionResourceId, labelResourceId, Long.valueOf(0));
  }

  @Override
  public void trackEvent(int categoryResourceId, int actionResourceId, String label) throws IllegalArgumentException {
    trackEvent(categoryResourceId, actionResourceId, label, 0L);
  }

  @Override
  public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value)
          throws IllegalArgumentException {
    trackEvent(categoryResourceId, actionResourceId, mContext.getString(labelResourceId), value);
  }

  public void trackEvent(int categoryResourceId, int actionResourceId, String label, Long value)
          throws IllegalArgumentException {
    // Category and action come from resources. A null or empty label throws
    // IllegalArgumentException before anything is sent.
    final String category = mContext.getString(categoryResourceId);
    final String action = mContext.getString(actionResourceId);

    if (category == null || action == null || TextUtils.isEmpty(label)) {
      throw new IllegalArgumentException("Argument missing: category=" + category + ", action=" + action + ", label="
              + label);
    }

    // A null value is sent as 0.
    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(
            value != null ? value.longValue() : 0);

    // add public URL to Events for stable article-url tracking
    if (categoryResourceId == R.string.tracking_event_category_article && !TextUtils.isEmpty(ArticleFragment.ARTICLE_PUBLIC_URL)) {
      // Article-category events also carry ArticleFragment.ARTICLE_PUBLIC_URL, a static field
      // shared with that fragment, in dimension 5. The event therefore records whatever URL is set
      // at send time; other categories, or an empty URL, skip this dimension.
      eventBuilder.setCustomDimension(INDEX_CUSTOM_DIMENSION_ARTICLE_EVENT, ArticleFragment.ARTICLE_PUBLIC_URL);
    }

    // Send  action
    defaultTracker.send(eventBuilder.build());

    Log.d(TAG, "trackEvent() tracked: category:" + category + ", action:" + action + ", label:" + label
        + ", value:" + value);
  }

  /**
   * Checks the transaction header, then sends one transaction hit in EUR with zero shipping. After
   * that it sends one item hit per product with quantity 1, all keyed by the same transaction id.
   */
  @Override
  public void trackEcommerceEvent(final TransactionInfo info) throws IllegalArgumentException {
    Log.d(TAG, "Transaction: " + info);

    // A failed header check is logged and swallowed, so nothing is sent and the caller sees no
    // exception. Order and tax totals must both be strictly positive, so a tax total of 0 skips
    // tracking.
    try {
      MiscUtils.checkArgument(info != null, "Transaction Info can not be null");
      MiscUtils.checkArgument(info.getTransId() != null, "Trans ID can not be null");
      MiscUtils.checkArgument(info.getAffiliation() != null, "Affiliation can not be null");
      MiscUtils.checkArgument(info.getOrderTotal() > 0, "Order Total can not be zero or negative");
      MiscUtils.checkArgument(info.getTaxTotal() > 0,"Tax Total can not be zero or negative");
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Not tracking E-Commerce event!", e);
      return;
    }


    // send main ecommerce event including transaction details
    defaultTracker.send(
            new HitBuilders.TransactionBuilder().setTransactionId(info.getTransId()).setAffiliation(
                    info.getAffiliation()).setRevenue(info.getOrderTotal()).setTax(info.getTaxTotal()).setShipping(0.0)
                    .setCurrencyCode("EUR").build());

    // send event for each ordered product
    final List<ProductInfo> products = info.getProducts();
    for (final ProductInfo product : products) {

      // Unlike the header checks, product checks throw to the caller. By then the transaction hit
      // and the item hits of earlier products have already been sent.
      if (product.getSku() == null || product.getName() == null || product.getCategory() == null) {
        throw new IllegalArgumentException("Argument wrong: productSKU=" + product.getSku() + ", productName="
                + product.getName());
      }

      // The tax-free price must be strictly positive; it is the item price sent below.
      if (product.getTaxFreePrice() <= 0) {
        throw new IllegalArgumentException("Argument wrong: productTaxFreePrice=" + product.getTaxFreePrice());
      }

      defaultTracker.send(
              new HitBuilders.ItemBuilder().setTransactionId(info.getTransId()).setName(product.getName()).setSku(
                      product.getSku()).setCategory(product.getCategory()).setPrice(product.getTaxFreePrice())
                      .setQuantity(1L).setCurrencyCode("EUR").build());
    }

    Log.d(TAG, "trackEcommerceEvent() tracked: " + info);
  }

  /**
   * Neither toggle changes the GA configuration set in initTracker.
   */
  @Override
  public void toggleTracking() {
  }

  @Override
  public void toggleTracking(boolean activated) {
  }

  @Override
  public void trackException(Throwable throwable) {
    // Reports the throwable as a non-fatal exception hit. StandardExceptionParser builds the
    // description using the current thread name, and the null argument supplies no extra package
    // list.
    defaultTracker.send(new HitBuilders.ExceptionBuilder()
        .setDescription(new StandardExceptionParser(mContext, null)
            .getDescription(Thread.currentThread().getName(), throwable))
        .setFatal(false)
        .build());

    Log.w(TAG, "Exception tracked: " + throwable.getMessage());
  }
}
