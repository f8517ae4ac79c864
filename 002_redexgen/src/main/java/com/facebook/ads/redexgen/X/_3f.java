/*
 * Runs the load, show and destroy cycle of an interstitial ad. A0B stamps a start time, detaches
 * and destroys any earlier _3F, builds an _31 request from the _3j config and starts a new _3F
 * load with an optional bid token. A0E shows the loaded ad and A0A destroys it. Two flags gate the
 * order of calls: A03 (loaded) must be true before a show, and A02 (shown) blocks a reload unless
 * Gc.A0U allows it. Static accessors such as A07 and A08 let other classes read and set the
 * private state.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.protocol.AdPlacementType;

import java.util.Arrays;
import java.util.EnumSet;

public final class _3f implements _3a {
    /**
     * Byte table read by A05; it is filled by A06 in the static block, which runs before A08 and
     * any decode.
     */
    public static byte[] A07;

    static {
        A06();
    }

    public static final String A08 = _3f.class.getSimpleName();

    public final _3j A06;
    public final InterstitialAdExtendedListener A05;
    public final Ec A04;

    /**
     * Current ad; null before the first load and after A0A.
     */
    public _3F A01;

    /**
     * Set true by A0E after a show, and cleared by A0A or through A08.
     */
    public boolean A02;

    /**
     * Loaded flag; set through A07, and cleared at each new load and at each show.
     */
    public boolean A03;

    /**
     * Start time in milliseconds of the latest load; -1 until A0B runs. Error reports pass it to
     * K4.A01.
     */
    public long A00 = -1;

    public _3f(_3j config, _3W request, String uniquePlacementId) {
        this.A06 = config;
        this.A04 = config.A05();
        this.A05 =
                new _3w(uniquePlacementId, request, this);
    }

    public final void A0B(@Nullable EnumSet<CacheFlag> cacheFlags, @Nullable String bidToken) {
        // The time is taken before any check, so a rejected load still reports against this call.
        this.A00 = System.currentTimeMillis();
        // A previous ad exists but never reached loaded, so this load replaces one still in
        // progress.
        if (!this.A03 && this.A01 != null) {
            Log.w(A08, A05(3, 78, 126));
        }
        // Cleared so that A0E fails until the new ad reports that it loaded.
        this.A03 = false;
        if (this.A02) {
            // With an ad already shown, a reload is refused unless Gc.A0U returns true; the
            // refusal is logged, reported and sent to the listener, and A01 is left as it was.
            if (!Gc.A0U(A04)) {
                Kb.A06(
                        this.A04,
                        A05(0, 3, 77),
                        Kc.A0B,
                        new Ke(A05(81, 52, 102)));
                final AdErrorType noLoadWhenShowingErrorType =
                        AdErrorType.LOAD_CALLED_WHILE_SHOWING_AD;
                this.A04.A08().A2a(
                        K4.A01(this.A00),
                        noLoadWhenShowingErrorType.getErrorCode(),
                        noLoadWhenShowingErrorType.getDefaultErrorMessage());
                A05.onError(
                        this.A06.A01(),
                        new AdError(
                                noLoadWhenShowingErrorType.getErrorCode(),
                                noLoadWhenShowingErrorType.getDefaultErrorMessage()));
                return;
            }
        }
        // The old ad gets a _3b listener before A0B, so its later callbacks no longer go to the
        // _3d listener of the new load.
        if (this.A01 != null) {
            this.A01.A0E(new _3b(this));
            this.A01.A0B();
            this.A01 = null;
        }
        // Create new ad and load
        final DisplayMetrics displayMetrics = this.A04.getResources().getDisplayMetrics();
        // One interstitial ad, sized from the screen's display metrics.
        final _31 adRequest =
                new _31(
                        this.A06.A09(),
                        Hz.A01(displayMetrics),
                        AdPlacementType.INTERSTITIAL,
                        Hw.A07,
                        1,
                        cacheFlags);
        adRequest.A05(this.A06.A07());
        adRequest.A06(this.A06.A08());
        adRequest.A03(this.A06.A03());
        // The listener is attached before A0G starts the load, so the load's callbacks reach _3d.
        this.A01 = new _3F(this.A04, adRequest);
        this.A01.A0E(new _3d(this));
        this.A01.A0G(bidToken);
    }

    public final boolean A0C() {
        // True when there is no ad, otherwise A0J decides.
        return this.A01 == null || this.A01.A0J();
    }

    public final boolean A0D() {
        return this.A03;
    }

    /**
     * Returns false with SHOW_CALLED_BEFORE_LOAD_ERROR when not loaded. It does the same when
     * loaded but A01 is null, after also logging the controller-is-null message. On success it
     * clears A03, so a second call fails until the next load.
     */
    public final boolean A0E() {
        AdError error;
        if (!this.A03) {
            error = AdError.SHOW_CALLED_BEFORE_LOAD_ERROR;
            this.A04.A08().A2a(
                    K4.A01(this.A00),
                    error.getErrorCode(),
                    error.getErrorMessage());
            this.A05.onError(
                    this.A06.A01(),
                    error);
            return false;
        }
        if (A01 == null) {
            error = AdError.SHOW_CALLED_BEFORE_LOAD_ERROR;
            Kb.A06(
                    this.A04,
                    A05(0, 3, 77),
                    Kc.A0H,
                    new Ke(AdErrorType.INTERSTITIAL_CONTROLLER_IS_NULL.getDefaultErrorMessage()));
            this.A04.A08().A2a(
                    K4.A01(this.A00),
                    error.getErrorCode(),
                    error.getErrorMessage());
            this.A05.onError(
                    this.A06.A01(),
                    error);
            return false;
        }
        this.A01.A0A();
        this.A02 = true;
        this.A03 = false;
        return true;
    }

    /**
     * A no-op without an ad. Otherwise it swaps to the _3e listener, calls A0I(true) and resets
     * all three fields.
     */
    public final void A0A() {
        if (A01 != null) {
            A01.A0E(new _3e(this));
            A01.A0I(true);
            A01 = null;
            A03 = false;
            A02 = false;
        }
    }

    public final long A09() {
        // -1 when no ad exists.
        return this.A01 != null ? this.A01.A05() : -1;
    }

    public static long A00(_3f wrapper) {
        return wrapper.A00;
    }

    public static InterstitialAdExtendedListener A01(_3f wrapper) {
        return wrapper.A05;
    }

    public static _3F A02(_3f wrapper) {
        return wrapper.A01;
    }

    public static _3F A03(_3f wrapper, _3F ad) {
        return wrapper.A01 = ad;
    }

    public static _3j A04(_3f wrapper) {
        return wrapper.A06;
    }

    public static boolean A07(_3f wrapper, boolean loaded) {
        return wrapper.A03 = loaded;
    }

    public static boolean A08(_3f wrapper, boolean shown) {
        return wrapper.A02 = shown;
    }

    // Decodes a string from a slice of the A07 table.
    public static String A05(int offset, int length, int key) {
        // Works on a copy, so the table is unchanged. Each byte is XORed with both key and 0x39; a
        // slice past the table's end throws.
        byte[] bytes = Arrays.copyOfRange(A07, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x39);
        }
        return new String(bytes);
    }

    /**
     * Called once from the static block.
     */
    public static void A06() {
        A07 = new byte[]{21, 4, 29, 6, 41, 103, 38, 35, 103, 43, 40, 38, 35, 103, 46, 52, 103, 38, 43, 53, 34, 38, 35,
                62, 103, 46, 41, 103, 55, 53, 40, 32, 53, 34, 52, 52, 105, 103, 30, 40, 50, 103, 52, 47, 40, 50, 43, 35,
                103, 48, 38, 46, 51, 103, 33, 40, 53, 103, 38, 35, 11, 40, 38, 35, 34, 35, 111, 110, 103, 51, 40, 103,
                37, 34, 103, 36, 38, 43, 43, 34, 35, 22, 49, 43, 58, 45, 44, 43, 54, 43, 54, 62, 51, 127, 51, 48, 62,
                59, 127, 60, 62, 51, 51, 58, 59, 127, 40, 55, 54, 51, 58, 127, 44, 55, 48, 40, 54, 49, 56, 127, 54, 49,
                43, 58, 45, 44, 43, 54, 43, 54, 62, 51, 113};
    }
}
