package com.koushikdutta.ion;

import android.graphics.drawable.Drawable;

/**
 * The app's access to Ion's IonDrawable, which Ion keeps package-private (AppUtils.setGifAnimating
 * starts and stops the animation of a GIF that Ion put into an ImageView).
 */
public class IonDrawables {
    public static boolean isIonDrawable(Drawable d) {
        return d instanceof IonDrawable;
    }

    /**
     * Both setters cast unchecked. Pass only drawables for which isIonDrawable returned true, or a
     * ClassCastException follows.
     */
    public static void setRepeatAnimation(Drawable d, boolean val) {
        ((IonDrawable) d).setRepeatAnimation(val);
    }

    public static void setFadeIn(Drawable d, boolean val) {
        ((IonDrawable) d).setFadeIn(val);
    }
}
