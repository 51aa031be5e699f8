/*
 * Reads the personalization flag straight from the given config; a null config throws
 * NullPointerException.
 */
package com.tapsdk.tapad.bid.personalization;

import com.tapsdk.tapad.TapAdConfig;

public class PersonalizedAdSettings {
    /**
     * 1 means personalized ads are on.
     */
    public static int getPersonalizedAdStatus(TapAdConfig tapAdConfig) {
        return tapAdConfig.mPersonalizedAdStatus;
    }
}
