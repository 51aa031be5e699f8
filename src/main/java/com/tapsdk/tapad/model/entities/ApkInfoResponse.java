/*
 * Wraps a single ApkInfoDetails in one public field.
 */
package com.tapsdk.tapad.model.entities;

public class ApkInfoResponse {
    public ApkInfoDetails apkInfoDetails;
}
