/*
 * Process-wide holder of one TapAdLocation, filled either from Android's last known fix by
 * startLocation or directly by setLocation. The field is volatile, so a value written on one
 * thread is seen by readers on another. startLocation needs ContextHolder.appContext to be set
 * first.
 */
package com.tapsdk.tapad.bid;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.utils.TapADLogger;

public class AdLocationManager {
    private static final AdLocationManager INSTANCE = new AdLocationManager();
    private volatile TapAdLocation location;

    public static AdLocationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the last known GPS, else network, location; without the permission nothing is kept.
     */
    public void startLocation() {
        LocationManager manager = (LocationManager) ContextHolder.appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // With no fix from either provider, an earlier location stays in place rather than
            // being cleared.
            if (last != null) {
                location = new TapAdLocation(last.getLatitude(), last.getLongitude());
            }
        } catch (SecurityException e) {
            TapADLogger.w(e.getMessage(), e);
        }
    }

    public void setLocation(TapAdLocation location) {
        this.location = location;
    }

    /**
     * The kept location with no city, or null before any.
     */
    public Pair<TapAdLocation, String> getLocation() {
        // Read once into a local, so the null check and the Pair see the same value even if
        // setLocation runs meanwhile.
        TapAdLocation current = location;
        return current == null ? null : new Pair<TapAdLocation, String>(current, null);
    }
}
