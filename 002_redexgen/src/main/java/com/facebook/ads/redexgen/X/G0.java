/*
 * Error callback that G2.A01 creates and G2.A0F passes to Iq.A00. A5N writes the throwable to the
 * Android error log, then reports the code and the wrapped throwable through Kb.A06 with the
 * stored context.
 */
package com.facebook.ads.redexgen.X;

import android.util.Log;

import java.util.Arrays;

public final class G0 implements Fz {
    public static byte[] A01;
    public final Ef A00;

    static {
        A01();
    }

    public G0(final Ef context) {
        this.A00 = context;
    }

    // Decodes a string from the encoded table.
    public static String A00(final int offset, final int length, final int key) {
        final byte[] bytes = Arrays.copyOfRange(A01, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is lowered by key plus 123, wrapping within a byte.
            bytes[i] = (byte) (bytes[i] - key - 123);
        }
        return new String(bytes);
    }

    public static void A01() {
        A01 = new byte[]{3, -1, -2, 50, 33, 38, 34, 43, 32, 34, 11, 34, 49, 52, 44, 47, 40, 79, 94, 77, 95, 84, 75, 95,
                84, 85, 81, 88, 80, 67, 92, 83, 102, 94, 83, 81, 98, 83, 82, 14, 83, 96, 96, 93, 96, 28};
    }

    @Override
    public final void A5N(final int code, final Throwable t) {
        Log.e(A00(0, 17, 66), A00(29, 17, 115), t);
        // The log write comes first, so it happens even if this report throws.
        Kb.A06(this.A00, A00(17, 12, 113), code, new Ke(t));
    }
}
