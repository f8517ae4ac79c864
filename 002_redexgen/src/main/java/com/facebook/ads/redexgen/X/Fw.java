/*
 * Delivers an initialization result to a listener as a task. G2.A05 posts an instance to the
 * K7.A01 executor, and A05 logs three strings through I5.A05 before calling onInitialized with the
 * stored result.
 */
package com.facebook.ads.redexgen.X;

import com.facebook.ads.AudienceNetworkAds;

import java.util.Arrays;

public final class Fw extends _1g {
    public static byte[] A02;
    public final AudienceNetworkAds.InitListener A00;
    public final AudienceNetworkAds.InitResult A01;

    static {
        A01();
    }

    public Fw(final AudienceNetworkAds.InitListener listener, final AudienceNetworkAds.InitResult result) {
        this.A00 = listener;
        this.A01 = result;
    }

    // Decodes a string from the encoded table.
    public static String A00(final int offset, final int length, final int key) {
        final byte[] bytes = Arrays.copyOfRange(A02, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is lowered by key plus 2, wrapping within a byte.
            bytes[i] = (byte) (bytes[i] - key - 2);
        }
        return new String(bytes);
    }

    public static void A01() {
        A02 = new byte[]{-122, -119, -126, 103, 117, 122, 121, -114, 127, -122, 91, -92, -87, -92, -81, -92, -100, -89,
                -92, -75, -100, -81, -92, -86, -87, 91, -98, -86, -88, -85, -89, -96, -81, -96, 114, -96, 109, -98, 110,
                -95, 110, 108};
    }

    @Override
    public final void A05() {
        I5.A05(A00(0, 7, 18), A00(7, 27, 57), A00(34, 8, 57));
        // The listener is not null-checked here; Fu and G2.A0H construct this task only after
        // checking it.
        this.A00.onInitialized(this.A01);
    }
}
