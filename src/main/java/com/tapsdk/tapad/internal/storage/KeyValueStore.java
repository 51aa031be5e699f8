package com.tapsdk.tapad.internal.storage;

public interface KeyValueStore {
    /**
     * The stored value, or "" when there is none.
     */
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
