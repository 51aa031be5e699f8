package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.net.HttpClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP clients by name, registered by whoever sets the library up: "TapAdSDK" for the ad
 * server, "AdMaterial" (base URL "") for absolute material URLs.
 */
public class HttpClientManager {
    private static final HttpClientManager INSTANCE = new HttpClientManager();
    private final Map<String, HttpClient> clients = new ConcurrentHashMap<>();

    public static HttpClientManager getInstance() {
        return INSTANCE;
    }

    public void registerClient(String name, HttpClient client) {
        clients.put(name, client);
    }

    public HttpClient getClient(String name) {
        return clients.get(name);
    }
}
