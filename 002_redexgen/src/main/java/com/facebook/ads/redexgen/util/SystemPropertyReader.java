/*
 * Exposes JVM system properties under a fixed prefix, but only when a gating property holds an
 * expected value. isFlagSet reads the gate once and caches the result in flagSet and flagChecked.
 * getSystemProperty, hasSystemProperty and getPropertyCache all consult that result, and return
 * null, false or an empty map when the gate is off.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SystemPropertyReader {
    /**
     * Together with flagChecked, this freezes the gate for the whole process, so later changes to
     * the property are ignored.
     */
    public static boolean flagSet = false;
    public static boolean flagChecked = false;
    /**
     * The live map itself is returned to callers while the gate is on, so writes through it are
     * visible to everyone.
     */
    public static final Map<String, String> propertyCache =
            Collections.synchronizedMap(new HashMap<String, String>());

    // Reads the enabling system property once and caches the result.
    public static synchronized boolean isFlagSet() {
        if (!flagChecked) {
            // equals is called on the decoded constant, so a missing property (null) yields false
            // instead of throwing.
            flagSet = decodeString(21, 4, 107).equals(System.getProperty(decodeString(7, 14, 53)));
            flagChecked = true;
        }
        return flagSet;
    }

    @Nullable
    public static synchronized String getSystemProperty(String name) {
        // The argument is appended to a decoded prefix, so name "x" looks up prefix+"x".
        return !isFlagSet() ? null : System.getProperty(decodeString(0, 7, 2) + name);
    }

    public static synchronized boolean hasSystemProperty(String name) {
        // isEmpty treats null and "" alike, so a property set to an empty value counts as absent.
        return !TextUtils.isEmpty(getSystemProperty(name));
    }

    public static Map<String, String> getPropertyCache() {
        return !isFlagSet() ? Collections.<String, String>emptyMap() : propertyCache;
    }

    public static byte[] encodedStrings;

    static {
        initEncodedStrings();
    }

    public static String decodeString(int start, int length, int key) {
        byte[] data = Arrays.copyOfRange(encodedStrings, start, start + length);
        int i = 0;
        while (true) {
            int state = data.length > i ? 3 : 4;
            switch (state) {
                case 3:
                    // XORs each byte with key^73 over a copied slice of the table.
                    data[i] = (byte) (data[i] ^ key ^ 73);
                    i++;
                    continue;
                case 4:
                    return new String(data);
                default:
            }
        }
    }

    public static void initEncodedStrings() {
        encodedStrings = new byte[]{
                45, 41, 101, 46, 121, 46, 101, 26, 30, 82, 14, 9, 18, 18, 21, 18, 27, 35, 25, 78, 25, 86, 80, 87, 71
        };
    }
}
