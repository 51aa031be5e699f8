/*
 * Implements KeyValueStore over the private "tapad_cache" preferences file, so values outlive the
 * process. Writes use apply, which updates memory at once and persists asynchronously. A missing
 * key reads as an empty string.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceKeyValueStore implements KeyValueStore {
    private final SharedPreferences preferences;

    public PreferenceKeyValueStore(Context context) {
        preferences = context.getSharedPreferences("tapad_cache", Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        return preferences.getString(key, "");
    }

    @Override
    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
