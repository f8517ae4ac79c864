/*
 * Cuts strings longer than 90 chars at a token boundary and appends a three-char decoded suffix.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;
import java.util.StringTokenizer;

public final class StringTruncator {
    public static byte[] encodedStrings;

    static {
        initStrings();
    }

    // Decodes a slice of the encoded string table.
    public static String decode(int i, int i2, int i3) {
        byte[] bArr = Arrays.copyOfRange(encodedStrings, i, i + i2);
        for (int i4 = 0; i4 < bArr.length; i4++) {
            bArr[i4] = (byte) (bArr[i4] - i3 - 106);
        }
        return new String(bArr);
    }

    public static String truncate(String str) {
        if (str == null) {
            return str;
        }
        // Delimiters are returned as tokens, so they count toward the cut point.
        StringTokenizer stringTokenizer = new StringTokenizer(str, decode(0, 1, 2), true);
        int i2 = 0;
        if (str.length() <= 90) {
            return str;
        }
        // A string of 91 to 93 chars that already ends with the suffix is returned as is.
        if (str.length() <= 93 && str.endsWith(decode(1, 3, 28))) {
            return str;
        }
        // Sum the lengths of the tokens that still fit under the limit.
        while (stringTokenizer.hasMoreTokens()) {
            int tokenLength = stringTokenizer.nextToken().length();
            // A token that doesn't fit is skipped, but later ones still count: lengths
            // 50,1,45,1,10 add up to 62.
            if (i2 + tokenLength < 90) {
                i2 += tokenLength;
            }
        }
        // This is only zero when every token is at least 90 chars, such as a single 100-char word.
        if (i2 == 0) {
            return str.substring(0, 90) + decode(1, 3, 28);
        }
        return str.substring(0, i2) + decode(1, 3, 28);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{-116, -76, -76, -76};
    }
}
