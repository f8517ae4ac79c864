/*
 * Reading of kind E8.A03 that wraps a Bk and defers to it: its size comes from Bk.A8O, equality
 * from Bk.A5B, and JSON content from Bk.A8R. The type parameter T is not used by any member.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Dt<T> extends Dr<Bk> {
    public static byte[] A00;

    public Dt(long timestamp, @Nullable E7 holder, Bk bk) {
        super(timestamp, holder, bk, E8.A03);
    }

    @Override
    public final int A06() {
        // A null Bk makes this call throw NullPointerException. Dr.A05 catches that and falls back
        // to the base size.
        return A07().A8O();
    }

    @Override
    public final boolean A0A(Dr<Bk> another) {
        // A5B runs only when both values exist. Two null values count as equal, while one null and
        // one present count as unequal.
        if (A07() != null && another.A07() != null) {
            return A07().A5B(another.A07());
        }
        return A07() == null && another.A07() == null;
    }

    @Override
    public final JSONObject A08(JSONObject json) throws JSONException {
        // Dr.A09 calls this only when the value is non-null, so A8R is never reached on null here.
        return json.put(A00(0, 1, 111), A07().A8R());
    }

    public static void A01() {
        A00 = new byte[]{34};
    }

    // Decodes a slice of the obfuscated byte table into a string.
    public static String A00(int offset, int length, int key) {
        byte[] copyOfRange = Arrays.copyOfRange(A00, offset, offset + length);
        byte[] decoded = new byte[length];
        for (int index = 0; index < copyOfRange.length; index++) {
            decoded[index] = (byte) (copyOfRange[index] - key - 61);
        }
        return new String(decoded);
    }

    static {
        A01();
    }
}
