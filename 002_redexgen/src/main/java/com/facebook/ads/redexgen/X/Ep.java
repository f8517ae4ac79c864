/*
 * Describes one table column by position, name and type. A02 joins the name and type with a
 * one-character separator, giving the column definition text that Eq.A00 assembles.
 */
package com.facebook.ads.redexgen.X;

import java.util.Arrays;

public final class Ep {
    public final int A00;
    public final String A01;
    public final String A02;

    public Ep(int position, String name, String type) {
        this.A00 = position;
        this.A01 = name;
        this.A02 = type;
    }

    public final String A02() {
        return A01 + A00(0, 1, 99) + A02;
    }

    //region Decryption
    public static byte[] A03;

    static {
        A01();
    }

    public static void A01() {
        A03 = new byte[]{
                -48,
        };
    }

    /**
     * Subtracts key plus 77 from each byte of A03.
     */
    public static String A00(int start, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A03, start, start + length);
        for (int len = 0; len < bytes.length; len++) {
            bytes[len] = (byte) (bytes[len] - key - 77);
        }
        return new String(bytes);
    }

    //endregion
}
