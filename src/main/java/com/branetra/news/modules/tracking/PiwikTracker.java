/*
 * Turns screen views, events and e-commerce transactions into intents that start
 * PiwikTrackingService. Each public tracking method first checks the stored tracking flag in
 * GlobalSettings and returns quietly when it is off. View and event calls then build a path under
 * a fixed tracking host and hand it, with an action name, to sendIntentForTracking. Transactions
 * are sent as JSON instead. Both sending paths stamp the intent with a timestamp in seconds and
 * the app start count from CustomApplication, and raise its shared waiting-tracking counter before
 * starting the service.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.services.PiwikTrackingService;
import com.branetra.news.utils.log.Log;

/**
 * Tracker that hands views, events and e-commerce transactions over to
 * PiwikTrackingService.
 *
 */
public class PiwikTracker implements NewscloudTracker, PiwikConstants {

    public static final String URL = "";
    public static final String SITE_ID = "";
    public static final String TOKEN = "";


	/**
	 * Source of the tracking-enabled flag; it is read again on every call, so a toggle takes
	 * effect on the next tracking call.
	 */
	private GlobalSettings settings;

	// Debugging tag
	private static final String TAG = "PiwikTracker";
	/* Application context */
	private Context context;

	/**
	 * The context's application context must be a CustomApplication, because the sending code
	 * casts to it.
	 */
	public PiwikTracker(Context context) {
		this.context = context;
		this.settings = GlobalSettings.getInstance(context);
		initTracker(context);
	}

	private void initTracker(Context context) {
		CustomApplication application = (CustomApplication) context.getApplicationContext();


	}

	@Override
	public void trackView(int screenNameResourceId)
			throws IllegalArgumentException {

		if (!settings.isTrackingEnabled()) {
			return;
		}
		// While ArticleFragment's shared updating flag is set, the view is only logged, so
		// refreshing an article does not count as a new view.
		if(ArticleFragment.mIsUpdating.get()) {
			Log.d(TAG, "article refreshed - no tracking");
		} else {
			String title = context.getString(screenNameResourceId);
			String url = "http://piwiktrack.de/" + title;

			sendIntentForTracking(title,url);
		}
	}

	@Override
	public void trackView(String screenClass, String pageUrl, String title)
			throws IllegalArgumentException {
		if (!settings.isTrackingEnabled()) {
			return;
		}
		if (!screenClass.contains(context
				.getString(R.string.tracking_view_article))) {
			pageUrl = "http://piwiktrack.de/" + screenClass + "/" + pageUrl;
		}
		sendIntentForTracking(screenClass, pageUrl);
	}

	@Override
	public void trackView(int screenNameResourceId, String title)
			throws IllegalArgumentException {

		if (!settings.isTrackingEnabled()) {
			return;
		}
		// The resource text takes the screen-class slot and title takes the pageUrl slot, so the
		// URL rules of the three-string trackView apply.
		trackView(context.getString(screenNameResourceId), title, null);
	}

	@Override
	public void trackView(int pageNameResourceId, String title, int index)
			throws IllegalArgumentException {

		if (!settings.isTrackingEnabled()) {
			return;
		}
		// Same delegation as the two-argument overload; index does not reach the URL.
		trackView(context.getString(pageNameResourceId), title, null);
	}

	@Override
	public void trackView(int screenNameResourceId, int screenTitleResourceId,
			String additionDescription) throws IllegalArgumentException {
	}

	@Override
	public void trackEvent(int categoryId, int actionId, int labelId,
			Long value) throws IllegalArgumentException {
		if (!settings.isTrackingEnabled()) {
			return;
		}

		String action = context.getString(actionId);
		String title = context.getString(labelId);
		// String.valueOf on a null Long yields "null", so the path then ends in "/null"; action
		// "share", label "mail" and value 3 give ".../share/mail/3".
		String value_ = String.valueOf(value);
		sendIntentForTracking(context.getString(actionId), "http://piwiktrack.de/" + action + "/" + title + "/" + value_);
	}

	@Override
	public void trackEvent(int categoryId, int actionId, int valueId)
			throws IllegalArgumentException {
		if (!settings.isTrackingEnabled()) {
			return;
		}
		// Resolves the value resource to label text and reuses the string-label overload, which
		// checks the flag again.
		trackEvent(categoryId, actionId, context.getString(valueId));
	}

