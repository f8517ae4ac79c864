/*
 * Time helpers: reading the current clock, measuring elapsed time from a start stamp where -1
 * means no value, and formatting seconds with the US locale.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public final class TimeUtils {
    public static byte[] encodedStrings;
    @VisibleForTesting
    public static final TimeSource TIME_SOURCE = null;

    static {
        initStrings();
    }

    public static String toDecimalString(long j) {
        return Long.toString(j);
    }

    public static long now() {
        // TIME_SOURCE is final and null, so this returns System.currentTimeMillis().
        return TIME_SOURCE != null ? TIME_SOURCE.currentTimeMillis() : System.currentTimeMillis();
    }

    @Deprecated
    public static String formatMillisAsSeconds(long j) {
        // Milliseconds become fractional seconds, so 1500 gives 1.5.
        return formatSeconds(j / 1000.0d);
    }

    public static String formatSeconds(double d) {
        try {
            // Locale.US keeps the same decimal point on every device. If formatting fails, the
            // error is logged and a fixed decoded fallback is returned.
            return String.format(Locale.US, decode(18, 4, 88), Double.valueOf(d));
        } catch (Exception e) {
            Log.e(TimeUtils.class.getSimpleName(), decode(0, 18, 43), e);
            return decode(22, 5, 7);
        }
    }

    public static long elapsedMillis(long j) {
        // An input of -1 returns -1; otherwise a start of 1000 with the clock at 1250 gives 250.
        // This reads the system clock directly, not now().
        return j != -1 ? System.currentTimeMillis() - j : -1;
    }

    // Decodes a slice of the encoded string table.
    public static String decode(int i, int i2, int i3) {
        byte[] bArr = Arrays.copyOfRange(encodedStrings, i, i + i2);
        for (int i4 = 0; i4 < bArr.length; i4++) {
            bArr[i4] = (byte) (bArr[i4] - i3 - 22);
        }
        return new String(bArr);
    }

    public static String formatElapsedMillis(long j) {
        return String.valueOf(elapsedMillis(j));
    }

    public static void initStrings() {
        encodedStrings = new byte[]{-124, -94, -81, 104, -75, 97, -89, -80, -77, -82, -94, -75, 97, -75, -86, -82, -90,
                111, -109, -100, -95, -44, 78, 75, 79, 80, 81};
    }
}
