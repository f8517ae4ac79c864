/*
 * Coordinates SDK initialization through static, process-wide state. A0H decides under the class
 * lock whether a request runs. Types 1 and 2 run once in total; type 3 runs once and is skipped
 * after a type 1 or 2 run. A run calls A0F, whose own atomic flag lets its setup body execute only
 * once, and then posts Fu to an executor. Listeners get results through A05, which posts Fw to a
 * different executor.
 */
package com.facebook.ads.redexgen.X;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.internal.api.BuildConfigApi;
import com.facebook.ads.internal.settings.AdInternalSettings;
import com.facebook.ads.internal.settings.MultithreadedBundleWrapper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class G2 {
    /**
     * Set when a type 1 or 2 request runs; once true, every later A0H request is skipped. Written
     * under the G2 class lock.
     */
    public static boolean A00;
    /**
     * Set by the first type-3 request. Later type-3 requests are then skipped, but a type 1 or 2
     * request can still run.
     */
    public static boolean A01;
    public static byte[] A02;
    /**
     * Exposed through A03 and read by Fu; nothing in this class sets it.
     */
    public static final AtomicBoolean A05;
    /**
     * Guards the body of A0F so it executes once per process.
     */
    public static final AtomicBoolean A03;
    /**
     * Guards A07 so the crash handler is installed at most once.
     */
    public static final AtomicBoolean A04;

    static {
        A04();
        A05 = new AtomicBoolean();
        A03 = new AtomicBoolean();
        A04 = new AtomicBoolean();
    }

    /**
     * Builds a new instance on every call, as does A01 below.
     */
    public static Fx A00() {
        return new Fy();
    }

    public static Fz A01(final Ef context) {
        return new G0(context);
    }

    // Decodes a string from the encoded table.
    public static String A02(final int offset, final int length, final int key) {
        final byte[] bytes = Arrays.copyOfRange(A02, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] - key - 22);
        }
        return new String(bytes);
    }

    public static AtomicBoolean A03() {
        return A05;
    }

    public static void A04() {
        A02 = new byte[]{-53, -57, -58, -6, -23, -18, -22, -13, -24, -22, -45, -22, -7, -4, -12, -9, -16, -128, -128,
                -123, -122, -79, -128, -80, -122, -107, -114, -78, -73, -78, -67, -78, -86, -75, -78, -61, -82, 125,
                -109, -103, 68, -120, -109, -110, 75, -104, 68, -121, -123, -112, -112, 68, 101, -103, -120, -115, -119,
                -110, -121, -119, 114, -119, -104, -101, -109, -106, -113, 101, -120, -105, 82, -115, -110, -115, -104,
                -115, -123, -112, -115, -98, -119, 76, 77, 82, 68, 119, -109, -111, -119, 68, -118, -103, -110, -121,
                -104, -115, -109, -110, -123, -112, -115, -104, -99, 68, -111, -123, -99, 68, -110, -109, -104, 68,
                -101, -109, -106, -113, 68, -108, -106, -109, -108, -119, -106, -112, -99, 82, -90, -85, -90, -79, -90,
                -98, -87, -90, -73, -94, 101, 102, 93, -85, -84, -79, 93, -96, -98, -87, -87, -94, -95, 107, -90, -92,
                -83, -92, -79, -88, -94, -115, 126, -123, 90, -93, -88, -93, -82, -93, -101, -90, -93, -76, -101, -82,
                -93, -87, -88, 90, -83, -82, -101, -84, -82, -97, -98, -97, -80, -73, 108, -61, -83, -65, 108, -83, -72,
                -66, -79, -83, -80, -59, 108, -75, -70, -75, -64, -75, -83, -72, -75, -58, -79, -80, 109, 108, -97, -73,
                -75, -68, -68, -75, -70, -77, 122};
    }

    public static void A05(final AudienceNetworkAds.InitListener listener, final AudienceNetworkAds.InitResult result) {
        K7.A01.execute(new Fw(listener, result));
    }

    /**
     * A06 only forwards to A05.
     */
    public static void A06(final AudienceNetworkAds.InitListener listener, final AudienceNetworkAds.InitResult result) {
        A05(listener, result);
    }

    @SuppressLint("CatchGeneralException")
    public static void A07(final Ef context) {
        // Gd.A0O is checked first, so when it returns false the flag stays clear and a later call
        // can still install the handler. getAndSet lets only the first call that passes the check
        // proceed.
        if (Gd.A0O(context) && !A04.getAndSet(true)) {
            try {
                final Thread.UncaughtExceptionHandler existing = Thread.getDefaultUncaughtExceptionHandler();
                // The previous default handler is passed to F4, so the new handler holds a
                // reference to it.
                Thread.setDefaultUncaughtExceptionHandler(new F4(existing, context, new G6()));
            } catch (Exception e) {
                // Failure is reported with Kc.A19 and swallowed, and the flag stays set.
                Kb.A06(context, A02(150, 7, 41), Kc.A19, new Ke(e));
            }
        }
    }

    /**
     * A08 and A09 behave the same: a type-3 request through A0G with no bundle and no listener.
     */
    public static void A08(final Ef context) {
        A0G(context, null, null, 3);
    }

    public static void A09(final Ef context) {
        A0G(context, null, null, 3);
    }

    public static void A0A(final Ef context) {
        // Runs only when Gc.A10 allows it. It calls A0F with type 0, which skips the type-3
        // report, then posts Fv on KJ.A05.
        if (Gc.A10(context)) {
            A0F(context, 0);
            A0C(context);
        }
    }

    public static void A0B(final Ef context) {
        // Goes straight to A0H, skipping the I5 log and the _7A.A0A call that A0G makes first.
        if (Gc.A11(context)) {
            A0H(context, null, null, 3);
        }
    }

    public static void A0C(final Ef context) {
        KJ.A05.execute(new Fv(context));
    }

    public static void A0D(final Ef context) {
        Kb.A0C(context, new G8(context), new GA(), BuildConfigApi.isDebug());
        Go.A01(context);
        A0.A04(context, null);
    }

    public static void A0E(final Ef context) {
        A0D(context);
    }

    public static void A0F(final Ef ctx, final int initType) {
        // Ed.A01 runs on every call because it comes before the once-check; only the rest is
        // limited to the first caller.
        Ed.A01(ctx);
        // A later call returns here whatever its initType, so the type-3 report below happens only
        // if the first run was type 3.
        if (A03.getAndSet(true)) {
            return;
        }
        if (AdInternalSettings.isDebugBuild() || AdInternalSettings.isDebuggerOn()) {
            I5.A02();
        }
        A07(ctx);
        Iq.A00(Gc.A0W(ctx), BuildConfigApi.isDebug(), A00(), A01(ctx));
        _9p.A03(Gc.A02(ctx));
        _7A.A0E(new G5(ctx));
        if (initType == 3) {
            Log.e(A02(0, 17, 111), A02(37, 89, 14));
            Kb.A07(ctx, A02(24, 3, 15), Kc.A0G, new Ke(A02(126, 24, 39)));
        }
        JJ.A03(ctx);
        KJ.A05(ctx);
        H1.A03(ctx);
    }

    public static void A0G(final Ef context,
                           @Nullable final MultithreadedBundleWrapper bundleWrapper,
                           @Nullable final AudienceNetworkAds.InitListener listener,
                           final int initType) {
        I5.A05(A02(27, 10, 51), A02(157, 26, 36), A02(17, 7, 57));
        _7A.A0A();
        A0H(context, bundleWrapper, listener, initType);
    }

    @SuppressLint("CatchGeneralException")
    public static void A0H(final Ef context,
                           @Nullable final MultithreadedBundleWrapper bundleWrapper,
                           @Nullable final AudienceNetworkAds.InitListener listener,
                           final int initType) {
        Ed.A01(context);
        boolean shouldRun = false;
        // Only the decision is made under the lock; A0F and the executor post happen outside it.
        // Example: a type-3 call sets A01 and runs. A later type-1 call still runs, returns early
        // in A0F at its flag, and posts Fu again. Any further call is skipped.
        synchronized (G2.class) {
            if (A00) {
                // Already done.
            } else if (initType == 1 || initType == 2) {
                A00 = true;
                shouldRun = true;
            } else if (initType == 3 && !A01) {
                A01 = true;
                shouldRun = true;
            }
        }
        if (!shouldRun) {
            // Only a skipped type-1 request is reported. The report goes to the listener as a
            // successful G1 if one was given, otherwise to the warning log; other types return
            // silently.
            if (initType == 1) {
                final String message = A02(183, 38, 54);
                if (listener != null) {
                    A05(listener, new G1(true, message));
                } else {
                    Log.w(A02(0, 17, 111), message);
                }
            }
            return;
        }
        A0F(context, initType);
        // The synchronous setup in A0F finishes before Fu is queued on KJ.A07.
        KJ.A07.execute(new Fu(context, bundleWrapper, listener));
    }

    /**
     * A static synchronized method locks G2.class, the same monitor as the block in A0H, so this
     * read sees that block's writes.
     */
    public static synchronized boolean A0I() {
        return A00;
    }
}
