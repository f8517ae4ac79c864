// Stand-in for the Yandex Mobile Ads SDK (not served by any registry): loads and shows no ad.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {

    private BannerAdSize() {
    }

    /** A banner as wide as the given width in dp. */
    public static BannerAdSize stickySize(Context context, int width) {
        // The width is ignored, unlike the SDK.
        return new BannerAdSize();
    }
}
