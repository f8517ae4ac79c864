package com.calnovia.gigiprikol;

import static com.calnovia.gigiprikol.ProfileJobTest.openOwnProfile;
import static com.calnovia.gigiprikol.ProfileJobTest.row;
import static com.calnovia.gigiprikol.ProfileJobTest.signIn;
import static com.calnovia.gigiprikol.ProfileJobTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.server.Model;

/** SettingsActivity from the own profile or the feed menu, and what its rows open. A Russian phone. */
@Config(qualifiers = "ru-rRU-w411dp-h891dp-xxhdpi")
public class SettingsJobTest extends AppTest {

    /**
     * The default preferences file, where the app keeps the values under AppUtils' key constants.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The own profile's settings button, then the SettingsActivity it starts. */
    static SettingsActivity openSettings(ProfileActivity p) {
        p.settingsButton.performClick();
        return start(p, SettingsActivity.class);
    }

    static View settingsRow(SettingsActivity s, int pos) {
        return row(s.recyclerView, pos).itemView;
    }

    /**
     * Walks every adapter position rather than only the laid-out children, so the list follows the
     * adapter's count.
     */
    static List<String> titles(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            l.add(((TextView) row(rv, i).itemView.findViewById(R.id.title)).getText().toString());
        return l;
    }

    /** Opens the feed's menu and presses the item whose label is the string res. */
    static void pressFeedMenu(MainActivity a, int res) throws Exception {
        // The anchor opens a popup. Letting queued work run first makes the popup show before its
        // item is looked up.
        a.menuAnchor.performClick();
        idleUntil(() -> true);
        ShortsJobTest.pressMenuItem(a.getString(res));
    }

