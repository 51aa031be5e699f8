package com.tapsdk.tapad;

import java.util.UUID;

/**
 * One ad request for an ad space; each request gets a new random request id.
 */
public class AdRequest {
    public final int spaceId;
    public final String query;
    public final String requestId = UUID.randomUUID().toString();

    public AdRequest(int spaceId, String query) {
        this.spaceId = spaceId;
        this.query = query;
    }
}
