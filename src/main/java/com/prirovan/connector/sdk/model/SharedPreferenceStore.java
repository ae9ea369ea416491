package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * User accounting model. This is the UserAccount to maintain the local user
 * access to the shared application preferences so to recognize the user.
 */
final class SharedPreferenceStore implements PreferenceStore {

    /**
     * The storage to maintain single keyed values -> read only.
     */
    private SharedPreferences preferences;

    /**
     * The storage to maintain single keyed values -> read write.
     */
    private SharedPreferences.Editor editor;

    /**
     * Instantiates a new User account.
     *
     * @param context the context in application context.
     *                Please have in mind that application context gets clear when the app gets uninstalled.
     */
    public SharedPreferenceStore(Context context) {
        // All SDK data shares this single private preferences file, so clear and removeExcept
        // affect every key the SDK wrote there.
        this.preferences = context.getSharedPreferences("com.prirovan.connector.sdk", Context.MODE_PRIVATE);
        // One editor is kept and reused for every write.
        this.editor = preferences.edit();
    }

    @Override
    public final String get(Object key) {
        // A missing key yields null, not an empty string.
        return preferences.getString((String) key, null);
    }

    @Override
    public final void put(Object key, Object value) {
        editor.putString((String) key, (String) value);
        // commit writes synchronously, so the value is on disk before put returns.
        editor.commit();
    }

    @Override
    public final void removeExcept(String... key) {
        // Matching against the kept keys is exact and case-sensitive.
        List<String> keys = Arrays.asList(key);

        // remove every entry whose key is not kept
        for (Map.Entry<String, ?> entry : preferences
                .getAll()
                .entrySet()) {

            // Iterating over getAll is safe here because it returns a copy of the map, so removals
            // do not change the set being looped over.
            if (!keys.contains(entry.getKey())) {
                editor.remove(entry
                        .getKey())
                        .commit();
            }
        }
    }

    @Override
    public final void clear() {
        // Removes every key in the file, including the tracking id, unlike removeExcept.
        editor
                .clear()
                .commit();
    }

    @Override
    public final String toString() {
        return "UserAccount{" +
                "mSharedPreferences=" + preferences +
                ", mEditor=" + editor +
                '}';
    }
}