    /** The message of the dialog on screen, once one shows a message. */
    static String shownMessage() {
        // Waits for the newest dialog to be showing and to have a message view. A dialog without
        // android.R.id.message keeps this waiting until the assertion fails.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void settingsFromTheProfileListTheRowsAndTheNotificationToggles() {
        signIn("seed-token-alice");
        // With the server's flag off for alice, the stored general flag is expected to read 0
        // below, while the four topic toggles still show on.
        server.model().user(2).notify = 0;
        ProfileActivity p = openOwnProfile();
        SettingsActivity s = openSettings(p);
        assertEquals("Настройки", s.getSupportActionBar().getTitle().toString());
        // Positions used below follow this order: 0 language, 2 notifications, 3 profile settings,
        // 4 about, 5 rules, 7 logout.
        assertEquals(List.of("Язык", "Настройки уведомлений", "Уведомления", "Настройки профиля",
                "О приложении", "Правила и условия", "Партнёры", "Выйти"),
                titles(s.recyclerView));

        // "notifications": four topic toggles, all on until changed
        settingsRow(s, 2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView toggles = dialog.findViewById(R.id.notify_list);
        List<Switch> sw = new ArrayList<>();
        // The first four rows of notify_list are the topic toggles.
        for (int i = 0; i < 4; i++) sw.add(row(toggles, i).itemView.findViewById(R.id.toggle_switch));
        for (Switch t : sw) assertTrue(t.isChecked());
        assertEquals(0, prefs().getInt(AppUtils.keySetNotify, -1));
        // switching off is kept and leaves the general flag alone; switching one on turns that on too
        sw.get(0).performClick();
        sw.get(3).performClick();
        assertEquals(0, prefs().getInt(AppUtils.keyNotifyUpdate, -1));
        assertEquals(0, prefs().getInt(AppUtils.keyNotifyCount, -1));
        assertEquals(0, prefs().getInt(AppUtils.keySetNotify, -1));
        // Turning a topic back on stores 1 for it and also sets the general flag to 1, although
        // that flag came in as 0.
        sw.get(3).performClick();
        assertEquals(1, prefs().getInt(AppUtils.keyNotifyCount, -1));
        assertEquals(1, prefs().getInt(AppUtils.keySetNotify, -1));

        // the app info row names the version and this device
        dialog.dismiss();
        settingsRow(s, 6).performClick();
        // The expected text is the version line and getUniqueId joined by a newline.
        assertEquals("VERSION: 5039\nID: " + AppUtils.getUniqueId(s), shownMessage());
    }

    @Test
    public void profileSettingsSaveNameAndMailOrShowTheServersError() {
        signIn("seed-token-alice");
        SettingsActivity s = openSettings(openOwnProfile());
        settingsRow(s, 3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.name_edit), mail = dialog.findViewById(R.id.email_txt);
        assertEquals("alice", name.getText().toString());

        // an empty name: the server refuses it, the dialog stays and nothing is kept
        name.setText("");
        mail.setText("alice@example.com");
        dialog.findViewById(R.id.save_btn).performClick();
        // The err_0001 toast is the server's refusal of the empty name. The mail sent with it is
        // not stored either.
        assertTrue(idleUntil(() -> s.getString(R.string.err_0001).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing());
        assertEquals("alice", server.model().user(2).name);
        // The seeded mail is empty.
        assertEquals("", server.model().user(2).mail);

        name.setText("alicia");
        dialog.findViewById(R.id.save_btn).performClick();
        // A successful save closes the dialog.
        assertTrue(idleUntil(() -> !dialog.isShowing()));
        assertEquals("alicia", server.model().user(2).name);
        assertEquals("alice@example.com", server.model().user(2).mail);

        // opened again it shows what was saved; its delete link opens the data-deletion page in the browser
        settingsRow(s, 3).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("alicia", ((TextView) again.findViewById(R.id.name_edit)).getText().toString());
        assertEquals("alice@example.com", ((TextView) again.findViewById(R.id.email_txt)).getText().toString());
        again.findViewById(R.id.delete_btn).performClick();
        assertFalse(again.isShowing());
        BrowserActivity browser = start(s, BrowserActivity.class);
        WebView web = browser.findViewById(R.id.webView);
        assertEquals("https://service.example/admin/delete.php", shadowOf(web).getLastLoadedUrl());
        // a page off the app's server gets none of the app's headers
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());

        // a tg: link on the page goes to the Telegram app
        android.net.Uri tg = android.net.Uri.parse("tg:resolve?domain=news");
        // The package manager needs an activity registered for this exact intent, package
        // included. Only then does the client start it and return true.
        Intent telegram = new Intent(Intent.ACTION_VIEW, tg).setPackage("org.telegram.messenger");
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "org.telegram.messenger";
        app.activityInfo.name = "Main";
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(telegram, app);
        // true means the WebView does not load the tg: link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tapped(tg)));
        assertEquals(tg, shadowOf(browser).getNextStartedActivity().getData());
        // a mail link, which has no host, is loaded like any other link
        android.net.Uri mailLink = android.net.Uri.parse("mailto:help@service.example");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tapped(mailLink)));
        // The client loads the mail link through loadUrl itself, which is what getLastLoadedUrl
        // records.
        assertEquals(mailLink.toString(), shadowOf(web).getLastLoadedUrl());
    }

    /** The request a WebView hands its client when a link to uri is tapped. */
    static android.webkit.WebResourceRequest tapped(android.net.Uri uri) {
        // Only getUrl varies. The rest describe a user tap on a top-level GET link with no
        // headers.
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }

    @Test
    public void languageFilterAndFontScaleRestartTheAppAndTheFeedRequestCarriesThem() throws Exception {
        signIn("seed-token-alice");
        // Set before the activity starts, so its first configuration already sees 1.5.
        RuntimeEnvironment.setFontScale(1.5f);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        assertTrue(idleUntil(() -> main.currentPost != null));
        // the phone's large font is held at 1.25 while the limit is on
        assertEquals(1.25f, main.getResources().getConfiguration().fontScale, 0.001f);
        // Post 3, the GIF post, is in the feed under the default filter.
        assertTrue(FeedJobTest.ids(main.posts).contains(3));
        main.findViewById(R.id.profile_button).performClick();
        ProfileActivity p = start(main, ProfileActivity.class);
        // The feed is paused and stopped as if covered by the profile, so the restart intent later
        // reaches a stopped activity.
        mc.pause().stop();
        assertTrue(idleUntil(() -> p.isOwnProfile && !p.loading));
        SettingsActivity s = openSettings(p);
        settingsRow(s, 0).performClick();
        SettingsLanguageActivity lang = start(s, SettingsLanguageActivity.class);
        RecyclerView rows = lang.findViewById(R.id.recyclerView);
        // Row 1 is English and row 2 Russian. The current language is drawn in the app color, the
        // others in the message color.
        TextView english = (TextView) row(rows, 1).itemView, russian = (TextView) row(rows, 2).itemView;
        assertEquals(lang.getResources().getColor(R.color.color_app_color), russian.getCurrentTextColor());
        assertEquals(lang.getResources().getColor(R.color.color_message_text), english.getCurrentTextColor());

        // GIFs off: kept, no restart
        CheckBox gif = row(rows, 4).itemView.findViewById(R.id.checkBox);
        assertEquals("Показывать GIF", gif.getText().toString());
        assertTrue(gif.isChecked());
        // GIFs off only stores 0; unlike the language and the font limit, it starts nothing.
        gif.performClick();
        assertEquals(0, prefs().getInt(AppUtils.keySetContentGif, -1));
        assertNull(shadowOf(lang).getNextStartedActivity());

        // English: the app goes back to its feed, which starts again in English
        english.performClick();
        assertEquals("en", prefs().getString(AppUtils.keySetLanguage, null));
        Intent restart = shadowOf(lang).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TOP brings the existing feed to the top and drops the screens above it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        mc.newIntent(restart).restart().resume();
        // A different instance from the controller shows the feed was recreated, not just resumed.
        assertTrue(idleUntil(() -> mc.get() != main));
        MainActivity again = mc.get();
        assertNotSame(main, again);
        // Strings now resolve in English, though the device qualifiers are still Russian.
        assertEquals("Settings", again.getString(R.string.config_label));
        // the next feed request carries filter 2 (videos, no GIFs): the server leaves the GIF post 3 out
        assertTrue(idleUntil(() -> again.currentPost != null));
        List<Integer> shown = FeedJobTest.ids(again.posts);
        assertFalse(shown.contains(3));
        // Exactly one post fewer: filter 2 drops only post 3.
        assertEquals(FeedJobTest.ids(main.posts).size() - 1, shown.size());

        // the feed menu's help asks for the English page; its settings (without the profile rows) get "about"
        // from the server in English
        pressFeedMenu(again, R.string.str_post_menu_help);
        WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals("https://site.example/help/help.php?lang=en", shadowOf(help).getLastLoadedUrl());
        // The help page carries the signed-in token.
        assertEquals("seed-token-alice", shadowOf(help).getLastAdditionalHttpHeaders().get("token"));
        ShadowDialog.getLatestDialog().dismiss();
        pressFeedMenu(again, R.string.str_post_menu_settings);
        SettingsActivity s2 = start(again, SettingsActivity.class);
        // Opened from the feed menu the list has six rows, without the profile rows, so "about"
        // moves to position 3.
        assertEquals(6, s2.recyclerView.getAdapter().getItemCount());
        assertEquals("About the app", titles(s2.recyclerView).get(3));
        settingsRow(s2, 3).performClick();
        assertTrue(shownMessage().startsWith("About\nUsers: 3"));
        ShadowDialog.getLatestDialog().dismiss();

        // the font limit off: the app starts again at the phone's own scale
        mc.pause().stop();
        settingsRow(s2, 0).performClick();
        SettingsLanguageActivity lang2 = start(s2, SettingsLanguageActivity.class);
        // Row 9 holds the font-scale limit checkbox.
        CheckBox limit = row(lang2.findViewById(R.id.recyclerView), 9).itemView.findViewById(R.id.checkBox);
        assertTrue(limit.isChecked());
        limit.performClick();
        assertEquals(0, prefs().getInt(AppUtils.keySetFontScaleLimit, -1));
        mc.newIntent(shadowOf(lang2).getNextStartedActivity()).restart().resume();
        assertTrue(idleUntil(() -> mc.get() != again));
        // With the limit off, the phone's 1.5 is used unchanged.
        assertEquals(1.5f, mc.get().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void aboutAndRulesPagesAndLogout() {
        signIn("seed-token-alice");
        SettingsActivity s = openSettings(openOwnProfile());
        Model m = server.model();

        settingsRow(s, 4).performClick();
        // Three users and five posts are what the seeded server holds.
        assertEquals("О приложении\nПользователей: 3\nПостов: 5", shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        settingsRow(s, 5).performClick();
        assertTrue(shownMessage().startsWith("Правила\nБудьте вежливы"));
        ShadowDialog.getLatestDialog().dismiss();

        // logout with the server out of reach: a network error, still signed in
        settingsRow(s, 7).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // baseUrl is a static field; it is restored below so the second attempt and later tests
        // reach the server.
        String base = AppUtils.baseUrl;
        AppUtils.baseUrl = "http://127.0.0.1:1"; // nothing answers there
        ask.findViewById(R.id.cmd_logout).performClick();
        assertTrue(idleUntil(() -> s.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
        // A failed logout keeps the token, the dialog and the screen; the app signs out only after
        // the server answers.
        assertEquals("seed-token-alice", AppUtils.getToken(s));
        assertTrue(ask.isShowing());
        assertFalse(s.isFinishing());

        AppUtils.baseUrl = base;
        ask.findViewById(R.id.cmd_logout).performClick();
        assertTrue(idleUntil(s::isFinishing));
        assertFalse(ask.isShowing());
        assertEquals("", AppUtils.getToken(s));
        // The token file is also set to an empty string rather than removed.
        assertEquals("", s.getSharedPreferences("PREF_TOKEN_ID", 0).getString("PREF_TOKEN_ID", null));
        // the server forgot the session: neither the token nor this device lead to alice any more
        assertFalse(m.tokens.containsKey("seed-token-alice"));
        // The device's binding to alice (user 2) is dropped as well.
        assertFalse(m.devices.containsValue(2));
    }
}
