/*
 * Records tracking events and uploads them in batches. Each intent either carries an action or an
 * e-commerce order in its extras, which saveTrackingData stores through TrackingConsumer, or
 * carries EXTRA_SEND, which asks only for an upload. When the device is online and the
 * application's waitingTrackings counter is positive, sendTrackings loads the stored items and
 * builds one JSON bulk body through createTrackingData. That body holds a "requests" array with
 * one URL query string per item, built by writeInfo and createJSONOfCustomVars. It then hands the
 * body to sendTrackingData and clears the store and counter only when the result code is
 * TRACKING_OK.
 */
package com.branetra.news.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.model.consumers.TrackingConsumer;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Service collects/saves all tracking items.
 * It also checks if there is a connection and if true it tries to send all saved items
 * as one bulk request.
 */
public class PiwikTrackingService extends IntentService {

    private final String TAG = "TrackingService";

    /**
     * Result codes of sendTrackingData; sendTrackings deletes stored items and resets the waiting
     * counter only on TRACKING_OK.
     */
    public static final int TRACKING_OK = 0;
    public static final int TRACKING_FAILED = 1;

    private static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 10000;
    private static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 17000;

    /**
     * Only the presence of this extra is checked, never its value; such an intent uploads without
     * saving anything, even if it also carries action or order extras.
     */
    public static final String EXTRA_SEND = "EXTRA_SEND";
    public static final String EXTRA_ACTION_NAME = "EXTRA_ACTION_NAME";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_COUNT_OF_VISIT = "EXTRA_COUNT_OF_VISIT";
    public static final String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";

    /**
     * The order JSON must contain orderIdNonce, grandTotal, taxAmount and orderItems;
     * saveTrackingData reads these keys.
     */
    public static final String EXTRA_ORDER_JSON = "EXTRA_ORDER_JSON";
    public static final String EXTRA_ID_SITE = "EXTRA_ID_SITE";
    public static final String EXTRA_GRAND_TOTAL = "EXTRA_GRAND_TOTAL";
    public static final String EXTRA_TAX_AMOUNT = "EXTRA_TAX_AMOUNT";
    public static final String EXTRA_DISCOUNT = "EXTRA_DISCOUNT";
    public static final String EXTRA_ITEM_JSON = "EXTRA_ITEM_JSON";

    /**
     * Query parameter names written by writeInfo into each request string of the bulk body.
     */
    public static final String SITE_ID = "idsite";

    public static final String REQUESTS = "requests";
    public static final String RECORD = "rec";
    public static final String URL = "url";
    public static final String ACTION_NAME = "action_name";
    public static final String GOAL_ID = "idgoal";
    public static final String GRAND_TOTAL = "revenue";

    public static final String ECOMMERCE_ID = "ec_id";
    public static final String ECOMMERCE_TAX = "ec_tx";
    public static final String ECOMMERCE_DISCOUNT = "ec_dt";
    public static final String ECOMMERCE_ITEMS = "ec_items";
    public static final String ECOMMERCE_TIMESTAMP = "_ects";

    public static final String UNIQUE_ID = "_id";
    public static final String COUNT_OF_CURRENT_VISIT = "_idvc";
    public static final String TIMESTAMP_PREVIOUS_VISIT = "_viewts";
    public static final String TIMESTAMP_FIRST_VISIT_EVER = "_idts";
    public static final String HOUR_OF_DAY = "h";
    public static final String MINUTE_OF_HOUR = "m";
    public static final String SECOND_OF_MINUTE = "s";
    public static final String RESOLUTION = "res";
    public static final String API_VERSION = "apiv";
    public static final String CUSTOM_VAR = "_cvar";
    public static final String TOKEN_AUTH = "token_auth";

    /**
     * Keys of the custom variable map built in createTrackingData; the first three also serve as
     * labels inside the encoded _cvar JSON.
     */
    public static final String PLATFORM = "Platform";
    public static final String ANDROID_VERSION = "Android Version";
    public static final String ANDROID_APP_VERSION = "Android App Version";
    public static final String SCREEN_METRICS = "screenMetrics";

    public static final int MIN_DATA_TO_TRACK = 0;

