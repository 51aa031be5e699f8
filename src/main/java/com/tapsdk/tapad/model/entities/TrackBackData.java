/*
 * Immutable data carried with each AdInfo: the request id, track-back params and ad space id of
 * the bid that produced it.
 */
package com.tapsdk.tapad.model.entities;

public class TrackBackData {
    public final String requestId;
    public final String trackBackParams;
    public final int spaceId;

    public TrackBackData(String requestId, String trackBackParams, int spaceId) {
        this.requestId = requestId;
        this.trackBackParams = trackBackParams;
        this.spaceId = spaceId;
    }
}
