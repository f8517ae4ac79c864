/*
 * Reads a boolean from a sticky broadcast and turns it into a reading through the Di source. A44
 * asks the system for the last sticky Intent whose action A00 builds, and passes one boolean extra
 * to Di.A0F. When there is no such Intent, or it carries no extras, it returns Di.A07 built from
 * E5.A06 instead.
 */
package com.facebook.ads.redexgen.util;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Arrays;

public final class Dh implements Al {
    public static byte[] A01;
    public final Di A00;

    public Dh(Di source) {
        this.A00 = source;
    }

    @Override
    public final Dr A44() {
        // A null receiver registers nothing and only returns the current sticky Intent matching
        // the filter, or null when none has been broadcast.
        Intent stickyIntent = Di.A00(this.A00).registerReceiver(null, new IntentFilter(A00(9, 37, 61)));
        Bundle extras = stickyIntent != null ? stickyIntent.getExtras() : null;
        if (extras != null) {
            return this.A00.A0F(extras.getBoolean(A00(0, 9, 54)));
        }
        // Taken both when no sticky Intent exists and when it has no extras bundle.
        return this.A00.A07(E5.A06);
    }

    public static void A01() {
        A01 = new byte[]{8, 20, 19, 19, 10, 8, 25, 10, 9, 13, 26, 16, 30, 27, 21, 16, -38, 20, 13, 30, 16, 35, 13, 30, 17, -38, 33, 31, 14, -38, 13, 15, 32, 21, 27, 26, -38, 1, -1, -18, 11, -1, 0, -19, 0, -15};
    }

    // Decodes a slice of the obfuscated byte table into a string.
    public static String A00(int offset, int length, int key) {
        // Each output byte is the table byte minus key minus 111, cast back to a byte, and the
        // String uses the platform default charset.
        byte[] copyOfRange = Arrays.copyOfRange(A01, offset, offset + length);
        byte[] decoded = new byte[length];
        for (int index = 0; index < copyOfRange.length; index++) {
            decoded[index] = (byte) (copyOfRange[index] - key - 111);
        }
        return new String(decoded);
    }

    static {
        // A01 fills the table when the class loads, so A00 can be used from the first call to A44.
        A01();
    }
}
