// Stand-in for the Yandex Mobile Ads SDK (not served by any registry): loads and shows no ad.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    private MobileAds() {
    }

    /** Reports the initialisation as complete on the main thread, as the SDK does. */
    public static void initialize(Context context, InitializationListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
        }
    }

    public static void setUserConsent(boolean consent) {
    }

    public static void enableDebugErrorIndicator(boolean enabled) {
    }

    /**
     * Logs nothing, unlike the SDK.
     */
    public static void enableLogging(boolean enabled) {
    }
}
