/*
 * Robolectric tests drive the profile screens the way a user would: set the session token, build
 * MainActivity, press its views, and start each activity the app asked for from the intent it
 * recorded. Each test then waits on the screens' fields or on the test server's model. The static
 * helpers are shared: ModerationJobTest imports start, row and pressMenu. Calls must follow the
 * app's own order, because start consumes the intent the previous click produced, and pressMenu
 * and pressDialog act on whatever popup or dialog was shown last.
 */
package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import standin.server.Model;

/** Profiles, follows and blocks: ProfileActivity from MainActivity's profile button and what it opens. */
public class ProfileJobTest extends AppTest {

    /** Signs in as a seed user the way the app keeps its session (the token preference), debug off. */
    static void signIn(String token) {
        // Set explicitly because the field is static and ModerationJobTest's signInDebug sets it
        // true; these screens must run as a regular user's build.
        AppUtils.debug = false;
        AppUtils.setToken(RuntimeEnvironment.getApplication(), token);
    }

    /** MainActivity's profile button, then the ProfileActivity it starts, loaded. */
    static ProfileActivity openOwnProfile() {
        // setup() takes the activity through create, start and resume, so the profile button is
        // attached and clickable.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profile_button).performClick();
        // Under Robolectric the click only records the intent, so the profile screen is built here
        // from that record.
        ProfileActivity p = start(main, ProfileActivity.class);
        // Both conditions must hold, so callers see the loaded header of the signed-in user's own
        // profile.
        assertTrue(idleUntil(() -> p.isOwnProfile && !p.loading));
        return p;
    }

    /** Starts the activity the given one just asked for, with the intent the app built. */
    static <T extends Activity> T start(Activity from, Class<T> cls) {
        // This takes the next recorded intent off the shadow's queue, so each start consumes one
        // launch; a second call for the same launch fails assertNotNull.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // A wrong destination fails here by name, instead of later as a cast error or a wrong
        // screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent keeps every extra the app put on it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The row at pos of a list, laid out as on a phone screen. */
    static RecyclerView.ViewHolder row(RecyclerView rv, int pos) {
        // Robolectric does no layout by itself; without a measured, laid-out size the list binds
        // no rows, and the lookup returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2400);
        // A position that falls outside the 2400-pixel height may still be unbound and come back
        // null.
        return rv.findViewHolderForAdapterPosition(pos);
    }

    /** Presses an item of the popup menu the screen showed last, through the screen's own handler. */
    static void pressMenu(int itemId) {
        // A popup menu is shown as a PopupWindow whose content holds a ListView of MenuItems.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        ListView list = findList(window.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // An item click on the list runs the popup's own handler, which passes the click
                // on to the screen's menu listener; the view argument is null and the id argument
                // is the item id.
                list.performItemClick(null, i, itemId);
                return;
            }
        }
        // A missing item fails the test instead of passing without a click.
        throw new AssertionError("no such menu item shown");
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null, in which case
     * pressMenu fails with a null pointer.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /**
     * which is a DialogInterface button constant; the latest dialog must be an androidx
     * AlertDialog or the cast fails.
     */
    static void pressDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    @Test
    public void ownProfileShowsHeaderCountersAndItsTabs() {
        signIn("seed-token-alice");
        ProfileActivity p = openOwnProfile();
        assertEquals("alice", p.nameText.getText().toString());
        assertEquals(2, p.userId);
        assertEquals(View.VISIBLE, p.settingsButton.getVisibility());
        String followers = ((TextView) p.findViewById(R.id.txt_followers)).getText().toString();
        String followings = ((TextView) p.findViewById(R.id.txt_followings)).getText().toString();
        // Only the trailing count is checked, not the label text before it.
        assertTrue(followers, followers.endsWith(":  2"));
        assertTrue(followings, followings.endsWith(":  1"));
        // She has two posts in the feed (1, 3) and one waiting (6).
        assertEquals("Accepted posts:  2", ((TextView) p.findViewById(R.id.txt_accept_posts)).getText().toString());
        assertEquals("Awaiting approval:  1", ((TextView) p.findViewById(R.id.txt_waiting_posts)).getText().toString());
        // Five tabs without debug; ModerationJobTest expects eight for the same profile with debug
        // on.
        assertEquals(5, p.pagerAdapter.getCount());

        UserPostsFragment mine = (UserPostsFragment) p.pagerAdapter.getItem(0);
        UserPostsFragment favs = (UserPostsFragment) p.pagerAdapter.getItem(1);
        // The own-posts tab holds three posts, the waiting one included.
        assertTrue(idleUntil(() -> mine.posts.length() == 3 && favs.posts.length() == 1));
        // Newest first: waiting post 6 comes before the two accepted ones.
        assertEquals(6, mine.posts.optJSONObject(0).optInt("post_id"));
        // The favourites tab opens on its left filter (state 1): the posts she liked.
        assertEquals(2, favs.posts.optJSONObject(0).optInt("post_id"));
        // Tapping the right filter and back before its page arrives ends on the left filter's posts.
        favs.rightButton.performClick();
        favs.leftButton.performClick();
        assertTrue(idleUntil(() -> !favs.loading));
        // Exactly [2]: a late page from the right filter must neither replace nor extend the left
        // filter's list.
        assertEquals(List.of(2), FeedJobTest.ids(favs.posts));
    }

