/*
 * Keeps app-wide settings in one private SharedPreferences file behind a lazily created singleton
 * bound to the application context. Most methods are get/store pairs on a single key, and most
 * writes go through commit, which writes synchronously. Push categories are the involved part:
 * getPushSettings merges the saved JSON array with the current category source (a remote manager
 * or a bundled JSON resource), and the two storePushSettings overloads write that array back. The
 * merge clears the default-categories-registered flag whenever a category has no saved entry, so
 * isDeviceRegisteredForDefaultPushCategories runs the merge before it reads the flag.
 */
package com.branetra.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.DynamicPushCategory;
import com.branetra.news.model.PushCategory;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.push.GCMUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.AvailablePushCategoriesManager;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * GlobalSettings stores app-wide settings and data in shared preferences.
 *
 */
public class GlobalSettings {

    private static final String KEY_AVAILABLE_ZOOMS = "zooms";
    private static final String KEY_CURRENT_ZOOM = "zoom";

    private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";
    private static final String KEY_APP_VERSION = "APP_VERSION";
    private static final String KEY_PUSH_NOTIFICATION_URL = "push_registration_url";
    private static final String KEY_TRACKING_ENABLED = "tracking_enabled";
    private static final String KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED = "push_categories_registered";
    private static final String KEY_PUSH_CATEGORIES = "push_categories";
    private static final String KEY_APP_STARTS = "key_app_starts";
    private static final String KEY_ARGUMENTS = "arguments";
    private static final String KEY_COMMAND = "command";
    private static final String KEY_PLISTA_UDID = "KEY_PLISTA_UDID";
    private static final String KEY_TOPICS = "KEY_TOPICS";
    private static final String KEY_LAST_OPENED_BREAKING_NEWS = "KEY_LAST_OPENED_BREAKING_NEWS";
    private static final String KEY_LIST_ENABLED = "KEY_LIST_ENABLED";
    private static final String KEY_DISABLED_NAV_ITEMS = "KEY_DISABLED_NAV_ITEMS";
    private static final String KEY_TRACKING_INITIALIZED = "KEY_TRACKING_INITIALIZED";
    private static final String KEY_TRACKING_DIALOG_SHOWN = "KEY_TRACKING_DIALOG_SHOWN";

    /**
     * Name of the preferences file; every key below lives in this one file, so renaming it would
     * make all previously saved values unreachable.
     */
    private static final String PREFS = "gloabl_prefs";
    private static final String TAG = "GlobalSettings";

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static GlobalSettings instance = null;

    /**
     * Backing store shared by every accessor; opened once in the constructor.
     */
    private SharedPreferences prefs;
    private String uuid; // unique user Id (from Android)
    private Context mContext;
    /**
     * Held from construction but not read by any method shown here.
     */
    private NewsCloudRESTClient.News restClient;


    private GlobalSettings(Context context) {
        super();
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // ANDROID_ID is read once here; getUuId returns this cached value rather than querying
        // again.
        this.uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.mContext = context;
        this.restClient = NewsCloudRESTClient.getInstance();
    }

    /**
     * Returns singleton class instance
     */
    public static GlobalSettings getInstance(Context context) {
        // Double-checked locking: the outer test avoids taking the lock on every call, and the
        // inner test stops two threads that both passed the outer test from building two
        // instances.
        if (instance == null) {
            synchronized (GlobalSettings.class) {
                if (instance == null) {
                    // The application context is stored instead of the caller's, so a singleton
                    // that lives for the whole process does not hold on to an Activity.
                    instance = new GlobalSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public String getUuId() {
        return uuid;
    }

    /**
     * Returns currently selected zoom
     */
    public String getCurrentZoom() {
        // With nothing stored, the zoom is "18", which is the middle value of the default
        // available zooms list.
        String zoom = prefs.getString(KEY_CURRENT_ZOOM, "18");
        Log.d(TAG, "current zoom: " + zoom);
        return zoom;
    }

    /**
     * Persists currently selected zoom
     */
    public void storeCurrentZoom(String zoom) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CURRENT_ZOOM, zoom);
        editor.commit();
    }

    /**
     * Returns list of all available zooms
     */
    public List<String> getAvailableZooms() {
        String zooms = prefs.getString(KEY_AVAILABLE_ZOOMS, "14,18,22");
        Log.d(TAG, "available zooms " + zooms);
        // With the default "14,18,22" this yields ["14", "18", "22"]; the list comes from
        // Arrays.asList, so it is fixed-size and add or remove throws.
        return Arrays.asList(zooms.split(","));
    }

    /**
     * Persists all available zooms
     */
    public void storeAvailableZooms(String zooms) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AVAILABLE_ZOOMS, zooms);
        editor.commit();
    }

