// Stand-in for the Google Mobile Ads (AdMob) SDK (no usable version served by any registry): loads and
// shows no ad.
package com.google.android.gms.ads.nativead;

/** A loaded native ad; since no ad is ever loaded, nothing extends it here. */
public abstract class NativeAd {

    public abstract AdChoicesInfo getAdChoicesInfo();

    public abstract void destroy();

    public abstract static class AdChoicesInfo {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
