/*
 * Turns a token into a digit string by Base64-decoding it (URL-safe, unpadded). If the token as
 * given does not decode to digits, it tries every upper/lowercase variant, and returns "0" when
 * none decodes to one or more digits.
 */
package dorvaria;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public abstract class Base64Decoder {

    public static String decodeDigits(String data) {
        List<String> saved = new ArrayList<>();
        String res = tryDecode(data);
        if(res !=null && res.matches("^[0-9]+$")) return res;

        int len = data.length();
        int MAX = 1 << len;

        // try every upper/lower case combination of the input
        for (int i = 0; i < MAX; i++) {
            StringBuilder tmp = new StringBuilder(data);
            for (int j = 0; j < len; j++) {
                // Bit j of i uppercases character j. For "ab", MAX is 4: i=0 "ab", 1 "Ab", 2 "aB",
                // 3 "AB". The number of tries doubles with each character.
                if ((1 << j & i) != 0) {
                    tmp.setCharAt(j, Character.toUpperCase(data.charAt(j)));
                } else {
                    tmp.setCharAt(j, Character.toLowerCase(data.charAt(j)));
                }
            }
            res = tryDecode(tmp.toString());
            if(res!=null && res.matches("^[0-9]+$")) {
                    return  res;
            }
        }
        return "0";
    }

    private static String tryDecode(String s) {
        try {
            byte[] token = Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String value = new String(token);
            return value;
        }
        catch(IllegalArgumentException er) {
            return null;
        }

    }


}
