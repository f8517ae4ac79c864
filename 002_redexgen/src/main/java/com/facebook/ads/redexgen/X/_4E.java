/*
 * Pairs an IntentFilter with a BroadcastReceiver and two boolean flags. toString describes the
 * pair and adds an extra piece of text when A01 is set. A00 builds each fixed piece of that text
 * from slices of the A04 byte table, which the static block fills.
 */
package com.facebook.ads.redexgen.X;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.Arrays;

public final class _4E {
    public static byte[] A04;
    public final IntentFilter A03;
    public final BroadcastReceiver A02;
    public boolean A00;
    public boolean A01;

    public _4E(IntentFilter intentFilter, BroadcastReceiver receiver) {
        this.A03 = intentFilter;
        this.A02 = receiver;
    }

    // Decodes an entry of the obfuscated string table.
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A04, i, i2 + i);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            // Subtracts i3 + 82 from each byte. For example, i3 = 60 subtracts 142.
            copyOfRange[i4] = (byte) ((copyOfRange[i4] - i3) - 82);
        }
        return new String(copyOfRange);
    }

    public static void A01() {
        A04 = new byte[]{-98, -28, -25, -22, -14, -29, -16, -69, -32, -13, -15, -13, -9, 4, -13, 0, 9, 14, -75, -39, -38, -42, -39};
    }

    @Override
    public final String toString() {
        // The output is the receiver, then the filter, then the A01 text if that flag is set, then
        // a closing piece.
        StringBuilder sb = new StringBuilder(128);
        sb.append(A00(8, 9, 60));
        sb.append(this.A02);
        sb.append(A00(0, 8, 44));
        sb.append(this.A03);
        if (this.A01) {
            sb.append(A00(18, 5, 67));
        }
        sb.append(A00(17, 1, 63));
        return sb.toString();
    }

    static {
        A01();
    }
}
