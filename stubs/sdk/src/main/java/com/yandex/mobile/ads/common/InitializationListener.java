// Stand-in for the Yandex Mobile Ads SDK (not served by any registry): loads and shows no ad.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
