package adcache;

import com.calnovia.gigiprikol.AppUtils;
import com.yandex.mobile.ads.nativeads.NativeAd;

/**
 * Hands a loaded native ad and its close callback from the feed to MyNativeInterstitialActivity,
 * which takes both once and clears them.
 */
public class PendingAd {
    public static NativeAd nativeAd;
    public static AppUtils.ConfirmCallback closeCallback;
}
