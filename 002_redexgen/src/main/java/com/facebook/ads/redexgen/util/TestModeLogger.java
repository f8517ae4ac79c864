/*
 * Builds a test-mode notice from a placement id and a decoded suffix, only when AdInternalSettings
 * reports test mode for the context.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;

import com.facebook.ads.internal.settings.AdInternalSettings;

import java.util.Arrays;

public final class TestModeLogger {
    /**
     * In test mode, builds a notice for the given placement; the result is not used.
     *
     * @param context     The app's context
     * @param placementId The current placementId
     */
    public static void logIfTestMode(Context context, String placementId){
        if(AdInternalSettings.isTestMode(context)){
            // String concatenation turns a null placementId into the text "null" rather than
            // throwing.
            String message = placementId + decodeString(0, 30, 110);
        }
    }

    public static byte[] encodedStrings;

    static {
        initEncodedStrings();
    }

    public static String decodeString(int start, int length, int key) {
        byte[] data = Arrays.copyOfRange(encodedStrings, start, start + length);
        int i = 0;
        while (true) {
            int state = data.length > i ? 3 : 4;
            switch (state) {
                case 3:
                    // XORs with key^29, so key 110 XORs each byte with 115.
                    data[i] = (byte) (data[i] ^ key ^ 29);
                    i++;
                    continue;
                case 4:
                    return new String(data);
                default:
            }
        }
    }

    public static void initEncodedStrings() {
        encodedStrings = new byte[]{
                83, 91, 23, 26, 0, 3, 31, 18, 10, 22, 23, 83, 21, 28, 1, 83, 7, 22, 0, 7, 83, 18, 23, 0, 83, 28, 29, 31, 10, 90
        };
    }
}
