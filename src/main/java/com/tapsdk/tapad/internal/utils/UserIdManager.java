/*
 * Enum singleton holding one volatile user id, which is null until setUserId is called.
 */
package com.tapsdk.tapad.internal.utils;

public enum UserIdManager {
    INSTANCE;

    private volatile String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
