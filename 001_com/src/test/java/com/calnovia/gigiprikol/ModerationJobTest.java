package com.calnovia.gigiprikol;

import static com.calnovia.gigiprikol.CommentsJobTest.pressMenuItem;
import static com.calnovia.gigiprikol.FeedJobTest.ids;
import static com.calnovia.gigiprikol.FeedJobTest.swipeTo;
import static com.calnovia.gigiprikol.ProfileJobTest.pressMenu;
import static com.calnovia.gigiprikol.ProfileJobTest.row;
import static com.calnovia.gigiprikol.ProfileJobTest.start;
import static com.calnovia.gigiprikol.ReactionsJobTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Model;

/** Reports and moderation: the moderator's screens, behind AppUtils.debug. */
public class ModerationJobTest extends AppTest {

    /** Signs in and turns the moderator's mode on the way the KEY_SET_DEBUG row's handler does: the preference and AppUtils.debug. */
    static void signInDebug(String token) {
        AppUtils.setToken(RuntimeEnvironment.getApplication(), token);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(AppUtils.keySetDebug, 1).commit();
        AppUtils.debug = true;
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Another user's profile, opened by the intent the app builds for an author (AppUtils.openProfile). */
    static ProfileActivity openProfileOf(MainActivity main, int uid) {
        AppUtils.openProfile(main, uid);
        ProfileActivity p = start(main, ProfileActivity.class);
        assertTrue(idleUntil(() -> p.userName != null && !p.loading));
        return p;
    }

    static ProfileActivity openOwnProfile(MainActivity main) {
        main.findViewById(R.id.profile_button).performClick();
        ProfileActivity p = start(main, ProfileActivity.class);
        assertTrue(idleUntil(() -> p.isOwnProfile && !p.loading));
        return p;
    }

    static RecyclerView dialogList(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.findViewById(id);
    }

    @Test
    public void commentReportsDismissAndDeleteTheComment() {
        signInDebug("seed-token-admin");
        Model m = server.model();
        Model.Report r1 = m.newReport(1, 1, 2, 1);
        Model.Report r2 = m.newReport(1, 2, 3, 2);
        ProfileActivity p = openOwnProfile(main());
        p.reportButton.performClick();
        pressMenu(R.id.mnuCommentsDialog);
        RecyclerView list = dialogList(R.id.recyclerView);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2));
        // Newest first: the report on comment 2 ("thanks!"), reason "offensive".
        RecyclerView.ViewHolder top = row(list, 0);
        assertReadsOnBlack(top.itemView.getRootView());
        assertEquals(m.comments.get(2).text, ((TextView) top.itemView.findViewById(R.id.text_comment)).getText().toString());
        assertEquals("offensive", ((TextView) top.itemView.findViewById(R.id.text_type)).getText().toString());

        // Dismiss that report only.
        top.itemView.findViewById(R.id.image_menu).performClick();
        pressMenu(R.id.action_delete_report_0);
        assertTrue(idleUntil(() -> !r2.active && list.getAdapter().getItemCount() == 1));
        assertTrue(r1.active);
        assertEquals(1, m.comments.get(2).state);

