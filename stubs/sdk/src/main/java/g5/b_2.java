// Stand-in for Zoomy (com.ablanco.zoomy, not served by any registry), under the obfuscated names the app
// calls: Zoomy.DoubleTapListener.
package g5;

import android.view.View;

public interface b_2 {
    /** onDoubleTap(View): the target view was tapped twice. */
    void a(View view);
}
