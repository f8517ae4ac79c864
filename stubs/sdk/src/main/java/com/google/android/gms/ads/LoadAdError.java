// Stand-in for the Google Mobile Ads (AdMob) SDK (no usable version served by any registry): loads and
// shows no ad.
package com.google.android.gms.ads;

/** Why an ad did not load; this stand-in never loads, so it never makes one. */
public class LoadAdError {

    private LoadAdError() {
    }
}
