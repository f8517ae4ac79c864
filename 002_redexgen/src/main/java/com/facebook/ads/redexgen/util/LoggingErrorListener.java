/*
 * Reports failures of logging requests in debug builds only; in release builds both callbacks do
 * nothing. logException writes the exception to Log.e under AnalyticsLogger's tag with a fixed
 * message.
 */
package com.facebook.ads.redexgen.util;

import android.util.Log;

import com.facebook.ads.internal.api.BuildConfigApi;

import java.util.Arrays;

public final class LoggingErrorListener implements AdResponseListener {
    @Override
    public final void logError(CachedBytes cachedBytes) {
        // A null cachedBytes is ignored, so getMessage is never called on it.
        if (BuildConfigApi.isDebug() && cachedBytes != null) {
            String str = decode(0, 31, 70) + cachedBytes.getMessage();
        }
    }

    @Override
    public final void logException(Exception exception) {
        if (BuildConfigApi.isDebug()) {
            Log.e(AnalyticsLogger.getTag(), decode(31, 24, 118), exception);
        }
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{72, 101, 127, 124, 109, 120, 111, 100, 105, 104, 44, 111, 99, 121,
                98, 120, 105, 126, 127, 34, 44, 94, 105, 127, 124, 99, 98, 127, 105, 54, 44, 127, 93,
                82, 27, 72, 28, 88, 85, 79, 76, 93, 72, 95, 84, 28, 95, 83, 73, 82, 72, 89, 78, 79,
                18};
    }

    public static byte[] stringBytes;
    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            // Each byte is XORed with key ^ 74.
            bytes[index] = (byte) ((key ^ 74) ^ bytes[index]);
        }
        return new String(bytes);
    }

    static {
        initStringBytes();
    }
}
