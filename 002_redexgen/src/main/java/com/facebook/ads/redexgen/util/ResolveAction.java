/*
 * Passes the action uri to the ad session for resolution, together with the ad uri, the extras,
 * one query parameter and a launch mode parsed from another; unlike the other actions it extends
 * BaseAction and overrides dispatch.
 */
package com.facebook.ads.redexgen.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * Action for passing the URI to the application for resolution.
 */
public final class ResolveAction extends BaseAction {
    public static byte[] stringBytes;

    public static final String TAG;

    public final Uri uri;
    public final Map<String, String> extras;

    static {
        initStringBytes();
        TAG = ResolveAction.class.getSimpleName();
    }

    public ResolveAction(
            AdContext adContext,
            AdSession2 adSession,
            String adUri,
            Uri uri,
            Map<String, String> extras) {
        super(
                adContext,
                adSession,
                adUri);
        this.uri = uri;
        this.extras = extras;
    }

    /**
     * Slices stringBytes like the other actions, with 0x37 as the fixed XOR constant.
     */
    public static String decryptString(int offset, int length, int key) {
        final byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x37);
        }
        return new String(bytes);
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{28, 17, 24, 13, 112, 114, 105, 111, 114, 105, 116, 121};
    }

    @Override
    public final void dispatch() {
        final LaunchMode launchMode =
                getLaunchMode(this.uri.getQueryParameter(decryptString(4, 8, 55)));
        super.adSession.resolve(super.adUri, this.extras, this.uri.getQueryParameter(decryptString(0, 4, 95)), launchMode);
    }

    /**
     * Treats the value as an index into LaunchMode.values(). A missing value is skipped, and a
     * non-numeric, negative or too large one throws, so each of these yields DEFAULT. Example: "1"
     * gives values()[1], while "abc" throws NumberFormatException and gives DEFAULT.
     */
    private static LaunchMode getLaunchMode(final String launchModeValue) {
        try {
            if (!TextUtils.isEmpty(launchModeValue)) {
                return LaunchMode.values()[Integer.valueOf(launchModeValue)];
            }
        } catch (final Exception e) {
            // Ignore and just default to LaunchMode.DEFAULT.
        }
        return LaunchMode.DEFAULT;
    }
}
