package com.tapsdk.tapad.bid;

import com.tapsdk.tapad.TapAdConfig;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private volatile TapAdConfig config;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the given config when it is not null; returns the last one kept, or null.
     */
    public TapAdConfig getConfig(TapAdConfig tapAdConfig) {
        if (tapAdConfig != null) {
            config = tapAdConfig;
        }
        return config;
    }
}
