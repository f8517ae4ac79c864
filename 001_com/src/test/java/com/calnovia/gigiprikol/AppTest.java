package com.calnovia.gigiprikol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The host's part of every job test: the stand-in server on a free port, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system pick a free port. The seed path is relative to the test's working
        // directory.
        server = StandInServer.start(0, Paths.get("../stubs/server/seed.json"));
        // Set before any activity is built, so every request of the test goes to this server.
        AppUtils.baseUrl = server.baseUrl();
        AppUtils.chatBaseUrl = server.chatBaseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
        // Lets the next test's application initialise Firebase again.
        FirebaseApp.clearInstancesForTest();
        // Ion's default client outlives the test's application: drop the header hook MyApplication added,
        // or the next test's requests would carry this test's token.
        Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient().getMiddleware()
                .removeIf(m -> m.getClass().getName().startsWith(MyApplication.class.getName() + "$"));
        // AppUtils keeps the token and the debug flag in statics, which outlive the test's application too.
        AppUtils.setToken(RuntimeEnvironment.getApplication(), "");
        AppUtils.debug = false;
    }

    /** Runs the main looper (where Ion's callbacks land), its clock moving with real time, until the condition holds or 15 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // Returns as soon as the condition holds. Otherwise it makes one last check at the
        // deadline.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Advances the paused main looper by 20 ms. The real sleep below gives Ion's
            // background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    /** The contrast ratio (WCAG) of a text colour, laid by its alpha over an opaque background colour, against that background. */
    public static double contrast(int text, int background) {
        // Blends the text over the background by its alpha first. For example, white at alpha 0.5
        // over black shows as gray 128, whose luminance of about 0.216 gives (0.266 / 0.05), about
        // 5.3:1. Opaque white on black gives 21:1.
        float a = Color.alpha(text) / 255f;
        int shown = Color.rgb(Math.round(Color.red(text) * a + Color.red(background) * (1 - a)),
                Math.round(Color.green(text) * a + Color.green(background) * (1 - a)),
                Math.round(Color.blue(text) * a + Color.blue(background) * (1 - a)));
        double l1 = Color.luminance(shown) + 0.05, l2 = Color.luminance(background) + 0.05;
        return Math.max(l1, l2) / Math.min(l1, l2);
    }

    /** Every text and text field under root reads on the black window of the full-screen dialogs (4.5:1 or more). */
    public static void assertReadsOnBlack(View root) {
        // Text fields are checked even when empty; other text views are checked only when they
        // hold text. Views are recursed whatever their visibility.
        if (root instanceof EditText || root instanceof TextView && ((TextView) root).length() > 0)
            assertTrue("'" + ((TextView) root).getText() + "' does not read on black",
                    contrast(((TextView) root).getCurrentTextColor(), Color.BLACK) >= 4.5);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) assertReadsOnBlack(((ViewGroup) root).getChildAt(i));
    }
}
