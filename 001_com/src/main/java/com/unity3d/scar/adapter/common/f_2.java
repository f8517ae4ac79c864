/*
 * Declares an ad adapter's operations. Three fetch variants report to a DelegateListener, and the
 * rest load an ad, show one, load a banner into a layout at a given size, and show a stored ad by
 * placement.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import addelegate.DelegateListener;

import admodel.AdInfo;
import admodel.AdKind;

import java.util.List;

public interface f_2 {
    void a(Context context, String id, AdKind kind, DelegateListener listener);

    void b(Context context, boolean enabled, DelegateListener listener);

    void c(Context context, List<String> ids, DelegateListener listener);

    void e(Context context, AdInfo placement, h_2 loadListener);

    void f(Context context, AdInfo placement, i_2 showListener);

    void g(Context context, RelativeLayout bannerLayout, AdInfo placement, int width, int height, g_2 loadListener);

    void d(Activity activity, String gameId, String placementId);
}
