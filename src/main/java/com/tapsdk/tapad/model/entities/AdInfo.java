/*
 * One bid ad as the library hands it out: the track id and expiry are copied from the BidAd at
 * construction, alongside the request's track-back data.
 */
package com.tapsdk.tapad.model.entities;

public class AdInfo {
    public final String trackId;
    /**
     * Seconds since epoch.
     */
    public final long expireTime;
    public final TrackBackData trackBackData;
    /**
     * Set by AdInfoProcessor.
     */
    public String apkInfoUrl;

    public AdInfo(BidAd bidAd, TrackBackData trackBackData) {
        this.trackId = bidAd.getTrackId();
        this.expireTime = bidAd.getExpireTime();
        this.trackBackData = trackBackData;
    }
}
