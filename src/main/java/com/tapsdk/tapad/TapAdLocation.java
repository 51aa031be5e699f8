/*
 * Immutable latitude and longitude pair; AdLocationManager builds one from Android's last known
 * location.
 */
package com.tapsdk.tapad;

public class TapAdLocation {
    public final double latitude;
    public final double longitude;

    public TapAdLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
