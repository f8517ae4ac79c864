/*
 * Builds the endpoint URLs the SDK calls. A00, A01, A03 and A04 each use a built-in decoded URL
 * when AdInternalSettings.getUrlPrefix() is empty. Otherwise they format a decoded pattern with
 * the prefix under Locale.US. A03 and A04 also insert a placement id taken from Gc through A05.
 * Every string comes from the A00 byte table, which A06 fills when the class initializes.
 */
package com.facebook.ads.redexgen.X;

import android.text.TextUtils;

import com.facebook.ads.internal.settings.AdInternalSettings;

import java.util.Arrays;
import java.util.Locale;

public final class IW {
    public static byte[] A00;

    static {
        // Fills the table before any method decodes from it.
        A06();
    }

    /**
     * IQ calls this once per controller in its constructor.
     */
    public static String A00() {
        String overrideUrl = AdInternalSettings.getUrlPrefix();
        // Locale.US keeps String.format from applying locale-specific formatting to the prefix.
        return TextUtils.isEmpty(overrideUrl) ? A02(41, 45, 97) : String.format(Locale.US, A02(205, 48, 79), overrideUrl);
    }

    public static String A01() {
        String overrideUrl = AdInternalSettings.getUrlPrefix();
        return TextUtils.isEmpty(overrideUrl) ? A02(158, 47, 29) : String.format(Locale.US, A02(293, 50, 22), overrideUrl);
    }

    // Decodes a slice of A00 with the given key.
    public static String A02(int start, int length, int decryptionKey) {
        // A range past the table end throws or pads with zero bytes, so the offsets and lengths
        // must stay within the table.
        byte[] bytes = Arrays.copyOfRange(A00, start, start + length);
        for (int i = 0; i < bytes.length; ++i) {
            // Subtracts the key and then 98 from each byte, with byte wraparound.
            bytes[i] -= decryptionKey;
            bytes[i] -= 98;
        }
        return new String(bytes);
    }


    public static String A03(Eb context) {
        String overrideUrl = AdInternalSettings.getUrlPrefix();
        String baseURL = TextUtils.isEmpty(overrideUrl) ? A02(86, 38, 28) : String.format(Locale.US, A02(0, 41, 45), overrideUrl);
        // The base URL is chosen first, and then A05 replaces the placeholder with the Gc.A0K
        // value.
        return A05(baseURL, Gc.A0K(context));
    }

    public static String A04(Eb context) {
        String overrideUrl = AdInternalSettings.getUrlPrefix();
        String baseURL = TextUtils.isEmpty(overrideUrl) ? A02(124, 34, 22) : String.format(Locale.US, A02(253, 37, 118), overrideUrl);
        // Same as A03, but with different slices and the Gc.A0L value.
        return A05(baseURL, Gc.A0L(context));
    }

    public static String A05(String endpoint, String placementId) {
        // String.replace substitutes every occurrence of the decoded token. An empty or null id
        // returns the endpoint unchanged.
        return !TextUtils.isEmpty(placementId) ? endpoint.replace(A02(290, 3, 104), placementId) : endpoint;
    }

    public static void A06() {
        A00 = new byte[]{-9, 3, 3, -1, 2, -55, -66, -66, 6, 6, 6, -67, -76, 2, -67, -11, -16, -14, -12, -15, -2, -2,
                -6, -67, -14, -2, -4, -66, -16, -13, -3, 6, -18, -5, -2, -10, -10, -8, -3, -10, -66, 43, 55, 55, 51,
                54, -3, -14, -14, 42, 53, 36, 51, 43, -15, 41, 36, 38, 40, 37, 50, 50, 46, -15, 38, 50, 48, -14, 49, 40,
                55, 58, 50, 53, 46, 34, 36, 39, 54, 34, 38, 50, 48, 48, 50, 49, -26, -14, -14, -18, -15, -72, -83, -83,
                -11, -11, -11, -84, -28, -33, -31, -29, -32, -19, -19, -23, -84, -31, -19, -21, -83, -33, -30, -20, -11,
                -35, -22, -19, -27, -27, -25, -20, -27, -83, -32, -20, -20, -24, -21, -78, -89, -89, -17, -17, -17, -90,
                -34, -39, -37, -35, -38, -25, -25, -29, -90, -37, -25, -27, -89, -39, -36, -26, -17, -41, -21, -15, -26,
                -37, -25, -13, -13, -17, -14, -71, -82, -82, -26, -15, -32, -17, -25, -83, -27, -32, -30, -28, -31, -18,
                -18, -22, -83, -30, -18, -20, -82, -75, -72, -78, -72, -76, -78, -72, -77, -81, -72, -72, -74, -72, -81,
                -80, -82, -31, -12, -26, -14, 25, 37, 37, 33, 36, -21, -32, -32, 24, 35, 18, 33, 25, -33, -42, 36, -33,
                23, 18, 20, 22, 19, 32, 32, 28, -33, 20, 32, 30, -32, 31, 22, 37, 40, 32, 35, 28, 16, 18, 21, 36, 16,
                20, 32, 30, 30, 32, 31, 64, 76, 76, 72, 75, 18, 7, 7, 79, 79, 79, 6, -3, 75, 6, 62, 57, 59, 61, 58, 71,
                71, 67, 6, 59, 71, 69, 7, 57, 60, 70, 79, 55, 75, 81, 70, 59, 65, 65, 65, -32, -20, -20, -24, -21, -78,
                -89, -89, -33, -22, -39, -24, -32, -90, -99, -21, -90, -34, -39, -37, -35, -38, -25, -25, -29, -90, -37,
                -25, -27, -89, -82, -79, -85, -79, -83, -85, -79, -84, -88, -79, -79, -81, -79, -88, -87, -89, -38,
                -19, -33, -21};
    }
}
