/*
 * Builds error objects in the "GMA" domain, with one static factory per failure: ad not loaded,
 * unsupported, internal load, internal show, signals error and no ad found. Each factory fixes the
 * error code and passes the message and context arguments, such as placement id, ad unit id or
 * game id, to the superclass constructor.
 */
package com.unity3d.scar.adapter.common;

import admodel.AdInfo;

public class b_2 extends m_2 {
    @Override
    public String getDomain() {
        return "GMA";
    }

    public b_2(final c_2 errorCode, final String message, final Object... args) {
        super(errorCode, message, args);
    }

    /**
     * This constructor leaves the message null, so only the error code and the arguments describe
     * the failure.
     */
    public b_2(final c_2 errorCode, final Object... args) {
        super(errorCode, null, args);
    }

    public static b_2 a(
            final AdInfo gmaPlacement) {
        final String m = String.format("Cannot show ad that is not loaded for placement %s", gmaPlacement.getPlacementId());
        return new b_2(c_2.AD_NOT_LOADED_ERROR, m,
                gmaPlacement.getPlacementId(),
                gmaPlacement.getAdUnitId(),
                m);
    }

    public static b_2 b(final String message) {
        return new b_2(c_2.SCAR_UNSUPPORTED, message);
    }

    public static b_2 c(
            final AdInfo gmaPlacement, final String message) {
        return new b_2(c_2.INTERNAL_LOAD_ERROR, message,
                gmaPlacement.getPlacementId(),
                gmaPlacement.getAdUnitId(),
                message);
    }

    public static b_2 d(
            final AdInfo gmaPlacement, final String message) {
        return new b_2(c_2.INTERNAL_SHOW_ERROR, message,
                gmaPlacement.getPlacementId(),
                gmaPlacement.getAdUnitId(),
                message);
    }

    public static b_2 e(final String message) {
        return new b_2(c_2.INTERNAL_SIGNALS_ERROR, message, message);
    }

    public static b_2 f(String placement, String gameId, String message) {
        return new b_2(c_2.NO_AD_ERROR, message, placement, gameId, message);
    }
}
