/*
 * Tests the developer login tools in ProfileActivity's overflow menu against the test server's
 * Model from AppTest. devAccount writes a user and token straight into the model, signInDebug
 * stores that token in the app and turns debug mode on, and openOwnProfile opens the own profile
 * from MainActivity. loginAsFromMenu then walks the menu and picks a row in the user search
 * dialog. Each test waits with idleUntil for the activity's fields to settle, then checks the
 * screen and the token the app stored against the model's token table.
 */
package com.calnovia.gigiprikol;

import static com.calnovia.gigiprikol.ModerationJobTest.openOwnProfile;
import static com.calnovia.gigiprikol.ModerationJobTest.signInDebug;
import static com.calnovia.gigiprikol.ProfileJobTest.pressMenu;
import static com.calnovia.gigiprikol.ProfileJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Model;

/** The developer account tools: ProfileActivity's login menu ("login as", "select profile"). */
public class DevToolsJobTest extends AppTest {

    /** One of the three developer accounts the login-as item accepts (151, 883, 8613), with the given role. */
    Model.User devAccount(int id, int role, String token) {
        // Writes into the model directly, so the account and its token exist before the app makes
        // any request; the same token string is later passed to signInDebug.
        Model m = server.model();
        Model.User u = new Model.User();
        u.id = id;
        u.name = "dev" + id;
        u.login = u.name;
        // The role goes in unchanged: the tests use 2 where the server lets the account switch
        // identity and 0 where it refuses.
        u.role = role;
        m.users.put(id, u);
        m.tokens.put(token, id);
        return u;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Overflow menu (debug) -> login -> login as -> the user search -> the user's row. */
    static void loginAsFromMenu(ProfileActivity p, String name) {
        p.reportButton.performClick();
        pressMenu(R.id.mnuLogin);
        pressMenu(R.id.mnuLoginAs);
        // The search dialog is taken as the latest dialog shown, so this must run right after the
        // menu press, before anything else opens a dialog.
        Dialog search = ShadowDialog.getLatestDialog();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // The rows come from a server request, so this waits for at least one; an empty result
        // fails here rather than with "no row".
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() > 0));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = row(list, i);
            android.widget.TextView t = h.itemView.findViewById(R.id.user_name);
            // Rows without a user_name view are skipped, and the name must match exactly; the
            // first matching row is clicked and any later duplicate is never reached.
            if (t != null && name.equals(t.getText().toString())) {
                h.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void loginAsAnotherUserSwitchesTheIdentity() {
        devAccount(151, 2, "dev-token-151");
        signInDebug("dev-token-151");
        ProfileActivity p = openOwnProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(151, p.userId);

        loginAsFromMenu(p, "bob");
        // The wait covers the new id, the screen still treating it as the own profile, and loading
        // done, so the name check below does not read a half-loaded screen.
        assertTrue(idleUntil(() -> p.userId == 3 && p.isOwnProfile && !p.loading));
        assertEquals("bob", p.nameText.getText().toString());
        // The token now stored in the app maps to user 3 in the server's table, so the app adopted
        // the token issued for bob.
        assertEquals(3, (int) server.model().tokens.get(AppUtils.getToken(app())));
        // The switch holds for the next requests: the server now sees bob.
        assertSame(server.model().user(3), server.model().identify(AppUtils.getToken(app()), "x"));
    }

    @Test
    public void loginAsIsRefusedWithoutRightsAndOfferedOnlyOnTheDevAccounts() {
        // A developer account without moderator rights: the server refuses, the identity stays.
        devAccount(883, 0, "dev-token-883");
        signInDebug("dev-token-883");
        ProfileActivity p = openOwnProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        loginAsFromMenu(p, "alice");
        // Waits for any toast first, then checks that it is the err_0002 text.
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app().getString(R.string.err_0002), ShadowToast.getTextOfLatestToast());
        assertEquals("dev-token-883", AppUtils.getToken(app()));
        assertEquals(883, p.userId);

        // On any other account (the admin, id 1) the item does nothing: no search opens.
        signInDebug("seed-token-admin");
        ProfileActivity admin = openOwnProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Kept so assertSame can show that no new dialog appeared; it may be the search dialog
        // from the first part.
        Dialog before = ShadowDialog.getLatestDialog();
        admin.reportButton.performClick();
        pressMenu(R.id.mnuLogin);
        pressMenu(R.id.mnuLoginAs);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("seed-token-admin", AppUtils.getToken(app()));
    }

    @Test
    public void selectProfileDropsTheTokenAndReloadsAsTheDevicesAccount() {
        devAccount(8613, 2, "dev-token-8613");
        signInDebug("dev-token-8613");
        ProfileActivity p = openOwnProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(8613, p.userId);
        p.reportButton.performClick();
        pressMenu(R.id.mnuLogin);
        pressMenu(R.id.mnuSelectProdile);
        // Any id other than 8613 satisfies the wait; the next lines check that it is an account
        // bound to a device.
        assertTrue(idleUntil(() -> p.isOwnProfile && !p.loading && p.userId != 8613));
        // Without a token the server answers for the account bound to the device; its token is adopted.
        assertTrue(server.model().devices.containsValue(p.userId));
        assertNotEquals("dev-token-8613", AppUtils.getToken(app()));
        // The adopted token maps back to the shown id.
        assertEquals(p.userId, (int) server.model().tokens.get(AppUtils.getToken(app())));
    }
}
