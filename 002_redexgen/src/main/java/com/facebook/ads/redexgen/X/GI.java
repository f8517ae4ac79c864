/*
 * A process-wide singleton, obtained from A01, that implements Eh and hands out collaborators,
 * some cached in fields and some created anew on each call. A09 sets up the config source A03 in a
 * fixed order. It creates an FM sender only if Gc.A0o allows, builds A03 only if Gc.A1C allows and
 * a sender exists, registers a _9U source only if Gc.A0q allows, and then calls A4A. The instance
 * methods that touch fields are synchronized on the instance.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;

import com.facebook.ads.AdSettings;

import java.util.Arrays;

public final class GI implements Eh {

    public static GI A04;
    public static byte[] A05;
    public Eg A01;
    @Nullable
    public _4q A03;
    public _0i A00;
    public GJ A02;

    public static String A04(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A05, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] ^ i3) ^ 30);
        }
        return new String(copyOfRange);
    }

    static {
        A05();
    }

    public static void A05() {
        A05 = new byte[]{19, 29, 18, 64, 20, 22, 70, 17, 100, 82, 68, 68, 94, 88, 89, 23, 83, 86, 67, 86, 23, 94, 89, 94, 67, 94, 86, 91, 94, 77, 82, 83, 46, 57, 44, 51, 46, 40, 15, 57, 47, 47, 53, 51, 50, 24, 61, 40, 61, 21, 50, 53, 40, 53, 61, 48, 53, 38, 57, 56};
    }

    /**
     * Passes three decoded strings to I5.A05; A4v calls this only when it first creates A02.
     */
    public static void A06() {
        I5.A05(A04(32, 28, 66), A04(8, 24, 41), A04(0, 8, 59));
    }

    @Nullable
    public static FM A02(Ef adContext) {
        if (!Gc.A0o(adContext)) {
            return null;
        }
        return _7A.A05(adContext);
    }

    @Nullable
    public static _9U A00(Ef adContext, @Nullable _4q configSourceFactory) {
        if (!Gc.A0q(adContext) || configSourceFactory == null) {
            return null;
        }
        return _9V.A00().A01(configSourceFactory);
    }

    public static void A07(Ef adContext, @Nullable _9U urlSource) {
        if (Gc.A0q(adContext) && urlSource != null) {
            _9N.A00().A01(urlSource, adContext);
        }
    }

    @Nullable
    public final synchronized _4q A08() {
        return this.A03;
    }

    /**
     * Does work only while A03 is null. After a successful setup, later calls do nothing. If a Gc
     * gate leaves A03 null, the next call tries again.
     */
    public final synchronized void A09(Ef adContext) {
        if (this.A03 == null) {
            this.A03 = A03(adContext, A02(adContext));
            A07(adContext, A00(adContext, this.A03));
            if (this.A03 != null) {
                this.A03.A4A();
            }
        }
    }

    @Nullable
    public static _4q A03(Ef adContext, @Nullable FM requestSender) {
        if (!Gc.A1C(adContext) || requestSender == null) {
            return null;
        }
        // The test ad type is passed as null when AdSettings reports DEFAULT, and as its type
        // string otherwise.
        IH requestParams = new IH(adContext, A04(8, 0, 122), null, Hx.A08, AdSettings.getTestAdType() == AdSettings.TestAdType.DEFAULT ? null : AdSettings.getTestAdType().getAdTypeString(), 0, AdSettings.isTestMode(adContext), AdSettings.isMixedAudience(), new I2(), Ju.A01(Gc.A0E(adContext)), null);
        return _4p.A00().A01(requestSender, IW.A04(adContext), new GH(requestParams, adContext), _4t.A00().A00());
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized GI A01() {
        if (A04 == null) {
            A04 = new GI();
        }
        return A04;
    }

    @Override // com.facebook.ads.redexgen.X.Eh
    public final Gl A4F(Ef adContext) {
        return Go.A01(adContext);
    }

    @Override // com.facebook.ads.redexgen.X.Eh
    public final synchronized Eg A4N(Eb appContext) {
        // Created once and cached; appContext is not used.
        if (this.A01 == null) {
            this.A01 = new GE(this);
        }
        return this.A01;
    }

    @Override // com.facebook.ads.redexgen.X.Eh
    public final synchronized Kf A4Y(Eb appContext) {
        // Returns a new Kg on every call, unlike the cached members.
        return new Kg(appContext);
    }

    @Override // com.facebook.ads.redexgen.X.Eh
    public final synchronized Ei A4b(Eb appContext) {
        return new GC(this, appContext);
    }

    @Override // com.facebook.ads.redexgen.X.Eh
    @Nullable
    public final synchronized _0i A4h(Eb appContext) {
        // Returns null whenever Gc.A0a fails, even if an instance is already cached in A00.
        if (!Gc.A0a(appContext)) {
            return null;
        }
        if (this.A00 == null) {
            this.A00 = _0j.A00().A01(new GF(this, appContext));
        }
        return this.A00;
    }

    @Override // com.facebook.ads.redexgen.X.Eh
    public final synchronized Ej A4s(Eb appContext) {
        return new GD(this, appContext);
    }

    @Override // com.facebook.ads.redexgen.X.Eh
    public final synchronized GJ A4v() {
        if (this.A02 == null) {
            this.A02 = new GJ();
            A06();
        }
        return this.A02;
    }
}
