/*
 * Keeps the start page tile list as one JSON string under a single key in private
 * SharedPreferences, reached through one lazily created process-wide instance. Gson converts the
 * list in both directions, and a registered adapter turns each Intent field into its intent-scheme
 * URI and back. Reads and writes are synchronized on the instance. Every read parses the stored
 * string again, so callers change the returned list and hand it back to saveConfiguration.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tile configuration of the start page: which ressorts, topics, places and action tiles are
 * active, in the order they are shown. Stored as a JSON array of Ressort in SharedPreferences.
 */
public class CategoriesSettings {

    private static final String TAG = "CategoriesSettings";

    private static final String PREFS = "categories_prefs";
    private static final String KEY_CONFIGURATION = "KEY_CONFIGURATION";

    private static CategoriesSettings instance = null;

    private final SharedPreferences mPrefs;
    private final Gson mGson;

    private CategoriesSettings(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An action tile carries the Intent it starts; it is stored as its intent URI.
        mGson = new GsonBuilder().registerTypeAdapter(Intent.class, new IntentAdapter()).create();
    }

    public static CategoriesSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (CategoriesSettings.class) {
                if (instance == null) {
                    // The application context is used so the process-wide instance does not keep
                    // the activity or service that first asked for it.
                    instance = new CategoriesSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new, changeable list on every call; empty when nothing is stored or the stored
     * text cannot be read.
     */
    public synchronized List<Ressort> getConfiguration() {
        List<Ressort> configuration = null;
        String json = mPrefs.getString(KEY_CONFIGURATION, null);
        // A missing key gives null and an empty value gives "", and both skip parsing, so the
        // result is an empty list.
        if (!TextUtils.isEmpty(json)) {
            try {
                Type listType = new TypeToken<ArrayList<Ressort>>() {
                }.getType();
                configuration = mGson.fromJson(json, listType);
            } catch (Exception e) {
                Log.w(TAG, "stored configuration could not be read", e);
            }
        }

        List<Ressort> result = new ArrayList<>();
        if (configuration != null) {
            for (Ressort ressort : configuration) {
                // JSON null entries come back as null elements; for example "[null, {...}]" yields
                // a list with one tile.
                if (ressort != null) {
                    result.add(ressort);
                }
            }
        }
        return result;
    }

    public synchronized void saveConfiguration(List<Ressort> configuration) {
        // A null list is stored as "[]", which getConfiguration reads back as an empty list.
        List<Ressort> toSave = configuration == null ? new ArrayList<Ressort>() : configuration;
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // getConfiguration already sees this list.
        mPrefs.edit().putString(KEY_CONFIGURATION, mGson.toJson(toSave)).apply();
    }

    private static class IntentAdapter extends TypeAdapter<Intent> {

        @Override
        public void write(JsonWriter out, Intent intent) throws IOException {
            if (intent == null) {
                out.nullValue();
            } else {
                // The whole Intent, including its action, data and extras, is kept as one string
                // in the tile's JSON.
                out.value(intent.toUri(Intent.URI_INTENT_SCHEME));
            }
        }

        @Override
        public Intent read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String uri = in.nextString();
            try {
                // An unreadable URI leaves only this tile's Intent null; the rest of the tile and
                // the list are still read.
                return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Log.w(TAG, "stored intent could not be read: " + uri);
                return null;
            }
        }
    }
}