        // Delete the reported comment itself (comment 1, "nice cat").
        row(list, 0).itemView.findViewById(R.id.image_menu).performClick();
        pressMenu(R.id.action_delete_comment);
        assertTrue(idleUntil(() -> m.comments.get(1).state == 0));
    }

    @Test
    public void postAndUserReportListsShowTheOpenReports() {
        signInDebug("seed-token-admin");
        Model m = server.model();
        m.newReport(2, 5, 2, 4);
        m.newReport(3, 3, 2, 6);
        m.newReport(3, 2, 3, 1);
        ProfileActivity p = openOwnProfile(main());
        p.reportButton.performClick();
        pressMenu(R.id.mnuPostsDialog);
        RecyclerView posts = dialogList(R.id.recycler_view);
        assertTrue(idleUntil(() -> posts.getAdapter().getItemCount() == 1));
        assertReadsOnBlack(row(posts, 0).itemView.getRootView());
        p.reportButton.performClick();
        pressMenu(R.id.mnuReportDialog);
        RecyclerView users = dialogList(R.id.notify_list);
        assertTrue(idleUntil(() -> users.getAdapter().getItemCount() == 2));
        assertReadsOnBlack(row(users, 0).itemView.getRootView());
    }

    @Test
    public void banFromTheMoreMenuAndTheBadUsersTab() {
        signInDebug("seed-token-admin");
        MainActivity main = main();
        ProfileActivity bob = openProfileOf(main, 3);
        bob.moreButton.performClick();
        pressMenu(R.id.mnuBan);
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        // The server's own text (in the app's language).
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DONE: bob - "));
        Model.User u = server.model().user(3);
        assertEquals(1, u.ban);
        assertEquals(1, u.banModerator);

        // The admin's own profile has the debug tabs; the bad-users tab lists bob.
        ProfileActivity own = openOwnProfile(main);
        assertEquals(8, own.pagerAdapter.getCount());
        BadUsersFragment bad = (BadUsersFragment) own.pagerAdapter.getItem(5);
        ((androidx.viewpager.widget.ViewPager) own.findViewById(R.id.viewpager)).setCurrentItem(5);
        assertTrue(idleUntil(() -> bad.users != null && bad.users.length() == 1));
        assertEquals("bob", bad.users.optJSONObject(0).optString("name"));

        // Unban from the same menu.
        bob.moreButton.performClick();
        pressMenu(R.id.mnuUnban);
        assertTrue(idleUntil(() -> u.ban == 0));
    }

    @Test
    public void aUserWithoutModeratorRightsIsRefused() {
        signInDebug("seed-token-alice");
        ProfileActivity bob = openProfileOf(main(), 3);
        bob.moreButton.performClick();
        pressMenu(R.id.mnuBan);
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(!ShadowToast.getTextOfLatestToast().startsWith("DONE"));
        assertEquals(0, server.model().user(3).ban);
    }

    @Test
    public void approveFeedFastBarAndTheModerationLog() throws Exception {
        // A user's build (debug off) has no moderator's buttons.
        MainActivity plain = main();
        assertTrue(idleUntil(() -> plain.currentPost != null));
        assertFalse(plain.findViewById(R.id.btn_tab_one).isShown());

        signInDebug("seed-token-admin");
        Model m = server.model();
        // Three new uploads wait beside post 6; the approve feed lists the newest first.
        byte[] pic = m.media.get(m.posts.get(6).media).data;
        Model.Post approved = m.newPost(3, "image", "png", pic, Model.WAITING);
        Model.Post hidden = m.newPost(3, "image", "png", pic, Model.WAITING);
        Model.Post blocked = m.newPost(3, "image", "png", pic, Model.WAITING);
        MainActivity main = main();
        assertTrue(idleUntil(() -> main.currentPost != null));
        assertFalse(main.findViewById(R.id.btn_tab_one).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.approve_tab).getVisibility());
        main.findViewById(R.id.approve_tab).performClick();
        assertTrue(idleUntil(() -> main.currentPostId == blocked.id && main.posts.length() == 4));
        for (int id : new int[] {R.id.btn_tab_one, R.id.btn_tab_two, R.id.btn_tab_three, R.id.btn_tab_five,
                R.id.btn_tab_eleven, R.id.btn_tab_Random})
            assertTrue(main.findViewById(id).isShown());

        main.findViewById(R.id.btn_tab_two).performClick();
        assertTrue(idleUntil(() -> blocked.state == 2));
        swipeTo(main, 1);
        assertTrue(idleUntil(() -> main.currentPostId == hidden.id));
        main.findViewById(R.id.btn_tab_five).performClick();
        assertTrue(idleUntil(() -> hidden.state == 5));
        swipeTo(main, 2);
        assertTrue(idleUntil(() -> main.currentPostId == approved.id));
        main.findViewById(R.id.btn_tab_one).performClick();
        assertTrue(idleUntil(() -> approved.state == 1));
        // Post 6 from the screen menu's "Approve".
        swipeTo(main, 3);
        assertTrue(idleUntil(() -> main.currentPostId == 6));
        // (the approve tab has the same label: the item is pressed in the popup)
        main.menuAnchor.performClick();
        press(null, main.getString(R.string.str_post_menu_approve));
        assertTrue(idleUntil(() -> m.posts.get(6).state == 1));

        // The approved posts are in the new feed, the blocked and hidden ones are not; the queue is empty.
        main.findViewById(R.id.new_tab).performClick();
        assertTrue(idleUntil(() -> ids(main.posts).contains(6) && !main.findViewById(R.id.spacer_more).isShown()));
        assertTrue(ids(main.posts).contains(approved.id));
        assertFalse(ids(main.posts).contains(hidden.id) || ids(main.posts).contains(blocked.id));
        main.findViewById(R.id.approve_tab).performClick();
        assertTrue(idleUntil(() -> !main.listLoading));
        assertEquals(0, main.posts.length());

        // The moderation log: "Approved" lists the two approvals, newest first; "All" every act.
        ProfileActivity own = openOwnProfile(main);
        UserModerationFragment log = (UserModerationFragment) own.pagerAdapter.getItem(7);
        ((androidx.viewpager.widget.ViewPager) own.findViewById(R.id.viewpager)).setCurrentItem(7);
        assertTrue(idleUntil(() -> log.items != null && !log.loading));
        log.getView().findViewById(R.id.btn_filter).performClick();
        pressMenuItem(R.string.moder_state_2);
        assertTrue(idleUntil(() -> log.items.length() == 2));
        assertEquals(List.of(6, approved.id), ids(log.items));
        log.getView().findViewById(R.id.btn_filter).performClick();
        pressMenuItem(R.string.moder_state_5);
        assertTrue(idleUntil(() -> log.items.length() == 4));
    }

    /** The more menu's post chart counts every post of the last two weeks, however many pages they take. */
    @Test
    public void postChartCountsEveryPostOfTheLastTwoWeeks() {
        signInDebug("seed-token-admin");
        Model m = server.model();
        Model.User busy = m.newUser("busy");
        byte[] pic = m.media.get(m.posts.get(3).media).data;
        for (int i = 0; i < 60; i++) m.newPost(busy.id, "image", "gif", pic, m.posts.get(3).state);
        m.newPost(busy.id, "image", "gif", pic, m.posts.get(3).state).date -= 30 * 86400;
        ProfileActivity p = openProfileOf(main(), busy.id);
        p.moreButton.performClick();
        pressMenu(R.id.mnuGraphics);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Posts: 60", title.getText().toString());
    }

    /** The more menu's "Same users" sheet: ProfileActivity passes the viewed user's id, which dev/same.php takes for a post id. */
    @Test
    public void sameSheetListsThePostsWithTheSamePictureAndOpensOne() throws Exception {
        signInDebug("seed-token-admin");
        Model m = server.model();
        // Two re-uploads of post 3's picture (the id of bob, whose profile is opened): one in the feed, one waiting.
        byte[] pic = m.media.get(m.posts.get(3).media).data;
        Model.Post inFeed = m.newPost(3, "image", "gif", pic, 0);
        Model.Post waiting = m.newPost(2, "image", "gif", pic, Model.WAITING);
        MainActivity main = main();
        AppUtils.openProfile(main, 3);
        ActivityController<ProfileActivity> bobScreen = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ProfileActivity bob = bobScreen.get();
        assertTrue(idleUntil(() -> bob.userName != null && !bob.loading));
        bob.moreButton.performClick();
        pressMenu(R.id.mnuSame);
        assertTrue(idleUntil(() -> bob.getSupportFragmentManager().findFragmentByTag("same") != null));
        View sheet = ((DialogFragment) bob.getSupportFragmentManager().findFragmentByTag("same")).requireView();
        RecyclerView list = sheet.findViewById(R.id.recycler_view);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2
                && sheet.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE));
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_empty).getVisibility());
        // Only the waiting copy carries a state label (the server's name, in the app's language).
        assertEquals(View.GONE, row(list, 0).itemView.findViewById(R.id.tv_check).getVisibility());
        TextView label = row(list, 1).itemView.findViewById(R.id.tv_check);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("На проверке", label.getText().toString());

        // Tapping the second tile opens the viewer on the whole list at that tile.
        row(list, 1).itemView.performClick();
        Intent intent = shadowOf(bob).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SAME FOR:3", intent.getStringExtra("TITLE"));
        assertEquals(waiting.id, intent.getIntExtra("POSTID", 0));
        assertEquals(1, intent.getIntExtra("POS", -1));
        JSONArray json = new JSONArray(intent.getStringExtra("JSON"));
        assertEquals(inFeed.id, json.getJSONObject(0).getInt("post_id"));
        // A row recycled for the unlabelled copy hides the label again.
        list.getAdapter().bindViewHolder(row(list, 1), 0);
        assertEquals(View.GONE, label.getVisibility());

        // Turning the phone rebuilds the sheet, which lists the same copies again.
        bobScreen.recreate();
        assertTrue(idleUntil(() -> bobScreen.get().getSupportFragmentManager().findFragmentByTag("same") != null));
        View rebuilt = ((DialogFragment) bobScreen.get().getSupportFragmentManager().findFragmentByTag("same")).requireView();
        assertTrue(idleUntil(() -> ((RecyclerView) rebuilt.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2));

        // Alice (id 2): post 2's picture has no copies, so the sheet says it is empty.
        ProfileActivity alice = openProfileOf(main, 2);
        alice.moreButton.performClick();
        pressMenu(R.id.mnuSame);
        assertTrue(idleUntil(() -> alice.getSupportFragmentManager().findFragmentByTag("same") != null));
        View empty = ((DialogFragment) alice.getSupportFragmentManager().findFragmentByTag("same")).requireView();
        assertTrue(idleUntil(() -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE));
        assertEquals("Nothing to show", ((TextView) empty.findViewById(R.id.tv_empty)).getText().toString());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
