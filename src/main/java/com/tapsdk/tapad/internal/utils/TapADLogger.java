/*
 * Thin wrapper that sends error and warning messages to android.util.Log under the fixed "TapAd"
 * tag.
 */
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {
    private static final String TAG = "TapAd";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
