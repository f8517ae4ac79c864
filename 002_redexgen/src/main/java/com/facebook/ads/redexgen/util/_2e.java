/*
 * Holds one serializable record built from a JSON section. `A01` returns null when that section is
 * absent. Otherwise it reads string, int, boolean and mode values from the section, with defaults
 * for each, plus a count taken from the outer JSON. Every field except `A00` is final and set once
 * by the constructor. `A00` starts out null and changes only through `A0G`. The static initializer
 * fills the decode table first and then sets the default `NT` and `_2f` values that parsing falls
 * back on.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONObject;

public final class _2e implements Serializable {
    public static byte[] A0B;
    public static final long serialVersionUID = -5352540123250859603L;
    /**
     * Default passed to `NT.A00` in `A02` when the section has no value for that key; assigned in
     * the static block.
     */
    public static final NT A0D;
    /**
     * Default mode; `A01` passes its `name()` as the fallback string, so a missing key resolves
     * back to this value through `_2f.A00`.
     */
    public static final _2f A0C;
    /**
     * The only mutable field: the constructor never sets it, so it stays null until `A0G` is
     * called.
     */
    public String A00;
    public final String A07;
    public final String A06;
    public final int A01;
    public final String A08;
    public final String A05;
    public final NT A04;
    public final int A02;
    public final boolean A0A;
    public final boolean A09;
    public final _2f A03;

    public final int A07() {
        return this.A01;
    }

    public final int A08() {
        return this.A02;
    }

    public final String A0E() {
        return this.A07;
    }

    public final void A0G(String value) {
        this.A00 = value;
    }

    public final _2f A09() {
        return this.A03;
    }

    @Nullable
    public static _2e A01(JSONObject json) {
        JSONObject section = json.optJSONObject(A03(143, 13, 124));
        if (section == null) {
            return null;
        }
        // Arguments map in order to `A07`, `A06`, `A01`, `A08`, `A05`, `A04`, `A02`, `A0A`, `A09`,
        // `A03`. Note that `A05(section)` fills `A08` and `A04(section)` fills `A05`. The count
        // comes from the outer `json`, not from `section`. The int defaults to 5000, the first
        // boolean to true and the second to false.
        return new _2e(section.optString(A03(73, 3, 119)), section.optString(A03(109, 19, 14)), A00(json), A05(section), A04(section), A02(section), section.optInt(A03(41, 32, 94), 5000), section.optBoolean(A03(186, 17, 123), true), section.optBoolean(A03(128, 15, 10)), _2f.A00(section.optString(A03(76, 17, 38), A0C.name())));
    }

    public final NT A0A() {
        return this.A04;
    }

    public final boolean A0H() {
        return this.A0A;
    }

    public final String A0D() {
        return this.A06;
    }

    public final String A0C() {
        return this.A05;
    }

    public final String A0B() {
        return this.A00;
    }

    public final String A0F() {
        return this.A08;
    }

    public static int A00(JSONObject json) {
        // Prefers the first key when present, even if its value is not a number, in which case
        // `optInt` yields 0. For example, 3 under the first key gives 3; with no first key and 7
        // under the second key it gives 7; with neither key it gives 0.
        if (json.has(A03(169, 17, 30))) {
            return json.optInt(A03(169, 17, 30));
        }
        return json.optInt(A03(248, 19, 25), 0);
    }

    public static NT A02(JSONObject json) {
        // Reads an int code and converts it with `NT.A00`; when the key is absent, the code of the
        // default `A0D` is used.
        return NT.A00(json.optInt(A03(12, 11, 57), A0D.A03()));
    }

    // Decodes an XOR-obfuscated string from the byte table.
    public static String A03(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A0B, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            // Same scheme as the other decode routines, but the fixed second XOR constant here is
            // 99.
            bytes[index] = (byte) (bytes[index] ^ key ^ 99);
        }
        return new String(bytes);
    }

    static {
        // Must run before the two assignments below and before any parsing, since every key passed
        // to `optJSONObject` and `optString` is decoded from `A0B`.
        A06();
        A0D = NT.A04;
        A0C = _2f.A03;
    }

    public static String A04(JSONObject json) {
        JSONObject nested = json.optJSONObject(A03(0, 12, 61));
        // Both paths end in the same non-null fallback, whether the nested object is missing or
        // only its key is missing; `A05` below follows the same rule with its own key and
        // fallback.
        return nested == null ? A03(203, 45, 106) : nested.optString(A03(93, 16, 18), A03(203, 45, 106));
    }

    public static String A05(JSONObject json) {
        JSONObject nested = json.optJSONObject(A03(0, 12, 61));
        return nested == null ? A03(156, 13, 52) : nested.optString(A03(23, 18, 63), A03(156, 13, 52));
    }

    public static void A06() {
        A0B = new byte[]{57, 59, 48, 59, 44, 55, 61, 1, 42, 59, 38, 42, 53, 40, 51, 63, 52, 46, 59, 46, 51, 53, 52, 46,
                57, 43, 61, 46, 56, 57, 56, 3, 44, 48, 61, 37, 3, 40, 57, 36, 40, 74, 88, 95, 98, 75, 84, 88, 74, 98,
                73, 84, 80, 88, 82, 72, 73, 98, 84, 83, 98, 80, 84, 81, 81, 84, 78, 88, 94, 82, 83, 89, 78, 97, 102,
                125, 53, 55, 32, 38, 36, 38, 45, 44, 43, 34, 26, 40, 32, 49, 45, 42, 33, 21, 20, 29, 16, 8, 46, 18, 29,
                24, 18, 26, 46, 5, 20, 9, 5, 4, 3, 25, 31, 2, 50, 14, 12, 31, 9, 50, 4, 14, 2, 3, 50, 24, 31, 1, 12, 7,
                8, 11, 5, 12, 54, 12, 7, 13, 54, 10, 8, 27, 13, 111, 115, 126, 102, 126, 125, 115, 122, 64, 123, 126,
                107, 126, 5, 50, 32, 54, 37, 51, 50, 51, 119, 7, 59, 54, 46, 14, 22, 20, 13, 13, 28, 31, 17, 24, 34, 14,
                24, 30, 18, 19, 25, 14, 125, 118, 121, 122, 116, 125, 71, 113, 118, 108, 106, 119, 71, 123, 121, 106,
                124, 89, 101, 104, 112, 41, 90, 125, 102, 123, 108, 41, 126, 96, 101, 101, 41, 104, 124, 125, 102, 100,
                104, 125, 96, 106, 104, 101, 101, 112, 41, 102, 121, 108, 103, 41, 96, 103, 41, 82, 122, 108, 106, 122,
                84, 122, 15, 20, 9, 17, 19, 10, 10, 27, 24, 22, 31, 37, 9, 31, 25, 21, 20, 30, 9};
    }

    public _2e(String key, String title, int count, String firstValue, String secondValue, NT nt, int amount, boolean enabled, boolean flag, _2f mode) {
        this.A07 = key;
        this.A06 = title;
        this.A01 = count;
        this.A08 = firstValue;
        this.A05 = secondValue;
        this.A04 = nt;
        this.A02 = amount;
        this.A0A = enabled;
        this.A09 = flag;
        this.A03 = mode;
    }
}
