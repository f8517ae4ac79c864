/*
 * Wraps a single immutable string and serializes it as a one-entry JSON object under a fixed
 * decoded key.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonStringHolder {
    public static byte[] encodedStrings;
    public static final String TAG;

    public final String value;

    static {
        initStrings();
        // TAG is set in the same static block after initStrings, so the table and the tag are both
        // ready before toJson can log.
        TAG = JsonStringHolder.class.getSimpleName();
    }

    public JsonStringHolder(String value) {
        this.value = value;
    }

    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x38);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{28, 43, 43, 54, 43, 121, 26, 43, 60, 56, 45, 48, 55, 62, 121, 19, 10, 22, 23, 103,
                106};
    }

    public final String getValue() {
        return this.value;
    }

    @SuppressLint({"BadMethodUse-android.util.Log.e"})
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(decode(19, 2, 60), this.value);
        } catch (JSONException e) {
            // On a JSONException the error is logged and the object is still returned, possibly
            // without the entry, so callers never see the exception.
            Log.e(TAG, decode(0, 19, 97), e);
        }
        return json;
    }
}
