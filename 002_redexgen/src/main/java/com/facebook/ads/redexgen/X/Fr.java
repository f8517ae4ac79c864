/*
 * Holds a set of values parsed from string key/value pairs. Each field starts at a default and is
 * overwritten only when its key appears. A00 turns a JSONObject into such a map by stringifying
 * every value, then hands the map to the constructor. The constructor matches keys against strings
 * produced by A01 and parses numbers, a boolean, an AdPlacementType and a list of Fp entries; it
 * also writes the Fp entries into the WebView CookieManager. The getters expose the fields, three
 * of them multiplied by 1000, plus the construction time.
 */
package com.facebook.ads.redexgen.X;

import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.ads.internal.protocol.AdPlacementType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Fr {
    /**
     * Byte table read by A01. It is filled by A02 in the static block, which runs before any
     * constructor can decode a key.
     */
    public static byte[] A0F;
    public static final String A0H;
    public static final AdPlacementType A0G;
    public AdPlacementType A0B = Fr.A0G;
    public int A03 = 1;
    public int A0A = 0;
    public int A04 = 0;
    public int A05 = 20;
    public int A08 = 0;
    public int A09 = 1000;
    public int A06 = 10000;
    public int A07 = 200;
    public int A02 = 3600;
    public int A01 = -1;
    public int A00 = -1;
    public boolean A0D = false;
    /**
     * Stays null unless the map contains the matching key.
     */
    public List<Fp> A0C = null;
    /**
     * Captured once at construction and returned by A0C.
     */
    public final long A0E = System.currentTimeMillis();

    static {
        A02();
        A0H = Fr.class.getSimpleName();
        A0G = AdPlacementType.UNKNOWN;
    }

    /**
     * Each entry goes through a chain of string comparisons and unmatched keys are ignored, so an
     * empty map leaves every default. Integer.parseInt throws NumberFormatException for a
     * non-numeric value. That exception escapes the constructor for every int key except the last
     * one, which falls back to 200.
     */
    public Fr(final Map<String, String> entries) {
        for (final Map.Entry<String, String> entry : entries.entrySet()) {
            final String key = entry.getKey();
            if (key.equals(A01(127, 4, 48))) {
                this.A0B = AdPlacementType.fromString(entry.getValue());
            } else if (key.equals(A01(229, 26, 92))) {
                this.A03 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(140, 24, 25))) {
                this.A0A = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(70, 7, 115))) {
                this.A04 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(195, 17, 119))) {
                this.A05 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(95, 32, 48))) {
                this.A02 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(131, 9, 23))) {
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // including "null", gives false.
                this.A0D = Boolean.valueOf(entry.getValue());
            } else if (key.equals(A01(277, 15, 70))) {
                this.A01 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(54, 16, 31))) {
                this.A00 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(164, 31, 124))) {
                this.A08 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(28, 26, 47))) {
                this.A09 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(262, 15, 66))) {
                this.A06 = Integer.parseInt(entry.getValue());
            } else if (key.equals(A01(77, 18, 103))) {
                // A0C is assigned outside the try, so an exception from Fp.A01 escapes the
                // constructor, while exceptions from the cookie writes below are only logged.
                this.A0C = Fp.A01(entry.getValue());
                try {
                    final CookieManager cookieManager = CookieManager.getInstance();
                    // The current acceptance flag is saved and acceptance is forced on so the
                    // setCookie calls take effect; the saved flag is put back after the loop.
                    final boolean acceptCookieFlag = cookieManager.acceptCookie();
                    cookieManager.setAcceptCookie(true);
                    for (final Fp cookie : this.A0C) {
                        // Only entries whose A04() is true are written. cookie.A01 is used both
                        // inside the cookie text and as the URL argument of setCookie.
                        if (cookie.A04()) {
                            final String cookieValue = cookie.A00 + A01(27, 1, 65) + cookie.A02 + A01(212, 8, 92) + cookie.A01 + A01(220, 9, 125) + cookie.A03() + A01(255, 7, 61);
                            cookieManager.setCookie(cookie.A01, cookieValue);
                        }
                    }
                    // Before Lollipop, CookieManager changes reach storage through
                    // CookieSyncManager, so a sync is started only on those versions.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        CookieSyncManager.getInstance().startSync();
                    }
                    cookieManager.setAcceptCookie(acceptCookieFlag);
                } catch (Exception e) {
                    // The exception is logged as a warning and the loop over the remaining keys
                    // continues.
                    Log.w(A0H, A01(292, 21, 71), e);
                }
            } else if (key.equals(A01(0, 27, 16))) {
                // Only this key tolerates bad numbers: a value such as "abc" leaves A07 at 200.
                try {
                    this.A07 = Integer.parseInt(entry.getValue());
                } catch (final NumberFormatException e) {
                    this.A07 = 200;
                }
            }
        }
    }

    /**
     * Returns null for a null argument; otherwise every key of the JSON object goes into the map,
     * so unknown keys are carried along and ignored later.
     */
    public static Fr A00(final JSONObject json) {
        if (json == null) {
            return null;
        }
        final Iterator<String> iterator = json.keys();
        final Map<String, String> entries = new HashMap<>();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // opt plus String.valueOf turns a number into its decimal text and JSONObject.NULL
            // into "null", so {"k": 5} maps k to "5"; a "null" value then fails Integer.parseInt
            // for numeric keys.
            entries.put(key, String.valueOf(json.opt(key)));
        }
        return new Fr(entries);
    }

    // Decodes a string from the encoded table.
    public static String A01(final int offset, final int length, final int key) {
        // offset to offset+length must lie inside A0F or copyOfRange throws. Each byte is lowered
        // by key plus 104, wrapping within a byte, and the result is turned into text with the
        // platform default charset.
        final byte[] bytes = Arrays.copyOfRange(A0F, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] - key - 104);
        }
        return new String(bytes);
    }

    /**
     * Replaces the whole table on each call; the static block calls it once.
     */
    public static void A02() {
        A0F = new byte[]{-18, -31, -36, -35, -25, -41, -20, -31, -27, -35, -41, -24, -25, -28, -28, -31, -26, -33, -41,
                -31, -26, -20, -35, -22, -18, -39, -28, -26, 13, 0, -4, 14, -8, -7, 0, 3, 0, 11, 16, -10, -6, -1, -4,
                -6, 2, -10, 0, 5, 11, -4, 9, 13, -8, 3, -9, -13, -24, -22, -20, -12, -20, -11, -5, -26, -17, -20, -16,
                -18, -17, -5, 77, 64, 65, 77, 64, 78, 67, 50, 62, 61, 69, 46, 67, 65, 48, 50, 58, 56, 61, 54, 46, 51,
                48, 67, 48, 1, 6, 14, -7, 4, 1, -4, -7, 12, 1, 7, 6, -9, -4, 13, 10, -7, 12, 1, 7, 6, -9, 1, 6, -9, 11,
                -3, -5, 7, 6, -4, 11, 12, 17, 8, -3, -30, -32, -30, -25, -28, -32, -31, -21, -28, -9, -22, -26, -8, -30,
                -29, -22, -19, -22, -11, -6, -32, -28, -23, -26, -28, -20, -32, -11, -22, -28, -20, -26, -13, 90, 77,
                73, 91, 69, 70, 77, 80, 77, 88, 93, 67, 71, 76, 73, 71, 79, 67, 77, 82, 77, 88, 77, 69, 80, 67, 72, 73,
                80, 69, 93, 81, 68, 69, 81, 68, 82, 71, 62, 83, 71, 81, 68, 82, 71, 78, 75, 67, -1, 8, 51, 49, 37, 45,
                50, 1, 32, 42, 93, 85, 78, 87, 74, 88, 34, 49, 45, 50, 35, 58, 45, 41, 59, 37, 38, 45, 48, 45, 56, 61,
                35, 52, 41, 54, 39, 41, 50, 56, 37, 43, 41, -32, 21, 6, 25, 13, -30, -44, 28, 15, 27, 31, 15, 29, 30, 9,
                30, 19, 23, 15, 25, 31, 30, 30, 26, 15, 17, 19, 27, 19, 28, 34, 13, 37, 23, 18, 34, 22, -11, 16, 24, 27,
                20, 19, -49, 35, 30, -49, 34, 20, 35, -49, 18, 30, 30, 26, 24, 20, -35};
    }

    /**
     * Multiplies A02 by 1000 in int arithmetic; the default 3600 gives 3,600,000.
     */
    public final int A03() {
        return this.A02 * 1000;
    }

    public final int A04() {
        return this.A03;
    }

    public final int A05() {
        return this.A06;
    }

    public final int A06() {
        return this.A07;
    }

    public final int A07() {
        return this.A08;
    }

    public final int A08() {
        return this.A09;
    }

    public final int A09() {
        return this.A0A;
    }

    /**
     * The multiplication happens in int before widening to long, so the result is exact only while
     * A04 is at most 2,147,483; the default 0 gives 0.
     */
    public final long A0A() {
        return this.A04 * 1000;
    }

    /**
     * Same int-then-long scaling; the default 20 gives 20,000.
     */
    public final long A0B() {
        return this.A05 * 1000;
    }

    /**
     * Wall-clock time from System.currentTimeMillis when this instance was built.
     */
    public final long A0C() {
        return this.A0E;
    }

    public final AdPlacementType A0D() {
        return this.A0B;
    }

    public final boolean A0E() {
        return this.A0D;
    }
}
