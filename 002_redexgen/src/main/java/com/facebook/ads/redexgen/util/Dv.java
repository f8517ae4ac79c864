/*
 * Float reading of kind E8.A05. It counts 4 bytes for its value, matches within a tolerance taken
 * from AA.A01, and writes one JSON field.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Dv extends Dr<Float> {
    public static byte[] A00;

    public Dv(long timestamp, @Nullable E7 holder, float value) {
        super(timestamp, holder, Float.valueOf(value), E8.A05);
    }

    @Override
    public final int A06() {
        // The width of a float, added to the 8-byte base in Dr.A05.
        return 4;
    }

    @Override
    public final boolean A0A(Dr<Float> another) {
        // The comparison is strict, so with a tolerance of 0.5 the values 1.0 and 1.4 match, while
        // 1.0 and 1.5 do not.
        return Math.abs(A07().floatValue() - another.A07().floatValue()) < AA.A01();
    }

    @Override
    public final JSONObject A08(JSONObject json) throws JSONException {
        // The boxed Float is written under a single key that A00 builds.
        return json.put(A00(0, 1, 104), A07());
    }

    public static void A01() {
        A00 = new byte[]{38};
    }

    // Decodes a slice of the obfuscated byte table into a string.
    public static String A00(int offset, int length, int key) {
        byte[] copyOfRange = Arrays.copyOfRange(A00, offset, offset + length);
        byte[] decoded = new byte[length];
        for (int index = 0; index < copyOfRange.length; index++) {
            decoded[index] = (byte) (copyOfRange[index] - key - 72);
        }
        return new String(decoded);
    }

    static {
        A01();
    }
}
