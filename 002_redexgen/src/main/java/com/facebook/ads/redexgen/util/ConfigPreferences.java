/*
 * Wraps one SharedPreferences file and maps a stored id string and an AdIdInfo record to fixed
 * keys. AdIdCache reads both at the start of each refresh and writes them back after a successful
 * lookup or provider query. Writes go through apply, so they reach disk asynchronously.
 */
package com.facebook.ads.redexgen.util;

import android.content.SharedPreferences;

import com.facebook.ads.internal.util.process.ProcessUtils;

import java.util.Arrays;

public final class ConfigPreferences {
    public SharedPreferences prefs;

    public ConfigPreferences(final AppContext context) {
        // Mode 0 is the value of Context.MODE_PRIVATE; the name passes through
        // ProcessUtils.getProcessSpecificName before the file is opened.
        this.prefs =
                context.getSharedPreferences(
                        ProcessUtils.getProcessSpecificName(decodeString(13, 21, 70), context), 0);
    }

    public String loadStoredValue() {
        return prefs.getString(decodeString(0, 13, 84), decodeString(0 ,0, 105));
    }

    public void saveStoredValue(final String storedValue) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(decodeString(0, 13, 84), storedValue);
        editor.apply();
    }

    public AdIdInfo loadAdIdInfo() {
        AdIdInfo adIdInfo = null;
        // Only the presence of the id key matters here; a record saved without the other two keys
        // reads back with limit tracking false and a timestamp of -1, which AdIdCache treats as
        // stale.
        if (prefs.contains(decodeString(56, 13, 24))) {
            adIdInfo = new AdIdInfo(
                    prefs.getString(decodeString(56, 13, 24), decodeString(0, 0, 105)),
                    prefs.getBoolean(decodeString(34, 15, 49), false),
                    AdIdSource.PREFS,
                    prefs.getLong(decodeString(49, 7, 96), -1L));
        } else {
            // Returns an empty record instead of null when nothing was saved, so callers need no
            // null check.
            adIdInfo = AdIdInfo.empty();
        }
        return adIdInfo;
    }

    public void saveAdIdInfo(final AdIdInfo adIdInfo) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(decodeString(56, 13, 24), adIdInfo.getAdId());
        editor.putBoolean(decodeString(34, 15, 49), adIdInfo.isLimitAdTrackingEnabled());
        // All three keys go through one editor, so a single apply commits them together.
        editor.putLong(decodeString(49, 7, 96), adIdInfo.getLastUpdated());
        editor.apply();
    }

    static {
        initEncodedBytes();
    }

    public static byte[] encodedBytes;

    public static void initEncodedBytes() {
        encodedBytes = new byte[] {25, 44, 44, 42, 33, 26, 45, 44, 33, 39, 38, 1, 28, 13, 25, 23, -40, 16, 11, 13, 15, 12, 25, 25, 21, -40, 11, 14, 29, -40, 19, 14, 16, 11, 1, -2, 2, -2, 9, -42, -7, -23, 7, -10, -8, 0, -2, 3, -4, 39, 37, 39, 44, 41, 24, 23, -35, -32, -14, -31, -18, -16, -27, -17, -27, -22, -29, -59, -32,};
    }

    public static String decodeString(final int start, final int len, final int key) {
        byte[] decodedText = Arrays.copyOfRange(ConfigPreferences.encodedBytes, start, start + len);
        // Subtracts key + 100 from every byte, wrapping within the signed byte range.
        for (int idx = 0; idx < decodedText.length; ++idx) decodedText[idx] -= key + 100;
        return new String(decodedText);
    }
}
