/*
 * Reads string settings from one nested JSON object and packs them into two result objects through
 * builder chains. Every getter looks up the same nested object again on each call. It returns the
 * stored value when both the object and the key exist, and otherwise the getter's own fallback
 * string. All keys and fallbacks are decoded from the static byte table `A00`. The static
 * initializer fills that table before any getter can run.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;

import org.json.JSONObject;

public final class _2d {
    /**
     * Holds the encoded bytes for every key and fallback; `A02` reads slices of it by offset and
     * length, so the table must be filled before any decode.
     */
    public static byte[] A00;

    /**
     * Feeds five getter results into a fresh `_2Y` in a fixed order (A07, A06, A08, A05, A04) and
     * returns whatever `A0A()` builds; none of the values can be null because each getter ends in
     * a non-null fallback.
     */
    public static _2Z A00(JSONObject json) {
        return new _2Y().A08(A07(json)).A09(A06(json)).A07(A08(json)).A06(A05(json)).A05(A04(json)).A0A();
    }

    /**
     * Same pattern as `A00` with two values, A09 then A0A, passed to a `_2j` and finished by
     * `A04()`.
     */
    public static _2k A01(JSONObject json) {
        return new _2j().A02(A09(json)).A03(A0A(json)).A04();
    }

    /**
     * Returns the same fallback on both paths, so callers get one value whether the nested object
     * is missing or only the key inside it is missing.
     */
    public static String A03(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(75, 9, 64), A02(195, 9, 98));
        }
        return A02(195, 9, 98);
    }

    public static String A04(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(165, 30, 13), A02(225, 60, 44));
        }
        return A02(225, 60, 44);
    }

    public static String A05(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(335, 8, 42), A02(285, 8, 38));
        }
        return A02(285, 8, 38);
    }

    public static String A06(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(307, 28, 43), A02(116, 49, 55));
        }
        return A02(116, 49, 55);
    }

    public static String A07(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(293, 14, 96), A02(0, 46, 109));
        }
        return A02(0, 46, 109);
    }

    public static String A08(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(208, 17, 56), A02(99, 17, 89));
        }
        return A02(99, 17, 89);
    }

    public static String A09(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(84, 11, 15), A02(58, 17, 121));
        }
        return A02(58, 17, 121);
    }

    public static String A0A(JSONObject json) {
        JSONObject nested = json.optJSONObject(A02(46, 12, 35));
        if (nested != null) {
            return nested.optString(A02(95, 4, 53), A02(204, 4, 12));
        }
        return A02(204, 4, 12);
    }

    // Decodes an XOR-obfuscated string from the byte table.
    public static String A02(int offset, int length, int key) {
        // Throws if `offset` is negative or past the table end; if `offset + length` runs past the
        // end, `copyOfRange` pads with zero bytes rather than failing.
        byte[] bytes = Arrays.copyOfRange(A00, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            // Each byte is XORed with `key` and then with 60; applying the same two XORs again
            // gives back the input, so one routine serves every slice.
            bytes[index] = (byte) (bytes[index] ^ key ^ 60);
        }
        // Builds the string with the platform default charset, so bytes outside ASCII depend on
        // that setting.
        return new String(bytes);
    }

    static {
        // Runs when the class is first loaded, so the table is ready before the first getter call
        // decodes a key.
        A0B();
    }

    /**
     * Public, so calling it again replaces `A00` with a new array holding the same bytes.
     */
    public static void A0B() {
        A00 = new byte[]{18, 62, 63, 37, 56, 63, 36, 52, 113, 38, 48, 37, 50, 57, 56, 63, 54, 113, 37, 62, 113, 35, 52,
                50, 52, 56, 39, 52, 113, 48, 63, 113, 56, 63, 124, 54, 48, 60, 52, 113, 35, 52, 38, 48, 35, 53, 120,
                122, 113, 122, 109, 118, 124, 64, 107, 122, 103, 107, 23, 32, 50, 36, 55, 33, 101, 44, 43, 101, 30, 54,
                32, 38, 54, 24, 54, 15, 12, 19, 18, 15, 19, 14, 25, 24, 65, 86, 68, 82, 65, 87, 108, 90, 93, 108, 75,
                122, 98, 96, 121, 38, 10, 11, 17, 12, 11, 16, 0, 69, 50, 4, 17, 6, 13, 12, 11, 2, 72, 100, 101, 127, 98,
                101, 126, 110, 43, 124, 106, 127, 104, 99, 98, 101, 108, 43, 127, 100, 43, 121, 110, 104, 110, 98, 125,
                110, 43, 112, 122, 126, 106, 101, 127, 98, 127, 114, 118, 112, 104, 126, 121, 121, 110, 101, 104, 114,
                118, 69, 84, 73, 69, 110, 83, 68, 83, 83, 93, 84, 110, 70, 80, 88, 69, 88, 95, 86, 110, 87, 94, 67, 110,
                67, 84, 70, 80, 67, 85, 13, 46, 49, 48, 45, 49, 44, 59, 58, 99, 91, 89, 64, 103, 107, 106, 112, 109,
                106, 113, 97, 91, 115, 101, 112, 103, 108, 109, 106, 99, 73, 127, 101, 55, 124, 124, 48, 98, 117, 115,
                117, 121, 102, 117, 48, 107, 97, 101, 113, 126, 100, 121, 100, 105, 109, 107, 115, 101, 98, 98, 117,
                126, 115, 105, 109, 48, 121, 118, 48, 105, 127, 101, 48, 103, 113, 100, 115, 120, 48, 100, 120, 121, 99,
                48, 102, 121, 116, 117, 127, 62, 89, 118, 117, 105, 127, 58, 91, 126, 59, 57, 50, 57, 46, 53, 63, 3, 46,
                57, 43, 61, 46, 56, 116, 120, 121, 99, 126, 121, 98, 114, 72, 96, 118, 99, 116, 127, 126, 121, 112, 72,
                113, 120, 101, 72, 101, 114, 96, 118, 101, 115, 117, 122, 121, 101, 115, 73, 119, 114};
    }
}
