/*
 * Reading of kind E8.A07 that holds a map from strings to integers. Its size is the keys' byte
 * lengths plus 4 bytes per entry. Its JSON nests the entries in an inner object under one key, and
 * equality walks both key sets in step.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Dw extends Dr<HashMap<String, Integer>> {
    public static byte[] A00;

    public Dw(long timestamp, @Nullable E7 holder, HashMap<String, Integer> hashMap) {
        super(timestamp, holder, hashMap, E8.A07);
    }

    @Override
    public final int A06() {
        // For example, keys "ab" and "c" give 2 + 1 key bytes plus 2 * 4, which is 11. Key bytes
        // use the default charset.
        int size = 0;
        for (String str : A07().keySet()) {
            size += str.getBytes().length;
        }
        return size + (A07().size() * 4);
    }

    @Override
    public final JSONObject A08(JSONObject json) throws JSONException {
        HashMap<String, Integer> hashMap = A07();
        Set<String> keySet = hashMap.keySet();
        // Entries are copied into a fresh object, so the map appears as one nested JSON object
        // rather than as top-level fields.
        JSONObject json2 = new JSONObject();
        for (String str : keySet) {
            json2.put(str, hashMap.get(str));
        }
        return json.put(A00(0, 1, 30), json2);
    }

    @SuppressLint({"Nullable Dereference"})
    @Override
    public final boolean A0A(Dr<HashMap<String, Integer>> other) {
        if (A07() != null && other.A07() != null) {
            // Maps of different sizes fail here before any iteration.
            if (A07().size() != other.A07().size()) {
                return false;
            }
            HashMap<String, Integer> otherMap = other.A07();
            HashMap<String, Integer> hashMap = A07();
            Iterator<String> it = otherMap.keySet().iterator();
            Iterator<String> it2 = hashMap.keySet().iterator();
            // Keys are compared pairwise in iteration order
            while (it.hasNext() && it2.hasNext()) {
                String str = it.next();
                String str2 = it2.next();
                // The containsKey checks hold for keys drawn from each map's own key set. The
                // result therefore rests on equal keys at each position and Integer.equals on
                // their values, so the same entries in a different iteration order return false.
                if (str.equals(str2) && otherMap.containsKey(str) && hashMap.containsKey(str2)) {
                    if (!otherMap.get(str).equals(hashMap.get(str2))) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // The sizes are equal, so both iterators run out together and every pair has matched.
            // Two empty maps reach this line and are equal.
            return true;
        }
        // Two null maps count as equal, while one null and one present count as unequal.
        return A07() == null && other.A07() == null;
    }

    public static void A01() {
        A00 = new byte[]{16};
    }

    // Decodes a slice of the obfuscated byte table into a string.
    public static String A00(int offset, int length, int key) {
        byte[] copyOfRange = Arrays.copyOfRange(A00, offset, offset + length);
        byte[] decoded = new byte[length];
        for (int index = 0; index < copyOfRange.length; index++) {
            decoded[index] = (byte) (copyOfRange[index] - key - 124);
        }
        return new String(decoded);
    }

    static {
        // The table is filled at class load, before A08 can call A00.
        A01();
    }
}
