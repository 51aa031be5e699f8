/*
 * Drives one Robolectric test through each BidManager and ApkInfoLoader call in turn, printing
 * results instead of asserting on them. It first registers the two named HTTP clients, because the
 * library looks them up in HttpClientManager by name. It then builds one TapAdConfig that every
 * call shares. The order of calls matters: getApkInfoDetails uses the first ad's apkInfoUrl from
 * requestAds, getTrackIds and loadAds come after fetchAds so that track ids are stored, and
 * removeTrackId drops the first id read just before.
 */
package com.tapsdk.tapad.example;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.bid.ApkInfoLoader;
import com.tapsdk.tapad.bid.BidManager;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.testing.AdServer;
import com.tapsdk.tapad.testing.Await;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs every job of the library once against the ad server stand-in, under Robolectric as the
 * Android host: mvn -B test -Dtest=BidExample
 */
@RunWith(RobolectricTestRunner.class)
public class BidExample {
    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        HttpClientManager.getInstance().registerClient("TapAdSDK", new HttpClient(server.baseUrl()));
        // An empty base URL makes HttpClient request the given string as is, so material URLs
        // reaching this client must be absolute.
        HttpClientManager.getInstance().registerClient("AdMaterial", new HttpClient(""));

        TapAdConfig config = new TapAdConfig();
        config.mMediaId = 1001L;
        // 32 characters, then the 32-character cache cipher key.
        config.mMediaKey = "0123456789abcdef0123456789abcdef" + "example-cache-key-of-32-chars-ok";
        config.gameChannel = "example-channel";
        // Location use is refused, yet getTapAdLocation still returns a point; every other switch
        // keeps TapAdCustomController's default.
        config.mCustomController = new TapAdCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public TapAdLocation getTapAdLocation() {
                return new TapAdLocation(31.23, 121.47);
            }
        };
        BidManager bidManager = new BidManager(RuntimeEnvironment.getApplication());
        ApkInfoLoader apkInfoLoader = new ApkInfoLoader();
        List<AdInfo> ads = Await.result(bidManager.requestAds(new AdRequest(7, "example query"), config));
        System.out.println("requestAds: " + describe(ads));
        // Reads the first ad, so this throws if requestAds returned an empty list.
        ApkInfoDetails details = Await.result(apkInfoLoader.getApkInfoDetails(ads.get(0).apkInfoUrl));
        System.out.println("getApkInfoDetails: " + details.packageName + " " + details.versionName);
        AdRequest adRequest = new AdRequest(7, "example query");
        System.out.println("fetchAds: " + describe(Await.result(bidManager.fetchAds(adRequest, config, AdType.Banner))));
        List<String> trackIds = bidManager.getTrackIds(adRequest, config, AdType.Banner);
        System.out.println("getTrackIds: " + trackIds);
        // The bid count before loadAds; if it is unchanged afterwards, loadAds answered without a
        // new bid.
        int bids = server.bidCount.get();
        System.out.println("loadAds: " + describe(Await.result(bidManager.loadAds(adRequest, config, AdType.Banner)))
                + (server.bidCount.get() == bids ? " (from the store, no new bid)" : " (fetched anew)"));
        bidManager.removeTrackId(trackIds.get(0), adRequest, config, AdType.Banner);
        System.out.println("removeTrackId " + trackIds.get(0) + ": " + bidManager.getTrackIds(adRequest, config, AdType.Banner));
        System.out.println("cacheMaterials: " + Await.result(bidManager.cacheMaterials(adRequest, config, AdType.Banner)));
        System.out.println("getApkInfoDetails of an unknown package: "
                + Await.result(apkInfoLoader.getApkInfoDetails(server.baseUrl() + "/apk_info?package=com.example.unknown")));
        server.stop();
    }

    /**
     * One line per ad: its track id, followed by its apk info URL when it has one.
     */
    private static List<String> describe(List<AdInfo> ads) {
        List<String> lines = new ArrayList<>();
        for (AdInfo ad : ads) {
            lines.add(ad.trackId + (ad.apkInfoUrl == null ? "" : " " + ad.apkInfoUrl));
        }
        return lines;
    }
}
