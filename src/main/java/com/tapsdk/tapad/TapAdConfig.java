package com.tapsdk.tapad;

public class TapAdConfig {
    public long mMediaId;
    /**
     * The part after the first 32 characters is the cache cipher key, so 16, 24 or 32 characters
     * must follow them.
     */
    public String mMediaKey;
    public String mTapClientId;
    public String gameChannel = "";
    public String aggregationChannel = "";
    public TapAdCustomController mCustomController;
    /**
     * 1 means personalized ads are on.
     */
    public int mPersonalizedAdStatus = 1;
}
