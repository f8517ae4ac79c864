/*
 * Robolectric tests that sign in with a seed token, open MainActivity against the AppTest server
 * model and act on its feed as a user would: likes, the likers list, the author and screen menus,
 * tag chips and the tag search dialog. Each test changes state through the UI, then checks both
 * the server model and what the activity shows. startFeed stores the token before the activity
 * exists. press finds a row by its text after a forced layout, then clicks the nearest clickable
 * ancestor. Server replies come back asynchronously, so shown, listed and most assertions poll
 * with idleUntil.
 */
package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.calnovia.gigiprikol.chat.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.Model;

/** Reactions and the post menu: like/dislike, likers, follow, message, report, delete, tags. */
public class ReactionsJobTest extends AppTest {
    /**
     * User ids as the server model stores them; ALICE is the user behind "seed-token-alice", as
     * the like, chat and report assertions show.
     */
    static final int ALICE = 2, BOB = 3;

    /**
     * The token must be saved before the activity is built so its setup loads the feed as that
     * user; the method returns only once a current post exists.
     */
    MainActivity startFeed(String token) {
        AppUtils.setToken(RuntimeEnvironment.getApplication(), token);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> a.currentPost != null));
        return a;
    }

    /**
     * Reads the server's own record of the shown post, so tests compare against the model rather
     * than the JSON the app received.
     */
    Model.Post current(MainActivity a) {
        return server.model().posts.get(a.currentPostId);
    }

    /**
     * Depth-first search in child order returning the first TextView whose text equals text
     * exactly, or null; contentEquals lets styled text match a plain String.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Presses the row showing text, in root or (root null) in the latest popup window. */
    static void press(View root, String text) {
        // With root null, the popup window opened most recently supplies the content, which is
        // where the menus opened by btn_menu and menuAnchor appear.
        if (root == null) root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Measuring and laying out at a phone-sized bound gives adapter-backed rows a chance to be
        // created before the text search runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        View v = findText(root, text);
        assertNotNull("no row " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** MainActivity's showToast shows a snackbar: waits until one with text is on the screen. */
    static boolean shown(android.app.Activity a, String text) {
        // Polls because the snackbar appears only after the server replies; any view in the decor
        // view with that exact text counts.
        return idleUntil(() -> findText(a.getWindow().getDecorView(), text) != null);
    }

    View page(MainActivity a) {
        // The page view the feed controller keeps at currentIndex; the cast shows its list isn't
        // typed as View.
        return (View) a.feedController.pageViews.get(a.currentIndex);
    }

    void openAuthorMenu(MainActivity a) {
        // Opens the per-post popup menu, which press(null, ...) then reads as the latest popup.
        page(a).findViewById(R.id.btn_menu).performClick();
    }

    @Test
    public void likeAndDislikeButtonsUpdateCountersAndColours() {
        MainActivity a = startFeed("seed-token-alice");
        Model.Post p = current(a);
        int likes = p.likes.size();

        // The wait needs both the server's like and the activity's updated JSON, since the counter
        // and colour are set from the reply.
        a.likeContainer.performClick();
        assertTrue(idleUntil(() -> p.likes.contains(ALICE) && a.currentPost.optBoolean("is_liked")));
        assertEquals(String.valueOf(likes + 1), a.likesText.getText().toString());
        assertEquals(a.getResources().getColor(R.color.likeRed), a.likesText.getCurrentTextColor());

        // A dislike on a liked post moves ALICE from likes to dislikes, so the like count goes
        // back to its start value and its colour to the default.
        a.actionBar.performClick();
        assertTrue(idleUntil(() -> p.dislikes.contains(ALICE) && a.currentPost.optBoolean("is_disliked")));
        assertFalse(p.likes.contains(ALICE));
        assertEquals(String.valueOf(likes), a.likesText.getText().toString());
        assertEquals(String.valueOf(p.dislikes.size()), a.dislikesText.getText().toString());
        assertEquals(a.getResources().getColor(R.color.disLikeColor), a.dislikesText.getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.likeDefault), a.likesText.getCurrentTextColor());
    }

    @Test
    public void likersListOpensALikersProfile() {
        MainActivity a = startFeed("seed-token-alice");
        Model.Post p = current(a);
        // User 1 and BOB are added on the server; expected names are built by iterating the same
        // likes collection, so the dialog must keep that order.
        p.likes.add(1);
        p.likes.add(BOB);
        a.likesText.performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            names.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
        List<String> expected = new ArrayList<>();
        for (int uid : p.likes) expected.add(server.model().users.get(uid).name);
        assertEquals(expected, names);

        // Position 1 is the second row, so the started profile must carry the second liker's id in
        // the same iteration order.
        d.getListView().performItemClick(null, 1, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(new ArrayList<>(p.likes).get(1).intValue(), i.getIntExtra("UID", 0));
    }

    @Test
    public void followAndUnfollowTheAuthorFromThePostMenu() {
        MainActivity a = startFeed("seed-token-alice");
        Model.Post p = current(a);
        // The seed data decides whether ALICE already follows the author, so the label pressed and
        // the message expected follow from before; with before false, Follow is pressed,
        // userFollowed is awaited, and the second round presses Unfollow.
        boolean before = server.model().isFollowing(ALICE, p.author);

        openAuthorMenu(a);
        press(null, a.getString(before ? R.string.userUnfollow : R.string.userFollow));
        assertTrue(shown(a, a.getString(before ? R.string.userUnfollowed : R.string.userFollowed)));
        assertTrue(server.model().isFollowing(ALICE, p.author) != before);

        // the menu built again offers the other action
        openAuthorMenu(a);
        // The reverse action restores the starting follow state.
        press(null, a.getString(before ? R.string.userFollow : R.string.userUnfollow));
        assertTrue(idleUntil(() -> server.model().isFollowing(ALICE, p.author) == before));
    }

    @Test
    public void followingOneselfShowsTheError() {
        // the first post of the feed is shown to its own author
        Model.Post first = server.model().posts.values().stream().filter(p -> p.state == 0)
                .max(java.util.Comparator.comparingInt((Model.Post p) -> p.date).thenComparingInt(p -> p.id)).get();
        // The filter above picks the newest live post (state 0), ties broken by the highest id;
        // signing in as its author puts them in front of their own post, as the next check
        // confirms.
        Model.User author = server.model().users.get(first.author);
        MainActivity a = startFeed(server.model().tokenOf(author));
        assertEquals(first.id, a.currentPostId);
        openAuthorMenu(a);
        press(null, a.getString(R.string.userFollow));
        assertTrue(shown(a, a.getString(R.string.msgFollowError)));
        assertFalse(server.model().isFollowing(author.id, author.id));
    }

    @Test
    public void messageTheAuthorOpensTheChat() {
        MainActivity a = startFeed("seed-token-alice");
        Model.Post p = current(a);
        openAuthorMenu(a);
        press(null, a.getString(R.string.MessageSend));
        // A chat may be stored with either user as a or b, so both orders are accepted.
        assertTrue(idleUntil(() -> server.model().chats.values().stream().anyMatch(c ->
                (c.a == ALICE && c.b == p.author) || (c.b == ALICE && c.a == p.author))));
        // A one-slot array lets the lambda keep the intent, since getNextStartedActivity removes
        // each intent it returns.
        Intent[] started = {null};
        assertTrue(idleUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null));
        Intent i = started[0];
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        Model.Chat chat = server.model().chatBetween(ALICE, p.author, false);
        assertEquals(chat.id, i.getIntExtra("CHAT_ID", 0));
        assertEquals(ALICE, i.getIntExtra("UID", 0));
        assertEquals(p.author, i.getIntExtra("SUID", 0));
        assertEquals(server.model().users.get(p.author).name, i.getStringExtra("NAME"));
    }

    @Test
    public void messageRefusedByTheServerOrBlockedLocallyShowsWhy() {
        MainActivity a = startFeed("seed-token-alice");
        Model.Post p = current(a);
        server.model().users.get(p.author).allowMessages = false;
        openAuthorMenu(a);
        press(null, a.getString(R.string.MessageSend));
        // The server's refusal text is shown as sent, and either language is accepted.
        assertTrue(idleUntil(() -> findText(a.getWindow().getDecorView(), "The user does not accept messages") != null
                || findText(a.getWindow().getDecorView(), "Пользователь не принимает сообщения") != null));
        assertTrue(server.model().chats.isEmpty());

        // messages turned off on this device: no request at all
        a.prefs.edit().putInt(AppUtils.keySetAllowMessages, 0).commit();
        server.model().users.get(p.author).allowMessages = true;
        openAuthorMenu(a);
        press(null, a.getString(R.string.MessageSend));
        assertTrue(shown(a, a.getString(R.string.msgCantMessages)));
        // With no request to wait for, idling a full second gives any stray request time to reach
        // the server before the empty check.
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(server.model().chats.isEmpty());
    }

    @Test
    public void reportThePostFromTheScreenMenuAndTheAuthorFromThePostMenu() {
        MainActivity a = startFeed("seed-token-alice");
        Model.Post p = current(a);
        a.menuAnchor.performClick();
        press(null, a.getString(R.string.str_post_menu_report));
        press(null, a.getString(R.string.report_type_nude));
        assertTrue(shown(a, a.getString(R.string.report_ok)));
        // The only report so far: kind 2 with a post id as target, reason 1 for the nude choice.
        Model.Report r = server.model().reports.values().iterator().next();
        assertEquals(2, r.kind);
        assertEquals(p.id, r.target);
        assertEquals(ALICE, r.reporter);
        assertEquals(1, r.reason);

        openAuthorMenu(a);
        press(null, a.getString(R.string.report));
        press(null, a.getString(R.string.report_type_violence));
        assertTrue(idleUntil(() -> server.model().reports.size() == 2));
        assertTrue(shown(a, a.getString(R.string.report_ok)));
        Model.Report u = new ArrayList<>(server.model().reports.values()).get(1);
        // The author report is kind 3 with the author's id as target; the violence choice is
        // reason 4.
        assertEquals(3, u.kind);
        assertEquals(p.author, u.target);
        assertEquals(4, u.reason);
    }

    @Test
    public void deleteBlocksTheAuthorAndDropsTheirPostsAfterConfirming() throws Exception {
        MainActivity a = startFeed("seed-token-alice");
        int author = current(a).author;
        int before = a.posts.length();
        openAuthorMenu(a);
        press(null, a.getString(R.string.actionDelete));
        // The delete entry asks first; only the positive button sends the block.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shown(a, a.getString(R.string.block_user_result)));
        // Confirming records block type 2 for ALICE against the author.
        assertEquals(2, server.model().blockType(ALICE, author));
        int left = 0;
        // No remaining post may be by the blocked author; left counts them and must equal the
        // starting count minus that author's live posts, which the pager adapter must also hold.
        for (int i = 0; i < a.posts.length(); i++) {
            assertTrue(a.posts.getJSONObject(i).getInt("author") != author);
            left++;
        }
        long authors = server.model().posts.values().stream().filter(p -> p.state == 0 && p.author == author).count();
        assertEquals(before - authors, left);
        assertEquals(left, a.pager.getAdapter().getCount());

        // the page shown, the current post and the bottom bar stay one post, also after a swipe, and a like goes to it
        for (int page = 0; page < 2; page++) {
            FeedJobTest.swipeTo(a, page);
            // Waits until the current post's page sits exactly at the pager's scroll position, so
            // a half-finished swipe isn't checked.
            assertTrue(idleUntil(() -> a.pager.findViewWithTag(a.currentPostId) != null
                    && a.pager.findViewWithTag(a.currentPostId).getLeft() == a.pager.getScrollX()));
            assertEquals(a.posts.getJSONObject(page).getInt("post_id"), a.currentPostId);
            assertEquals(String.valueOf(current(a).likes.size()), a.likesText.getText().toString());
        }
        // The like must reach the post now current, showing the index and post id stayed in step
        // after the removal.
        a.likeContainer.performClick();
        assertTrue(idleUntil(() -> current(a).likes.contains(ALICE)));
    }

    @Test
    public void shareAndDownloadFromTheScreenMenu() throws Exception {
        MainActivity a = startFeed("seed-token-alice");
        a.menuAnchor.performClick();
        press(null, a.getString(R.string.str_post_menu_share));
        // Share starts a chooser whose wrapped intent carries the post content as text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.currentPost.getString("post_content"), share.getStringExtra(Intent.EXTRA_TEXT));

        a.menuAnchor.performClick();
        press(null, a.getString(R.string.str_post_menu_download));
        assertTrue(shown(a, a.getString(R.string.downloading)));
    }

    @Test
    public void tagChipOpensTheTagsFeed() throws Exception {
        MainActivity a = startFeed("seed-token-alice");
        Model.Tag tag = server.model().tags.get(current(a).tags.get(0));
        // Tag chips show the tag name prefixed with "#".
        press(a.tagsList, "#" + tag.name);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), i.getComponent().getClassName());

        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, i).setup().get();
        assertTrue(idleUntil(() -> images.posts != null && images.posts.length() > 0 && images.currentPost != null));
        // The tag feed must list every live post carrying the tag, and only those.
        long expected = server.model().posts.values().stream().filter(p -> p.state == 0 && p.tags.contains(tag.id)).count();
        assertEquals(expected, images.posts.length());
        for (int n = 0; n < images.posts.length(); n++)
            assertTrue(server.model().posts.get(images.posts.getJSONObject(n).getInt("post_id")).tags.contains(tag.id));
    }

    /** Types word into the tag search letter by letter, as a keyboard does. */
    static void type(SearchView sv, String word) {
        // Each prefix is set without submitting, so the search reacts to every change as it would
        // to keystrokes.
        for (int n = 1; n <= word.length(); n++) sv.setQuery(word.substring(0, n), false);
    }

    /** Waits until the tag search list shows the row text. */
    static boolean listed(View list, String text) {
        // measure(0, 0) passes unspecified specs; re-laying out on every poll lets newly arrived
        // search results be bound as rows.
        return idleUntil(() -> { list.measure(0, 0); list.layout(0, 0, 1080, 1920); return findText(list, text) != null; });
    }

    @Test
    public void addATypedTagAndAFoundTagThroughTheTagSearchDialog() throws Exception {
        MainActivity a = startFeed("seed-token-alice");
        Model.Post p = current(a);
        Model.Tag dogs = server.model().tag("dogs");
        // Removing dogs first makes its later addition observable on the post.
        p.tags.remove(Integer.valueOf(dogs.id));

        // typing searches and offers the whole word; submitting it takes it, a short one only shows the hint
        press(a.tagsList, a.getString(R.string.str_tag_add_ask));
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SearchView sv = dlg.findViewById(R.id.tagSearchView);
        type(sv, "moonlight");
        assertTrue(listed(dlg.findViewById(R.id.ftvrecyclerview), "#moonlight"));
        // Submitting a two-letter query only shows the wrongSearch hint and keeps the dialog open.
        sv.setQuery("mo", true);
        assertTrue(idleUntil(() -> findText(dlg, a.getString(R.string.popup_wrongSearch)) != null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        sv.setQuery("moonlight", true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(idleUntil(() -> findText(a.tagsList, "#moonlight") != null));
        assertTrue(p.tags.contains(server.model().tag("moonlight").id));
        // The prefixes typed earlier, such as "moo", must not have been saved as tags.
        assertTrue(server.model().tags.values().stream().noneMatch(t -> t.name.equals("moo")));

        press(a.tagsList, a.getString(R.string.str_tag_add_ask));
        View dlg2 = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A partial word lists existing matches, here the seeded dogs tag.
        type(dlg2.findViewById(R.id.tagSearchView), "dog");
        View list = dlg2.findViewById(R.id.ftvrecyclerview);
        assertTrue(listed(list, "#dogs"));
        assertReadsOnBlack(dlg2);
        press(list, "#dogs");
        assertTrue(idleUntil(() -> findText(a.tagsList, "#dogs") != null));
        assertTrue(p.tags.contains(dogs.id));
    }

    @Test
    public void longPressRemovesATagInDebugBuildsForModeratorsOnly() {
        // The static flag is reset in finally so later tests don't run in debug mode.
        AppUtils.debug = true; // the settings' debug switch
        try {
            MainActivity a = startFeed("seed-token-alice");
            Model.Post p = current(a);
            Model.Tag tag = server.model().tags.get(p.tags.get(0));
            View chip = findText(a.tagsList, "#" + tag.name);
            while (!chip.isLongClickable()) chip = (View) chip.getParent();
            chip.performLongClick(); // not the author, not a moderator: refused
            // A refused removal sends nothing visible; a second of idling lets any change reach
            // the model before the check.
            long end = System.currentTimeMillis() + 1000;
            idleUntil(() -> System.currentTimeMillis() > end);
            assertTrue(p.tags.contains(tag.id));

            a.finish();
            // The admin's feed opens on the same post, which the check confirms, and the long
            // press removes the tag on the server and from the chips.
            MainActivity m = startFeed("seed-token-admin");
            assertEquals(p.id, m.currentPostId);
            chip = findText(m.tagsList, "#" + tag.name);
            while (!chip.isLongClickable()) chip = (View) chip.getParent();
            chip.performLongClick();
            assertTrue(idleUntil(() -> !p.tags.contains(tag.id) && findText(m.tagsList, "#" + tag.name) == null));
        } finally {
            AppUtils.debug = false;
        }
    }
}
