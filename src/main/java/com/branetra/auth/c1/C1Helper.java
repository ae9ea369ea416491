/*
 * Wraps one Connector SDK instance configured from string and bool resources, and offers
 * callback-based operations: looking up or registering a tracking ID, fetching a user's
 * entitlements, sending tracking events and building an offer page URL. The constructor gathers
 * all configuration once, and later calls reuse the stored IDs and the default tracking events.
 * Disabled, failed or empty responses are delivered as null or as an empty list rather than
 * thrown. Only getTrackingId checks the enabled flag; the other operations call the connector
 * directly.
 */
package com.branetra.auth.c1;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.prirovan.connector.sdk.Connector;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.PreconditionModel;
import com.prirovan.connector.sdk.model.entity.EntitlementEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.util.DeviceDataUtil;
import com.prirovan.connector.sdk.web.Network;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.branetra.news.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazy process-wide singleton wrapping the PriroVan Connector; it holds the application context.
 * Creation is not synchronized.
 */
public class C1Helper {

    private static final String TAG = "C1Helper";

    /**
     * Held statically with the application context, so it outlives any single activity.
     */
    private static C1Helper _instance;

    public static C1Helper getInstance(Context context) {
        if (_instance == null) {
            // The application context is taken so the singleton does not hold on to whichever
            // Activity asked first.
            _instance = new C1Helper(context.getApplicationContext());
        }
        return _instance;
    }

    private final Context context;
    private final boolean c1_enabled;
    private final Connector connector;
    private final String c1_template_client;
    private final String c1_service_id;
    private final String c1_origin;
    private final String c1_store_id;
    private final String c1_app_id;
    private final Map<TrackEntity.Event, String> defaultTrackingEvents;

    private C1Helper(Context context) {
        this.context = context;
        this.c1_enabled = context.getResources().getBoolean(R.bool.c1_enabled);

        // The connector secret is concatenated from four string resources in a fixed order.
        final String c1_secret = context.getString(R.string.c1_secret_1) +
                                 context.getString(R.string.c1_secret_2) +
                                 context.getString(R.string.c1_secret_3) +
                                 context.getString(R.string.c1_secret_4);
        final String c1_endpoint = context.getString(R.string.c1_endpoint);
        c1_template_client = context.getString(R.string.c1_template_client);
        c1_service_id = context.getString(R.string.c1_service_id);
        // The fixed "app" origin is used for the connector precondition, every tracking call and
        // the offer URL.
        c1_origin = "app";
        c1_store_id = context.getString(R.string.c1_store_id);
        c1_app_id = context.getString(R.string.c1_app_id);

        PreconditionModel preconditionModel = new PreconditionModel();
        preconditionModel.setKey(context.getString(R.string.c1_key));
        preconditionModel.setSecret(c1_secret);
        preconditionModel.setBaseUrl(c1_endpoint);
        preconditionModel.setServiceId(c1_service_id);
        preconditionModel.setOrigin(c1_origin);
        preconditionModel.setBatchCount(2);
        preconditionModel.setIp("0.0.0.0");

        // Building the connector here means the first getInstance call performs all SDK setup.
        connector = new Connector(context, preconditionModel);
        try {
            // A PreferencesException is rethrown unchecked. Because _instance is assigned only
            // after the constructor returns, it stays null and the next getInstance tries
            // construction again.
            connector.enableNetworkSecurity(true);
        } catch (PreferencesException e) {
            throw new RuntimeException(e);
        }

        // Base events sent with every track call; per-request events replace these on the same
        // key.
        Map<TrackEntity.Event, String> defaultTrackingEvents = new HashMap<>();
        defaultTrackingEvents.put(TrackEntity.Event.SERVICE_ID, c1_service_id);
        defaultTrackingEvents.put(TrackEntity.Event.ACTION, "pageview");
        defaultTrackingEvents.put(TrackEntity.Event.ORIGIN, c1_origin);
        defaultTrackingEvents.put(TrackEntity.Event.URL, c1_endpoint);
        this.defaultTrackingEvents = defaultTrackingEvents;
    }

    /**
     * @return true when the prirovan feature is enabled
     */
    public boolean isEnabled() {
        return c1_enabled;
    }

    public interface TrackingIdCallback {
        public void callback(final String trackingUuid);
    }

    /**
     * There are three outcomes. If disabled, null is delivered at once. A tracking ID the
     * connector already has is delivered synchronously. Otherwise the device is registered and the
     * callback fires later from the response. Callers must handle both the synchronous and the
     * later delivery.
     */
    public void getTrackingId(final TrackingIdCallback callback) {
        if (!isEnabled()) {
            callback.callback(null);
            return;
        }
        final String trackingId = connector.getTrackingId();
        if (trackingId != null) {
            callback.callback(trackingId);
        } else {
            try {
                connector.registerDevice(new Network.Protocol<TypeCollector>() {
                    @Override
                    public void responseNetwork(final TypeCollector typeCollector) {
                        // The response itself is ignored; the ID is read again from the connector
                        // once registration answers.
                        callback.callback(connector.getTrackingId());
                    }
                }, c1_app_id);
            } catch (PreferencesException e) {
                Log.d(TAG, "registerDevice()", e);
                // A registration error is reported as null, the same as the disabled case.
                callback.callback(null);
            }
        }
    }

    public interface EntitlementsCallback {
        public void callback(final List<String> result);
    }

