/*
 * Completion callback for one ad, one response and one flag. A6P stores the response on the ad as
 * A0V. When the flag is set, A6P also calls A0F's A09 and the A0K listener's A68. A6I releases any
 * stored response and reports a CACHE_FAILURE_ERROR with a fixed message to the logger and to the
 * listener.
 */
package com.facebook.ads.redexgen.X;

import com.facebook.ads.internal.protocol.AdErrorType;

import java.util.Arrays;

public final class HM implements _1Z {
    public static byte[] A03;
    public final HX A01;
    public final _1i A00;
    public final boolean A02;

    public HM(HX nativeAdItem, _1i response, boolean z) {
        this.A01 = nativeAdItem;
        this.A00 = response;
        this.A02 = z;
    }

    static {
        A01();
    }

    public static void A01() {
        A03 = new byte[]{10, 37, 45, 48, 41, 40, -28, 56, 51, -28, 40, 51, 59, 50, 48, 51, 37, 40, -28, 37, -28, 49, 41, 40, 45, 37, -14};
    }

    // Decodes an obfuscated string from the byte table
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A03, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] - i3) - 124);
        }
        return new String(copyOfRange);
    }

    @Override // com.facebook.ads.redexgen.X._1Z
    public final void A6P() {
        // The response is stored before any listener runs, so listeners already see it on the ad.
        this.A01.A0V = this.A00;
        if (this.A02 && HX.A0F(this.A01) != null) {
            HX.A0F(this.A01).A09();
        }
        if (HX.A0K(this.A01) != null) {
            // A73 fires only when the ad's A0H equals HI.A04 and A0r is false; the flag does not
            // affect this step.
            if (HX.A0H(this.A01).equals(HI.A04)) {
                if (!HX.A0r(this.A01)) {
                    HX.A0K(this.A01).A73();
                }
            }
            if (this.A02) {
                HX.A0K(this.A01).A68();
            }
        }
    }

    @Override // com.facebook.ads.redexgen.X._1Z
    public final void A6I() {
        // A0U is called on the stored response, which is then cleared, so a second A6I call skips
        // this step.
        if (this.A01.A0V != null) {
            this.A01.A0V.A0U();
            this.A01.A0V = null;
        }
        AdErrorType adErrorType = AdErrorType.CACHE_FAILURE_ERROR;
        String errorMessage = A00(0, 27, 72);
        HX.A0G(this.A01).A08().A2a(K4.A01(HX.A04(this.A01)), adErrorType.getErrorCode(), errorMessage);
        if (HX.A0K(this.A01) != null) {
            // The listener gets an Hr built from the same error type and message that were just
            // logged.
            HX.A0K(this.A01).A6Y(Hr.A02(adErrorType, errorMessage));
        }
    }
}
