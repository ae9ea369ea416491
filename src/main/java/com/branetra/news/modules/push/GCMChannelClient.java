/*
 * Keeps the device's push channel subscriptions on the news server in step with the categories
 * stored in GlobalSettings, using asynchronous Retrofit calls. Each call carries the push
 * registration token, the "gcm" platform string and, except for single-channel removal, the
 * Android ID. getPushCategories pulls the server's list of registered channels and rewrites the
 * local enabled flags, while handleRegistration adds or removes one channel.
 * activateDefaultCategoriesAsync checks an entitlement, then either subscribes all locally enabled
 * categories or unsubscribes everything and clears the local push settings. Results go back
 * through caller-supplied interfaces, mostly together with the categories freshly reread through
 * getLocalCategories.
 */
package com.branetra.news.modules.push;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.branetra.auth.c1.C1Master;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles registration and deregistration for GCM channels.
 */
public class GCMChannelClient {

    private static final String TAG = "GCMChannelClient";

    /**
     * Created lazily by getInstance and then shared; later calls ignore their context argument.
     */
    private static GCMChannelClient instance;

    private Context mContext;

    /**
     * Singleton pattern, private constructor.
     *
     * @param context Context
     */
    private GCMChannelClient(Context context) {

        mContext = context;
    }

    public static GCMChannelClient getInstance(Context context) {

        if (instance == null) {
            // Holding the application context keeps the singleton from referencing a short-lived
            // Activity or Service context.
            instance = new GCMChannelClient(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Get registered and available categories.
     *
     * @param callback will be called with all categories and their details
     *                 or with error message and stored categories.
     */
    public void getPushCategories(final OnPushChannelsSynchronized callback) {

        // Both early exits report the stored categories together with an explanatory exception, so
        // a caller still has something to show without a network or a token.
        if (!NetworkUtils.getInstance(mContext).isOnline()) {
            callback.onFailure(getLocalCategories(),
                    new Exception("No network connection, unable to sync push categories"));
            return;
        }

        String pushToken = GlobalSettings.getInstance(mContext).getPushRegistrationId();
        if (TextUtils.isEmpty(pushToken)) {
            callback.onFailure(getLocalCategories(),
                    new Exception("No gcm token, unable to sync push categories"));
            return;
        }

        // Asks which channels this token is registered for. The reply is parsed as a JSON object
        // whose categories field is an array of channel names.
        Call<ResponseBody> call = NewsNC2RESTClient.getInstance(
                mContext.getResources()).getPushChannelsRegisteredFor(pushToken);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONArray categories;
                try {

                    // Retrofit gives a null body for a non-success response, so the resulting
                    // exception also lands in this catch and is reported as a failure with the
                    // stored categories.
                    JSONObject data = new JSONObject(response.body().string());
                    categories = data.getJSONArray("categories");

                } catch (Exception e) {
                    Log.e(TAG, "JSON parsing failed", e);
                    callback.onFailure(getLocalCategories(), e);
                    return;
                }

                // updateLocalPushSettings calls onFailure on a bad entry, and onSuccess then does
                // not run.
                if (updateLocalPushSettings(categories, callback)) {
                    callback.onSuccess(getLocalCategories());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure with no response at all also falls back to the stored
                // categories.
                callback.onFailure(getLocalCategories(), t);

            }
        });
    }

    /**
     * Activates push.
     */
    public void activateDefaultCategories() {
        // Runs the entitlement check and registration with no caller notification.
        activateDefaultCategoriesAsync(null);
    }

    /**
     * Handles registration and deregistration calls to the NC server.
     *
     * @param channelName  the name of the channel to handle
     * @param register true = add, false = remove from channel
     * @param callback notified about the result of the call
     *
     */
    public void handleRegistration(final String channelName,
                                   final boolean register,
                                   final OnPushChannelRegistrationChanged callback) {

        // An empty channel name returns without calling back, so the callback hears nothing for
        // that request.
        if (TextUtils.isEmpty(channelName)) {
            return;
        }

        String pushToken = GlobalSettings.getInstance(mContext).getPushRegistrationId();
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);



            if (register) {
                // Success means only the literal body "true". Any other body, including the null
                // from an error response, is reported through onFailure with register = true.
                Call<String> call = NewsNC2RESTClient.getInstance(mContext.getResources()).addDeviceToPushChannel(channelName, pushToken, "gcm", deviceId);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if ("true".equals(response.body())) {
                            callback.onAdded(channelName);
                        } else {
                            callback.onFailure(new Exception("Push channel registration failed!"), true, channelName );

                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.onFailure(new Exception("Push channel registration failed!", t), true, channelName );
                    }
                });

        } else {
        // Removal sends the token and platform but no device ID, and onRemoved, unlike onAdded,
        // receives no channel name.
        Call<String> call = NewsNC2RESTClient.getInstance(mContext.getResources()).removeDeviceFromPushChannel(channelName, pushToken, "gcm");
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if ("true".equals(response.body())) {
                    callback.onRemoved();
                } else {
                    callback.onFailure(new Exception("Push channel de-registration failed!"), false, channelName);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure(new Exception("Push channel de-registration failed!", t), false, channelName );

            }
        });
        }
    }

    /**
     * The entitlement answer arrives in a callback, and either branch then enqueues one server
     * call. gcmCallback, when given, gets onSuccess after that call whether it succeeded or
     * failed.
     */
    public void activateDefaultCategoriesAsync(final GCMUtils.GCMCallback gcmCallback) {

        C1Master c1 = C1Master.getInstance(mContext);
        c1.hasEntitlement(mContext.getString(R.string.required_push_entitlement), new C1Master.HasEntitlementCallback() {
            @Override
            public void callback(boolean hasEntitlement) {

                if (hasEntitlement) {
                    // Only categories stored as enabled are sent, all in one request.
                    List<String> categoryNames = new ArrayList<>();
                    final ArrayList<PushCategory> defaultCategoryObjects = getLocalCategories();
                    for (PushCategory pushCategory : defaultCategoryObjects) {
                        if (pushCategory.isEnabled()) {
                            categoryNames.add(pushCategory.getName());
                        }
                    }

                    String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);


                    Call<String> call = NewsNC2RESTClient.getInstance(mContext.getResources()).addDeviceToPushChannels(categoryNames, GlobalSettings.getInstance(mContext).getPushRegistrationId(), "gcm", deviceId);
                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if ("true".equals(response.body())) {
                                // On a "true" answer the stored categories are marked as they
                                // were sent.
                                for (PushCategory pushCategory : defaultCategoryObjects) {
                                    // With sports stored enabled and weather disabled, [sports] is
                                    // sent. After a "true" reply sports stays enabled and weather
                                    // disabled, so the flags are restated rather than changed.
                                    pushCategory.setEnabled(categoryNames.contains(pushCategory.getName()));
                                }
                            }

                            // The defaults-registered flag becomes true after any server response,
                            // even a body other than "true"; only a transport failure records
                            // false. Both paths persist the category list through SettingsService.
                            SettingsService.startActionSetGCMDefaultsRegistered(mContext, true);
                            SettingsService.startActionSetGCMSettings(mContext, defaultCategoryObjects);
                            if (gcmCallback != null) {
                                gcmCallback.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            SettingsService.startActionSetGCMDefaultsRegistered(mContext, false);
                            SettingsService.startActionSetGCMSettings(mContext, defaultCategoryObjects);
                            if (gcmCallback != null) {
                                gcmCallback.onSuccess();
                            }
                        }
                    });


                } else {

                    // Without the entitlement the device is removed from every channel on the
                    // server.
                    String pushToken = GlobalSettings.getInstance(mContext).getPushRegistrationId();
                    String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    Call<String> call = NewsNC2RESTClient.getInstance(mContext.getResources()).unregisterAllPushCategories(pushToken, "gcm", deviceId);
                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Log.d("NC2", "Unregister Push success: "+response.body());
                            if (gcmCallback != null) {
                                gcmCallback.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Log.d("NC2", "Unregister Push failed: "+t.getMessage());
                            if (gcmCallback != null) {
                                gcmCallback.onSuccess();
                            }
                        }
                    });

                    // Runs right after enqueueing without waiting for the server, so local push
                    // settings are cleared even if unregistration fails.
                    GlobalSettings.getInstance(mContext).removePushSettings();

                }
            }
        });
    }

    /**
     * Gets local saved push categories.
     *
     * @return list of categories
     */
    private ArrayList<PushCategory> getLocalCategories() {

        List<PushCategory> localSettings = GlobalSettings.getInstance(mContext).getPushSettings();

        // Returns a new ArrayList, so callers can add or remove entries without altering the list
        // GlobalSettings returned.
        return new ArrayList<>(localSettings);
    }

    /**
     * Stores one flag per locally known category, true only if its name appears in the server
     * list. With local sports and weather and server [sports, tech], it stores sports=true and
     * weather=false; tech is dropped because only local names are kept. A JSONException while
     * reading entries is reported here, and then nothing is stored.
     */
    private boolean updateLocalPushSettings(JSONArray pushChannelList, final OnPushChannelsSynchronized callback) {

        int pushChannelCount = pushChannelList.length();
        final ArrayList<PushCategory> pushSettings = getLocalCategories();
        final List<String> pushCategoryNames = new ArrayList<>();
        try {
            for (int i = 0; i < pushChannelCount; i++) {
                pushCategoryNames.add(pushChannelList.getString(i));
            }
        } catch (JSONException e) {
            callback.onFailure(pushSettings, e);
            return false;
        }

        Map<String, Boolean>  newSettings= new HashMap<>();

        for(PushCategory category : pushSettings) {
            newSettings.put(category.getName(), pushCategoryNames.contains(category.getName()));
        }

        GlobalSettings.getInstance(mContext).storePushSettings(newSettings);
        return true;
    }

    /**
     * Builds a category from string fields. Boolean.parseBoolean turns a missing value or anything
     * other than "true" (ignoring case) into false, and a missing title or name passes through as
     * null.
     */
    private PushCategory mapToPushCategory(Map<String,String> channel) {

        String title = channel.get("title");
        String name = channel.get("name");
        boolean enabled = Boolean.parseBoolean(channel.get("enabled"));
        boolean defaultActive = Boolean.parseBoolean(channel.get("default"));

        PushCategory category = new PushCategory(title);
        category.setEnabled(enabled);
        category.setName(name);
        category.setDefaultActive(defaultActive);

        return category;
    }

    /**
     * onFailure still receives the stored categories so callers can fall back to them.
     */
    public interface OnPushChannelsSynchronized {
        void onSuccess(ArrayList<PushCategory> categories);
        void onFailure(ArrayList<PushCategory> categories, Throwable e);
    }

    /**
     * onFailure's register flag tells whether an add or a removal failed.
     */
    public interface OnPushChannelRegistrationChanged {
        void onAdded(String pushChannel);
        void onRemoved();
        void onFailure(Throwable e, boolean register, String pushChannel);
    }
}
