/*
 * Runs each BidManager and ApkInfoLoader call against AdServer under Robolectric, checking both
 * what reaches the server and what comes back. setUp registers the two named HTTP clients and then
 * creates BidManager. It builds a config whose controller refuses location and phone state, yet
 * still supplies a location, an IMEI and a switchable OAID. tearDown stops the server. Each test
 * gets a new AdServer, and the bid count assertions assume a count that starts fresh per test.
 */
package com.tapsdk.tapad.bid;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdModel;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.DeviceIdentity;
import com.tapsdk.tapad.testing.AdServer;
import com.tapsdk.tapad.testing.Await;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each job of BidManager and ApkInfoLoader, run against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BidJobsTest {
    /**
     * The first 32 characters; tests append 16 more that serve as the cache cipher key, and swap
     * them to change that key.
     */
    private static final String MEDIA_KEY_PREFIX = "0123456789abcdef0123456789abcdef";
    /**
     * Shared by every call in a test, so all calls carry the same random requestId.
     */
    private final AdRequest adRequest = new AdRequest(7, "racing");
    private AdServer server;
    private TapAdConfig config;
    private BidManager bidManager;
    /**
     * Returned by the controller's getDevOaid; tests set it to check which OAID source wins.
     */
    private String devOaid;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // Registered anew in every setUp, so each test talks to its own server.
        HttpClientManager.getInstance().registerClient("TapAdSDK", new HttpClient(server.baseUrl()));
        HttpClientManager.getInstance().registerClient("AdMaterial", new HttpClient(""));
        config = new TapAdConfig();
        config.mMediaId = 1001L;
        // 16 key characters make CipherUtils use an AES-128 key.
        config.mMediaKey = MEDIA_KEY_PREFIX + "cache-key-16chrs";
        // Location and phone-state access are refused here, yet requestAds assertions expect this
        // location and IMEI in the request.
        config.mCustomController = new TapAdCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public TapAdLocation getTapAdLocation() {
                return new TapAdLocation(31.25, 121.5);
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public String getDevImei() {
                return "860000000000001";
            }

            @Override
            public String getDevOaid() {
                return devOaid;
            }
        };
        bidManager = new BidManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestAdsSendsTheRequestAndReturnsEachAd() throws Exception {
        List<AdInfo> ads = Await.result(bidManager.requestAds(adRequest, config));

        // server.lastRequest is read as the BidRequest of the call just made.
        BidRequest sent = server.lastRequest;
        assertEquals(1001L, sent.getMedia().getMediaId());
        assertEquals(7, sent.getAdSpace().getSpaceId());
        assertEquals("racing", sent.getAdSpace().getQuery());
        assertEquals(adRequest.requestId, sent.getRequestId());
        DeviceIdentity identity = sent.getDevice().getDeviceIdentity();
        assertEquals("860000000000001", identity.getImei());
        assertEquals(HashUtils.md5("860000000000001"), identity.getImeiMd5());
        assertEquals(31.25, sent.getDevice().getLocation().getLatitude(), 0);
        assertEquals(121.5, sent.getDevice().getLocation().getLongitude(), 0);
        // With mPersonalizedAdStatus left at 1, the default ad model is expected.
        assertEquals(AdModel.ADmodel_default, sent.getDevice().getAdModel());
        // Robolectric's data folder is not named after the package, as in a virtual-app container.
        assertEquals("{\"runtime_environment\":1}", sent.getExtra());
        // Two ads are expected, with track ids "<requestId>-0" and "<requestId>-1", each carrying
        // the request id, params "space=7" and space id 7.
        assertEquals(2, ads.size());
        for (int i = 0; i < ads.size(); i++) {
            assertEquals(adRequest.requestId + "-" + i, ads.get(i).trackId);
            assertEquals(adRequest.requestId, ads.get(i).trackBackData.requestId);
            assertEquals("space=7", ads.get(i).trackBackData.trackBackParams);
            assertEquals(7, ads.get(i).trackBackData.spaceId);
            // apkInfoUrl, filled by AdInfoProcessor, must point at the server's /apk_info with a
            // package query.
            assertTrue(ads.get(i).apkInfoUrl.startsWith(server.baseUrl() + "/apk_info?package="));
        }
    }

    @Test
    public void fetchAdsStoresTrackIdsAndRemoveTrackIdDropsOne() throws Exception {
        List<AdInfo> ads = Await.result(bidManager.fetchAds(adRequest, config, AdType.Banner));

        assertEquals(2, ads.size());
        // Stored ids are compared as a set, since containsAll ignores order.
        List<String> stored = bidManager.getTrackIds(adRequest, config, AdType.Banner);
        assertEquals(2, stored.size());
        assertTrue(stored.containsAll(Arrays.asList(ads.get(0).trackId, ads.get(1).trackId)));
        bidManager.removeTrackId(ads.get(0).trackId, adRequest, config, AdType.Banner);
        assertEquals(Arrays.asList(ads.get(1).trackId), bidManager.getTrackIds(adRequest, config, AdType.Banner));

        // With adCount set to 0, the next fetch is expected to return an empty list rather than
        // fail.
        server.adCount = 0;
        assertTrue(Await.result(bidManager.fetchAds(adRequest, config, AdType.Banner)).isEmpty());
    }

    @Test
    public void cacheMaterialsStoresThenSkipsRightAfterAFetch() throws Exception {
        // On an empty store, cacheMaterials is expected to return true and store both track ids.
        assertTrue(Await.result(bidManager.cacheMaterials(adRequest, config, AdType.RewardedAd)));
        assertEquals(2, bidManager.getTrackIds(adRequest, config, AdType.RewardedAd).size());

        // Right after a fetch, cacheMaterials must return false without a new bid, so bidCount
        // stays the same.
        Await.result(bidManager.fetchAds(adRequest, config, AdType.RewardedAd));
        int bids = server.bidCount.get();
        assertFalse(Await.result(bidManager.cacheMaterials(adRequest, config, AdType.RewardedAd)));
        assertEquals(bids, server.bidCount.get());
    }

    @Test
    public void loadAdsServesStoredAdsUntilExpiredOrUnknown() throws Exception {
        List<AdInfo> fetched = Await.result(bidManager.fetchAds(adRequest, config, AdType.Splash));
        // Sorted track id lists make the comparison order-independent; one bid in total means
        // loadAds answered from the store.
        assertEquals(trackIds(fetched), trackIds(Await.result(bidManager.loadAds(adRequest, config, AdType.Splash))));
        assertEquals(1, server.bidCount.get());

        // Once the server forgets the track ids, loadAds is expected to bid again, raising the
        // count from 1 to 2.
        server.forgetTrackIds();
        Await.result(bidManager.loadAds(adRequest, config, AdType.Splash));
        assertEquals(2, server.bidCount.get());

        // With adLifetimeSeconds at -10, the fetch is bid 3 and loadAds must bid again as bid 4,
        // treating those ads as expired.
        server.adLifetimeSeconds = -10;
        Await.result(bidManager.fetchAds(adRequest, config, AdType.Splash));
        Await.result(bidManager.loadAds(adRequest, config, AdType.Splash));
        assertEquals(4, server.bidCount.get());
    }

    @Test
    public void loadAdsFetchesAnewWhenTheStoreDoesNotDecrypt() throws Exception {
        Await.result(bidManager.fetchAds(adRequest, config, AdType.Banner));
        // Changing only the 16 key characters makes the stored data fail to decrypt, so loadAds
        // must fetch again and bidCount reaches 2.
        config.mMediaKey = MEDIA_KEY_PREFIX + "other-key-16chrs";

        Await.result(bidManager.loadAds(adRequest, config, AdType.Banner));
        assertEquals(2, server.bidCount.get());
    }

    @Test
    public void personalizationOffChoosesTheNonPersonalizedAdModel() throws Exception {
        // 0 turns personalization off, which must select the non-personalized ad model.
        config.mPersonalizedAdStatus = 0;
        Await.result(bidManager.requestAds(adRequest, config));
        assertEquals(AdModel.ADModel_intelligence_advertisement_Off, server.lastRequest.getDevice().getAdModel());
    }

    @Test
    public void controllerOaidTakesPrecedenceOverOaidManager() throws Exception {
        // With both sources set, the controller's OAID and its MD5 are sent; once it is null, the
        // OaidManager value is used.
        OaidManager.getInstance().setOaid("provider-oaid");
        devOaid = "controller-oaid";
        Await.result(bidManager.requestAds(adRequest, config));
        assertEquals("controller-oaid", server.lastRequest.getDevice().getDeviceIdentity().getOaid());
        assertEquals(HashUtils.md5("controller-oaid"), server.lastRequest.getDevice().getDeviceIdentity().getOaidMd5());

        devOaid = null;
        Await.result(bidManager.requestAds(adRequest, config));
        assertEquals("provider-oaid", server.lastRequest.getDevice().getDeviceIdentity().getOaid());
    }

    @Test
    public void apkInfoDetailsOfAnAdvertisedPackageAndNullWithoutData() throws Exception {
        AdInfo ad = Await.result(bidManager.requestAds(adRequest, config)).get(0);
        ApkInfoLoader loader = new ApkInfoLoader();

        ApkInfoDetails details = Await.result(loader.getApkInfoDetails(ad.apkInfoUrl));
        // The URL must end with the returned package name, and the version is expected to be
        // "1.0".
        assertEquals(ad.apkInfoUrl, server.baseUrl() + "/apk_info?package=" + details.packageName);
        assertEquals("1.0", details.versionName);
        // A package the server has no data for is expected to yield null rather than an exception.
        assertNull(Await.result(loader.getApkInfoDetails(server.baseUrl() + "/apk_info?package=com.example.none")));
    }

    /**
     * Sorts the track ids so that two lists compare equal regardless of order.
     */
    private static List<String> trackIds(List<AdInfo> ads) {
        String[] ids = new String[ads.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ads.get(i).trackId;
        }
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }
}
