/*
 * Boolean reading of kind E8.A02. It counts 8 bytes for its value, is equal when the two Boolean
 * values are equal, and writes one JSON field whose key comes from A00.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Ds extends Dr<Boolean> {
    public static byte[] A00;

    @Override
    public final int A06() {
        // Fixed value share, added to the 8-byte base in Dr.A05.
        return 8;
    }

    @Override
    public final boolean A0A(Dr<Boolean> other) {
        // The constructor boxes a primitive, so this side is never null. Boolean.equals returns
        // false if the other value is null.
        return A07().equals(other.A07());
    }

    @Override
    public final JSONObject A08(JSONObject json) throws JSONException {
        // Dr.A09 calls this only when the value is non-null.
        json.put(A00(0, 1, 105), A07());
        return json;
    }

    public Ds(long timestamp, @Nullable E7 holder, boolean value) {
        super(timestamp, holder, Boolean.valueOf(value), E8.A02);
    }

    public static void A01() {
        A00 = new byte[]{78};
    }

    // Decodes a slice of the obfuscated byte table into a string.
    public static String A00(int offset, int length, int key) {
        byte[] copyOfRange = Arrays.copyOfRange(A00, offset, offset + length);
        byte[] decoded = new byte[length];
        for (int index = 0; index < copyOfRange.length; index++) {
            decoded[index] = (byte) (copyOfRange[index] - key - 111);
        }
        return new String(decoded);
    }

    static {
        // The single-byte key table is filled at class load, before A08 can call A00.
        A01();
    }
}
