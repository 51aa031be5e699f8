package com.tapsdk.tapad.bid;

/**
 * Holds the OAID that the app's OAID provider hands in.
 */
public class OaidManager {
    private static final OaidManager INSTANCE = new OaidManager();
    private volatile String oaid;

    public static OaidManager getInstance() {
        return INSTANCE;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }
}