    /** The follow button's label on a row of a follow list. */
    static String label(FollowListFragment list, int pos) {
        // Goes through row, so the list is laid out before its holder is read.
        return ((TextView) row(list.recyclerView, pos).itemView.findViewById(R.id.btnFollow)).getText().toString();
    }

    @Test
    public void anotherUsersProfileFromAFollowListAndBlockingHim() throws Exception {
        signIn("seed-token-alice");
        ProfileActivity own = openOwnProfile();
        own.findViewById(R.id.txt_followers).performClick();
        FollowActivity follow = start(own, FollowActivity.class);
        FollowListFragment followers = (FollowListFragment) follow.pagerAdapter.getItem(0);
        FollowListFragment followings = (FollowListFragment) follow.pagerAdapter.getItem(1);
        assertTrue(idleUntil(() -> followers.users.length() == 2 && followings.users.length() == 1 && !followers.loading));

        // bob (3) follows alice: she removes him from her followers (act 4), then takes that back (act 3).
        int bobRow = followers.users.getJSONObject(0).getInt("user_id") == 3 ? 0 : 1;
        // On someone else's row in the followers list, the button offers to remove that follower.
        assertEquals("Remove", label(followers, bobRow));
        row(followers.recyclerView, bobRow).itemView.findViewById(R.id.btnFollow).performClick();
        // isFollowing takes the follower first and the followed user second.
        assertTrue(idleUntil(() -> !server.model().isFollowing(3, 2)));
        assertEquals("Restore", label(followers, bobRow));
        row(followers.recyclerView, bobRow).itemView.findViewById(R.id.btnFollow).performClick();
        assertTrue(idleUntil(() -> server.model().isFollowing(3, 2)));
        // She unfollows bob in her followings list.
        assertEquals("Subscribed", label(followings, 0));
        row(followings.recyclerView, 0).itemView.findViewById(R.id.btnFollow).performClick();
        assertTrue(idleUntil(() -> !server.model().isFollowing(2, 3)));
        assertEquals("Subscribe", label(followings, 0));

        // The admin's row opens his profile: a foreign one, with the user menu.
        int adminRow = 1 - bobRow;
        // The admin is whichever of the two follower rows is not user 3.
        row(followers.recyclerView, adminRow).itemView.performClick();
        ProfileActivity admin = start(follow, ProfileActivity.class);
        assertTrue(idleUntil(() -> "admin".equals(admin.userName) && !admin.loading));
        assertFalse(admin.isOwnProfile);
        assertEquals("admin", admin.nameText.getText().toString());
        assertEquals(View.VISIBLE, admin.shareButton.getVisibility());

        admin.moreButton.performClick();
        pressMenu(R.id.mnuBlocked);
        // Blocking asks for confirmation first; the positive button sends it.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> admin.blockedState == 1));
        // blockType is read with the blocker first; 1 is the value a block leaves here.
        assertEquals(1, server.model().blockType(2, 1));
        // The same menu now unblocks.
        admin.moreButton.performClick();
        pressMenu(R.id.mnuBlocked);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> admin.blockedState == 0));
        assertEquals(0, server.model().blockType(2, 1));
    }

    /** The contrast of a button's label against the button's own colour. */
    static double labelContrast(android.widget.Button b) {
        // The tint is read for the button's current drawable state, so a selected tab is checked
        // in its selected colour; 0 is the fallback if no state matches.
        return contrast(b.getCurrentTextColor(), b.getBackgroundTintList().getColorForState(b.getDrawableState(), 0));
    }

    @Test
    public void blockedTagsAndUsersListsUnblock() throws Exception {
        signIn("seed-token-alice");
        Model m = server.model();
        // Blocks are seeded straight into the model: user 2 blocks user 3 with type 1, and blocks
        // tag 1.
        m.userBlocks.computeIfAbsent(2, x -> new java.util.LinkedHashMap<>()).put(3, 1);
        m.tagBlocks.computeIfAbsent(2, x -> new java.util.LinkedHashSet<>()).add(1);
        ProfileActivity p = openOwnProfile();
        // Page 4 is the blocked-lists tab; the pager is moved there and the test then waits for
        // its list.
        BlockedUsersFragment blocked = (BlockedUsersFragment) p.pagerAdapter.getItem(4);
        ((androidx.viewpager.widget.ViewPager) p.findViewById(R.id.viewpager)).setCurrentItem(4);
        // Two rows: the "add" row and the one seeded tag.
        assertTrue(idleUntil(() -> blocked.blockedUsers != null && blocked.blockedUsers.length() == 2));
        // The selected tab's label reads on its button.
        assertTrue(labelContrast(blocked.tagTab) >= 3);
        // The first tab (listType 1) lists tags: the "add" row, then the blocked tag.
        assertEquals("cats", blocked.blockedUsers.getJSONObject(1).getString("tag_name"));
        // Row 1 because row 0 is always the "add" row.
        RecyclerView.ViewHolder tag = row(blocked.recyclerView, 1);
        assertEquals("cats", ((TextView) tag.itemView.findViewById(R.id.tag_view)).getText().toString());
        tag.itemView.performClick();
        // Confirms the unblock asked for by the tag row's tap.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> !m.tagBlocks.get(2).contains(1)));
        // The list reloads after the answer: only the "add" row is left.
        assertTrue(idleUntil(() -> blocked.blockedUsers != null && blocked.blockedUsers.length() == 1));
        // The "add" row's tag search: typing lists the tags, a tapped one is blocked and listed.
        String[] names = {"cats", "dogs"};
        for (int n = 0; n < names.length; n++) {
            row(blocked.recyclerView, 0).itemView.findViewById(R.id.next_button).performClick();
            View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // Only the first three letters are typed, so the listed match comes from the search,
            // not from an exact name.
            ReactionsJobTest.type(dlg.findViewById(R.id.tagSearchView), names[n].substring(0, 3));
            View list = dlg.findViewById(R.id.ftvrecyclerview);
            assertTrue(ReactionsJobTest.listed(list, "#" + names[n]));
            ReactionsJobTest.press(list, "#" + names[n]);
            // A per-pass copy, since the lambda needs an effectively final value; after "cats" the
            // list has 2 rows, after "dogs" 3.
            int rows = n + 2;
            assertTrue(idleUntil(() -> blocked.blockedUsers != null && blocked.blockedUsers.length() == rows));
            assertEquals(names[n], ((TextView) row(blocked.recyclerView, n + 1).itemView.findViewById(R.id.tag_view)).getText().toString());
        }
        // The server ends with exactly the two tags blocked from the search, not the one unblocked
        // earlier.
        assertEquals(Set.of(m.tag("cats").id, m.tag("dogs").id), m.tagBlocks.get(2));

        // The second tab lists users; unblocking bob asks first.
        blocked.userTab.performClick();
        // Switching tabs reloads the list with the user rows: the "add" row plus the blocked user.
        assertTrue(idleUntil(() -> blocked.blockedUsers != null && blocked.blockedUsers.length() == 2));
        assertTrue(labelContrast(blocked.userTab) >= 3);
        RecyclerView.ViewHolder user = row(blocked.recyclerView, 1);
        assertEquals("bob", ((TextView) user.itemView.findViewById(R.id.name)).getText().toString());
        user.itemView.findViewById(R.id.confirm_button).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> m.blockType(2, 3) == 0));
        assertTrue(idleUntil(() -> blocked.blockedUsers != null && blocked.blockedUsers.length() == 1));

        // Turning the phone while an unblock's answer is on its way: the rebuilt screen stays up.
        m.userBlocks.get(2).put(3, 1);
        blocked.userTab.performClick();
        assertTrue(idleUntil(() -> blocked.blockedUsers != null && blocked.blockedUsers.length() == 2));
        row(blocked.recyclerView, 1).itemView.findViewById(R.id.confirm_button).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The activity is rebuilt while the unblock's answer is still pending, so that answer
        // arrives after the old screen is gone.
        p.recreate();
        assertTrue(idleUntil(() -> m.blockType(2, 3) == 0));
        // Runs on for half a second of real time, so the late answer reaches the rebuilt screen; a
        // crash from it fails the test.
        long end = System.currentTimeMillis() + 500;
        assertTrue(idleUntil(() -> System.currentTimeMillis() > end));
    }

    @Test
    public void changeAvatarThroughTheCropper() throws Exception {
        signIn("seed-token-alice");
        // Granted up front, so the avatar menu's new-picture item starts the picker at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        ProfileActivity p = openOwnProfile();
        // The seed user starts with no avatar, so a non-null one later comes from this flow.
        assertNull(server.model().user(2).avatar);

        p.avatarEditButton.performClick();
        pressMenu(R.id.mnuNew);
        // The picker is started for a result, so the reply goes back through the same intent.
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        // A 300 by 300 red PNG in the app's files directory stands for the picked image; its file
        // URI is the picker's answer.
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Receiving the picked image makes the profile start the cropper next.
        Intent cropIntent = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        assertFalse(crop.isFinishing());
        // The cropper's OK button (the second of its two buttons).
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((android.view.ViewGroup) ((android.view.ViewGroup) buttons).getChildAt(1)).getChildAt(1).performClick();
        assertTrue(crop.isFinishing());
        // The cropper's own result code and intent are sent back to the profile screen.
        shadowOf(p).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        assertTrue(idleUntil(() -> server.model().user(2).avatar != null));
        assertTrue(server.model().media.get(server.model().user(2).avatar).data.length > 0);
        // Only the avatar changes; the background stays unset.
        assertNull(server.model().user(2).background);
    }

    @Test
    public void feedbackThreadWithAdmins() {
        signIn("seed-token-bob");
        ProfileActivity p = openOwnProfile();
        p.reportButton.performClick();
        ReportsActivity reports = start(p, ReportsActivity.class);
        // The feedback screen must know it is signed in and have finished its first load.
        assertTrue(idleUntil(() -> reports.loggedIn && !reports.busy));
        assertEquals(View.VISIBLE, reports.emptyView.getVisibility());

        // An empty message is refused on the spot.
        reports.sendButton.performClick();
        // An empty message is rejected locally by a toast, before any request.
        assertEquals("Слишком короткий комментарий", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        reports.inputField.setText("my post was hidden");
        reports.sendButton.performClick();
        assertTrue(idleUntil(() -> reports.allComments.size() == 1 && !reports.busy));
        assertEquals("my post was hidden", reports.allComments.get(0).text);
        // The stored comment is found through its thread field and must carry the sender, user 3.
        Model.Comment saved = server.model().comments.values().stream().filter(c -> c.thread == 3).findFirst().get();
        assertEquals("my post was hidden", saved.text);
        assertEquals(3, saved.author);

        // A reply from the row's menu: the reload opens its thread.
        row(reports.recyclerView, 0).itemView.performClick();
        // The row's tap opens its menu; the reply item is pressed there.
        CommentsJobTest.pressMenuItem(R.string.action_reply);
        reports.inputField.setText("it was a cat");
        reports.sendButton.performClick();
        assertTrue(idleUntil(() -> reports.allComments.size() == 2 && !reports.busy));
        // After the reply the first comment is the expanded one, so its reply shows right after
        // it.
        assertEquals(reports.allComments.get(0), reports.expandedComment);
        assertEquals("it was a cat", reports.visibleComments.get(1).text);

        // A failed reload keeps the thread's reply, so the collapsed thread opens again.
        row(reports.recyclerView, 0).itemView.performClick();
        // Tapping the expanded row collapses it, leaving only the top comment visible.
        assertEquals(1, reports.visibleComments.size());
        String url = AppUtils.baseUrl;
        // A closed local port makes the reload fail; the address is restored after the error log
        // appears, so later steps reach the test server.
        AppUtils.baseUrl = "http://127.0.0.1:1";
        org.robolectric.shadows.ShadowLog.clear();
        reports.loadComments();
        assertTrue(idleUntil(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("***COMMENTS").size() > 0));
        AppUtils.baseUrl = url;
        // The collapsed thread's replies link opens it again, so the kept reply shows.
        row(reports.recyclerView, 0).itemView.findViewById(R.id.replies_text).performClick();
        assertEquals(2, reports.visibleComments.size());
        assertTrue(((TextView) row(reports.recyclerView, 1).itemView.findViewById(R.id.comment_text)).getText().toString().contains("it was a cat"));
    }
}
