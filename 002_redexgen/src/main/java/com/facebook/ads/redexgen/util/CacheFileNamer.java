/*
 * Builds a cache file name from a URL. The name is the UrlHashes hash of the whole URL, followed
 * by a decoded separator and the extension when getExtension finds a short one.
 */
package com.facebook.ads.redexgen.util;

import android.text.TextUtils;

import java.util.Arrays;

public final class CacheFileNamer {
    public static byte[] encodedStrings;

    static {
        initStrings();
    }

    // Strings are stored encoded and decoded on demand.
    public static String decodeString(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // The byte cast wraps the subtraction, so any key still yields a byte.
            bytes[i] = (byte) (bytes[i] - key - 97);
        }
        return new String(bytes);
    }

    private String getExtension(String fileName) {
        String extension;
        int ei = fileName.lastIndexOf(46);
        int si = fileName.lastIndexOf(47);
        // Only an extension of at most four characters after the last path separator is kept.
        if (ei != -1 && ei > si && ei + 2 + 4 > fileName.length()) {
            extension = fileName.substring(ei + 1, fileName.length());
        } else {
            extension = decodeString(0, 0, 35);
        }
        return extension;
    }

    public static void initStrings() {
        encodedStrings = new byte[]{-113};
    }

    public final String getFileName(String url) {
        String extension = getExtension(url);
        String hash = UrlHashes.hash(url);
        // The separator and extension are appended only when TextUtils.isEmpty reports a non-empty
        // extension.
        return !TextUtils.isEmpty(extension) ? hash + decodeString(0, 1, 0) + extension : hash;
    }
}
