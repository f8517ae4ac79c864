/*
 * Runs the load, show and destroy cycle of a rewarded video ad. A0E stamps a start time and calls
 * A08, which destroys any previous _3Q and starts a new load from the _3s config. Any exception
 * thrown there is logged and reported to the listener as internal error 2004. A04 marks a finished
 * load. A0H shows the ad with a reward server timeout, and A0D hands reward data to the config
 * and, once loaded, to the ad. Static accessors let other classes read and set the private fields.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.ads.AdError;
import com.facebook.ads.RewardData;
import com.facebook.ads.S2SRewardedVideoAdExtendedListener;
import com.facebook.ads.internal.protocol.AdPlacementType;

import java.util.Arrays;

public final class _3i implements _3a {
    public static byte[] A07;

    static {
        A06();
    }

    public static final String A08 = _3i.class.getSimpleName();

    public final _3s A06;
    public final S2SRewardedVideoAdExtendedListener A05;

    /**
     * Current ad; null before a load and after A09.
     */
    public _3Q A02;

    /**
     * Set only through the A05 accessor.
     */
    @Nullable
    public String A03;

    public int A00 = 0;

    /**
     * Loaded flag; set through A0A and cleared by A08 and A0H.
     */
    public boolean A04 = false;

    /**
     * Start time in milliseconds of the latest load; -1 until A0E runs.
     */
    public long A01 = -1;

    public _3i(
            _3s config,
            _3W adInfo,
            String uniquePlacementId) {
        this.A06 = config;
        this.A05 =
                new _3y(uniquePlacementId, adInfo, this, config);
    }

    public final void A0E(@Nullable String bidToken, boolean userProvidedId) {
        // Stamped before the try block, so a failed load still reports the time it took.
        this.A01 = System.currentTimeMillis();
        // Failures are not rethrown; the caller learns of them only through the listener.
        try {
            A08(bidToken, userProvidedId);
        } catch (Exception e) {
            Log.e(A08, A04(0, 31, 22), e);
            final AdError error = AdError.internalError(2004);
            Kb.A06(this.A06.A0A, A04(31, 3, 22), Kc.A0P, new Ke(e));
            this.A06.A0A.A08().A2a(
                    K4.A01(this.A01),
                    error.getErrorCode(),
                    error.getErrorMessage());
            A05.onError(this.A06.A00(), error);
        }
    }

    public final boolean A0F() {
        return A02 == null || A02.A0J();
    }

    public final boolean A0G() {
        return A04;
    }

    /**
     * Fails with SHOW_CALLED_BEFORE_LOAD_ERROR when not loaded. The timeout is set on A02.A07
     * before A0A shows the ad. A04 is cleared on both later paths, and with A02 null the call
     * returns false without notifying the listener.
     */
    public final boolean A0H(int rewardServerTimeoutMs) {
        if (!A04) {
            A05
                    .onError(A06.A00(), AdError.SHOW_CALLED_BEFORE_LOAD_ERROR);
            return false;
        }
        if (A02 != null) {
            A02.A07.A02(rewardServerTimeoutMs);
            A02.A0A();
            A04 = false;
            return true;
        } else {
            A04 = false;
            return false;
        }
    }

    public final long A0B() {
        return this.A02 != null ? this.A02.A05() : -1;
    }

    public final void A0C() {
        A09(true);
    }

    public static long A00(_3i wrapper) {
        return wrapper.A01;
    }

    public final void A0D(RewardData rewardData) {
        // Always stored on the config, and forwarded to the ad only while it is loaded.
        this.A06.A02 = rewardData;
        if (this.A04) {
            this.A02.A0M(rewardData);
        }
    }

    public static S2SRewardedVideoAdExtendedListener A01(_3i wrapper) {
        return wrapper.A05;
    }

    public static _3Q A02(_3i wrapper) {
        return wrapper.A02;
    }

    public static _3s A03(_3i wrapper) {
        return wrapper.A06;
    }

    public static String A05(_3i wrapper, @Nullable String userId) {
        return wrapper.A03 = userId;
    }

    public static void A07(_3i wrapper, boolean isAdShown) {
        wrapper.A09(isAdShown);
    }

    private void A08(@Nullable String bidToken, boolean userProvidedId) {
        // Warns when a load replaces an earlier one that has not finished.
        if (!A04 && A02 != null) {
            Log.w(A08, A04(34, 78, 25));
        }

        // The previous ad is destroyed as not shown, and the flag is cleared, before the new
        // request is built.
        A09(false);
        A04 = false;

        // Create new ad and load
        final _31 adRequest =
                new _31(
                        A06.A0B,
                        Hx.A07,
                        AdPlacementType.REWARDED_VIDEO,
                        Hw.A07,
                        1);
        adRequest.A07(userProvidedId);
        adRequest.A05(A06.A05);
        adRequest.A06(A06.A06);

        // The _3g listener is attached before A0G starts the load.
        A02 = new _3Q(A06.A0A, adRequest);
        A02.A0E(new _3g(this));
        A02.A0G(bidToken);
    }

    private void A09(boolean isAdShown) {
        if (A02 != null) {
            // The listener is swapped to _3h before A0I, so the old ad's later callbacks go to _3h
            // rather than _3g.
            A02.A0E(new _3h(this));
            A02.A0I(isAdShown);
            A02 = null;
        }
    }

    public static boolean A0A(_3i wrapper, boolean active) {
        return wrapper.A04 = active;
    }

    // Decodes a string from a slice of the A07 table.
    public static String A04(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A07, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // Subtracts key plus 108 from each byte of the copied slice, and the byte cast wraps
            // the result. For example, A04(0, 31, 22) subtracts 130 from each of the first 31
            // bytes.
            bytes[i] = (byte) (bytes[i] - key - 108);
        }
        return new String(bytes);
    }

    /**
     * Called once from the static block, before any A04 call.
     */
    public static void A06() {
        A07 = new byte[]{-57, -12, -12, -15, -12, -94, -18, -15, -29, -26, -21, -16, -23, -94, -12, -25, -7, -29, -12,
                -26, -25, -26, -94, -8, -21, -26, -25, -15, -94, -29, -26, -29, -14, -21, -58, -13, -91, -26, -23, -91,
                -15, -12, -26, -23, -91, -18, -8, -91, -26, -15, -9, -22, -26, -23, -2, -91, -18, -13, -91, -11, -9,
                -12, -20, -9, -22, -8, -8, -77, -91, -34, -12, -6, -91, -8, -19, -12, -6, -15, -23, -91, -4, -26, -18,
                -7, -91, -21, -12, -9, -91, -26, -23, -47, -12, -26, -23, -22, -23, -83, -82, -91, -7, -12, -91, -25,
                -22, -91, -24, -26, -15, -15, -22, -23};
    }
}
