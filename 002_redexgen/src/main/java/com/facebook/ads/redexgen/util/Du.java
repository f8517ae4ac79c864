/*
 * Reading of kind E8.A04 that holds an E6. Dr treats this kind specially: A09 writes the E6's A08
 * output without calling this class's A08, and A0B compares two A04 readings only through A0A
 * here. Because of that, the holder and time flags have no effect for this kind. Its size comes
 * from E6.A03.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Du extends Dr<E6> {
    public static byte[] A00;

    public Du(long timestamp, @Nullable E7 holder, E6 e6) {
        super(timestamp, holder, e6, E8.A04);
    }

    @Override
    public final int A06() {
        return A07().A03();
    }

    @Override
    public final boolean A0A(Dr<E6> another) {
        E6 own = A07();
        E6 other = another.A07();
        // A04 must be equal, and A02 must match by ==. When A04 is E5.A07, A06, A05 and A07 must
        // also be non-null on this side and equal to the other side. For example, with both A06
        // values null the readings are unequal, even though every other field matches.
        boolean isValueEqual = own.A04().equals(other.A04()) && own.A02() == other.A02();
        if (isValueEqual && own.A04().equals(E5.A07)) {
            boolean detailsEqual = own.A06() != null && own.A06().equals(other.A06())
                    && own.A05() != null && own.A05().equals(other.A05())
                    && own.A07() != null && own.A07().equals(other.A07());
            isValueEqual &= detailsEqual;
        }
        return isValueEqual;
    }

    @Override
    public final JSONObject A08(JSONObject json) throws JSONException {
        // Nests the E6's JSON under a single key that A00 builds.
        return json.put(A00(0, 1, 84), A07().A08());
    }

    public static void A01() {
        A00 = new byte[]{-53};
    }

    // Decodes a slice of the obfuscated byte table into a string.
    public static String A00(int offset, int length, int key) {
        byte[] copyOfRange = Arrays.copyOfRange(A00, offset, offset + length);
        byte[] decoded = new byte[length];
        for (int index = 0; index < copyOfRange.length; index++) {
            decoded[index] = (byte) (copyOfRange[index] - key - 1);
        }
        return new String(decoded);
    }

    static {
        A01();
    }
}
