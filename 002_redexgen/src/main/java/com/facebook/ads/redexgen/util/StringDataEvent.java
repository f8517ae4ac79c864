/*
 * A tracked event carrying a string value, tagged with the STRING_DATA event type. Its size is its
 * encoded byte count, and it is written to JSON under a one-character decoded key.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringDataEvent extends TrackedValue<String> {
    public static byte[] encodedStrings;

    static {
        initStrings();
    }

    public StringDataEvent(long absoluteTimeMs, @Nullable JsonStringHolder type, String value) {
        super(absoluteTimeMs, type, value, EventType.STRING_DATA);
    }

    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // Unlike the XOR decoders in the sibling classes, this one subtracts the key and a
            // constant from each byte.
            bytes[i] = (byte) (bytes[i] - key - 53);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{-6};
    }

    @Override
    public final int getSize() {
        // Size is the byte length in the platform default charset: "abc" gives 3, while a
        // non-ASCII character may count as several bytes.
        return getValue().getBytes().length;
    }

    @Override
    public final JSONObject addToJson(JSONObject json) throws JSONException {
        // Adds to the caller's object and returns that same object, so entries already in json are
        // kept.
        json.put(decode(0, 1, 79), getValue());
        return json;
    }

    @Override
    public final boolean isSameValue(TrackedValue<String> value) {
        // Compares the two values by string content, not by reference.
        return getValue().equals(value.getValue());
    }
}
