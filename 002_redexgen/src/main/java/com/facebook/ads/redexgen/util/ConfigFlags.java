/*
 * Reads configuration values from the shared SettingsStore singleton, with each key held as a
 * slice of one static byte table and rebuilt by decode on every call. The static block fills the
 * table when the class loads, so decode can run from any accessor. Each accessor passes its own
 * fallback: -1 for the two long values, true for isFeatureEnabled and false for the other boolean
 * flags.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;

import java.util.Arrays;

public final class ConfigFlags {
    /**
     * Shared by every key lookup and filled only by initEncodedBytes, so it must not be reassigned
     * or edited once the class has loaded.
     */
    public static byte[] encodedBytes;

    static {
        initEncodedBytes();
    }

    public static long getSessionTimeout(Context context) {
        return SettingsStore.getInstance(context).getLong(decode(0, 25, 59), -1L);
    }

    public static long getCacheExpiry(Context context) {
        return SettingsStore.getInstance(context).getLong(decode(76, 31, 29), -1L);
    }

    // Decodes a string stored as a slice of the byte table.
    public static String decode(int i, int i2, int i3) {
        // The slice runs from i for i2 bytes, so decode(0, 25, 59) reads indices 0 to 24 and
        // decode(123, 39, 76) reaches the last index, 161.
        byte[] copyOfRange = Arrays.copyOfRange(encodedBytes, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            // Each byte is XORed with both the key argument and the constant, so one table serves
            // many keys with different key arguments.
            copyOfRange[i4] = (byte) (copyOfRange[i4] ^ i3 ^ 63);
        }
        return new String(copyOfRange);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{101, 96, 106, 115, 91, 109, 96, 98, 101, 91, 118, 97, 98, 118, 97, 119, 108, 91, 112, 109, 105, 97, 91, 105, 119, 81, 84, 94, 71, 111, 83, 95, 94, 86, 89, 87, 111, 67, 85, 94, 84, 111, 86, 82, 92, 95, 87, 89, 94, 111, 81, 67, 89, 84, 56, 61, 55, 46, 6, 44, 42, 60, 6, 63, 59, 109, 56, 6, 48, 61, 6, 63, 48, 43, 42, 45, 67, 70, 76, 85, 125, 87, 81, 71, 80, 125, 67, 69, 71, 76, 86, 125, 80, 71, 68, 80, 71, 81, 74, 125, 86, 75, 79, 71, 125, 79, 81, 90, 95, 85, 76, 100, 78, 72, 94, 100, 93, 89, 15, 90, 100, 82, 95, 18, 23, 29, 4, 44, 0, 27, 28, 6, 31, 23, 44, 0, 22, 29, 23, 44, 18, 3, 3, 44, 26, 29, 21, 28, 44, 26, 29, 44, 6, 0, 22, 1, 44, 18, 20, 22, 29, 7};
    }

    public static boolean isFeatureEnabled(Context context) {
        // Unlike the other flags, this one defaults to enabled when the setting is absent.
        return SettingsStore.getInstance(context).getBoolean(decode(123, 39, 76), true);
    }

    public static boolean isFeatureDisabled(Context context) {
        return SettingsStore.getInstance(context).getBoolean(decode(25, 29, 15), false);
    }

    public static boolean isExtraOptionEnabled(Context context) {
        return SettingsStore.getInstance(context).getBoolean(decode(107, 16, 4), false);
    }

    public static boolean isAlternateOptionEnabled(Context context) {
        return SettingsStore.getInstance(context).getBoolean(decode(54, 22, 102), false);
    }
}