	@Override
	public void trackEvent(int categoryId, int actionId, String label)
			throws IllegalArgumentException {
		if (settings.isTrackingEnabled()) {
			// A null or empty label sends nothing.
			if (!TextUtils.isEmpty(label)) {
				StringBuilder urlSB = new StringBuilder();
				urlSB.append("http://piwiktrack.de/");
				urlSB.append(context.getString(actionId));
				urlSB.append("/");
				urlSB.append(label);

				// Search events are named after their category, all other events after their
				// action; the URL is built the same way in both cases.
				if (context.getString(categoryId).equals(context.getString(R.string.tracking_event_category_search))){
					sendIntentForTracking(context.getString(categoryId), urlSB.toString());
				}else {
					sendIntentForTracking(context.getString(actionId),
							urlSB.toString());
				}
			}
		}
	}

	@Override
	public void trackEcommerceEvent(TransactionInfo transactionInfo)
			throws IllegalArgumentException {
		if (!settings.isTrackingEnabled()) {
			return;
		}

		// PIWIK uses TIMESTAMP in seconds
		long timestamp = System.currentTimeMillis() / 1000;
		// A missing transaction or one without an id is only logged.
		if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getTransId())) {
			String orderJSON = transactionInfo.toJSON();
			CustomApplication app = (CustomApplication) context.getApplicationContext();
			long visitsCount = app.appStarts;
			Log.d(TAG, "All Done Visits (Starts): " + Long.toString(visitsCount));

			// set new count of waiting trackings in CustomApplication
			int waitingTrackings = app.waitingTrackings.get() + 1;
			app.waitingTrackings.set(waitingTrackings);
			Log.d(TAG, "Waiting Trackings: " + Integer.toString(waitingTrackings));

			// start the tracking service
			Intent intent = new Intent(context, PiwikTrackingService.class);
			// Unlike view and event intents, this one carries the order JSON instead of an action
			// name and URL.
			intent.putExtra("EXTRA_ORDER_JSON", orderJSON);
			intent.putExtra("EXTRA_ID_SITE", SITE_ID);
			intent.putExtra("EXTRA_TIMESTAMP", timestamp);
			intent.putExtra("EXTRA_COUNT_OF_VISIT", visitsCount);
			context.startService(intent);

			Log.d(TAG, "trackEcommerceEvent() tracking ready to sent: " + transactionInfo.getTransId());
		} else {
			Log.d(TAG, "Tracking failed: no tracking info");
		}
	}

	@Override
	public void trackException(Throwable t) {
	}

	/**
	 * Toggle global tracking on/off.
	 */
	@Override
	public void toggleTracking() {
		// Flips the persisted state, not a cached copy.
		toggleTracking(! settings.isTrackingEnabled());
	}

	@Override
	public void toggleTracking(boolean enable) {
		// The new state is stored first so the next tracking call already sees it; the toast then
		// confirms the state to the user.
		settings.storeTrackingState(enable);
		String toastMessage;
		if (enable) {
			toastMessage = context
					.getString(R.string.toggle_tracking_active);
		} else {
			toastMessage = context
					.getString(R.string.toggle_tracking_inactive);
		}
		Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shared sender for views and events: it decodes a few escapes in the URL and starts
	 * PiwikTrackingService with the action name, the URL, the visit count, the site id and the
	 * timestamp.
	 */
	private void sendIntentForTracking(String actionName, String url) {
		// PIWIK uses TIMESTAMP in seconds
		long timestamp = System.currentTimeMillis() / 1000;

		// The app start count is sent as the visit count.
		CustomApplication app = (CustomApplication) context.getApplicationContext();
		long visitsCount = app.appStarts;
		Log.d(TAG, "All Done Visits (Starts): " + Long.toString(visitsCount));

		// set new count of waiting trackings in CustomApplication
		int waitingTrackings = app.waitingTrackings.get() + 1;
		app.waitingTrackings.set(waitingTrackings);
		Log.d(TAG, "Waiting Trackings: " + Integer.toString(waitingTrackings));

		// start the tracking service
		String url_mod = url.replaceAll("%26", "\\&");
		url_mod = url_mod.replaceAll("%26", "\\&");
		url_mod= url_mod.replaceAll("%20"," ");
		Intent intent = new Intent(context, PiwikTrackingService.class);
		intent.putExtra("EXTRA_ACTION_NAME", actionName);
		intent.putExtra("EXTRA_URL", url_mod);
		intent.putExtra("EXTRA_COUNT_OF_VISIT", visitsCount);
		intent.putExtra("EXTRA_ID_SITE", SITE_ID);
		intent.putExtra("EXTRA_TIMESTAMP", timestamp);
		context.startService(intent);
	}
}
// ----------------------------------------------------------------- end of file
