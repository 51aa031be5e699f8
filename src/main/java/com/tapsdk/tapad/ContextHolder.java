package com.tapsdk.tapad;

import android.content.Context;

/**
 * The application context, set by the BidManager constructor.
 */
public class ContextHolder {
    public static Context appContext;
}
