// Stand-in for an unidentified outside class that the app calls under an obfuscated name only
// (MainActivity.playSplashAnimation, with the splash layout and the animation's URL); no library is
// known for it, so it does nothing and the app's own Lottie call that follows does the work.
package og;

import android.widget.RelativeLayout;

public final class a_2 {
    public static void a(RelativeLayout layout, String url) {
    }
}
