package com.tapsdk.tapad.internal.adinfo;

import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;

public class AdInfoProcessor {
    /**
     * Fills the ad's apk info url from the bid ad when it has one; an empty one leaves it null.
     */
    public static void process(AdInfo adInfo, BidAd bidAd) {
        if (!TextUtils.isEmpty(bidAd.getApkInfoUrl())) {
            adInfo.apkInfoUrl = bidAd.getApkInfoUrl();
        }
    }
}
