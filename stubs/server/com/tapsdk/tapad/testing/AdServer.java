/*
 * Stand-in for the ad service, which cannot be had here: a plain HTTP server on 127.0.0.1 and a
 * free port that answers bids, exposure-status queries and apk info requests from what it receives.
 */
package com.tapsdk.tapad.testing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    public final AtomicInteger bidCount = new AtomicInteger();
    public volatile BidRequest lastRequest;
    public volatile int adCount = 2;
    public volatile long adLifetimeSeconds = 600;
    private final Set<String> heldTrackIds = ConcurrentHashMap.newKeySet();
    /** Package name to version name, for each package advertised. */
    private final Map<String, String> packages = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/bid/adn_sdk/api_v2")) {
                        send(exchange, bid(BidRequest.parseFrom(exchange.getRequestBody())).toByteArray());
                    } else if (path.equals("/bid/adn_sdk/expo_status")) {
                        send(exchange, expoStatus(JsonParser.parseReader(new InputStreamReader(
                                exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()));
                    } else if (path.equals("/apk_info")) {
                        send(exchange, apkInfo(exchange.getRequestURI().getQuery().replace("package=", "")));
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Drops the track ids issued so far: their exposure status becomes 0. */
    public void forgetTrackIds() {
        heldTrackIds.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private BidResponse bid(BidRequest request) {
        lastRequest = request;
        int bid = bidCount.incrementAndGet();
        BidResponse.Builder response = BidResponse.newBuilder()
                .setRequestId(request.getRequestId())
                .setTrackBackParams("space=" + request.getAdSpace().getSpaceId());
        for (int i = 0; i < adCount; i++) {
            String trackId = request.getRequestId() + "-" + i;
            String packageName = "com.example.game" + bid + "." + i;
            heldTrackIds.add(trackId);
            packages.put(packageName, bid + "." + i);
            response.addAds(BidAd.newBuilder()
                    .setTrackId(trackId)
                    .setExpireTime(System.currentTimeMillis() / 1000L + adLifetimeSeconds)
                    .setApkInfoUrl(baseUrl() + "/apk_info?package=" + packageName));
        }
        return response.build();
    }

    private String expoStatus(JsonObject query) {
        JsonArray infos = new JsonArray();
        for (JsonElement trackId : query.getAsJsonArray("trackIds")) {
            JsonObject info = new JsonObject();
            info.add("trackId", trackId);
            info.addProperty("expoStatus", heldTrackIds.contains(trackId.getAsString()) ? 1 : 0);
            infos.add(info);
        }
        return "{\"data\":{\"expoInfoList\":" + infos + "}}";
    }

    private String apkInfo(String packageName) {
        String versionName = packages.get(packageName);
        if (versionName == null) {
            return "{\"data\":null}";
        }
        JsonObject details = new JsonObject();
        details.addProperty("packageName", packageName);
        details.addProperty("versionName", versionName);
        return "{\"data\":{\"apkInfoDetails\":" + details + "}}";
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
