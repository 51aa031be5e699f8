/*
 * Package name and version name that ApkInfoLoader.getApkInfoDetails returns.
 */
package com.tapsdk.tapad.model.entities;

public class ApkInfoDetails {
    public String packageName;
    public String versionName;
}
