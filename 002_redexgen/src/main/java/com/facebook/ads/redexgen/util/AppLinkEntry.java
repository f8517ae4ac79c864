/*
 * Holds one app-link target read from JSON: a package, an activity class, a url, a list of
 * fallback urls, a label and a description. fromJson reads each field under a key produced by
 * decryptString from the shared stringBytes table, and the static block fills that table before
 * any static method can run. DeepLinkAction builds these entries with fromJson and reads only the
 * package, class and url through the getters.
 */
package com.facebook.ads.redexgen.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppLinkEntry {
    /**
     * Byte table that decryptString slices; initStringBytes sets it once during class
     * initialisation.
     */
    public static byte[] stringBytes;

    public final String packageName;
    public final String className;
    public final String url;
    public final List<String> fallbackUrls;
    public final String label;
    public final String description;

    static {
        initStringBytes();
    }

    public AppLinkEntry(
            final String packageName,
            final String className,
            final String url,
            final List<String> fallbackUrls,
            final String label,
            final String description) {
        this.packageName = packageName;
        this.className = className;
        this.url = url;
        this.fallbackUrls = fallbackUrls;
        this.label = label;
        this.description = description;
    }

    /**
     * Returns null only for a null object. With org.json's opt getters, a missing key yields an
     * empty string and a missing fallback array yields an empty list, so every field of a returned
     * entry is non-null.
     */
    public static AppLinkEntry fromJson(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        final String packageName = jsonObject.optString(decryptString(40, 7, 85));
        final String className = jsonObject.optString(decryptString(21, 7, 57));
        final String url = jsonObject.optString(decryptString(0, 11, 97));
        final JSONArray fallbackUrlsJson = jsonObject.optJSONArray(decryptString(47, 10, 14));
        final List<String> fallbackUrls = new ArrayList<>();
        if (fallbackUrlsJson != null) {
            for (int i = 0; i < fallbackUrlsJson.length(); i++) {
                final String fallbackUrl = fallbackUrlsJson.optString(i);
                fallbackUrls.add(fallbackUrl);
            }
        }
        final String label = jsonObject.optString(decryptString(11, 10, 88));
        final String description = jsonObject.optString(decryptString(28, 12, 33));

        return new AppLinkEntry(packageName, className, url, fallbackUrls, label, description);
    }

    /**
     * Copies the length bytes starting at offset, XORs each one with both key and 0x5c, and builds
     * a String with the platform default charset. The result depends only on the three arguments
     * and the table, and offset must not exceed the table length.
     */
    public static String decryptString(int offset, int length, int key) {
        final byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x5c);
        }
        return new String(bytes);
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{92, 77, 77, 78, 84, 73, 88, 98, 72, 79, 81, 105, 101, 118, 111, 97, 112, 91, 113, 118, 109, 4,
                21, 21, 22, 12, 17, 0, 27, 28, 17, 17, 31, 28, 30, 22, 34, 8, 15, 17, 121, 104, 106, 98, 104, 110, 108,
                57, 55, 43, 13, 58, 51, 33, 58, 55, 33};
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getClassName() {
        return this.className;
    }

    public final String getPackageName() {
        return this.packageName;
    }
}
