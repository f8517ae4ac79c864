/*
 * Builds a string map describing the app and the running environment. A01 fills the static cache
 * A00 on its first call, then returns a fresh HashMap copy each time, so callers can change their
 * copy without touching the cache.
 */
package com.facebook.ads.redexgen.X;

import com.facebook.ads.internal.api.BuildConfigApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class GK {

    public static HashMap<String, String> A00;
    public static byte[] A01;

    /**
     * XORs each byte of a copied slice of A01 with i3 and then 37.
     */
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A01, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] ^ i3) ^ 37);
        }
        return new String(copyOfRange);
    }

    static {
        A03();
    }

    public static void A03() {
        A01 = new byte[]{0, 47, 37, 51, 46, 40, 37, 30, 8, 30, 30, 4, 2, 3, 18, 4, 9, 52, 37, 37, 35, 48, 39, 38, 94, 66, 41, 62, 49, 100, 107, 97, 119, 106, 108, 97, 92, 75, 80, 90, 82, 91, 48, 33, 33, 63, 48, 60, 52, 36, 53, 53, 39, 48, 44, 41, 33, 126, 105, 102, 114, 123, 104, 127, 126, 100, 98, 99, 4, 24, 29, 14, 25, 24, 84, 86, 93, 92, 85};
    }

    /**
     * Writes nine entries into the given map and returns that same map, replacing any values
     * already stored under those keys. The Fn values come from a new Fn built on each call.
     */
    public static synchronized Map<String, String> A02(Eb appContext, Map<String, String> map) {
        map.put(A00(26, 3, 95), A00(29, 7, 32));
        map.put(A00(57, 11, 8), BuildConfigApi.getVersionName(appContext));
        map.put(A00(24, 2, 52), A00(0, 7, 100));
        map.put(A00(68, 6, 110), Fn.A02);
        Fn fn = new Fn(appContext);
        map.put(A00(17, 7, 80), fn.A05());
        map.put(A00(42, 7, 84), fn.A04());
        map.put(A00(49, 8, 64), String.valueOf(fn.A03()));
        map.put(A00(74, 5, 60), fn.A09());
        map.put(A00(7, 10, 104), appContext.A04().A02());
        return map;
    }

    /**
     * The cache is filled only once, from the appContext of the first call; later calls get those
     * values whatever context they pass.
     */
    public static synchronized Map<String, String> A01(Eb appContext) {
        HashMap<String, String> hashMap;
        if (A00 != null) {
            hashMap = new HashMap<>(A00);
        } else {
            HashMap<String, String> hashMap2 = new HashMap<>();
            // Assigned before A02 fills it; both methods are synchronized on the class, so other
            // callers cannot see the map half filled.
            A00 = hashMap2;
            hashMap2.put(A00(36, 6, 59), appContext.getPackageName());
            A02(appContext, A00);
            hashMap = new HashMap<>(A00);
        }
        return hashMap;
    }
}
