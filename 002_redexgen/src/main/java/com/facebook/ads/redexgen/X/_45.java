/*
 * Records two lists for later reporting: string entries added by the recorder methods and integers
 * added by A07. Several recorders also call the optional Gv listener with a Gu constant when one
 * is set. A02() serializes both lists as JSON array strings under two keys, A0A reports whether
 * anything has been recorded, and A03 clears both lists.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class _45 {
    public static byte[] A03;
    /**
     * Text entries added by A04, A05, A06, A08 and A09.
     */
    public final List<String> A02;
    /**
     * Integer values from A07, stored as decimal strings.
     */
    public final List<String> A01;
    @Nullable
    public Gv A00;

    /**
     * Leaves the listener null, so recorders only append to the lists and skip notification.
     */
    public _45() {
        this.A02 = new ArrayList<>();
        this.A01 = new ArrayList<>();
    }

    public _45(Gv analyticsListener) {
        this.A02 = new ArrayList<>();
        this.A01 = new ArrayList<>();
        this.A00 = analyticsListener;
    }

    public static void A01() {
        A03 = new byte[]{-33, -94, -106, -93, -106, -100, -102, -108, -106, -103, -108, -91, -89, -102, -101, -102, -89, -102, -93, -104, -102, -88, -25, -27, -41, -28, -47, -36, -31, -25, -28, -32, -41, -21, -9, -24, -7, -33, -31, -19, -33, -23, -33, -13, -27, -27, -23, -18, -25, -33, -12, -24, -23, -13, -66, -65, -84, -67, -65, -34, -33, -29, -40, -34, -35, -30, -50, -30, -44, -37, -44, -46, -29, -44, -45, -89, -83, -74, -84};
    }

    // Decodes an entry of the obfuscated string table.
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A03, i, i2 + i);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            // Subtracts i3 + 21 from each byte. For example, i3 = 32 subtracts 53.
            copyOfRange[i4] = (byte) ((copyOfRange[i4] - i3) - 21);
        }
        return new String(copyOfRange);
    }

    public final void A03() {
        this.A02.clear();
        this.A01.clear();
    }

    public final void A04() {
        this.A02.add(A00(1, 21, 32));
        Gv analyticsListener = this.A00;
        if (analyticsListener != null) {
            analyticsListener.A02(Gu.A0A, null);
        }
    }

    public final void A05() {
        this.A02.add(A00(54, 5, 54));
    }

    public final void A06() {
        this.A02.add(A00(34, 20, 107));
        Gv analyticsListener = this.A00;
        if (analyticsListener != null) {
            analyticsListener.A02(Gu.A0B, null);
        }
    }

    public final void A07(int i) {
        this.A01.add(String.valueOf(i));
    }

    public final void A08(_44 adEvent) {
        List<String> list = this.A02;
        // Appends a fixed suffix to the text from adEvent.A02(). A09 appends a separator and a
        // count instead.
        list.add(adEvent.A02() + A00(75, 4, 51));
        Gv analyticsListener = this.A00;
        if (analyticsListener != null) {
            analyticsListener.A02(Gu.A08, null);
        }
    }

    public final void A09(_44 adEvent, int i) {
        this.A02.add(adEvent.A02() + A00(0, 1, 107) + i);
    }

    public final Map<String, String> A02() {
        Map<String, String> hashMap = new HashMap<>();
        // Each list is copied into a new JSONArray and turned into a string at the time of the
        // call, so entries added later are not included.
        hashMap.put(A00(22, 12, 93), new JSONArray(this.A02).toString());
        hashMap.put(A00(59, 16, 90), new JSONArray(this.A01).toString());
        return hashMap;
    }

    public final boolean A0A() {
        // Returns true when either list has at least one entry.
        return (this.A02.isEmpty() && this.A01.isEmpty()) ? false : true;
    }

    static {
        A01();
    }
}
