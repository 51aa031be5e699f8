/*
 * Ad formats passed to BidManager's fetch, load, cache and track id calls.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    Splash, Banner, RewardedAd
}
