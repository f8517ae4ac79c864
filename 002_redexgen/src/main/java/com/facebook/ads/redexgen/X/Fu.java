/*
 * Runs a deferred step of the sequence that G2.A0H starts; A0H posts an instance to the KJ.A07
 * executor. A05 calls GI, then calls GT with the bundle wrapper unless the flag returned by G2.A03
 * is set. Failures in those calls go to Kb.A0F and are swallowed, so G2.A0E still runs. A non-null
 * listener then receives a successful G1 result, delivered through G2.A06.
 */
package com.facebook.ads.redexgen.X;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.internal.settings.MultithreadedBundleWrapper;

import java.util.Arrays;

public final class Fu extends _1g {
    public static byte[] A03;
    public final Ef A01;
    public final MultithreadedBundleWrapper A02;
    public final AudienceNetworkAds.InitListener A00;

    static {
        A01();
    }

    public Fu(final Ef context, final MultithreadedBundleWrapper bundleWrapper, final AudienceNetworkAds.InitListener listener) {
        this.A01 = context;
        this.A02 = bundleWrapper;
        this.A00 = listener;
    }

    // Decodes a string from the encoded table.
    public static String A00(final int offset, final int length, final int key) {
        // Each byte is XORed with key and 0x3e; the range must fit inside A03.
        final byte[] bytes = Arrays.copyOfRange(A03, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x3e);
        }
        return new String(bytes);
    }

    public static void A01() {
        A03 = new byte[]{44, 27, 20, 95, 12, 10, 28, 28, 26, 12, 12, 25, 10, 19, 19, 6, 95, 22, 17, 22, 11, 22, 30, 19,
                22, 5, 26, 27, 94};
    }

    @Override
    public final void A05() {
        try {
            GI.A01().A09(this.A01);
            if (!G2.A03().get()) {
                GT.A03(this.A01, this.A02);
            }
        } catch (Throwable t) {
            Kb.A0F(t);
        }
        G2.A0E(this.A01);
        // The listener is optional here, since A0H passes its nullable argument through unchanged.
        if (this.A00 != null) {
            G2.A06(this.A00, new G1(true, A00(0, 29, 65)));
        }
    }
}
