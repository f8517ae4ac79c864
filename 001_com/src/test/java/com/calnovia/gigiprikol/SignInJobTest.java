package com.calnovia.gigiprikol;

import static com.calnovia.gigiprikol.ProfileJobTest.signIn;
import static com.calnovia.gigiprikol.ProfileJobTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.calnovia.gigiprikol.motion.FragmentCommentsActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.comments.CommentsFragment;
import standin.server.Model;

/** Signing in and out: the screens that open LoginActivity, the token the app sends, logout. */
public class SignInJobTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** The user the server has bound to this device. */
    Integer deviceUser() {
        return server.model().devices.get(AppUtils.getUniqueId(app));
    }

    @Test
    public void theOwnProfileStoresTheTokenTheAppSendsAndTheProfilesLogoutDropsIt() {
        signIn("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> main.currentPost != null));
        int me = deviceUser();
        assertEquals("", AppUtils.getToken(app));

        main.findViewById(R.id.profile_button).performClick();
        ProfileActivity p = start(main, ProfileActivity.class);
        assertTrue(idleUntil(() -> p.isOwnProfile && !p.loading));
        String token = AppUtils.getToken(app);
        assertEquals(server.model().tokenOf(server.model().user(me)), token);

        // the device is no longer bound: only the token the app now sends tells the server who likes
        server.model().devices.clear();
        Model.Post post = server.model().posts.get(main.currentPostId);
        main.likeContainer.performClick();
        assertTrue(idleUntil(() -> post.likes.contains(me)));

        // logout from the own profile (its name): the token goes, the screen closes
        p.nameText.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
        assertTrue(idleUntil(p::isFinishing));
        assertEquals("", AppUtils.getToken(app));
        assertFalse(server.model().tokens.containsKey(token));
        // the next like is not that user's (his would take his like back): a new one's
        int before = post.likes.size();
        main.likeContainer.performClick();
        assertTrue(idleUntil(() -> post.likes.size() == before + 1));
        assertTrue(post.likes.contains(me));
    }

    @Test
    public void theOpenersAndWhereTheLoginScreenGoesOn() throws Exception {
        signIn("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> main.currentPost != null));

        // signed out, the add button asks to sign in (AppUtils.openLogin): FG true
        main.findViewById(R.id.image_overlay).performClick();
        LoginActivity login = start(main, LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("FG", false));
        // a cancelled sign-in keeps the screen open with the error toast
        googleSignIn(login, Activity.RESULT_CANCELED, new Intent());
        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // a signed-in account opens the own profile (uid 0, whose answer stores the token) and closes
        googleSignIn(login, Activity.RESULT_OK, signedIn());
        assertTrue(login.isFinishing());
        ProfileActivity p = start(login, ProfileActivity.class);
        assertEquals(0, p.getIntent().getIntExtra("UID", -1));

        // comments, while user.php has not confirmed the user (the server unreachable): send asks to sign in, FG false
        main.findViewById(R.id.comment_panel).performClick();
        Intent toComments = shadowOf(main).getNextStartedActivity();
        String url = AppUtils.baseUrl;
        AppUtils.baseUrl = "http://127.0.0.1:1";
        ShadowToast.reset();
        ActivityController<FragmentCommentsActivity> comments = Robolectric.buildActivity(FragmentCommentsActivity.class, toComments).setup();
        // (the failed list load toasts too, in either order)
        assertTrue(idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.network_error))));
        AppUtils.baseUrl = url;
        EditText input = comments.get().findViewById(R.id.cm_input);
        input.setText("hello all");
        comments.get().findViewById(R.id.cm_send_button).performClick();
        LoginActivity below = start(comments.get(), LoginActivity.class);
        assertFalse(below.getIntent().getBooleanExtra("FG", true));
        comments.pause();
        googleSignIn(below, Activity.RESULT_OK, signedIn());
        // it only closes: the comments screen below comes back, is confirmed and sends
        assertTrue(below.isFinishing());
        assertNull(shadowOf(below).getNextStartedActivity());
        comments.resume();
        CommentsFragment fragment = (CommentsFragment) comments.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        java.lang.reflect.Field loggedIn = CommentsFragment.class.getDeclaredField("loggedIn");
        loggedIn.setAccessible(true);
        assertTrue(idleUntil(() -> { try { return loggedIn.getBoolean(fragment); } catch (IllegalAccessException e) { return false; } }));
        comments.get().findViewById(R.id.cm_send_button).performClick();
        assertTrue(idleUntil(() -> server.model().comments.values().stream().anyMatch(c -> c.text.equals("hello all"))));
        Model.Comment sent = server.model().comments.values().stream().filter(c -> c.text.equals("hello all")).findFirst().get();
        assertEquals(deviceUser().intValue(), sent.author);
        assertEquals(main.currentPostId, sent.postId);
    }

    /** Presses Google's sign-in button (the button inside passes the click on) and answers the screen it starts. */
    static void googleSignIn(LoginActivity login, int resultCode, Intent data) {
        login.signInButton.getChildAt(0).performClick();
        shadowOf(login).getNextStartedActivity();
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.RC_SIGN_IN, google.requestCode);
        shadowOf(login).receiveResult(google.intent, resultCode, data);
    }

    /** What Google's sign-in screen gives back for a signed-in account (the extra GoogleSignIn reads). */
    static Intent signedIn() {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("carol@example.com", "com.google")));
    }
}
