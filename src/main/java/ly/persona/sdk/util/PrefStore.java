/*
 * Keeps string values in one private SharedPreferences file, opened by name when the store is
 * built, so they survive app restarts.
 */
package ly.persona.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named shared preferences of the app, so values stay across launches.
 */
public final class PrefStore {

    private final SharedPreferences prefs;

    public PrefStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply changes the in-memory values at once and writes them to disk in the background, so
        // a getString right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
