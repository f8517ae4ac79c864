// Stand-in for the Yandex Mobile Ads SDK (not served by any registry): loads and shows no ad.
package com.yandex.mobile.ads.nativeads;

public final class NativeAdRequestConfiguration {

    private NativeAdRequestConfiguration() {
    }

    public static final class Builder {
        /**
         * The unit id is dropped, unlike the SDK.
         */
        public Builder(String adUnitId) {
        }

        public NativeAdRequestConfiguration build() {
            return new NativeAdRequestConfiguration();
        }
    }
}
