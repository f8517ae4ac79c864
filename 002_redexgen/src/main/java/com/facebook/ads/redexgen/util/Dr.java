/*
 * Abstract timestamped reading of a value of type T, tagged with an E8 kind and an optional E7
 * holder. Each subclass supplies the value's byte size (A06), its JSON field (A08) and value
 * equality (A0A). The base class builds on these: A09 serializes the reading to JSON, A05
 * estimates its size, and A0B tests whether two readings match. A0B can also require the same
 * holder and timestamps closer than an interval taken from AA, which depends on the kind.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.EnumSet;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Dr<T> {
    @Nullable
    public final E7 A01;
    public final E8 A02;
    public final long A00;
    public final T A03;
    public static byte[] A04;
    public static final String A05;

    public static void A04() {
        A04 = new byte[]{22, 39, 43, -22, -48};
    }

    // Decodes a slice of the obfuscated byte table into a string.
    public static String A03(int offset, int length, int key) {
        byte[] copyOfRange = Arrays.copyOfRange(A04, offset, offset + length);
        byte[] decoded = new byte[length];
        for (int index = 0; index < copyOfRange.length; index++) {
            decoded[index] = (byte) (copyOfRange[index] - key - 81);
        }
        return new String(decoded);
    }

    static {
        A04();
        // Holds the simple class name, "Dr".
        A05 = Dr.class.getSimpleName();
    }

    public Dr(long timestamp, @Nullable E7 holder, T t, E8 eventType) {
        this.A00 = timestamp;
        this.A01 = holder;
        this.A03 = t;
        this.A02 = eventType;
    }

    private final long A00() {
        return this.A00;
    }

    @Nullable
    private final E7 A01() {
        return this.A01;
    }

    private final E8 A02() {
        return this.A02;
    }

    public abstract int A06() throws Exception;

    public abstract JSONObject A08(JSONObject jSONObject) throws JSONException;

    @SuppressLint({"BadMethodUse-android.util.Log.e", "CatchGeneralException"})
    public final JSONObject A09(boolean includeTimestamp) {
        JSONObject json = new JSONObject();
        try {
            if (includeTimestamp) {
                // The timestamp is divided by 1000 as a float, so 1500 is written as 1.5.
                json.put(A03(4, 1, 11), ((float) this.A00) / 1000.0f);
            }
            if (this.A01 != null && includeTimestamp) {
                json.put(A03(0, 3, 98), this.A01.A03());
            }
            if (this.A02 != E8.A04 && A07() != null) {
                A08(json);
            } else if (this.A02 == E8.A04) {
                // The cast holds for kind A04 because Du, the subclass that uses this kind, stores
                // an E6.
                json.put(A03(3, 1, 52), ((E6) this.A03).A08());
            } else if (this.A03 == null) {
                json.put(A03(3, 1, 52), new E6(E5.A06).A08());
            }
        } catch (Throwable tr) {
            AK.A03(tr);
        }
        return json;
    }

    public abstract boolean A0A(Dr<T> other);

    @SuppressLint({"CatchGeneralException"})
    public final int A05() {
        // A fixed 8 bytes plus the byte length of the holder's A02 string. For example, a 5-byte
        // holder string with a Ds value gives 5 + 8 + 8 = 21. If A06 throws, the value's share is
        // dropped and only this base is returned.
        int size = (A01() != null ? A01().A02().getBytes().length : 0) + 8;
        try {
            return size + A06();
        } catch (Exception e) {
            AK.A03(e);
            return size;
        }
    }

    public final T A07() {
        return this.A03;
    }

    /**
     * Returns false for a null reading or for a different kind. Two A04 readings are compared only
     * through A0A, and the flags are ignored. For other kinds the result starts false and only
     * Dp.A0D can set it. The A0B and A0C checks can only clear it through &=, so without A0D in
     * requires the result is false.
     */
    public final boolean A0B(@Nullable Dr<T> another, EnumSet<Dp> requires) {
        boolean sameHolder;
        boolean withinThreshold;
        if (another == null) {
            return false;
        }
        boolean equal2 = false;
        if (A02() == another.A02()) {
            if (A02() == E8.A04 && another.A02() == E8.A04) {
                return A0A(another);
            }
            if (requires.contains(Dp.A0D)) {
                equal2 = A0A(another);
            }
            if (requires.contains(Dp.A0B)) {
                // A missing holder on either side counts as a different holder.
                if (A01() == null || another.A01() == null || !A01().A02().equals(another.A01().A02())) {
                    sameHolder = false;
                } else {
                    sameHolder = true;
                }
                equal2 &= sameHolder;
            }
            if (requires.contains(Dp.A0C)) {
                long writeInterval = 0;
                // Kinds A0D and A0B use AA.A08 and all other kinds use AA.A09. For example,
                // timestamps 1000 and 1400 with an interval of 500 differ by 400 and pass.
                if (A02() == E8.A0D || A02() == E8.A0B) {
                    writeInterval = AA.A08();
                } else {
                    writeInterval = AA.A09();
                }
                // The comparison is strict, so a gap exactly equal to the interval fails.
                if (Math.abs(this.A00 - another.A00()) < writeInterval) {
                    withinThreshold = true;
                } else {
                    withinThreshold = false;
                }
                equal2 &= withinThreshold;
            }
        }
        return equal2;
    }
}
