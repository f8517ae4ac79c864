/*
 * Keeps an ordered list of Fo entries with a read cursor, plus an Fr config and two optional
 * strings. Entries are appended with A09 and read once each, in insertion order, by A04, which
 * advances A00. A07 then reads a payload field from the entry A04 returned last. A03 and A0A both
 * derive an expiry point from the same sum of two Fr values.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Fq {
    public static byte[] A05;
    public List<Fo> A04;
    @Nullable
    public String A03;
    /**
     * Index of the next entry A04 will return. It only grows, so once it reaches the list size A04
     * returns null until more entries are added.
     */
    public int A00 = 0;
    public Fr A01;
    @Nullable
    public String A02;

    // Decodes a slice of the encoded string table
    public static String A00(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A05, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) ((bytes[index] ^ key) ^ 27);
        }
        return new String(bytes);
    }

    public static void A01() {
        A05 = new byte[]{118, 97};
    }

    static {
        A01();
    }

    public Fq(Fr config, @Nullable String label, @Nullable String tag) {
        this.A01 = config;
        this.A03 = label;
        this.A02 = tag;
        this.A04 = new ArrayList();
    }

    public final int A02() {
        return this.A04.size();
    }

    public final long A03() {
        if (this.A01 == null) {
            return -1;
        }
        // Returns -1 when there is no config; otherwise the sum that A0A compares against.
        return this.A01.A0C() + this.A01.A03();
    }

    public final Fo A04() {
        if (this.A00 >= this.A04.size()) {
            return null;
        }
        List<Fo> list = this.A04;
        int i = this.A00;
        this.A00 = i + 1;
        return list.get(i);
    }

    public final Fr A05() {
        return this.A01;
    }

    @Nullable
    public final String A06() {
        return this.A02;
    }

    // Reads a value from the entry last returned by A04()
    @Nullable
    public final String A07() {
        if (this.A00 > 0 && this.A00 <= this.A04.size()) {
            // With A00 at 0 nothing has been read yet, so null is returned. After two A04 calls,
            // for example, A00 is 2 and index 1 is read. optString gives an empty string if the
            // field is missing.
            return this.A04.get(this.A00 - 1).A05().optString(A00(0, 2, 14));
        }
        return null;
    }

    @Nullable
    public final String A08() {
        return this.A03;
    }

    public final void A09(Fo entry) {
        this.A04.add(entry);
    }

    public final boolean A0A() {
        if (this.A01 == null) {
            return true;
        }
        // Having no config counts as expired. Otherwise the result is true only when K4.A00() is
        // strictly greater than the sum that A03 returns.
        return K4.A00() > this.A01.A0C() + this.A01.A03();
    }
}
