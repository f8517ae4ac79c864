/*
 * Builds a two-entry string map for the ad context held in A00. The first entry is added only when
 * the _9g check reports false, and its value comes from GQ's A4y result. The second entry is
 * always added, from GV.A06 using a new Fn over the same context.
 */
package com.facebook.ads.redexgen.X;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class G5 implements G3, G4 {

    public static byte[] A01;
    public final Ef A00;

    /**
     * Decodes a copied slice of A01 that starts at i and is i2 bytes long, XORing each byte with
     * i3 and then 120, so A01 itself stays unchanged.
     */
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A01, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] ^ i3) ^ 120);
        }
        return new String(copyOfRange);
    }

    static {
        A01();
    }

    public static void A01() {
        A01 = new byte[]{19, 102, 13, 9, 102, 27, 36, 36, 39, 102, 25, 36, 62, 63, 34, 37, 44, 102, 31, 36, 32, 46, 37, 44, 42, 60, 43, 116, 56, 62, 60, 55, 45};
    }

    public G5(Ef ef) {
        this.A00 = ef;
    }

    @Override
    public final Map<String, String> A4C(boolean z) {
        HashMap<String, String> hashMap = new HashMap<>();
        // When the _9g flag is set, the first key is absent, so readers of the map must not assume
        // it exists.
        if (!_9g.A00().A04()) {
            hashMap.put(A00(0, 23, 51), GQ.A00().A02(this.A00, true).A4y());
        }
        // z goes straight through to GV.A06 and has no other effect here.
        hashMap.put(A00(23, 10, 33), GV.A06(new Fn(this.A00), this.A00, z));
        return hashMap;
    }
}
