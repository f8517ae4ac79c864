/*
 * Connects a MediaViewVideoRenderer to a native ad's video. initialize registers this object with
 * the renderer's component view and picks a listener by mode. It then builds the cover image view
 * and the play/pause control, adds both to the first Lc child of the renderer, and configures the
 * FP tracker. Window attach, detach, focus and visibility callbacks all end in A0C, which starts
 * or stops that tracker. A0I binds an ad item, and the static accessors at the end let other
 * classes read and change this object's state.
 */
package com.facebook.ads.redexgen.X;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.MediaViewVideoRenderer;
import com.facebook.ads.internal.api.DefaultMediaViewVideoRendererApi;
import com.facebook.ads.internal.api.MediaViewVideoRendererApi;
import com.facebook.ads.internal.settings.AdInternalSettings;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HH extends _7w implements DefaultMediaViewVideoRendererApi {
    public static final String A0G;
    @Nullable
    public HF A02;
    public FP A08;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; A0C refuses to start tracking
     * while it is false.
     */
    public boolean A09;
    public boolean A0A;
    /**
     * Set by A0C when tracking stops while the Lc is in state FR.A05, cleared by A0I, and also
     * writable through A0O.
     */
    public boolean A0B;
    public static byte[] A0F;
    public MediaViewVideoRenderer A00;
    /**
     * Installed on the video view by A09 when an ad is bound, and removed again by A0B.
     */
    public final H6 A0C = new H7(this);
    public final AtomicBoolean A0D = new AtomicBoolean(false);
    public final AtomicBoolean A0E = new AtomicBoolean(false);
    public _29 A07;
    /**
     * Starts at Hk.A02, is reset to it by A0D and is replaced by the ad's A12 value in A0I; A0K
     * accepts only Hk.A04 and Hk.A02.
     */
    public Hk A03 = Hk.A02;
    @Nullable
    public Lc A04;
    public M6 A05;
    public K6 A06;
    public Ec A01;

    /**
     * The listener's A8H runs last, after every view and the tracker exist; a mode other than 0 or
     * 1 throws before any field is set.
     */
    public final void initialize(Context context, MediaViewVideoRenderer mediaViewVideoRenderer, MediaViewVideoRendererApi mediaViewVideoRenderApi, int i) {
        ((_7w) mediaViewVideoRenderApi.getAdComponentViewApi()).A00(this);
        H8 listener = null;
        // Mode 0 builds an HA listener and mode 1 an H9 listener; both receive this object and the
        // renderer API.
        switch (i) {
            case 0:
                listener = A02(mediaViewVideoRenderApi);
                break;
            case 1:
                listener = A01(mediaViewVideoRenderApi);
                break;
            default:
                throw new IllegalArgumentException(A06(42, 30, 51));
        }
        ((_8y) mediaViewVideoRenderApi).A06(listener);
        this.A01 = _8N.A02(context);
        // A00 and A07 must be assigned before A05 runs, because the FP constructor receives both.
        this.A00 = mediaViewVideoRenderer;
        this.A05 = new M6(this.A01);
        this.A07 = A04();
        this.A08 = A05();
        // Both margins scale with KE.A01; with a factor of 3.0 they become 6 and 75 pixels.
        int plusMargin = (int) (2.0f * KE.A01);
        int wrapMargin = (int) (25.0f * KE.A01);
        this.A06 = new K6(this.A01);
        // -2 is WRAP_CONTENT, and rules 9 and 12 align the control to the parent's left and bottom
        // edges.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(9);
        layoutParams.addRule(12);
        // Padding order is left, top, right, bottom, so the small margin goes on the left and
        // bottom and the large one on the top and right.
        this.A06.setPadding(plusMargin, wrapMargin, wrapMargin, plusMargin);
        this.A06.setLayoutParams(layoutParams);
        // Only direct children are checked, and the first Lc found wins.
        int index = 0;
        while (true) {
            if (index >= ((ViewGroup) this.A00).getChildCount()) {
                break;
            }
            // Each child is inspected in turn
            View child = ((ViewGroup) this.A00).getChildAt(index);
            if (child instanceof Lc) {
                this.A04 = (Lc) child;
                break;
            }
            index++;
        }
        // Without an Lc the image and control are never added and A04 stays null, so every later
        // use of A04 checks for null first.
        if (this.A04 == null) {
            if (AdInternalSettings.isDebugBuild()) {
                Log.e(A0G, A06(72, 36, 22));
            }
        } else {
            this.A04.A0S(this.A05);
            this.A04.A0S(this.A06);
        }
        this.A08.A0X(0);
        this.A08.A0Y(250);
        listener.A8H();
    }

    // Decodes an obfuscated string from the byte table
    public static String A06(int i, int i2, int i3) {
        byte[] bytes = Arrays.copyOfRange(A0F, i, i + i2);
        for (int i4 = 0; i4 < bytes.length; i4++) {
            // Each byte is reduced by i3 plus 38, and the bytes are then read with the platform
            // default charset.
            bytes[i4] = (byte) ((bytes[i4] - i3) - 38);
        }
        return new String(bytes);
    }

    static {
        // The table must be filled before any string is read from it through A06.
        A0E();
        A0G = HH.class.getSimpleName();
    }

    private H8 A01(MediaViewVideoRendererApi mediaViewVideoRenderApi) {
        return new H9(this, mediaViewVideoRenderApi);
    }

    private H8 A02(MediaViewVideoRendererApi mediaViewVideoRenderApi) {
        return new HA(this, mediaViewVideoRenderApi);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is updated before A0C runs so the check sees the new attach state.
        this.A09 = true;
        A0C();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.A09 = false;
        A0C();
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        A0C();
    }

    @Override
    public final void onVisibilityChanged(View view, int i) {
        super.onVisibilityChanged(view, i);
        A0C();
    }

    private _29 A04() {
        return new HE(this);
    }

    private FP A05() {
        return new FP(this.A00, 50, true, this.A07, this.A01);
    }

    private void A0D() {
        this.A03 = Hk.A02;
        A0B();
    }

    private void A0C() {
        // Tracking runs only when the renderer is VISIBLE (0), attached and focused; if any one of
        // these fails, the tracker is stopped instead.
        if (this.A00.getVisibility() != 0 || !this.A09 || !this.A00.hasWindowFocus()) {
            if (!(this.A04 == null || this.A04.getState() != FR.A05)) {
                this.A0B = true;
            }
            this.A08.A0W();
            return;
        }
        this.A08.A0V();
    }

    private void A09() {
        if (this.A04 != null) {
            ((QF) this.A04.getVideoView()).setViewImplInflationListener(this.A0C);
        }
    }

    private void A0A() {
        if (this.A04 != null) {
            this.A04.getVideoView().setOnTouchListener(new HD(this));
        }
    }

    private void A0B() {
        if (this.A04 != null) {
            ((QF) this.A04.getVideoView()).setViewImplInflationListener(null);
        }
    }

    /**
     * Touch handling is set on both the renderer and the video view, each with its own listener.
     */
    public final void onPrepared() {
        this.A00.setOnTouchListener(new HC(this));
        A0A();
    }

    /**
     * Clears both flags, keeps the given HF, hooks the inflation listener, loads the cover image,
     * copies the play and pause labels from the ad, and then starts tracking.
     */
    private void A0I(HX nativeAdItem, @Nullable HF hf) {
        this.A0A = false;
        this.A0B = false;
        this.A02 = hf;
        A09();
        M6 imageView = this.A05;
        String str = null;
        if (nativeAdItem != null) {
            // When A0x is null, the image view receives a null URL but still gets the HB callback.
            if (nativeAdItem.A0x() != null) {
                str = nativeAdItem.A0x().getUrl();
            }
        }
        imageView.setImage(str, new HB(this));
        this.A03 = nativeAdItem.A12();
        this.A06.setPlayAccessibilityLabel(nativeAdItem.A16());
        this.A06.setPauseAccessibilityLabel(nativeAdItem.A15());
        this.A08.A0V();
    }

    private void A0J(QH viewMode) {
        if (this.A04 != null) {
            this.A04.A0Q(viewMode);
        } else if (AdInternalSettings.isDebugBuild()) {
            Log.e(A0G, A06(0, 42, 93));
        }
    }

    private boolean A0K() {
        // A missing Lc or state FR.A06 gives false; otherwise, just after A0D has reset A03 to
        // Hk.A02, the result is true.
        if (this.A04 == null || this.A04.getState() == FR.A06) {
            return false;
        }
        return this.A03 == Hk.A04 || this.A03 == Hk.A02;
    }

    public static AtomicBoolean A08(HH renderer) {
        return renderer.A0D;
    }

    public static AtomicBoolean A07(HH renderer) {
        return renderer.A0E;
    }

    public static HF A00(HH renderer) {
        return renderer.A02;
    }

    public static Lc A03(HH renderer) {
        return renderer.A04;
    }

    public static boolean A0M(HH renderer) {
        return renderer.A0A;
    }

    public static boolean A0L(HH renderer) {
        return renderer.A0B;
    }

    public static boolean A0N(HH renderer) {
        return renderer.A0K();
    }

    /**
     * Sets the flag and returns the same value so a caller can use it inline.
     */
    public static boolean A0O(HH renderer, boolean z) {
        renderer.A0B = z;
        return z;
    }

    public static boolean A0P(HH renderer, boolean z) {
        renderer.A0A = z;
        return z;
    }

    public static void A0F(HH renderer) {
        renderer.A0D();
    }

    public static void A0G(HH renderer, HX nativeAdItem, HF hf) {
        renderer.A0I(nativeAdItem, hf);
    }

    public static void A0H(HH renderer, QH viewMode) {
        renderer.A0J(viewMode);
    }

    public static void A0E() {
        // A06 reads the slices starting at 0, 42 and 72, with lengths 42, 30 and 36.
        A0F = new byte[]{-48, -24, -25, -20, -28, -39, -20, -24, -6, -39, -20, -25, -24, -14, -93, -20, -10, -93, -15, -8, -17, -17, -66, -93, -8, -15, -28, -27, -17, -24, -93, -9, -14, -93, -23, -20, -15, -25, -93, -20, -9, -79, -94, -57, -49, -70, -59, -62, -67, 121, -53, -66, -57, -67, -66, -53, -66, -53, 121, -68, -63, -62, -59, -67, 121, -68, -56, -57, -65, -62, -64, -121, -111, -86, -99, -98, -88, -95, 92, -80, -85, 92, -94, -91, -86, -96, 92, -119, -95, -96, -91, -99, -110, -91, -95, -77, -110, -91, -96, -95, -85, 92, -97, -92, -91, -88, -96, 106};
    }
}
