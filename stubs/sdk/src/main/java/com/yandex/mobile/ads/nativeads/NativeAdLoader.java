// Stand-in for the Yandex Mobile Ads SDK (not served by any registry): loads and shows no ad.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;

public class NativeAdLoader {

    public NativeAdLoader(Context context) {
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
    }

    /**
     * Never calls the listener, unlike the SDK.
     */
    public void loadAd(NativeAdRequestConfiguration configuration) {
    }
}
