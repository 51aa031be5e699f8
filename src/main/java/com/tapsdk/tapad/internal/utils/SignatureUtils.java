/*
 * Fingerprints the app's signing certificate as a hex MD5 through HashUtils. It reads the
 * signatures array fetched with GET_SIGNATURES and uses only the first entry. A missing package or
 * an empty array gives "".
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SignatureUtils {
    /**
     * Hex MD5 of the first signing certificate, "" when there is none.
     */
    public static String getSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            return HashUtils.md5(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
