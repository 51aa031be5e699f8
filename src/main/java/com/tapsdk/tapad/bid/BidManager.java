/*
 * Builds bid requests from app, SDK, user, device, network and location data, posts them to the
 * bid endpoint, and turns bid responses into AdInfo lists. Each media/space/ad-type slot can also
 * keep a cached response in a key-value store. The encrypted protobuf bytes go under a "material"
 * key and the ads' track ids under a "map" key. loadAds serves from that cache, keeping only ads
 * whose track ids the exposure query reports with status 1, and calls fetchAds when nothing is
 * left. fetchAds refreshes the cache and returns the fresh ads, and its timestamp in
 * lastRequestTime throttles cacheMaterials.
 */
package com.tapsdk.tapad.bid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.bid.personalization.PersonalizedAdSettings;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.adinfo.AdInfoProcessor;
import com.tapsdk.tapad.internal.crypto.cipher.CipherUtils;
import com.tapsdk.tapad.internal.storage.KeyValueStore;
import com.tapsdk.tapad.internal.storage.PreferenceKeyValueStore;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.internal.utils.NetworkUtils;
import com.tapsdk.tapad.internal.utils.RemoteConfigManager;
import com.tapsdk.tapad.internal.utils.SignatureUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UserIdManager;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdModel;
import com.tapsdk.tapad.model.entities.AdSpace;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;
import com.tapsdk.tapad.model.entities.ConnectType;
import com.tapsdk.tapad.model.entities.DeviceIdentity;
import com.tapsdk.tapad.model.entities.DeviceInfo;
import com.tapsdk.tapad.model.entities.DeviceType;
import com.tapsdk.tapad.model.entities.GeoLocation;
import com.tapsdk.tapad.model.entities.MediaInfo;
import com.tapsdk.tapad.model.entities.NetworkInfo;
import com.tapsdk.tapad.model.entities.OsType;
import com.tapsdk.tapad.model.entities.SdkInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.UserInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BidManager {

    /**
     * Static flag set by the first request that carries a custom controller. Once it is set, later
     * requests from any instance skip the location and app-list setup in buildBidRequest.
     */
    private static volatile boolean controllerInitialized = false;
    private final AdExpoQuerier expoQuerier = new AdExpoQuerier();
    /**
     * Preference-backed store holding, per slot, the encrypted bid response under the material key
     * and the bracketed track-id text under the map key.
     */
    private final KeyValueStore cache;
    /**
     * Nothing in this class adds to this list, so returning it means "no ads". loadAds relies on
     * its size being zero to decide to call fetchAds.
     */
    private final List<AdInfo> fallbackAds = new ArrayList<>();
    /**
     * Epoch millis of the last fetchAds response, or -1 before any response. cacheMaterials
     * compares against it and also overwrites it when it skips a call.
     */
    public volatile long lastRequestTime = -1L;

    /**
     * Sets the global application context that buildBidRequest reads for package name, signature,
     * screen size and device ids, so an instance must exist before any request is built.
     */
    public BidManager(Context context) {
        ContextHolder.appContext = context.getApplicationContext();
        this.cache = new PreferenceKeyValueStore(context);
    }

    /**
     * Works in two stages. The first stage runs RemoteConfigManager.loadConfig on the scheduler
     * from c.a.i.b.a_2.a() and ignores its Boolean, so remote settings such as the request domain
     * are loaded first. The second stage, on c.a.p.a_2.c(), assembles the BidRequest and emits it
     * once.
     */
    private c.a.c_2<BidRequest> buildBidRequest(TapAdConfig tapAdConfig, AdRequest adRequest) {
        return c.a.c_2.o(true)
                .q(c.a.i.b.a_2.a())
                .k(new c.a.l.e<Boolean, c.a.f<? extends Boolean>>() {
                    @Override
                    public c.a.f<? extends Boolean> a(Boolean aBoolean) {
                        return c.a.c_2.f(new c.a.e<Boolean>() {
                            @Override
                            public void a(c.a.d_2<Boolean> emitter) {
                                try {
                                    RemoteConfigManager.getInstance().loadConfig();
                                    emitter.e(true);
                                    emitter.a();
                                } catch (Throwable e) {
                                    try {
                                        emitter.d(e);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        });
                    }
                })
                .q(c.a.p.a_2.c())
                .k(new c.a.l.e<Boolean, c.a.f<? extends BidRequest>>() {
                    @Override
                    public c.a.f<? extends BidRequest> a(Boolean aBoolean) {
                        return c.a.c_2.f(new c.a.e<BidRequest>() {
                            @Override
                            public void a(c.a.d_2<BidRequest> emitter) {
                                boolean bUseAList = false;
                                // Only the first request with a custom controller does this. When
                                // isCanUseLocation() is true the location manager starts locating;
                                // otherwise it is handed the host-supplied TapAdLocation.
                                if (!BidManager.controllerInitialized
                                        && tapAdConfig != null
                                        && tapAdConfig.mCustomController != null) {
                                    controllerInitialized = true;
                                    if (tapAdConfig.mCustomController.isCanUseLocation()) {
                                        AdLocationManager.getInstance().startLocation();
                                    } else {
                                        AdLocationManager.getInstance().setLocation(tapAdConfig.mCustomController.getTapAdLocation());
                                    }
                                    bUseAList = tapAdConfig.mCustomController.alist();
                                    // The app-list load is subscribed with empty success and error
                                    // callbacks. Its result is not used directly; the list is read
                                    // back below through getAppList.
                                    AppListManager.getInstance()
                                            .loadAppList(bUseAList)
                                            .x(c.a.p.a_2.c())
                                            .q(c.a.i.b.a_2.a())
                                            .t(new c.a.l.d_2<List<String>>() {
                                                @Override
                                                public void a(List<String> strings) {

                                                }
                                            }, new c.a.l.d_2<Throwable>() {
                                                @Override
                                                public void a(Throwable throwable) {

                                                }
                                            });
                                }
                                // A null configuration is only logged, and any error from
                                // getConfig is swallowed, so building the request still goes on.
                                try {
                                    if (ConfigManager.getInstance().getConfig(tapAdConfig) == null) {
                                        TapADLogger.e("configuration is null");
                                    }
                                } catch (Throwable ignored) {
                                }
                                // From here tapAdConfig and mCustomController are dereferenced
                                // without null checks. A null config or controller throws, and the
                                // catch at the end reports that through the emitter instead of
                                // emitting a request.
                                try {
                                    AppInfo app = AppInfo.newBuilder()
                                            .setPackageName(DeviceUtils.getPackageName(ContextHolder.appContext))
                                            .setVersionName(DeviceUtils.getVersionName(ContextHolder.appContext))
                                            .setGameChannel(tapAdConfig.gameChannel)
                                            .setAggregationChannel(tapAdConfig.aggregationChannel)
                                            .setSignature(SignatureUtils.getSignature(ContextHolder.appContext))
                                            .build();

                                    SdkInfo sdk = SdkInfo.newBuilder()
                                            .setVersion("3.16.3.32")
                                            .setVersionCode(31603032L)
                                            .build();


                                    MediaInfo media = MediaInfo.newBuilder()
                                            .setMediaId(tapAdConfig.mMediaId)
                                            .setApp(app)
                                            .setSdk(sdk)
                                            .build();

                                    // The user id is set only when it is non-null, while the
                                    // session id and client id are set only when they are
                                    // non-empty. Absent values stay unset in the protobuf rather
                                    // than being sent as empty strings.
                                    String userId = UserIdManager.INSTANCE.getUserId();
                                    UserInfo.Builder userBuild = UserInfo.newBuilder();
                                    if (userId != null) {
                                        userBuild.setUserId(userId);
                                    }
                                    String sessionId = SessionManager.getInstance().getSessionId();
                                    if(!TextUtils.isEmpty(sessionId)) {
                                        userBuild.setSessionId(sessionId);
                                    }
                                    String taptapId = tapAdConfig.mTapClientId;
                                    if(!TextUtils.isEmpty(taptapId)) {
                                        userBuild.setTapClientId(taptapId);
                                    }

                                    //获取设备信息
                                    DeviceIdentity.Builder deviceBuild =
                                            DeviceIdentity.newBuilder().setUser(userBuild);
                                    int[] resolution = DeviceUtils.getScreenResolution(ContextHolder.appContext);
                                    // The host-supplied IMEI is the default. When
                                    // isCanUsePhoneState() is true, it is replaced by the device
                                    // lookup even if that lookup returns empty, in which case no
                                    // IMEI is sent.
                                    String imei = tapAdConfig.mCustomController.getDevImei();
                                    if (tapAdConfig.mCustomController.isCanUsePhoneState()) {
                                        imei = DeviceUtils.getImei(ContextHolder.appContext);
                                    }
                                    // Each identifier is sent both raw and as a lower-case MD5 hex
                                    // string, and both fields are omitted when the identifier is
                                    // empty; the Android id and OAID below follow the same rule.
                                    if (!TextUtils.isEmpty(imei)) {
                                        deviceBuild.setImei(imei);
                                        deviceBuild.setImeiMd5(HashUtils.md5(imei).toLowerCase());
                                    }

                                    String aid = DeviceUtils.getAndroidId(ContextHolder.appContext, tapAdConfig);
                                    if (!TextUtils.isEmpty(aid)) {
                                        deviceBuild.setAndroidId(aid);
                                        deviceBuild.setAndroidIdMd5(HashUtils.md5(aid).toLowerCase());
                                    }

                                    // A non-empty OAID from the custom controller takes priority
                                    // over the one from OaidManager.
                                    String oaid = (!TextUtils.isEmpty(tapAdConfig.mCustomController.getDevOaid()) ?
                                            tapAdConfig.mCustomController.getDevOaid() : OaidManager.getInstance().getOaid());
                                    if (!TextUtils.isEmpty(oaid)) {
                                        deviceBuild.setOaid(oaid);
                                        deviceBuild.setOaidMd5(HashUtils.md5(oaid).toLowerCase());
                                    }


                                    //获取联网信息
                                    int connectionType = 0;
                                    // getNetworkType returns a string. A non-numeric value or any
                                    // exception leaves 0, which toConnectType maps to unknown.
                                    try {
                                        connectionType = Integer.parseInt(NetworkUtils.getNetworkType(ContextHolder.appContext));
                                    } catch (Exception ignored) {
                                    }
                                    NetworkInfo network = NetworkInfo.newBuilder()
                                            .setConnectType(toConnectType(connectionType))
                                            .build();

                                    //获取广告联网信息
                                    DeviceInfo.Builder deviceInfoBuild = DeviceInfo.newBuilder();
                                    // resolution[0] is sent as width and resolution[1] as height.
                                    // A personalized-ad status of exactly 1 sends the default ad
                                    // model; any other status sends the model with intelligent
                                    // advertising off.
                                    deviceInfoBuild
                                            .setOsType(OsType.OsType_android)
                                            .setOsVersion(DeviceUtils.getOsVersion())
                                            .setModel(DeviceUtils.getDeviceModel())
                                            .setBrand(DeviceUtils.getDeviceBrand())
                                            .setScreenWidth(resolution[0])
                                            .setScreenHeight(resolution[1])
                                            .setNetwork(network)
                                            .setDeviceIdentity(deviceBuild.build())
                                            .setAdModel(1 == PersonalizedAdSettings.getPersonalizedAdStatus(tapAdConfig) ?
                                                    AdModel.ADmodel_default : AdModel.ADModel_intelligence_advertisement_Off)
                                            .setDeviceType(DeviceUtils.isPad(ContextHolder.appContext) ?
                                                    DeviceType.DeviceType_pad : DeviceType.DeviceType_mobile);

                                    // A location is attached only when the manager holds a
                                    // TapAdLocation. The String half of the pair is not used here.
                                    Pair<TapAdLocation, String> cityInfo = AdLocationManager.getInstance().getLocation();
                                    if (cityInfo != null && cityInfo.first != null) {
                                        GeoLocation location = GeoLocation.newBuilder()
                                                .setLatitude(cityInfo.first.latitude).setLongitude(cityInfo.first.longitude).build();
                                        deviceInfoBuild.setLocation(location);
                                    }
                                    String[] appList = AppListManager.getInstance().getAppList();
                                    if (appList.length > 0) {
                                        deviceInfoBuild.addAllAppList(Arrays.asList(appList));
                                    }

                                    // The remote request domain is tried first, then the remote
                                    // default, both given the same literal fallback. If both come
                                    // back empty, the requestDomain field is left unset.
                                    String reqDomain = RemoteConfigManager.getInstance().getRequestDomain("https://ads.service.example");
                                    if (TextUtils.isEmpty(reqDomain)) {
                                        reqDomain = RemoteConfigManager.getInstance().getDefaultRequestDomain("https://ads.service.example");
                                    }
                                    if (!TextUtils.isEmpty(reqDomain)) {
                                        deviceInfoBuild.setRequestDomain(reqDomain);
                                    }
                                    DeviceInfo deviceInfo = deviceInfoBuild.build();

                                    //广告类型
                                    AdSpace.Builder adSpaceBuild =
                                            AdSpace.newBuilder()
                                                    .setSpaceId(adRequest.spaceId);
                                    if (!TextUtils.isEmpty(adRequest.query)) {
                                        adSpaceBuild.setQuery(adRequest.query);
                                    }

                                    // The extra field carries JSON such as
                                    // {"runtime_environment":1} in a sandbox and
                                    // {"runtime_environment":0} otherwise. If building it throws,
                                    // the string is empty and the length check below leaves extra
                                    // unset.
                                    String environmentStr;
                                    try {
                                        JSONObject environment = new JSONObject();
                                        if (DeviceUtils.isSandboxEnvironment()) {
                                            environment.put("runtime_environment", 1);
                                        } else {
                                            environment.put("runtime_environment", 0);
                                        }
                                        environmentStr = environment.toString();
                                    } catch (JSONException e) {
                                        environmentStr = "";
                                        TapADLogger.e("Get sandbox Environment Error");
                                    }

                                    BidRequest.Builder bidBuild =
                                            BidRequest.newBuilder()
                                                    .setApiVersion("v2.0")
                                                    .setMedia(media)
                                                    .setRequestId(adRequest.requestId)
                                                    .setDevice(deviceInfo)
                                                    .setAdSpace(adSpaceBuild);
                                    if(environmentStr.length() > 0) {
                                        bidBuild.setExtra(environmentStr);
                                    }

                                    BidRequest bid = bidBuild.build();

                                    // The request is emitted only after every field is set, so a
                                    // failure in any step above produces no request.
                                    emitter.e(bid);
                                    emitter.a();

                                } catch (Throwable e) {
                                    // The error is passed to emitter.d only when emitter.c() is
                                    // false. The inner catch keeps a failing emit from escaping,
                                    // and the message is logged either way.
                                    try {
                                        if (!emitter.c()) {
                                            emitter.d(e);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                    TapADLogger.w(e.getMessage(), e);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Chains buildBidRequest into a POST of the protobuf to /bid/adn_sdk/api_v2 on the "TapAdSDK"
     * client. The headers declare a protobuf body with the tap_cryptor content encoding, and
     * post's result is typed as BidResponse. No caching happens here.
     */
    private c.a.c_2<BidResponse> requestBid(final AdRequest adRequest, TapAdConfig tapAdConfig) {
        return buildBidRequest(tapAdConfig, adRequest)
                .k(new c.a.l.e<BidRequest, c.a.c_2<BidResponse>>() {
                    @Override
                    public c.a.c_2<BidResponse> a(BidRequest request) {
                        return HttpClientManager.getInstance().getClient("TapAdSDK")
                                .post("/bid/adn_sdk/api_v2",
                                        new HashMap<String, String>(),
                                        new HashMap<String, String>() {{
                                            put("Content-Encoding", "tap_cryptor");
                                            put("Content-Type", "application/x-protobuf");
                                        }},
                                        request);
                    }
                });
    }

    /**
     * Builds the key as media id and space id joined as decimal text, then a type tag, then
     * "material". For example, media 12, space 3 and Banner give "123bannermaterial". Every type
     * other than Banner and RewardedAd uses the "splash" tag.
     */
    private String buildMaterialKey(long mediaId, int spaceId, AdType type) {
        String mediaKey = "" + mediaId + spaceId;
        switch (type) {
            case Banner:
                mediaKey += "banner";
                break;
            case RewardedAd:
                mediaKey += "reward";
                break;
            default:
                mediaKey += "splash";
                break;
        }
        mediaKey += "material";
        return mediaKey;
    }

    /**
     * Same scheme as buildMaterialKey with the suffix "map". For example, media 12, space 3 and
     * RewardedAd give "123rewardmap". The two keys for one slot differ only in their suffix.
     */
    private String buildCacheKey(long mediaId, int spaceId, AdType type) {
        String mediaKey = "" + mediaId + spaceId;
        switch (type) {
            case Banner:
                mediaKey += "banner";
                break;
            case RewardedAd:
                mediaKey += "reward";
                break;
            default:
                mediaKey += "splash";
                break;
        }
        mediaKey += "map";
        return mediaKey;
    }

    /**
     * Drops the encrypted bid response for the slot. filterExposedAds calls this together with
     * removeMapCache, so a slot's response and its track ids are cleared as a pair.
     */
    private void removeMaterialCache(AdRequest adRequest, TapAdConfig tapAdConfig, AdType type) {
        cache.remove(buildMaterialKey(tapAdConfig.mMediaId, adRequest.spaceId, type));
    }


    private void removeMapCache(AdRequest adRequest, TapAdConfig tapAdConfig, AdType type) {
        cache.remove(buildCacheKey(tapAdConfig.mMediaId, adRequest.spaceId, type));
    }

    /**
     * Parses the Arrays.toString text written by saveTrackIds. Stripping the brackets, splitting
     * on ", " and putting the parts in a HashSet turns "[a, b, a]" into {a, b}, with order lost.
     * Stored text of length 2 or less, such as "[]", gives an empty array.
     */
    private String[] loadTrackIds(AdRequest adRequest, TapAdConfig tapAdConfig, AdType type) {
        String mediaKey = buildCacheKey(tapAdConfig.mMediaId, adRequest.spaceId, type);
        String trackIds = cache.get(mediaKey);
        if (trackIds.length() > 2) {
            String[] ids = trackIds.substring(1, trackIds.length() - 1).split(", ");
            Set<String> unique = new HashSet<>(Arrays.asList(ids));
            String[] result = new String[unique.size()];
            unique.toArray(result);
            return result;
        } else {
            return new String[0];
        }
    }

    /**
     * Deletes the old entry, then writes the Arrays.toString form of the list. For example, [t1,
     * t2] is stored as "[t1, t2]", and an empty list is stored as "[]", which loadTrackIds reads
     * back as no ids.
     */
    private void saveTrackIds(List<String> trackIds, AdRequest adRequest, TapAdConfig tapAdConfig, AdType type) {
        String mediaKey = buildCacheKey(tapAdConfig.mMediaId, adRequest.spaceId, type);
        removeMapCache(adRequest, tapAdConfig, type);
        String[] ids = new String[trackIds.size()];
        trackIds.toArray(ids);
        cache.put(mediaKey, Arrays.toString(ids));
    }

    /**
     * Validates cached ads before they are served. Any expired ad, or a query result with no
     * status-1 track id, clears both cache entries for the slot and throws "no ad". Otherwise it
     * returns an AdInfo for each ad whose track id had status 1, in response order, tagged with
     * the response's request id, trackback params and the space id.
     */
    private List<AdInfo> filterExposedAds(List<BidAd> ads,
                                          AdRequest adRequest,
                                          TapAdConfig tapAdConfig,
                                          AdType type,
                                          BidResponse response) throws JSONException {
        List<String> totalTrackIds = new ArrayList<>();
        for (int i = 0; i < ads.size(); ++i) {
            // Expiry is compared in seconds. With now at 1000 s and an expire time of 999, the
            // result is 1 > 0, so the whole slot is cleared even if only this one ad has expired.
            long expire = System.currentTimeMillis() / 1000L - ads.get(i).getExpireTime();
            if (expire > 0) {
                removeMaterialCache(adRequest, tapAdConfig, type);
                removeMapCache(adRequest, tapAdConfig, type);
                throw new RuntimeException("no ad");
            }
            totalTrackIds.add(ads.get(i).getTrackId());
        }
        // A single query covers every track id at once. A null result or an empty info list leaves
        // the set empty, which is handled like "no exposable ad".
        AdExpoResult adExpoResult = expoQuerier.queryExpoStatus(tapAdConfig, totalTrackIds);
        Set<String> trackIds = new HashSet<>();
        if (adExpoResult != null && adExpoResult.expoInfoList.size() > 0) {
            for (int i = 0; i < adExpoResult.expoInfoList.size(); ++i) {
                AdExpoInfo info = adExpoResult.expoInfoList.get(i);
                if (info.expoStatus == 1) {
                    trackIds.add(info.trackId);
                }
            }
        }
        if (trackIds.size() == 0) {
            removeMaterialCache(adRequest, tapAdConfig, type);
            removeMapCache(adRequest, tapAdConfig, type);
            throw new RuntimeException("no ad");
        }
        List<AdInfo> waitForDelivery = new ArrayList<>();
        for (int i = 0; i < ads.size(); ++i) {
            BidAd innerAd = ads.get(i);
            if (trackIds.contains(innerAd.getTrackId())) {
                waitForDelivery.add(new AdInfo(innerAd, new TrackBackData(response.getRequestId(), response.getTrackBackParams(), adRequest.spaceId)));
            }
        }
        // This is reached only when the status-1 ids match none of the ads. This path throws
        // without clearing the cache.
        if (waitForDelivery.size() == 0) {
            throw new RuntimeException("no ad");
        } else {
            return waitForDelivery;
        }
    }

    /**
     * Maps the numeric network type to ConnectType. Values 1 to 7 map one to one, while 0 and any
     * other value, such as 9, give unknown.
     */
    ConnectType toConnectType(int connectionType) {
        switch (connectionType) {
            case 0:
                return ConnectType.ConnectType_unknown;
            case 1:
                return ConnectType.ConnectType_ethernet;
            case 2:
                return ConnectType.ConnectType_wifi;
            case 3:
                return ConnectType.ConnectType_mobile;
            case 4:
                return ConnectType.ConnectType_2G;
            case 5:
                return ConnectType.ConnectType_3G;
            case 6:
                return ConnectType.ConnectType_4G;
            case 7:
                return ConnectType.ConnectType_5G;
        }

        return ConnectType.ConnectType_unknown;
    }

    /**
     * Fetches fresh ads with no cache read or write. Each AdInfo is tagged with the response's
     * request id, trackback params and the requested space id, then passed to
     * AdInfoProcessor.process with its raw BidAd. A response with no ads emits an empty list.
     */
    public c.a.c_2<List<AdInfo>> requestAds(final AdRequest adRequest, final TapAdConfig tapAdConfig) {
        return requestBid(adRequest, tapAdConfig)
                .k(new c.a.l.e<BidResponse, c.a.f<? extends List<AdInfo>>>() {
                    @Override
                    public c.a.f<? extends List<AdInfo>> a(BidResponse response) {
                        List<AdInfo> ads = new ArrayList<>();
                        for (BidAd innerAd : response.getAdsList()) {
                            AdInfo adInfo = new AdInfo(innerAd, new TrackBackData(response.getRequestId(), response.getTrackBackParams(), adRequest.spaceId));
                            ads.add(adInfo);
                            AdInfoProcessor.process(adInfo, innerAd);
                        }
                        return c.a.c_2.o(ads);
                    }
                });
    }

    /**
     * Rewrites the stored ids without the given one. If nothing is stored it writes nothing, and
     * removing the last id stores "[]". Because the list is rebuilt from a HashSet, the stored
     * order may change.
     */
    public void removeTrackId(String trackId, AdRequest adRequest, TapAdConfig tapAdConfig, AdType type) {
        String[] values = loadTrackIds(adRequest, tapAdConfig, type);
        if (values.length > 0) {
            Set<String> tmp = new HashSet<>(Arrays.asList(values));
            tmp.remove(trackId);
            saveTrackIds(new ArrayList<>(tmp), adRequest, tapAdConfig, type);
        }
    }

    /**
     * Returns a new list each call, so changing it does not touch the stored ids; ids come back
     * de-duplicated and in no fixed order.
     */
    public List<String> getTrackIds(AdRequest adRequest, TapAdConfig tapAdConfig, AdType type) {
        return new ArrayList<>(Arrays.asList(loadTrackIds(adRequest, tapAdConfig, type)));
    }

    /**
     * Prefetches a bid into the slot's cache for a later loadAds without returning ads. A call
     * within 3000 ms of lastRequestTime emits false and resets the timestamp to now. For example,
     * lastRequestTime 10000 and a call at 12500 is skipped and sets it to 12500. A successful call
     * here never updates lastRequestTime.
     */
    public c.a.c_2<Boolean> cacheMaterials(final AdRequest adRequest,
                                                   final TapAdConfig tapAdConfig,
                                                   final AdType type) {

        final long curTime = System.currentTimeMillis();
        if (lastRequestTime != -1L && curTime - lastRequestTime <= 3000) {
            lastRequestTime = curTime;
            return c.a.c_2.o(false);
        }

        return requestBid(adRequest, tapAdConfig)
                .k(new c.a.l.e<BidResponse, c.a.f<? extends Boolean>>() {
                    @Override
                    public c.a.f<? extends Boolean> a(BidResponse response) {
                        try {
                            if (response != null) {
                                // The cipher key is mMediaKey from index 32 onward. A key shorter
                                // than 32 characters makes substring throw, and the catch below
                                // still emits true.
                                cache.put(buildMaterialKey(tapAdConfig.mMediaId, adRequest.spaceId, type), CipherUtils.encrypt(
                                        response.toByteArray(),
                                        tapAdConfig.mMediaKey.substring(32)));
                                // Track ids are saved only when the response has ads. A zero-ad
                                // response overwrites the material entry but leaves the previous
                                // id list in place.
                                if (response.getAdsCount() > 0) {
                                    List<String> trackIds = new ArrayList<>();
                                    for (BidAd ad : response.getAdsList()) {
                                        trackIds.add(ad.getTrackId());
                                    }
                                    saveTrackIds(trackIds, adRequest, tapAdConfig, type);
                                }
                            }
                            // Both paths emit true, so true means the response arrived, not that
                            // the cache was written.
                            return c.a.c_2.o(true);
                        } catch (Throwable throwable) {
                            return c.a.c_2.o(true);
                        }
                    }
                });
    }

    /**
     * Requests live ads and refreshes the slot's cache with them. Encryption exceptions are
     * declared on the callback rather than caught, unlike in cacheMaterials.
     */
    public c.a.c_2<List<AdInfo>> fetchAds(final AdRequest adRequest,
                                          final TapAdConfig tapAdConfig,
                                          final AdType type) {
        return requestBid(adRequest, tapAdConfig)
                .k(new c.a.l.e<BidResponse, c.a.f<? extends List<AdInfo>>>() {
                    @Override
                    public c.a.f<? extends List<AdInfo>> a(BidResponse response)
                            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                        // Stamped on every response, before caching, so a cacheMaterials call
                        // within the next 3000 ms is skipped.
                        lastRequestTime = System.currentTimeMillis();

                        if (response != null) {
                            cache.put(buildMaterialKey(tapAdConfig.mMediaId, adRequest.spaceId, type),
                                    CipherUtils.encrypt(response.toByteArray(), tapAdConfig.mMediaKey.substring(32)));
                            if (response.getAdsCount() > 0) {
                                List<AdInfo> ads = new ArrayList<>();
                                List<String> trackIds = new ArrayList<>();
                                for (BidAd ad : response.getAdsList()) {
                                    trackIds.add(ad.getTrackId());
                                    ads.add(new AdInfo(ad,
                                            new TrackBackData(response.getRequestId(), response.getTrackBackParams(), adRequest.spaceId)));
                                }
                                // The new id list replaces the old one, so the ids match the
                                // response just written under the material key.
                                saveTrackIds(trackIds, adRequest, tapAdConfig, type);
                                return c.a.c_2.o(ads);
                            }
                        }
                        // A null response or one with no ads yields the shared empty fallback
                        // list.
                        return c.a.c_2.o(fallbackAds);
                    }
                });
    }

    /**
     * Prefers cached ads. It decrypts and parses the material entry, filters it through
     * filterExposedAds, and calls fetchAds for a live request when that leaves nothing. Unlike
     * requestAds, the ads built here are not passed to AdInfoProcessor.process.
     */
    public c.a.c_2<List<AdInfo>> loadAds(final AdRequest adRequest,
                                         final TapAdConfig tapAdConfig,
                                         final AdType type) {
        return c.a.c_2.f(new c.a.e<List<AdInfo>>() {
            @Override
            public void a(c.a.d_2<List<AdInfo>> emitter) {
                BidResponse response = null;
                // Any failure to read, decrypt or parse leaves response null, and that is handled
                // the same as an empty cache.
                try {
                    response = BidResponse.parseFrom(CipherUtils.decrypt(
                            cache.get(buildMaterialKey(tapAdConfig.mMediaId, adRequest.spaceId, type)),
                            tapAdConfig.mMediaKey.substring(32)));
                } catch (Exception ignored) {
                }
                List<AdInfo> ads;
                if (response == null || response.getAdsCount() <= 0) {
                    ads = fallbackAds;
                } else {
                    // Expired or unexposed ads make filterExposedAds throw. That exception is
                    // swallowed and replaced by the empty fallback list.
                    try {
                        ads = filterExposedAds(response.getAdsList(), adRequest, tapAdConfig, type, response);
                    } catch (Exception ignored) {
                        ads = fallbackAds;
                    }
                }
                emitter.e(ads);
                emitter.a();
            }
        }).k(new c.a.l.e<List<AdInfo>, c.a.f<? extends List<AdInfo>>>() {
            @Override
            public c.a.f<? extends List<AdInfo>> a(List<AdInfo> ads) {
                // An empty list from any cause leads to a live request, while cached ads are
                // emitted as they are.
                if (ads.size() == 0) {
                    return fetchAds(adRequest, tapAdConfig, type);
                } else {
                    return c.a.c_2.o(ads);
                }
            }
        });
    }
}
