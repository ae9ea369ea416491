/*
 * Stores the user's places as one JSON string in a private SharedPreferences file, wrapped in an
 * object whose "places" array holds Ressort entries, and reads it back with Gson. One instance
 * serves every caller; it is created from the application context under a lock on
 * GlobalSettings.class.
 */
package com.branetra.news.modules.categories.places;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Ressort;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyPlacesSettings {

    private static final String PREFS = "places_prefs";
    private static final String KEY_PLACES = "KEY_PLACES";

    private SharedPreferences prefs;
    private Context mContext;
    private static MyPlacesSettings instance = null;

    private MyPlacesSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mContext = context;
    }

    public static MyPlacesSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (GlobalSettings.class) {
                if (instance == null) {
                    instance = new MyPlacesSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns an empty list when nothing is stored, null when the "places" entry cannot be turned
     * into Ressort objects, and otherwise the parsed list. The outer parse sits outside the try,
     * so stored text that is not a JSON object throws to the caller.
     */
    public List<Ressort> getPlaces() {
        String rawPlaceData = prefs.getString(KEY_PLACES, null);

        if (TextUtils.isEmpty(rawPlaceData)) {
            return new ArrayList<>();
        }

        JsonObject storedConfigJson = new JsonParser().parse(rawPlaceData).getAsJsonObject();

        List<Ressort> configuration;

        try {
            JsonArray arrPlaces = storedConfigJson.getAsJsonArray("places");
            Type listType = new TypeToken<List<Ressort>>() {
            }.getType();
            configuration = new Gson().fromJson(arrPlaces.toString(), listType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return configuration;
    }

    public void savePlaces(List<Ressort> localPlaces) throws JSONException {
        Gson gson = new Gson();
        // Wraps the Gson array so that one entry yields {"places":[{...}]}, the shape getPlaces
        // reads back.
        String rawPlaceData = "{\"places\":" + gson.toJson(localPlaces) + "}";

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PLACES, rawPlaceData);
        // apply updates the in-memory preferences at once and writes to disk later, so a getPlaces
        // call right after this sees the new value.
        editor.apply();

        if (mContext.getApplicationContext() != null) {
            prefs.edit()
                    .putString(KEY_PLACES, rawPlaceData)
                    .apply();
        }
    }
}
