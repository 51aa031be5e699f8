/*
 * Computes MD5 and writes each digest byte as two lower-case hex digits, giving 32 characters.
 * Every Java platform must support MD5, so the NoSuchAlgorithmException branch is only wrapped in
 * IllegalStateException.
 */
package com.tapsdk.tapad.internal.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