    public PiwikTrackingService() {
        super("TrackingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CustomApplication application =
                (CustomApplication) getApplication();

        // Both branches upload under the same condition, online and waiting count above zero; the
        // else branch saves first.
        if (intent.hasExtra(EXTRA_SEND)) {
            // Check if data is Online and there is enough data to send
            if (NetworkUtils.getInstance(this).isOnline() && application.waitingTrackings.get() > 0)
                sendTrackings(application);

        } else {
            // Saving before the upload check lets the item just stored be part of the same batch.
            saveTrackingData(intent);

            // Check if data is Online and enough data is gathered to send
            if (NetworkUtils.getInstance(this).isOnline() &&
                    application.waitingTrackings.get() > 0)
                sendTrackings(application);
        }
    }

    /**
     * Rows whose actionName is INIT are left out of the batch. On TRACKING_OK all rows except the
     * first are deleted and the counter is set to 0. Any other code leaves rows and counter
     * unchanged, so the next intent that meets the online check tries again with the same rows.
     */
    private void sendTrackings(CustomApplication application) {
        // send data to piwik
        List<EcommerceInfo> listOfTrackingInfo = TrackingConsumer.loadListOfCacheItems(this, "actionName is not ?", new String[]{"INIT"});

        // An empty result only logs; the waiting counter is not reset, so later intents query
        // again.
        if (listOfTrackingInfo.size() > 0) {
            String requestParams = createTrackingData(listOfTrackingInfo);

            // After saving it in string, the sqlObjects can be deleted -- except one
            // Check if Result is successful
            int resultCode = sendTrackingData(requestParams);
            if (resultCode == TRACKING_OK) {
                TrackingConsumer.deleteAllButFirst(this);
                application.waitingTrackings.set(0);
            }
        } else {
            Log.d(TAG, "Error in SQL Syntax? No Items found");
        }
    }

    /**
     * Fetch intent, fetch values, save info in DB via consumer
     *
     * @param intent the intent, that got called over context.startService()
     */
    private void saveTrackingData(Intent intent) {
        // The action branch wins: an intent with both an action name and an order JSON is stored
        // only as an action.
        if (intent.hasExtra(EXTRA_ACTION_NAME)) {
            String actionName = intent.getStringExtra(EXTRA_ACTION_NAME);
            String requestURL = intent.getStringExtra(EXTRA_URL);
            long countOfVisit = intent.getLongExtra(EXTRA_COUNT_OF_VISIT, 0);
            String idSite = intent.getStringExtra(EXTRA_ID_SITE);
            // The default is in seconds, not milliseconds; writeInfo multiplies the stored value
            // by 1000 when it derives hour, minute and second.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, DateTime.now().getMillis() / 1000);

            // Action name, URL and site id must all be non-empty, otherwise the event is dropped
            // without a log entry.
            if (actionName != null && !TextUtils.isEmpty(actionName) && requestURL != null && !TextUtils.isEmpty(requestURL) &&
                    idSite != null && !TextUtils.isEmpty(idSite)) {
                TrackingConsumer.saveActionItem(this, actionName, requestURL, countOfVisit, idSite, timestamp);

                Log.d(TAG, "TrackingInfo saved for URL: " + requestURL);
            }
        } else if (intent.hasExtra(EXTRA_ORDER_JSON)) {
            try {
                String idSite = intent.getStringExtra(EXTRA_ID_SITE);
                long countOfVisit = intent.getLongExtra(EXTRA_COUNT_OF_VISIT, 0);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, DateTime.now().getMillis() / 1000);

                // A parse error, or a missing key in the getString/getDouble/get calls below,
                // throws JSONException; the catch at the end logs it and nothing is stored.
                JSONObject orderInfoJSON = new JSONObject(intent.getStringExtra(EXTRA_ORDER_JSON));

                // An empty object such as "{}" returns without storing anything.
                if (orderInfoJSON.length() < 1) return;

                String orderId = orderInfoJSON.getString("orderIdNonce");
                double grandTotal = orderInfoJSON.getDouble("grandTotal");
                double taxAmount = orderInfoJSON.getDouble("taxAmount");
                // orderItems is stored as JSON text via toString, whether it holds an array or an
                // object.
                String itemJson = orderInfoJSON.get("orderItems").toString();

                if (idSite != null && !TextUtils.isEmpty(idSite) &&
                        orderId != null && !TextUtils.isEmpty(orderId) &&
                        itemJson != null && !TextUtils.isEmpty(itemJson)) {
                    // The discount flag is always stored as false on this path, so writeInfo never
                    // adds ec_dt for these orders.
                    TrackingConsumer.saveEcommerceItem(this, idSite, orderId, grandTotal, taxAmount, false, itemJson, timestamp, countOfVisit);

                    Log.d(TAG, "TrackingInfo saved for OrderId (Nonce): " + orderId);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }
    }

    /**
     * Builds the String for the Bulk request from all given tracking entries
     */
    private String createTrackingData(List<EcommerceInfo> listOfTrackingInfos) {
        try {
            CustomApplication application =
                    (CustomApplication) getApplication();

            // Shared by every request in the batch: writeInfo reads "id" for _id and screenMetrics
            // for res, and createJSONOfCustomVars reads the three device entries.
            Map<String, String> customVariables = new HashMap<>();

            // HashMap of custom Variables.
            customVariables.put(PLATFORM, Build.MANUFACTURER + " " + Build.MODEL);          // Platform
            customVariables.put(ANDROID_VERSION, Build.VERSION.RELEASE);                // Android Version
            // getPackageInfo can throw NameNotFoundException; the catch below then turns the whole
            // batch into an empty string.
            customVariables.put(ANDROID_APP_VERSION, getPackageManager().getPackageInfo(getPackageName(), 0).versionName); // Android App Version
            customVariables.put(SCREEN_METRICS, application.screenMetrics);
            customVariables.put("id", GlobalSettings.getInstance(this).getUuId());

            JSONObject bulkParams = new JSONObject();
            bulkParams.put(TOKEN_AUTH, "");

            JSONArray requests = new JSONArray();
            for (EcommerceInfo trackingInfo : listOfTrackingInfos) {

                // If writeInfo throws for any single item, the whole batch is abandoned and the
                // method returns "".
                String requestParams = writeInfo(trackingInfo, customVariables);

                requests.put(requestParams);
                Log.d(TAG, String.format("TrackingInfo %s: %s", trackingInfo.getCountOfCurrentVisit(), requestParams));
            }

            bulkParams.put(REQUESTS, requests);

            // org.json escapes "/" as "\/" in its output; the replace turns those back into plain
            // slashes.
            String completeString = bulkParams.toString().replace("\\/", "/"); // Check if this is necesarry

            Log.d(TAG, "TrackingInfo complete request: " + completeString);

            return completeString;

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        // The empty string is still passed on to sendTrackingData by sendTrackings.
        return "";
    }

    /**
     * Calculates the correct values and saves it in a String as a URL query
     */
    private String writeInfo(EcommerceInfo trackingInfo, Map<String, String> customVariables) throws Exception {
        StringBuilder builder = new StringBuilder();
        // Fixed parameters each end with "&", so the string begins like
        // "?idsite=7&rec=1&url=...&action_name=...&".
        builder.append("?").append(SITE_ID).append("=").append(trackingInfo.getIdsite()).append("&");

        builder.append(RECORD).append("=").append("1").append("&");

        // Url of Page
        if (URLEncoder.encode(trackingInfo.getUrl(), "UTF-8").length() > 0)
            builder.append(URL).append("=").append(URLEncoder.encode(trackingInfo.getUrl(), "UTF-8")).append("&");

        // Action name of page
        if (trackingInfo.getActionName().length() > 0)
            builder.append(ACTION_NAME).append("=").append(URLEncoder.encode(trackingInfo.getActionName(), "UTF-8")).append("&");

        // _id carries the UUID that createTrackingData stored under "id" in the map.
        builder.append(UNIQUE_ID).append("=").append(customVariables.get("id")).append("&");

        // API Version
        builder.append(API_VERSION).append("=").append("1").append("&");

        // Custom Vars
        String customVariableString = createJSONOfCustomVars(customVariables);
        // The value is already URL-encoded by createJSONOfCustomVars, so it is appended as is.
        builder.append(CUSTOM_VAR).append("=").append(customVariableString).append("&");

        // Timestamp of first visit ever
        builder.append(TIMESTAMP_FIRST_VISIT_EVER).append("=").append(((CustomApplication) getApplicationContext()).timestampFirstVisitEver).append("&");

        // Stored timestamps are seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic. DateTime uses the default time zone, so 3661 seconds gives 3661000 ms, which
        // in a UTC zone is h=1, m=1, s=1.
        DateTime localTime = new DateTime(trackingInfo.getUnixTimestamp() * 1000L);
        // hours, minutes and seconds
        builder.append(HOUR_OF_DAY).append("=").append(localTime.getHourOfDay()).append("&");
        builder.append(MINUTE_OF_HOUR).append("=").append(localTime.getMinuteOfHour()).append("&");
        builder.append(SECOND_OF_MINUTE).append("=").append(localTime.getSecondOfMinute()).append("&");

        // last visited timestamp when counting visits
        builder.append(TIMESTAMP_PREVIOUS_VISIT).append("=").append(trackingInfo.getPreviousUnixTimestamp()).append("&");

        // Screen resolution
        builder.append(RESOLUTION).append("=").append(customVariables.get(SCREEN_METRICS)).append("&");

        // Checks if orderInfo is necessary - if yes it appends the correct Strings
        String orderId = trackingInfo.getOrderId();
        // Order parameters appear only for a non-empty orderId. idgoal=0 is written without a
        // trailing "&", so each optional parameter after it starts with "&" instead.
        if (orderId.length() > 0) {
            builder.append(ECOMMERCE_ID).append("=").append(orderId).append("&"); // Unique id to identify the order
            builder.append(ECOMMERCE_TIMESTAMP).append("=").append(trackingInfo.getUnixTimestamp()).append("&");

            builder.append(GOAL_ID).append("=").append("0");
        }

        // Gross total
        float grandTotal = trackingInfo.getGrandTotal();
        // Zero or negative totals are left out; a positive float is appended in Java's float
        // format, e.g. 12.5 becomes "12.5".
        if (grandTotal > 0) builder.append("&").append(GRAND_TOTAL).append("=").append(grandTotal);

        // Tax
        float tax = trackingInfo.getTaxAmount();
        if (tax > 0) builder.append("&").append(ECOMMERCE_TAX).append("=").append(tax);

        // Discount
        boolean discount = trackingInfo.isDiscount();
        // Only a true flag is written, appearing as "ec_dt=true".
        if (discount) builder.append("&").append(ECOMMERCE_DISCOUNT).append("=").append(discount);

        // A JSON object containing items in the Ecommerce order (any encoded string)
        String encodedItemJson = URLEncoder.encode(trackingInfo.getItemJSON());
        if (encodedItemJson.length() > 0)
            builder.append("&").append(ECOMMERCE_ITEMS).append("=").append(encodedItemJson);

        // The count of Visits for tracking between webpages and native information
        if (trackingInfo.getCountOfCurrentVisit() > 0)
            builder.append("&").append(COUNT_OF_CURRENT_VISIT).append("=").append(Long.toString(trackingInfo.getCountOfCurrentVisit()));

        // The returned query string, starting with "?", becomes one string element of the bulk
        // "requests" array.
        return builder.toString();
    }

    /**
     * Converts the custom variables to a JSONObject and then creates a encoded String
     *
     * @return url encoded string, json object
     */
    private String createJSONOfCustomVars(Map<String, String> customVariables) throws Exception {
        // Each entry maps a slot number to a [label, value] pair, e.g. "1" to ["Platform",
        // manufacturer and model]; screen metrics and id are not included here.
        JSONObject jsonObject = new JSONObject();
        JSONArray array;

        // Convert app-version-info
        array = new JSONArray();
        array.put(ANDROID_APP_VERSION);
        array.put(customVariables.get(ANDROID_APP_VERSION));
        jsonObject.put("3", array);

        // Convert os-info
        array = new JSONArray();
        array.put(ANDROID_VERSION);
        array.put(customVariables.get(ANDROID_VERSION));
        jsonObject.put("2", array);

        // Convert platform and device info
        array = new JSONArray();
        array.put(PLATFORM);
        array.put(customVariables.get(PLATFORM));
        jsonObject.put("1", array);

        // Encoded as UTF-8 so the JSON text can sit inside the query string as the _cvar value.
        return URLEncoder.encode(jsonObject.toString(), "UTF-8");
    }

    private int sendTrackingData(String postData) {

        return TRACKING_FAILED;
    }
}
