/*
 * Static helpers that read app, screen, telephony, settings and build facts, passing strings
 * through orEmpty so that a missing value becomes "". A lookup that fails with
 * NameNotFoundException or SecurityException returns "" instead of throwing. isSandboxEnvironment
 * alone reads ContextHolder.appContext, which must be set before it is called.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;

import java.io.File;

/**
 * Device facts for the bid request. Strings are never null ("" instead), since protobuf setters
 * refuse null.
 */
public class DeviceUtils {
    public static String getPackageName(Context context) {
        return orEmpty(context.getPackageName());
    }

    public static String getVersionName(Context context) {
        try {
            return orEmpty(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Raw pixel counts from the current display metrics; width and height swap when the device
        // rotates.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static String getImei(Context context) {
        try {
            // Without the needed phone permission, getImei throws SecurityException, which the
            // catch turns into "".
            return orEmpty(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context, TapAdConfig tapAdConfig) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getOsVersion() {
        return orEmpty(Build.VERSION.RELEASE);
    }

    public static String getDeviceModel() {
        return orEmpty(Build.MODEL);
    }

    public static String getDeviceBrand() {
        return orEmpty(Build.BRAND);
    }

    public static boolean isPad(Context context) {
        // The mask isolates the size bits, whose values rise from small to xlarge, so large and
        // extra-large layouts both count as a pad.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the app's data folder is not named after its own package, as in a virtual-app
     * container.
     */
    public static boolean isSandboxEnvironment() {
        Context context = ContextHolder.appContext;
        // Compares the last path element of dataDir with the package name. For
        // "/data/user/0/com.app" and package "com.app", the result is false.
        return !new File(context.getApplicationInfo().dataDir).getName().equals(context.getPackageName());
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
