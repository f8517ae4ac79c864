// Stand-in for Zoomy (com.ablanco.zoomy, not served by any registry), under the obfuscated names the app
// calls: Zoomy, with its Builder (a_2). It registers the double-tap listener on the target view.
package g5;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class j_2 {

    private j_2() {
    }

    /** Zoomy.Builder. */
    public static final class a_2 {
        private final Activity activity;
        private View target;
        private b_2 doubleTapListener;

        public a_2(Activity activity) {
            this.activity = activity;
        }

        /** target(View). */
        public a_2 d(View target) {
            this.target = target;
            return this;
        }

        /** doubleTapListener(DoubleTapListener). */
        public a_2 b(b_2 listener) {
            this.doubleTapListener = listener;
            return this;
        }

        /** register(): a double tap on the target calls the listener with the target. */
        public void c() {
            final View view = target;
            final b_2 listener = doubleTapListener;
            final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (listener != null) {
                        listener.a(view);
                    }
                    return true;
                }
            });
            // Unlike Zoomy, this offers no pinch zoom; only the double tap reaches the listener.
            view.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        }
    }
}
