// Stand-in for the Yandex Mobile Ads SDK (not served by any registry): loads and shows no ad.
package com.yandex.mobile.ads.nativeads;

/** A loaded native ad; since no ad is ever loaded, nothing implements it here. */
public interface NativeAd {
    void bindNativeAd(NativeAdViewBinder binder);

    void setNativeAdEventListener(NativeAdEventListener listener);
}
