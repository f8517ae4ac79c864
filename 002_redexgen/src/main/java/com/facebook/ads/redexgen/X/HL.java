/*
 * Handles load callbacks for one native ad item, HX. A0A hands the response to HX.A0f with true
 * and, if the ad has an A0K listener, attaches an HK listener to every HX in the response's A0T
 * list. A0C and A0F forward to A0K and A0F when they exist. A0G logs the error before notifying
 * A0K. A0D always throws IllegalStateException.
 */
package com.facebook.ads.redexgen.X;

import java.util.Arrays;
import java.util.Iterator;

public final class HL extends _1G {
    public static byte[] A01;
    public final HX A00;

    public HL(HX nativeAdItem) {
        this.A00 = nativeAdItem;
    }

    @Override
    public final void A0A(_1i response) {
        HX.A0f(this.A00, response, true);
        // The per-item listeners are attached only when both the ad listener and the item list are
        // non-null.
        if (HX.A0K(this.A00) != null && response.A0T() != null) {
            HK listener = new HK(this);
            Iterator it = response.A0T().iterator();
            while (it.hasNext()) {
                HX.A0g((HX) it.next(), listener);
            }
        }
    }

    @Override
    public final void A0C() {
        if (HX.A0K(this.A00) != null) {
            HX.A0K(this.A00).A65();
        }
    }

    @Override
    public final void A0D() {
        throw new IllegalStateException(A00(0, 41, 7));
    }

    @Override
    public final void A0F(_1F source) {
        if (HX.A0F(this.A00) != null) {
            HX.A0F(this.A00).A0A();
        }
    }

    @Override
    public final void A0G(Hr error) {
        // The error code and message are logged through the ad's A0v().A08() reporter even when no
        // A0K listener is set.
        this.A00.A0v().A08().A2a(K4.A01(HX.A04(this.A00)), error.A04().getErrorCode(), error.A05());
        if (HX.A0K(this.A00) != null) {
            HX.A0K(this.A00).A6Y(error);
        }
    }

    // Decodes an obfuscated string from the byte table
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A01, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] ^ i3) ^ 31);
        }
        return new String(copyOfRange);
    }

    static {
        A01();
    }

    public static void A01() {
        A01 = new byte[]{86, 121, 108, 113, 110, 125, 56, 121, 124, 107, 56, 117, 121, 118, 121, 127, 125, 106, 56, 108, 112, 125, 113, 106, 56, 119, 111, 118, 56, 113, 117, 104, 106, 125, 107, 107, 113, 119, 118, 107, 54};
    }
}
