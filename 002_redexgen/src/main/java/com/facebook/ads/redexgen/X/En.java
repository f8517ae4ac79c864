/*
 * Abstract holder for a request URL and a response callback of type F9, with fields A01, A02 and
 * A04 exposed through final getters. The constructor uses customUrl in place of the default A03
 * when one is given, then appends extraParams.A06() after a one-character separator.
 */
package com.facebook.ads.redexgen.X;

import java.util.Arrays;

public abstract class En {
    public El A01;
    public String A02;
    public String A03 = A00(0, 0, 101);
    public byte[] A04;
    public F9 A00;

    public En(final String customUrl,
              final _7V extraParams,
              final F9 responseCallback) {
        if (customUrl != null) {
            A03 = customUrl;
        }

        // A null extraParams or an empty A06() leaves the URL as chosen above.
        if (extraParams != null && !extraParams.A06().isEmpty()) {
            A03 += A00(0, 1, 34) + extraParams.A06();
        }

        A00 = responseCallback;
    }

    public final F9 A02() {
        return A00;
    }

    public final El A03() {
        return A01;
    }

    public final String A04() {
        return A02;
    }

    public final String A05() {
        return A03;
    }

    public final byte[] A06() {
        return A04;
    }

    //region Decryption
    public static byte[] A05;

    static {
        A01();
    }

    public static void A01() {
        A05 = new byte[]{
                123,
        };
    }

    /**
     * Decodes by XORing each byte of A05 with xorMask and with 0x66.
     */
    public static String A00(int start, int length, final int xorMask) {
        final byte[] bytes = Arrays.copyOfRange(A05, start, start + length);
        for (int len = 0; len < bytes.length; len++) {
            bytes[len] = (byte) (bytes[len] ^ xorMask ^ 0x66);
        }
        return new String(bytes);
    }

    //endregion
}
