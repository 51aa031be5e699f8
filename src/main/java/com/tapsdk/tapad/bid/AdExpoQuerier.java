/*
 * Posts a JSON body of mediaId and the track id list to /bid/adn_sdk/expo_status through the
 * "TapAdSDK" client and returns the data part of the parsed reply. A transport failure or a
 * non-2xx status arrives as IOException, which is logged and turned into null. Errors while
 * building the JSON body propagate as JSONException.
 */
package com.tapsdk.tapad.bid;

import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.net.BaseResponse;
import com.tapsdk.tapad.internal.net.reflect.TypeReference;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdExpoQuerier {
    /**
     * Asks the ad server for the exposure status of each track id; null when the request fails.
     */
    public AdExpoResult queryExpoStatus(TapAdConfig tapAdConfig, List<String> trackIds) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("mediaId", tapAdConfig.mMediaId);
        body.put("trackIds", new JSONArray(trackIds));
        try {
            // getClient returns null for an unregistered name, so "TapAdSDK" must be registered
            // before this call.
            BaseResponse<AdExpoResult> response = HttpClientManager.getInstance().getClient("TapAdSDK")
                    .postJson(new TypeReference<BaseResponse<AdExpoResult>>() {
                    }, "/bid/adn_sdk/expo_status", body.toString());
            return response.data;
        } catch (IOException e) {
            TapADLogger.w(e.getMessage(), e);
            return null;
        }
    }
}
