/*
 * Encrypts a string with a key string taken from the tail of a delimited input and returns the
 * ciphertext as Base64. encryptWithEmbeddedIv extracts the last part and checks its length, then
 * hands it to encrypt, which uses it both as the key bytes and, folded in half by xorBytes, as the
 * IV. All messages and algorithm names come from decode, which reads the table that the static
 * initializer fills.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.File;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil {
    public static byte[] encodedStrings;

    static {
        initStrings();
    }

    /**
     * Copies the slice from offset to offset+length and XORs every byte with key and a fixed mask.
     * The slice must lie inside the table, and the result is built in the platform default
     * charset.
     */
    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x39);
        }
        return new String(bytes);
    }

    @SuppressLint({"CatchGeneralException", "BadMethodUse-java.lang.String.length"})
    public static String encryptWithEmbeddedIv(String seed, String input) {
        try {
            // The IV is the last part of the input.
            String[] parts = input.split(decode(68, 2, 126));
            // split drops trailing empty strings, so an input made only of separators gives an
            // empty array and ends up here.
            if (parts == null || parts.length == 0) {
                throw new IllegalArgumentException(decode(0, 18, 4));
            }

            String iv = parts[parts.length - 1];
            if (iv.length() != 16) {
                throw new InvalidParameterSpecException(decode(18, 14, 110));
            }

            return encrypt(seed, iv);
        } catch (Throwable t) {
            // Any failure, including one thrown by encrypt, is logged, and a fixed decoded
            // fallback string is returned instead of an exception.
            AdLogger.logError(t);
            return decode(70, 2, 57);
        }
    }

    @SuppressLint({"TrulyRandom", "BadMethodUse-java.lang.String.length"})
    public static String encrypt(String seed, String iv) throws Throwable {
        if (seed == null || seed.isEmpty() || iv == null || iv.isEmpty()) {
            throw new IllegalArgumentException(decode(47, 13, 89));
        }

        // The first argument is the plaintext and the second is the key, whatever their names
        // suggest.
        String data = seed;
        String key = iv;

        int keyLength = key.length();
        int start = 0;

        Cipher cipher = Cipher.getInstance(decode(60, 8, 3) + File.separatorChar + decode(32, 3, 85)
                + File.separatorChar + decode(35, 12, 92));
        SecretKeySpec secureKeySpecification = new SecretKeySpec(key.getBytes(), decode(60, 8, 3));

        // The IV bytes are the first half of the key's bytes XORed with the second half. With a
        // 16-character ASCII key, that combines 8 pairs of bytes. An odd key length, such as 5,
        // gives halves of 2 and 3 characters, and xorBytes throws.
        byte[] ivBytes = xorBytes(
                key.substring(start, keyLength / 2).getBytes(),
                key.substring(keyLength / 2, keyLength).getBytes());
        IvParameterSpec iv2 = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, secureKeySpecification, iv2);

        byte[] encodedBytes = cipher.doFinal(data.getBytes());
        return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{115, 72, 81, 81, 29, 127, 121, 29, 110, 88, 78, 78, 84, 82, 83, 29, 116, 89, 30,
                57, 33, 54, 59, 62, 51, 119, 27, 50, 57, 48, 35, 63, 47, 46, 47, 53, 46, 38, 54, 80, 53, 4, 1, 1, 12,
                11, 2, 41, 14, 22, 1, 12, 9, 4, 64, 41, 14, 16, 21, 20, 120, 86, 85, 77, 92, 83, 73, 82, 27, 59, 123,
                125, 86, 113, 105, 126, 115, 118, 123, 63, 86, 73};
    }

    /*
     * XORs two byte arrays of equal length.
     */
    public static byte[] xorBytes(byte[] keyBytes, byte[] ivBytes) throws NullPointerException {
        // Mismatched lengths end in a NullPointerException just as null arrays do, so callers must
        // pass halves of equal length.
        if (keyBytes != null && ivBytes != null && keyBytes.length == ivBytes.length) {
            byte[] result = new byte[keyBytes.length];

            for (int i = 0; i < keyBytes.length; i++) {
                result[i] = (byte) (keyBytes[i] ^ ivBytes[i]);
            }

            return result;
        } else {
            throw new NullPointerException(decode(72, 10, 38));
        }
    }
}
