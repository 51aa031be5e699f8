/*
 * Fetches APK details from the given URL through the shared "AdMaterial" HTTP client. The body is
 * read as a BaseResponse wrapping ApkInfoResponse, and only the inner ApkInfoDetails is passed on.
 */
package com.tapsdk.tapad.bid;

import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.internal.net.BaseResponse;
import com.tapsdk.tapad.internal.net.reflect.TypeReference;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.ApkInfoResponse;

public class ApkInfoLoader {
    public c.a.c_2<ApkInfoDetails> getApkInfoDetails(String apkInfoUrl) {
        return HttpClientManager.getInstance().getClient("AdMaterial")
                .get(new TypeReference<BaseResponse<ApkInfoResponse>>() {
                }, apkInfoUrl)
                .p(new c.a.l.e<BaseResponse<ApkInfoResponse>, ApkInfoDetails>() {
                    @Override
                    public ApkInfoDetails a(BaseResponse<ApkInfoResponse> response) {
                        // A response without data gives null rather than throwing, so callers must
                        // handle null details.
                        return response.data == null ? null : response.data.apkInfoDetails;
                    }
                });
    }
}
