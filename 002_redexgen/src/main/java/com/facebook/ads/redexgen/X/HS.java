/*
 * Dialog button handler for HU. It takes HU's parameter map through HU.A02, adds one fixed key and
 * value read from its byte table, and passes the map to HU.A04.
 */
package com.facebook.ads.redexgen.X;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.Map;

public final class HS implements DialogInterface.OnClickListener {
    public static byte[] A01;
    public final HU A00;

    public HS(HU owner) {
        this.A00 = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Map params = HU.A02(this.A00);
        // The key comes from bytes 0 to 10 and the value from bytes 11 to 14; which button was
        // clicked is ignored.
        params.put(A00(0, 11, 46), A00(11, 4, 19));
        HU.A04(this.A00, params);
    }

    static {
        A01();
    }

    public static void A01() {
        A01 = new byte[]{21, 31, 11, 32, 35, 27, 11, 31, 32, 17, 28, 5, 3, 6, -10};
    }

    // Decodes an obfuscated string from the byte table
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A01, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] - i3) - 126);
        }
        return new String(copyOfRange);
    }
}
