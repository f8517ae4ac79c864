/*
 * Keeps a set of string values and a save timestamp in one per-process SharedPreferences file,
 * reached through a lazily created singleton. A0O takes a JSON string, checks it with A0L, and
 * then writes every key listed in A03 together with the current time. Each static getter reads one
 * of those keys through A0J, which supplies a default. A03 and A04 build a _46 tree from one
 * stored string and add child nodes parsed by A0K from a stored JSON array. If that parse fails,
 * the timestamp is reset to 0, so A0P returns false until A0O saves a fresh set.
 */
package com.facebook.ads.redexgen.X;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.ads.internal.util.process.ProcessUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class _43 {
    /**
     * Shared instance, created once by A02. Every static accessor goes through it.
     */
    public static _43 A01;
    /**
     * Byte table that A05 slices. The static block fills it through A0N before anything reads it.
     */
    public static byte[] A02;
    /**
     * The 15 keys that A0L requires in the incoming JSON and that A0O writes to preferences.
     */
    public static final String[] A03;
    public final SharedPreferences A00;

    /**
     * Returns the time A0O last saved a set. It is 0 if nothing was saved or if A0M has reset it.
     */
    public static long A00(Ef context) {
        return A02(context).A01(A05(55, 22, 37), 0L);
    }

    private long A01(String str, long j) {
        return this.A00.getLong(str, j);
    }

    /**
     * Double-checked locking means only the first caller's context is used to open the
     * preferences. Contexts passed by later callers are ignored.
     */
    public static _43 A02(Ef context) {
        if (A01 == null) {
            synchronized (_43.class) {
                if (A01 == null) {
                    A01 = new _43(context);
                }
            }
        }
        return A01;
    }

    /**
     * Builds the root from A0H's stored string, then attaches each node A0K parses from the stored
     * array under another key. A04 does the same with a different pair of keys and a different Kc
     * code.
     */
    public static _46 A03(Ef context) {
        _46 configNode = new _46(A0H(context));
        try {
            Iterator<_46> it = A0K(A02(context).A0J(A05(381, 15, 15), A05(134, 0, 85))).iterator();
            while (it.hasNext()) {
                configNode.A06(it.next());
            }
        } catch (JSONException e) {
            // Zeroing the timestamp makes A0P return false, so the bad stored data stops counting
            // as a valid set until A0O saves a new one.
            A02(context).A0M();
            Kb.A06(context, A05(155, 9, 74), Kc.A1V, new Ke(e));
        }
        return configNode;
    }

    public static _46 A04(Ef context) {
        _46 configNode = new _46(A0I(context));
        try {
            Iterator<_46> it = A0K(A02(context).A0J(A05(0, 17, 74), A05(134, 0, 85))).iterator();
            while (it.hasNext()) {
                configNode.A06(it.next());
            }
        } catch (JSONException e) {
            A02(context).A0M();
            Kb.A06(context, A05(155, 9, 74), Kc.A1Y, new Ke(e));
        }
        return configNode;
    }

    // Decodes an entry of the obfuscated string table.
    public static String A05(int i, int i2, int i3) {
        // Takes i2 bytes starting at offset i, so the range is [i, i + i2).
        byte[] copyOfRange = Arrays.copyOfRange(A02, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            // Each byte is XORed with i3 ^ 64. For example, i3 = 37 gives a mask of 101, and
            // XORing again with the same mask restores the byte.
            copyOfRange[i4] = (byte) (copyOfRange[i4] ^ i3 ^ 64);
        }
        return new String(copyOfRange);
    }

    /**
     * This getter and those below each read one A03 key through A0J. Each has its own default,
     * which is returned when the value is absent or equals the marker.
     */
    public static String A06(Ef context) {
        return A02(context).A0J(A05(303, 14, 21), A05(134, 0, 85));
    }

    public static String A07(Ef context) {
        return A02(context).A0J(A05(283, 20, 33), A05(611, 38, 101));
    }

    public static String A08(Ef context) {
        return A02(context).A0J(A05(713, 16, 27), A05(492, 10, 4));
    }

    public static String A09(Ef context) {
        return A02(context).A0J(A05(189, 18, 55), A05(351, 12, 127));
    }

    public static String A0A(Ef context) {
        return A02(context).A0J(A05(136, 19, 113), A05(729, 23, 36));
    }

    public static String A0B(Ef context) {
        return A02(context).A0J(A05(464, 7, 27), A05(604, 7, 61));
    }

    public static String A0C(Ef context) {
        return A02(context).A0J(A05(164, 25, 43), A05(134, 0, 85));
    }

    public static String A0D(Ef context) {
        return A02(context).A0J(A05(77, 21, 21), A05(514, 21, 13));
    }

    public static String A0E(Ef context) {
        return A02(context).A0J(A05(405, 21, 54), A05(426, 38, 98));
    }

    public static String A0F(Ef context) {
        return A02(context).A0J(A05(396, 9, 21), A05(317, 9, 68));
    }

    public static String A0G(Ef context) {
        return A02(context).A0J(A05(243, 20, 101), A05(471, 21, 55));
    }

    public static String A0H(Ef context) {
        return A02(context).A0J(A05(326, 25, 9), A05(535, 69, 34));
    }

    public static String A0I(Ef context) {
        return A02(context).A0J(A05(17, 27, 44), A05(649, 64, 32));
    }

    // Falls back to the default when the stored value is missing or equals the marker string.
    private String A0J(String str, String str2) {
        String string = this.A00.getString(str, str2);
        // Stored values that equal the marker count as unset. This check is case-sensitive, while
        // A0K compares the marker ignoring case.
        if (string == null || string.equals(A05(279, 4, 36))) {
            return str2;
        }
        return string;
    }

    /**
     * Parses a JSON array of objects into nodes, recursing into each node's children. Every
     * element must be an object with the int and string fields read by getInt and getString,
     * otherwise a JSONException is thrown. The third field is optional.
     */
    public static List<_46> A0K(String str) throws JSONException {
        if (TextUtils.isEmpty(str) || str.equalsIgnoreCase(A05(279, 4, 36))) {
            return new ArrayList<>();
        }
        JSONArray array = new JSONArray(str);
        List<_46> arrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = (JSONObject) array.get(i);
            _46 configNode = new _46(object.getInt(A05(502, 12, 118)), object.getString(A05(44, 11, 20)), object.optString(A05(207, 16, 89)));
            // Children come from a nested array that is stored as a string. optString returns an
            // empty string when the field is missing, and the isEmpty check turns that into no
            // children.
            Iterator<_46> children = A0K(object.optString(A05(263, 16, 108))).iterator();
            while (children.hasNext()) {
                configNode.A06(children.next());
            }
            arrayList.add(configNode);
        }
        return arrayList;
    }

    @Nullable
    public static Map<String, String> A0L(Ef context, @Nullable String str) {
        if (str != null && !str.isEmpty() && !str.equals(A05(134, 2, 51))) {
            Map<String, String> hashMap = new HashMap<>();
            try {
                JSONObject object = new JSONObject(str);
                for (String key : A03) {
                    if (!object.has(key)) {
                        // A missing key rejects the whole input without calling Kb.A06. The other
                        // rejections below each pass a different Kc code to it.
                        return null;
                    }
                    hashMap.put(key, object.getString(key));
                }
                // These two keys are the arrays that A04 and A03 later read back, so an empty list
                // here would leave those trees with only a root.
                if (A0K(object.getString(A05(0, 17, 74))).size() == 0) {
                    Kb.A06(context, A05(155, 9, 74), Kc.A1X, new Ke(A05(223, 20, 106)));
                    return null;
                } else if (A0K(object.getString(A05(381, 15, 15))).size() == 0) {
                    Kb.A06(context, A05(155, 9, 74), Kc.A1U, new Ke(A05(363, 18, 96)));
                    return null;
                } else {
                    return hashMap;
                }
            } catch (JSONException e) {
                Kb.A06(context, A05(155, 9, 74), Kc.A1W, new Ke(e));
                return null;
            }
        }
        return null;
    }

    // Resets the stored timestamp to 0.
    private void A0M() {
        SharedPreferences.Editor edit = this.A00.edit();
        edit.putLong(A05(55, 22, 37), 0L);
        edit.apply();
    }

    public static void A0N() {
        // Runs from the static block before A03 is built, because A05 reads this table.
        A02 = new byte[]{120, 111, 122, 101, 120, 126, 85, 107, 110, 85, 101, 122, 126, 99, 101, 100, 121, 30, 9, 28, 3, 30, 24, 51, 13, 8, 51, 10, 3, 0, 0, 3, 27, 51, 25, 28, 51, 4, 9, 13, 8, 5, 2, 11, 59, 36, 32, 61, 59, 58, 11, 32, 49, 44, 32, 9, 4, 22, 17, 58, 16, 21, 1, 4, 17, 0, 1, 58, 17, 12, 8, 0, 22, 17, 4, 8, 21, 56, 52, 59, 52, 50, 48, 10, 52, 49, 10, 37, 39, 48, 51, 48, 39, 48, 59, 54, 48, 38, 63, 51, 49, 114, 58, 61, 63, 57, 62, 51, 51, 55, 114, 61, 56, 47, 114, 29, 24, 3, 14, 25, 12, 19, 14, 8, 21, 18, 27, 3, 31, 19, 18, 26, 21, 27, 40, 46, 89, 88, 85, 84, 110, 80, 85, 110, 85, 84, 66, 82, 67, 88, 65, 69, 88, 94, 95, 120, 111, 122, 101, 120, 126, 99, 100, 109, 6, 10, 5, 10, 12, 14, 52, 10, 15, 52, 27, 25, 14, 13, 14, 25, 14, 5, 8, 14, 24, 52, 30, 25, 2, 17, 30, 25, 30, 4, 31, 18, 19, 40, 5, 18, 7, 24, 5, 3, 40, 22, 19, 122, 113, 112, 117, 125, 107, 124, 119, 70, 113, 124, 120, 125, 112, 119, 126, 100, 69, 10, 88, 79, 90, 69, 88, 94, 10, 75, 78, 10, 69, 90, 94, 67, 69, 68, 89, 82, 77, 92, 122, 68, 72, 122, 76, 122, 86, 64, 64, 76, 75, 66, 122, 81, 77, 76, 86, 79, 68, 69, 64, 72, 94, 73, 66, 115, 67, 92, 88, 69, 67, 66, 95, 10, 17, 8, 8, 7, 8, 15, 8, 18, 9, 4, 5, 62, 5, 4, 18, 2, 19, 8, 17, 21, 8, 14, 15, 52, 49, 10, 54, 61, 58, 60, 54, 48, 38, 10, 32, 39, 60, 86, 97, 116, 107, 118, 112, 36, 69, 96, 33, 32, 45, 44, 22, 40, 45, 22, 47, 38, 37, 37, 38, 62, 22, 60, 57, 22, 33, 44, 40, 45, 32, 39, 46, 126, 91, 31, 77, 90, 79, 80, 77, 75, 90, 91, 17, 110, 79, 0, 72, 73, 68, 69, 0, 65, 68, 0, 79, 80, 84, 73, 79, 78, 83, 39, 38, 43, 42, 16, 46, 43, 16, 32, 63, 59, 38, 32, 33, 60, 39, 48, 37, 58, 39, 33, 10, 52, 49, 4, 19, 6, 25, 4, 2, 41, 23, 18, 41, 18, 19, 5, 21, 4, 31, 6, 2, 31, 25, 24, 2, 111, 67, 80, 73, 2, 67, 70, 2, 67, 81, 2, 77, 68, 68, 71, 76, 81, 75, 84, 71, 2, 77, 80, 2, 75, 76, 67, 82, 82, 80, 77, 82, 80, 75, 67, 86, 71, 51, 50, 63, 62, 4, 58, 63, 32, 31, 14, 87, 22, 26, 87, 62, 87, 4, 18, 18, 30, 25, 16, 87, 3, 31, 30, 4, 72, 5, 32, 100, 44, 45, 32, 32, 33, 42, 106, 89, 70, 66, 95, 89, 88, 105, 64, 87, 90, 67, 83, 0, 44, 35, 44, 42, 40, 109, 44, 41, 109, 61, 63, 40, 43, 40, 63, 40, 35, 46, 40, 62, 42, 7, 14, 18, 66, 23, 17, 66, 23, 12, 6, 7, 16, 17, 22, 3, 12, 6, 66, 21, 10, 3, 22, 66, 11, 17, 66, 10, 3, 18, 18, 7, 12, 11, 12, 5, 76, 66, 53, 10, 27, 66, 6, 13, 12, 69, 22, 66, 27, 13, 23, 66, 21, 3, 12, 22, 66, 22, 13, 66, 17, 7, 7, 66, 22, 10, 11, 17, 93, 53, 20, 25, 24, 93, 60, 25, 124, 74, 80, 87, 5, 86, 80, 71, 72, 76, 86, 86, 76, 74, 75, 5, 76, 86, 5, 75, 74, 82, 5, 71, 64, 76, 75, 66, 5, 87, 64, 83, 76, 64, 82, 64, 65, 11, 40, 5, 12, 16, 64, 21, 19, 64, 21, 14, 4, 5, 18, 19, 20, 1, 14, 4, 64, 23, 8, 1, 20, 64, 9, 19, 64, 8, 1, 16, 16, 5, 14, 9, 14, 7, 78, 64, 55, 8, 25, 64, 9, 19, 64, 20, 8, 9, 19, 64, 9, 14, 1, 16, 16, 18, 15, 16, 18, 9, 1, 20, 5, 95, 61, 50, 53, 50, 40, 51, 62, 63, 4, 51, 50, 63, 62, 4, 58, 63, 55, 1, 1, 68, 2, 1, 19, 1, 22, 68, 5, 0, 23, 68, 8, 13, 15, 1, 68, 16, 12, 13, 23};
    }

    public static void A0O(Ef context, @Nullable String str) {
        // A0L returns null on any validation failure. The size check additionally requires the map
        // to hold one entry per A03 key before anything is written.
        Map<String, String> values = A0L(context, str);
        if (values == null || values.size() != A03.length) {
            return;
        }
        // All keys and the timestamp go into one editor and one apply(), so a single save writes
        // the whole set at once.
        SharedPreferences.Editor edit = A02(context).A00.edit();
        for (String key : A03) {
            edit.putString(key, values.get(key));
        }
        // The timestamp is what A00 and A0P later check to see whether a valid set has been saved.
        edit.putLong(A05(55, 22, 37), System.currentTimeMillis());
        edit.apply();
    }

    // True when enabled (by the flag or by settings) and a timestamp has been stored.
    public static boolean A0P(Ef context, boolean enabled) {
        // Because of short-circuit evaluation, Gc.A17 is called only when enabled is false.
        boolean isEnabled = enabled || Gc.A17(context);
        boolean hasTimestamp = A00(context) > 0L;
        return isEnabled && hasTimestamp;
    }

    public _43(Ef context) {
        // Mode 0 is Context.MODE_PRIVATE. ProcessUtils gives each process its own file name, so
        // every process keeps a separate copy of these values.
        this.A00 = context.getSharedPreferences(ProcessUtils.getProcessSpecificName(A05(98, 36, 28), context), 0);
    }

    static {
        // A0N must run first, since every A05 call in the array below reads A02.
        A0N();
        A03 = new String[]{A05(464, 7, 27), A05(136, 19, 113), A05(326, 25, 9), A05(381, 15, 15), A05(396, 9, 21),
                A05(405, 21, 54), A05(17, 27, 44), A05(0, 17, 74), A05(77, 21, 21), A05(713, 16, 27), A05(189, 18, 55),
                A05(283, 20, 33), A05(243, 20, 101), A05(303, 14, 21), A05(164, 25, 43)};
    }
}
