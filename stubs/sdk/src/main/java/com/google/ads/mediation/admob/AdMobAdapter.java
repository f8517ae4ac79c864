// Stand-in for the Google Mobile Ads (AdMob) SDK (no usable version served by any registry): loads and
// shows no ad.
package com.google.ads.mediation.admob;

/** The AdMob network adapter; the app names only its class, for the network extras of a request. */
public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