    /**
     * Store command values from last auth process
     */
    public void storeCommandValues(String command, String arguments) {
        SharedPreferences.Editor editor = prefs.edit();
        // Both values go into one editor and one commit, so they are saved together or not at all.
        editor.putString(KEY_ARGUMENTS, arguments);
        editor.putString(KEY_COMMAND, command);
        editor.commit();
        Log.d(TAG, "storeCommandValues() saved. arguments: " + arguments + "; command: " + command);
    }

    /**
     * Retrieve command values from last auth process
     */
    public Map<String, String> getCommandValues() {
        String arguments = prefs.getString(KEY_ARGUMENTS, null);
        String command = prefs.getString(KEY_COMMAND, null);
        Log.d(TAG, "getCommandValues() arguments: " + arguments + "; command: " + command);
        // Values are null when nothing was stored; the keys are literal strings and are not read
        // from a constants class.
        Map<String, String> map = new HashMap<String, String>();
        map.put("com.branetra.auth.utils.Consts.EXTRA_ARGUMENTS", arguments);
        map.put("com.branetra.auth.utils.Consts.EXTRA_COMMAND", command);
        return map;
    }

	/**
     * Retrieve app version on GCM plays services registration
     */
	public int getAppVersion() {
		// Integer.MIN_VALUE marks "no version recorded", which no real app version equals, so a
		// comparison with the current version reports a mismatch until storePushRegistrationId has
		// run.
		return prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	/**
     * Retrieve GCM registration ID
     */
	public String getPushRegistrationId() {
        // An empty string, not null, means no registration ID is stored.
        return prefs.getString(KEY_PUSH_REGISTRATION_ID, "");
	}

    public boolean isDeviceRegisteredForPush() {
        // True only when a non-empty ID was stored; storing an empty ID through
        // storePushRegistrationId makes this false again.
        return !TextUtils.isEmpty(prefs.getString(KEY_PUSH_REGISTRATION_ID, ""));
    }

    /**
     * Store generated GCM id
     */
    public void storePushRegistrationId(String registrationId) {
        // An empty ID is only logged; it is still written below and effectively clears the
        // registration.
        if (TextUtils.isEmpty(registrationId)) {
            Log.w(TAG, "storePushRegistrationId() Not registered for push currently");
        }
        Log.d(TAG, "storeToken() registrationId: " + registrationId);
        SharedPreferences.Editor editor = prefs.edit();
        // The current app version is saved next to the ID so getAppVersion can later tell which
        // build the ID was obtained under.
        editor.putInt(KEY_APP_VERSION, GCMUtils.getInstance(mContext).getAppVersion());
        editor.putString(KEY_PUSH_REGISTRATION_ID, registrationId);
        // Unlike most writers in this class, this uses apply, so the write to disk is
        // asynchronous, while later reads through prefs still see the new value at once.
        editor.apply();
    }

    public boolean isDeviceRegisteredForDefaultPushCategories() {
        //Trigger possible push category updates
        getPushSettings();
        return prefs.getBoolean(KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED, false);
    }

    public void setDeviceRegisteredForDefaultPushCategories(boolean state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED, state);
        editor.commit();
    }

