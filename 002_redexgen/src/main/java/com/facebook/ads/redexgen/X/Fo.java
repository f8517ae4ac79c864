/*
 * Holds one named entry: a name, a key, a JSON payload and, grouped by Fs constant, string values
 * parsed from an optional JSON array. The constructor does all of the parsing once. The getters
 * then return the stored objects directly, so callers share the lists held in A02.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Fo {
    public static byte[] A04;
    public final String A01;
    public final String A00;
    public final JSONObject A03;
    /**
     * Stays empty when no entries are given, so A04 returns null for every type; otherwise every
     * Fs constant maps to a list, which may be empty.
     */
    public final Map<Fs, List<String>> A02 = new HashMap();

    // Decodes a slice of the encoded string table
    public static String A00(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A04, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) ((bytes[index] ^ key) ^ 65);
        }
        return new String(bytes);
    }

    public static void A01() {
        A04 = new byte[]{110, 105, 119, 39, 42, 35, 54};
    }

    static {
        A01();
    }

    public Fo(String name, String key, JSONObject payload, @Nullable JSONArray entries) {
        this.A00 = name;
        this.A01 = key;
        this.A03 = payload;
        if (entries != null && entries.length() != 0) {
            for (Fs type : Fs.values()) {
                this.A02.put(type, new LinkedList());
            }
            int i = 0;
            while (i < entries.length()) {
                // A malformed entry is skipped
                try {
                    JSONObject entry = entries.getJSONObject(i);
                    String typeName = entry.getString(A00(3, 4, 18));
                    String value = entry.getString(A00(0, 3, 90));
                    // Locale.US keeps the uppercasing independent of the device locale. An unknown
                    // name makes valueOf throw, and the catch below drops that entry, as it does a
                    // missing field or a non-object element.
                    Fs type = Fs.valueOf(typeName.toUpperCase(Locale.US));
                    // Null or empty values are skipped, so the lists only ever hold non-empty
                    // strings.
                    if (type != null && !TextUtils.isEmpty(value)) {
                        this.A02.get(type).add(value);
                    }
                } catch (Exception e) {
                }
                i++;
            }
        }
    }

    public final String A02() {
        return this.A00;
    }

    public final String A03() {
        return this.A01;
    }

    public final List<String> A04(Fs type) {
        return this.A02.get(type);
    }

    public final JSONObject A05() {
        return this.A03;
    }
}
