/*
 * Maps the device's active network to a NetworkType using ConnectivityManager. Without the
 * permission named by the decoded string it returns UNKNOWN, and when there is no active or
 * connected network it returns NONE. A mobile connection is graded by its subtype, and every other
 * connection type counts as WIFI.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;

public final class NetworkTypeDetector {
    public static byte[] encodedStrings;

    static {
        initStrings();
    }

    public static NetworkType getNetworkType(Context context) {
        // checkCallingOrSelfPermission returns 0 (PERMISSION_GRANTED) only when the permission is
        // granted, so any other value returns UNKNOWN before the system service is touched.
        if (context.checkCallingOrSelfPermission(decode(12, 39, 3)) != 0) {
            return NetworkType.UNKNOWN;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(decode(0, 12, 40));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return NetworkType.NONE;
        }
        // A network that is not connected maps to NONE.
        if (!networkInfo.isConnected()) {
            return NetworkType.NONE;
        }
        // Type 0 is ConnectivityManager.TYPE_MOBILE, and the subtype codes follow
        // TelephonyManager's network-type constants. Only 13 maps to 4G, and unlisted codes map to
        // UNKNOWN.
        if (networkInfo.getType() == 0) {
            switch (networkInfo.getSubtype()) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                    return NetworkType.MOBILE_2G;
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                    return NetworkType.MOBILE_3G;
                case 13:
                    return NetworkType.MOBILE_4G;
                default:
                    return NetworkType.UNKNOWN;
            }
        }
        // Any connected non-mobile type ends up here, not only Wi-Fi.
        return NetworkType.WIFI;
    }

    // Decodes a slice of the encoded string table.
    public static String decode(int i, int i2, int i3) {
        byte[] bArr = Arrays.copyOfRange(encodedStrings, i, i + i2);
        for (int i4 = 0; i4 < bArr.length; i4++) {
            bArr[i4] = (byte) (bArr[i4] - i3 - 121);
        }
        return new String(bArr);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{4, 16, 15, 15, 6, 4, 21, 10, 23, 10, 21, 26, -35, -22, -32, -18, -21, -27, -32, -86,
                -20, -31, -18, -23, -27, -17, -17, -27, -21, -22, -86, -67, -65, -65, -63, -49, -49, -37, -54, -63,
                -48, -45, -53, -50, -57, -37, -49, -48, -67, -48, -63};
    }
}