    /**
     * Sets the tracking state on or off
     */
    public void storeTrackingState(boolean enabled) {
        Log.d(TAG, "storeTrackingState() enabled: " + enabled);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_TRACKING_ENABLED, enabled);
        editor.commit();
    }

    /**
     * Returns the tracking state (on or off)
     */
    public boolean isTrackingEnabled() {
        // Default depends on a build resource: when opt-in is required, tracking is off until the
        // user stores true; otherwise it is on until the user stores false.
        boolean isOptInEnabled = mContext.getResources().getBoolean(R.bool.trackingOptInEnabled);
 		boolean defaultValue = !isOptInEnabled; // tracking is on by default unless opt-in is required
        return prefs.getBoolean(KEY_TRACKING_ENABLED, defaultValue);
    }

	/**
     * Store registration URL of token to NewsCloud
     */
	public void storeNotificationURL(String newsCloudPushUrl) {
		Log.d(TAG, "storeNotificationURL() url: " + newsCloudPushUrl);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_PUSH_NOTIFICATION_URL, newsCloudPushUrl);
		editor.commit();
	}

	/**
     * Retrieve registration URL of token to NewsCloud
     */
	public String getNotificationURL() {
    	return prefs.getString(KEY_PUSH_NOTIFICATION_URL, "");
	}

    /**
     * Called on each app start. Increments the app starts counter.
     */
    public void incrementAppStarts(){
        // The counter defaults to 1, so the first call ever stores 2, and getAppStarts never
        // returns less than 1.
        long appStarts = getAppStarts() + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_APP_STARTS, appStarts);
        editor.commit();
    }

    /**
     * @return the number of app starts
     */
    public long getAppStarts(){
        return prefs.getLong(KEY_APP_STARTS, 1);
    }

	/*
	 * Push Settings
	 */
	public void storePushSettings(Map<String, Boolean> enabledPushCategories) {
        // Starts from the merged list from getPushSettings, so categories no longer configured are
        // dropped and new ones are added before the user's choices are applied.
        SharedPreferences.Editor editor = prefs.edit();
		try {
			// Gson serializes the PushCategory objects, and org.json re-parses them so single
			// fields can be changed; this depends on the serialized keys being "pushCategoryName"
			// and "enabled".
			String pushCategoriesJSON = new Gson().toJson(getPushSettings());
			Log.d(TAG, "json: "+pushCategoriesJSON);
			JSONArray jsonArray = new JSONArray(pushCategoriesJSON);
			for (int i = 0; i<jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				// getString throws if the key is absent; the catch below then drops the whole
				// write, so nothing partial is saved.
				String name = item.getString("pushCategoryName");
				if (enabledPushCategories.containsKey(name)) {
					Boolean enabled = enabledPushCategories.get(name);
					Log.d(TAG, name+" enabled: " + enabled);
					item.put("enabled", enabled);
				} else {
					// A category absent from the map is turned off rather than kept; for example,
					// a map holding only {"a": true} leaves every other category disabled.
					item.put("enabled", false);
				}
			}

			editor.putString(KEY_PUSH_CATEGORIES, jsonArray.toString());
			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "JSON parsing failed: ", e);
		}
	}

    /**
     * Retrieves the push ressorts and whether they are enabled or disabled
     * @return List of all available push ressorts
     */
	public List<PushCategory> getPushSettings() {
        List<PushCategory> updatedRessorts = new ArrayList<>();
		boolean isUpdated;
		JSONArray pushCategoriesOldArray, pushCategoriesConfigArray;
        // get current push settings (e.g. [])
        String oldSettingsString = prefs.getString(KEY_PUSH_CATEGORIES, "[]");

        //Dynamic push categories processing
        if (mContext.getResources().getBoolean(R.bool.dynamicPushCategories)) {

            // Remote source: the categories come from the shared manager, and each one carries its
            // own name, title and default-active flag.
            List<DynamicPushCategory> newPushCategories = AvailablePushCategoriesManager.getInstance().getPushCategories();

            for (DynamicPushCategory updatedPushCategory : newPushCategories) {

                pushCategoriesOldArray = null;

                try {
                    // Re-parsed for each category; if parsing fails the array stays null, and
                    // every category is then treated as new.
                    pushCategoriesOldArray = new JSONArray(oldSettingsString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                isUpdated = false;

                String pushCatListKey = updatedPushCategory.getName();
                String pushCatDisplayName = updatedPushCategory.getTitle();
                Boolean defaultActive = updatedPushCategory.isDefaultActive();

                //lookup if this push category is saved already
                if (pushCatListKey != null && !TextUtils.isEmpty(pushCatDisplayName)) {
                    //Check the old (saved) settings
                    if (pushCategoriesOldArray != null) {
                        for (int oldPushCatEnabledConfigIndex = 0, pushCatCnt = pushCategoriesOldArray.length(); oldPushCatEnabledConfigIndex < pushCatCnt; ++oldPushCatEnabledConfigIndex) {
                            JSONObject savedCatConfig = pushCategoriesOldArray.optJSONObject(oldPushCatEnabledConfigIndex);
                            if (savedCatConfig != null)
                                if (pushCatListKey.equals(savedCatConfig.optString("pushCategoryName"))) {

                                    PushCategory newPushCategory = new PushCategory(pushCatDisplayName);
                                    newPushCategory.setName(pushCatListKey);
                                    newPushCategory.setEnabled(savedCatConfig.optBoolean("enabled"));
                                    // The default-active flag always comes from the current
                                    // source, even when the enabled state is taken from the saved
                                    // entry.
                                    newPushCategory.setDefaultActive(defaultActive);
                                    updatedRessorts.add(newPushCategory);

                                    isUpdated = true;
                                    break;
                                }
                        }
                    }
                    if (!isUpdated) {
                        //Set as default for newly added push categories
                        PushCategory newPushCategory = new PushCategory(pushCatDisplayName);
                        newPushCategory.setName(pushCatListKey);
                        newPushCategory.setDefaultActive(defaultActive);
                        newPushCategory.setEnabled(newPushCategory.isDefaultActive());
                        updatedRessorts.add(newPushCategory);
                        // A category that has never been saved means the server registration may
                        // be missing it, so the flag is cleared and callers of
                        // isDeviceRegisteredForDefaultPushCategories will register again.
                        setDeviceRegisteredForDefaultPushCategories(false);
                    }
                }
            }
        } else {
            // Bundled source: a JSON array resource whose entries hold "pushCategoryName", "title"
            // and "default".
            String pushCategoriesConfig = mContext.getString(R.string.pushRessorts);

            try {
                pushCategoriesOldArray = new JSONArray(oldSettingsString);
                pushCategoriesConfigArray = new JSONArray(pushCategoriesConfig);
            } catch (Exception e) {
                Log.d(TAG, "JSON parsing failed: ", e);
                return updatedRessorts;
            }

            int pushCategoriesCnt = pushCategoriesConfigArray.length();
            if (pushCategoriesCnt == 0) return updatedRessorts;

            for (int newPushCatConfigIndex = 0; newPushCatConfigIndex < pushCategoriesCnt; ++newPushCatConfigIndex) {
                JSONObject newPushCatConfig = pushCategoriesConfigArray.optJSONObject(newPushCatConfigIndex);
                if (newPushCatConfig == null) continue;

                // optString returns an empty string, not null, for a missing key, so an entry
                // lacking a name is kept with an empty name while an entry lacking a title is
                // skipped.
                String pushCatListKey = newPushCatConfig.optString("pushCategoryName");
                String pushCatDisplayName = newPushCatConfig.optString("title");
                if (pushCatListKey == null || TextUtils.isEmpty(pushCatDisplayName)) continue;

                //lookup if this push category is saved already
                isUpdated = false;
                for (int oldPushCatEnabledConfigIndex = 0, oldPushCatCnt = pushCategoriesOldArray.length(); oldPushCatEnabledConfigIndex < oldPushCatCnt; ++oldPushCatEnabledConfigIndex) {
                    JSONObject oldPushCatEnabledConfig = pushCategoriesOldArray.optJSONObject(oldPushCatEnabledConfigIndex);
                    if (oldPushCatEnabledConfig == null) continue;

                    if (pushCatListKey.equals(oldPushCatEnabledConfig.optString("pushCategoryName"))) {

                        PushCategory newPushCategory = new PushCategory(pushCatDisplayName);
                        newPushCategory.setName(pushCatListKey);
                        newPushCategory.setEnabled(oldPushCatEnabledConfig.optBoolean("enabled"));
                        newPushCategory.setDefaultActive(newPushCatConfig.optBoolean("default"));
                        updatedRessorts.add(newPushCategory);

                        isUpdated = true;
                        break;
                    }
                }

                if (!isUpdated) {
                    //Set as default for newly added push categories
                    PushCategory newPushCategory = new PushCategory(pushCatDisplayName);
                    newPushCategory.setName(pushCatListKey);
                    newPushCategory.setDefaultActive(newPushCatConfig.optBoolean("default"));
                    // For example, a configured entry
                    // {"pushCategoryName":"x","title":"X","default":true} with no saved match
                    // comes back enabled, and the flag is cleared.
                    newPushCategory.setEnabled(newPushCategory.isDefaultActive());
                    updatedRessorts.add(newPushCategory);
                    setDeviceRegisteredForDefaultPushCategories(false);
                }
            }
        }
		return updatedRessorts;
	}

    public void storePushSettings(ArrayList<PushCategory> pushSettings) {
        // Replaces the stored array wholesale with the given list; unlike the map overload, no
        // merge with the configuration happens here.
        String jsonPush = new Gson().toJson(pushSettings);
        try {
            JSONArray jsonPushArray = new JSONArray(jsonPush);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_PUSH_CATEGORIES, jsonPushArray.toString());
            editor.commit();
        } catch (JSONException e) {
            // On failure the earlier saved value is kept.
            Log.w(TAG, "Error while saving push settings");
        }
    }

    public void removePushSettings() {
        // After removal the next getPushSettings sees "[]" and rebuilds every category from its
        // defaults.
        prefs.edit().remove(KEY_PUSH_CATEGORIES).commit();
    }

    /**
     * Turns each element into its string form, so nested objects or arrays become JSON text; a
     * null array gives an empty list.
     */
    public ArrayList jsonToArrayList(JSONArray array) {
        ArrayList list = new ArrayList();
        if (array != null) {
            int l = array.length();
            for (int i = 0; i < l; i++) {
                try {
                    list.add(array.get(i).toString());
                } catch (JSONException e) {
                    Log.w(TAG, "JSON Error: ", e);
                }
            }
        }
        return list;
    }

    /**
     * Gets plista id or generates a new one
     */
    public String getPlistaId() {
        // Generated lazily on first request and persisted, so later calls return the same random
        // UUID until app data is cleared.
        String result = prefs.getString(KEY_PLISTA_UDID, "");
        if (TextUtils.isEmpty(result)) {
            SharedPreferences.Editor editor = prefs.edit();
            result = UUID.randomUUID().toString();
            editor.putString(KEY_PLISTA_UDID, result);
            editor.commit();
        }
        return result;
    }

    /**
     * Saves all Ressorts
     *
     * @throws Exception There is a exception thrown for the caller to handle
     */
    public void saveTopics(final List<Ressort> topics) throws Exception {
        // One-slot array so the background runnable can record an exception; a local variable
        // captured by the anonymous class must be effectively final.
        final Exception[] exception = new Exception[1];
        // Serialization and the commit run on a new thread, so this method returns without waiting
        // for the topics to be written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject rootObject = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    for (Ressort ressort : topics) {
                        // Each Ressort is serialized with Gson and re-parsed into a JSONObject so
                        // it can sit in an org.json array under the "topics" root key.
                        array.put(new JSONObject(new Gson().toJson(ressort)));
                    }
                    rootObject.put("topics", array);
                } catch (JSONException e) {
                    exception[0] = e;
                }
                // Runs even after a JSON failure, in which case the stored root object may lack
                // "topics" or hold a partial array.
                prefs.edit().putString(KEY_TOPICS, rootObject.toString()).commit();
            }
        }).start();
        if (exception[0] != null) throw exception[0];
    }

    /**
     * Test if user needs to be informed about breaking news
     *
     * @param breakingNewsId the id of the breaking news
     * @return false if this breaking news was opened within the last 5 days, true otherwise
     */
    public boolean isBreakingNewsNeededToShow(String breakingNewsId) {
        // The stored value has the form "<ISO date-time>|<id>", as written by
        // setLastOpenedBreakingNews.
        String breakingNewsLastOpened = prefs.getString(KEY_LAST_OPENED_BREAKING_NEWS, null);
        if (TextUtils.isEmpty(breakingNewsLastOpened) || TextUtils.isEmpty(breakingNewsId)) return true;
        String[] split = breakingNewsLastOpened.split("\\|");
        // A value without a separator cannot be interpreted, so the news is shown.
        if (split.length < 2) return true;
        String dateAsStr = split[0];
        String id = split[1];
        // Parsing happens before the ID comparison, so a malformed date throws even when the IDs
        // differ.
        DateTime lastOpened = DateTime.parse(dateAsStr);
        // Only the single most recently opened item is remembered; any other ID is always shown.
        if (!breakingNewsId.equals(id)) return true;
        // Shown again five days after it was opened.
        return lastOpened.isBefore(DateTime.now().minusDays(5));
    }

    public void setLastOpenedBreakingNews(String breakingNewsId) {
        SharedPreferences.Editor editor = prefs.edit();
        // Opening a new item overwrites the previous record, so only one breaking news ID is
        // suppressed at a time.
        editor.putString(KEY_LAST_OPENED_BREAKING_NEWS, DateTime.now().toString() + "|" + breakingNewsId);
        editor.commit();
    }

    public void setStartListEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_LIST_ENABLED, isEnabled);
        editor.commit();
    }

    public boolean isStartListEnabled() {
        // Off unless explicitly enabled.
        return prefs.getBoolean(KEY_LIST_ENABLED, false);
    }

    /**
     * @return whether the tracking was already initialized
     */
    public boolean isTrackingInitialized() {
        return prefs.getBoolean(KEY_TRACKING_INITIALIZED, false);
    }

    /**
     * Sets the initialization state of tracking
     */
    public void setTrackingInitialized(boolean initialized) {
        prefs.edit().putBoolean(KEY_TRACKING_INITIALIZED, initialized).commit();
    }
	/**
	 * Adds a navigation menu item id to the list of disabled nav items
	 */
    public void addDisabledNavItem(Integer navItemId) {
        SharedPreferences.Editor editor = prefs.edit();
        // copy, the set returned by SharedPreferences must not be modified
        Set<String> disabledNavItems = new HashSet<String>(prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>()));
        disabledNavItems.add(navItemId.toString());
        editor.putStringSet(KEY_DISABLED_NAV_ITEMS, disabledNavItems);
        // The log line shows whether commit reported success; a failed write is otherwise ignored.
        Log.d(TAG, "success: " + editor.commit());
    }

	/**
	 * Removes a navigation menu item id from the list of disabled nav items
	 */
    public void removedDisabledNavItem(Integer navItemId) {
        SharedPreferences.Editor editor = prefs.edit();
        // copy, the set returned by SharedPreferences must not be modified
        Set<String> disabledNavItems = new HashSet<String>(prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>()));
        // Removing an ID that is not in the set writes the set back unchanged.
        disabledNavItems.remove(navItemId.toString());
        editor.putStringSet(KEY_DISABLED_NAV_ITEMS, disabledNavItems);
        Log.d(TAG, "success: " + editor.commit());
    }

	/**
	 * Get navigation menu item ids marked as disabled
	 */
    public Set<Integer> getDisabledNavItems() {
        Set<String> navItems = prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>());
        Set<Integer> integerNavItems = new HashSet<Integer>();
        for (String itemStr : navItems) {
            // Stored entries come from Integer.toString in addDisabledNavItem, so each one parses
            // back to the same ID.
            int item = Integer.parseInt(itemStr);
            integerNavItems.add(item);
        }
        return integerNavItems;
    }

    /**
     * Set the tracking dialog as displayed
     * (user should not see it again)
     * @param shown boolean
     */
    public void trackingDialogDisplayed(boolean shown) {
        prefs.edit().putBoolean(KEY_TRACKING_DIALOG_SHOWN, shown).commit();
    }

    /**
     * Checks whether the tracking dialog has been displayed already
     * @return boolean
     */
    public boolean needsToDisplayTrackingDialog() {
        // The dialog is only relevant when opt-in is required; otherwise this always returns
        // false, whatever was stored.
        if (mContext.getResources().getBoolean(R.bool.trackingOptInEnabled)) {
            // True until trackingDialogDisplayed(true) has been called.
            return !prefs.getBoolean(KEY_TRACKING_DIALOG_SHOWN, false);
        }
        return false;
    }
}
