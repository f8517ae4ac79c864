/*
 * Looks up the current activity by reflection. It obtains a singleton from a class named in an
 * encoded table, walks the records in one of its private maps, and returns the activity of the
 * first record whose boolean field is false. `getCurrentActivity` turns any failure into null, and
 * `ActivityTracker.getResumedActivity` uses it as a fallback and cross-check. Names are decoded by
 * subtracting the key plus 10 from each byte.
 */
package com.facebook.ads.redexgen.util;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

public final class ResumedActivityFinder {
    public static byte[] encodedBytes;

    static {
        initEncodedBytes();
    }

    @Nullable
    public static Activity getCurrentActivity() {
        try {
            // Any reflective or runtime failure yields null, so callers cannot tell it apart from
            // "no activity found".
            return findResumedActivity();
        } catch (Exception e) {
            return null;
        }
    }

    public static Activity findResumedActivity() throws ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, InvocationTargetException, IllegalAccessException {
        Class<?> hostClass = Class.forName(decodeString(0, 26, 51));
        Object hostInstance = hostClass.getMethod(decodeString(32, 21, 107), new Class[0]).invoke(null, new Object[0]);
        Field recordsField = hostClass.getDeclaredField(decodeString(53, 11, 68));
        recordsField.setAccessible(true);
        // A null map means there are no records, so nothing is returned.
        Map<Object, Object> records = (Map) recordsField.get(hostInstance);
        if (records == null) {
            return null;
        }
        for (Object record : records.values()) {
            Class<?> recordClass = record.getClass();
            Field flagField = recordClass.getDeclaredField(decodeString(26, 6, 92));
            flagField.setAccessible(true);
            // The first record whose flag reads false is chosen. If several qualify, the map's
            // iteration order decides which one.
            if (!flagField.getBoolean(record)) {
                Field activityField = recordClass.getDeclaredField(decodeString(64, 8, 28));
                activityField.setAccessible(true);
                return (Activity) activityField.get(record);
            }
        }
        return null;
    }

    // Decodes a slice of the encoded string table.
    public static String decodeString(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // For example, key 51 subtracts 61 from each byte, wrapping modulo 256.
            bytes[i] = (byte) (bytes[i] - key - 10);
        }
        return new String(bytes);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{-98, -85, -95, -81, -84, -90, -95, 107, -98, -83, -83, 107, 126, -96, -79, -90, -77, -90, -79,
                -74, -111, -91, -81, -94, -98, -95, -42, -57, -37, -39, -53, -54, -40, -22, -25, -25, -38, -29, -23,
                -74, -40, -23, -34, -21, -34, -23, -18, -55, -35, -25, -38, -42, -39, -69, -113, -79, -62, -73, -60,
                -73, -62, -73, -77, -63, -121, -119, -102, -113, -100, -113, -102, -97};
    }
}