    void getEntitlements(final String userId, final EntitlementsCallback callback) {
        // One list serves the error path and every response path, so the callback always gets a
        // list, empty when nothing matched. For example, data.entitlements of
        // [{"entitlement_id":"a"},{"entitlement_id":""},{}] yields ["a"], because optString gives
        // "" for a missing key and empty IDs are skipped.
        final ArrayList<String> result = new ArrayList<>();
        try {
            connector.entitlementUser(userId,
                    EntitlementEntity.Retrieve.STORE_ID.initValue(c1_store_id),
                    new Network.Protocol<TypeCollector>() {
                        @Override
                        public void responseNetwork(final TypeCollector typeCollector) {

                            Log.e(TAG, "getEntitlements(): " + typeCollector.getResponseString());
                            final JSONObject jsonObject = typeCollector.getJsonObject();
                            if (jsonObject != null) {
                                final JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    final JSONArray entitlements = data.optJSONArray("entitlements");
                                    if (entitlements != null) {
                                        final int length = entitlements.length();
                                        for (int i = 0; i < length; i++) {
                                            final JSONObject jsonObject2 = entitlements.optJSONObject(i);
                                            if (jsonObject2 != null) {
                                                String item = jsonObject2.optString("entitlement_id");
                                                if (!TextUtils.isEmpty(item)) {
                                                    result.add(item);
                                                }
                                            }
                                        }
                                        // The early return keeps the fallback call below from
                                        // firing a second time.
                                        callback.callback(result);
                                        return;
                                    }
                                }
                            }
                            // hand over the empty list in any case
                            callback.callback(result);
                        }
                    });
        } catch (PreferencesException e) {
            Log.e(TAG, "getEntitlements()", e);
            callback.callback(result);
        }
    }

    public interface TrackingCallback {
        public void callback(TypeCollector<TrackEntity> typeCollector);
    }

    void track(final TrackRequest trackRequest, final TrackingCallback callback) {
        // The defaults are copied so a request never changes the shared map; putAll then lets
        // request entries win, for example a request ACTION replaces "pageview".
        Map<TrackEntity.Event, String> trackingEvents = new HashMap<>(defaultTrackingEvents);
        trackingEvents.putAll(trackRequest.events);

        ArrayList<TrackEntity.Event> events = new ArrayList<>();
        for (Map.Entry<TrackEntity.Event, String> entry : trackingEvents.entrySet()) {
            // HashMap iteration order is unspecified, so the order of events in the array is not
            // fixed.
            events.add(entry.getKey().initValue(entry.getValue()));
        }

        TrackEntity.Event[] arr = new TrackEntity.Event[events.size()];
        events.toArray(arr);

        try {
            connector.trackEventPrompt(arr, new Network.Protocol<TypeCollector<TrackEntity>>() {
                @Override
                public void responseNetwork(final TypeCollector<TrackEntity> typeCollector) {
                    Log.e(TAG, "track(): " + typeCollector.getResponseString());
                    callback.callback(typeCollector);
                }
            });
        } catch (PreferencesException e) {
            Log.e(TAG, "track()", e);
            // A failure hands the callback null instead of a collector, so callers must accept
            // null.
            callback.callback(null);
        }
    }

    /**
     * result and its JSON body must be non-null. A missing "data" object raises JSONException and
     * the method returns null.
     */
    String createOfferPageURL(String userId, TypeCollector<TrackEntity> result) {
        try {
            final String[] param = {
                // from result
                "tracking_id", "user_status", "type", "template_set", "template_id",
                "count", "max_count", "status", "info", "product_ids",
            };
            // This org.json constructor copies only the listed names that data actually contains;
            // absent names are skipped, not stored as null.
            final JSONObject json = new JSONObject(result.getJsonObject().getJSONObject("data"), param);
            // A null user becomes "" so the user_id key is always present.
            json.put("user_id", userId != null ? userId : "");
            json.put("service_id", c1_service_id);
            json.put("store_id", c1_store_id);
            json.put("referrer", "");
            json.put("origin", c1_origin);
            json.put("app_id", c1_app_id);
            json.put("device_class", DeviceDataUtil.generateDeviceClass(context));
            json.put("os_type", DeviceDataUtil.generateOsType());
            // The split keeps the text before the first hyphen; "1.3.5" contains none and passes
            // through unchanged.
            final String versionName = "1.3.5".split("-")[0];
            // The collected JSON is Base64-encoded without line wrapping so it travels as one
            // query parameter, added alongside the device and version parameters to the template
            // client URL.
            return Uri.parse(c1_template_client).buildUpon()
                    .appendQueryParameter("tracking_response_data", Base64.encodeToString(json.toString(0).getBytes(), Base64.NO_WRAP))
                    .appendQueryParameter("device", "androidphone")
                    .appendQueryParameter("version", versionName)
                    .build().toString();
        } catch (JSONException e) {
            com.branetra.news.utils.log.Log.e(TAG, "createOfferPageUrl()", e);
            return null;
        }
    }

    /**
     * Section numbers 16 to 19 share the article doc type with -1; any number not listed gives
     * null.
     */
    String getDocTypeForSection(int section) {
        switch (section) {
            case 0:
                return context.getString(R.string.c1_doc_type_start);
            case -1:
                return context.getString(R.string.c1_doc_type_article);
            case -2:
                return context.getString(R.string.c1_doc_type_gallery);
            case -3:
                return context.getString(R.string.c1_doc_type_ressort);
            case 8:
                return context.getString(R.string.c1_doc_type_mediathek);
            case 16:
            case 17:
            case 18:
            case 19:
                return context.getString(R.string.c1_doc_type_article);
            default:
                return null;

        }
    }

}
