/*
 * Encrypts bytes into Base64 text and decrypts such text back, both through one private helper
 * that builds the cipher from a string key. The key's UTF-8 byte length selects AES-128, AES-192
 * or AES-256; any other length fails in init with InvalidKeyException. Decrypting with a different
 * key than the one used to encrypt normally ends in BadPaddingException, which callers receive as
 * a checked exception.
 */
package com.tapsdk.tapad.internal.crypto.cipher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key's UTF-8 bytes (16, 24 or 32) as key and their first 16 as IV;
 * the cipher text is Base64 without line breaks.
 */
public class CipherUtils {
    public static String encrypt(byte[] data, String key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data), Base64.NO_WRAP);
    }

    public static byte[] decrypt(String data, String key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
    }

    private static Cipher cipher(int mode, String key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Arrays.copyOf takes exactly 16 bytes, the AES block size that CBC requires for its IV,
        // whatever the key length.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return cipher;
    }
}
