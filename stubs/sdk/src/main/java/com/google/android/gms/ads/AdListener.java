// Stand-in for the Google Mobile Ads (AdMob) SDK (no usable version served by any registry): loads and
// shows no ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
