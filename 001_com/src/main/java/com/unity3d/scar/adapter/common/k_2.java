/*
 * Implements the fetch methods of f_2 by forwarding each call to the AdapterDelegate held in a,
 * and shows stored ads by placement. Ads sit in a ConcurrentHashMap keyed by placement id. d looks
 * up the ad, and if none is found it reports a no-ad error through the error handler; otherwise it
 * keeps the ad in c and shows it on the given activity inside a Runnable handed to l_2.a.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import addelegate.AdapterDelegate;
import addelegate.DelegateListener;

import admodel.AdKind;
import admodel.ShowableAd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class k_2 implements f_2 {
    protected d_2 d;
    protected Map<String, ShowableAd> b = new ConcurrentHashMap<>();
    protected ShowableAd c;
    protected AdapterDelegate a;

    public k_2(@NonNull final d_2 errorHandler) {
        this.d = errorHandler;
    }

    @Override
    public void a(@NonNull final Context context, final String id, final AdKind kind, @NonNull final DelegateListener listener) {
        a.fetchForId(context, id, kind, listener);
    }

    @Override
    public void b(@NonNull final Context context, final boolean enabled, @NonNull final DelegateListener listener) {
        a.fetchWithFlag(context, enabled, listener);
    }

    @Override
    public void c(@NonNull final Context context, @NonNull final List<String> ids, @NonNull final DelegateListener listener) {
        a.fetchForList(context, ids, listener);
    }

    @Override
    public void d(@NonNull final Activity activity, final String gameId, final String placementId) {
        final ShowableAd ad = b.get(placementId);
        if (ad == null) {
            d.handleError(b_2.f(placementId, gameId, "Could not find ad for placement '" + placementId + "'."));
        } else {
            // The Runnable reads the ad from c, so c has to be set before the Runnable is handed
            // off.
            c = ad;
            l_2.a(new Runnable() {
                @Override
                public void run() {
                    c.show(activity);
                }
            });
        }
    }
}
