package com.tapsdk.tapad.internal.utils;

import android.content.Context;

import com.tapsdk.tapad.ContextHolder;

import java.util.Collections;
import java.util.Map;

/**
 * The remote config, kept in the "tapad_remote_config" preferences file.
 */
public class RemoteConfigManager {
    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    private volatile Map<String, ?> config = Collections.emptyMap();

    public static RemoteConfigManager getInstance() {
        return INSTANCE;
    }

    public void loadConfig() {
        config = ContextHolder.appContext.getSharedPreferences("tapad_remote_config", Context.MODE_PRIVATE).getAll();
    }

    public String getRequestDomain(String fallback) {
        return get("request_domain", fallback);
    }

    public String getDefaultRequestDomain(String fallback) {
        return get("default_request_domain", fallback);
    }

    /**
     * The loaded value whenever the key is there, even when empty; else the fallback.
     */
    private String get(String key, String fallback) {
        Map<String, ?> current = config;
        return current.containsKey(key) ? String.valueOf(current.get(key)) : fallback;
    }
}
