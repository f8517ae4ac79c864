/*
 * Drives the comments screen end to end under Robolectric against the test server's model. Each
 * test starts MainActivity on the feed, seeds comments into the model for the post on screen, then
 * presses the comment panel and builds FragmentCommentsActivity from the intent that the press
 * recorded. Helpers find the fragment's attached RecyclerView rows by their body text, press items
 * of the latest popup window, and type into the input before pressing send. Effects are then
 * checked on the model's comments, reports and user blocks. startFeed must run before seed, which
 * reads postId, and openComments must run before any helper that touches screen or fragment.
 */
package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovia.gigiprikol.motion.FragmentCommentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.comments.CommentsFragment;
import standin.server.Model;

/** The comments of a post, opened from the feed's comments panel. */
public class CommentsJobTest extends AppTest {
    /**
     * State shared by the helpers and set in a fixed order: startFeed sets main and postId, and
     * openComments sets screen and fragment. A second openComments replaces screen and fragment
     * with a new screen.
     */
    MainActivity main;
    FragmentCommentsActivity screen;
    CommentsFragment fragment;
    int postId;

    /** Starts the app on the feed; postId is the post on screen. */
    void startFeed() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // postId is read only after currentPost is set, so it is the id of the post that was
        // loaded.
        assertTrue(idleUntil(() -> main.currentPost != null));
        postId = main.currentPostId;
    }

    /** Presses the comments panel of the post on screen and opens the screen it asks for. */
    void openComments() {
        main.findViewById(R.id.comment_panel).performClick();
        // The press only records the start request; the test takes that intent and builds the
        // activity from it by hand, after checking its target class and its postID extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentCommentsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(postId, intent.getIntExtra("postID", 0));
        screen = Robolectric.buildActivity(FragmentCommentsActivity.class, intent).setup().get();
        // The fragment sits in android.R.id.content, the activity's root container.
        fragment = (CommentsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Waiting on the private loggedIn and loading flags keeps later steps from racing the
        // login check and the first comment load.
        assertTrue(idleUntil(() -> flag("loggedIn") && !flag("loading")));
    }

    /** Reads a state flag of the fragment, only to know when its requests have come back. */
    boolean flag(String name) {
        try {
            // A field name that does not exist raises NoSuchFieldException, which becomes an
            // AssertionError so the test fails at the call.
            Field f = CommentsFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int me() {
        // Gets the caller's user id by looking up this device's unique id in the model's device
        // map.
        return server.model().devices.get(AppUtils.getUniqueId(RuntimeEnvironment.getApplication()));
    }

    Model.Comment seed(int author, String text, Model.Comment parent) {
        // A top-level comment gets root 0. A reply takes its parent's root, or the parent itself
        // when the parent is top-level. For example, a reply to comment 7 whose rootId is 5 gets
        // root 5 and parent 7.
        int root = parent == null ? 0 : (parent.rootId == 0 ? parent.id : parent.rootId);
        return server.model().newComment(postId, 0, author, text, 0, root, parent == null ? 0 : parent.id);
    }

    List<String> shownTexts() {
        RecyclerView list = fragment.recyclerView;
        List<String> out = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, so rows scrolled out of view
        // are absent from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.cm_body);
            // A row without cm_body is read from cm_text, the layout that deletedRows treats as
            // deleted. A row with neither view throws here.
            if (body == null) body = list.getChildAt(i).findViewById(R.id.cm_text);
            out.add(body.getText().toString());
        }
        return out;
    }

    View row(String text) {
        RecyclerView list = fragment.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.cm_body);
            // Returns the first attached row whose cm_body contains the text as a substring, or
            // null. Rows that have only cm_text never match, so a deleted or removed comment gives
            // null.
            if (body != null && body.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Presses the item of the action popup on screen whose label is the string res. */
    static void pressMenuItem(int res) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // Robolectric does not lay out popup content, so the content is measured and laid out at a
        // fixed 1000 by 3000 px. Without this, the RecyclerView has no child rows to search.
        content.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1000, 3000);
        RecyclerView items = content.findViewById(R.id.recycler_view);
        String label = RuntimeEnvironment.getApplication().getString(res);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView title = items.getChildAt(i).findViewById(R.id.action_title);
            // The label must equal action_title exactly; the first match is clicked and the search
            // stops.
            if (title != null && label.contentEquals(title.getText())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    void send(String text) {
        EditText input = screen.findViewById(R.id.cm_input);
        input.setText(text);
        // The same button opens the sticker sheet when the input is empty, which the sticker step
        // relies on.
        screen.findViewById(R.id.cm_send_button).performClick();
    }

    Model.Comment lastComment() {
        Model.Comment last = null;
        // Takes the last value in the map's iteration order, or null for an empty map; this is the
        // newest comment only if the map iterates in insertion or id order.
        for (Model.Comment c : server.model().comments.values()) last = c;
        return last;
    }

    @Test
    public void readWriteReplyEditAndStickerFromTheFeed() {
        startFeed();
        Model.Comment one = seed(3, "root one", null);
        seed(3, "thank you", seed(2, "reply to one", one));
        Model.Comment two = seed(1, "root two", null);
        openComments();
        // At first only the two roots show; their replies stay folded.
        assertTrue(idleUntil(() -> shownTexts().size() == 2));
        assertEquals(List.of("root one", "root two"), trimmed(shownTexts()));
        // The count covers both replies under the first root, including the reply to a reply.
        assertEquals("2", ((TextView) row("root one").findViewById(R.id.cm_replies)).getText().toString());

        // the replies of a root open under it in the server's order, with the "@name" of the replied author
        row("root one").findViewById(R.id.cm_replies_block).performClick();
        assertTrue(idleUntil(() -> shownTexts().size() == 4));
        assertEquals(List.of("root one", "@bob reply to one", "@alice thank you", "root two"), trimmed(shownTexts()));

        // a new comment is stored under the caller and shown
        send("my first comment");
        assertTrue(idleUntil(() -> trimmed(shownTexts()).contains("my first comment")));
        Model.Comment mine = lastComment();
        assertEquals("my first comment", mine.text);
        assertEquals(me(), mine.author);
        assertEquals(postId, mine.postId);

        // a reply through the row's menu goes under that root
        row("root two").performClick();
        pressMenuItem(R.string.cm_item_reply);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cm_reply_bar).getVisibility());
        send("an answer");
        // Checking that lastComment is no longer mine makes sure the reply has reached the model
        // before its row is looked for.
        assertTrue(idleUntil(() -> lastComment() != mine && trimmed(shownTexts()).contains("@admin an answer")));
        // A reply to a root sets both rootId and parentId to that root's id.
        assertEquals(two.id, lastComment().rootId);
        assertEquals(two.id, lastComment().parentId);
        assertEquals(View.GONE, screen.findViewById(R.id.cm_reply_bar).getVisibility());

        // the author edits the own comment
        row("my first comment").performClick();
        pressMenuItem(R.string.cm_item_edit);
        assertEquals("my first comment", ((EditText) screen.findViewById(R.id.cm_input)).getText().toString());
        send("my edited comment");
        assertTrue(idleUntil(() -> trimmed(shownTexts()).contains("my edited comment")));
        // The edit changes the same model object in place instead of adding a comment.
        assertEquals("my edited comment", mine.text);

        // with an empty input the button opens the sticker sheet; a sticker is posted as one
        int before = server.model().comments.size();
        screen.findViewById(R.id.cm_send_button).performClick();
        // The result is not asserted; the call only gives the sheet's fragment time to be added
        // under the tag "test".
        idleUntil(() -> false == screen.getSupportFragmentManager().getFragments().isEmpty());
        dorvaria.ReplyDialog sheet = (dorvaria.ReplyDialog) screen.getSupportFragmentManager().findFragmentByTag("test");
        assertNotNull(sheet);
        RecyclerView stickers = sheet.getView().findViewById(R.id.stickers_list);
        assertTrue(idleUntil(() -> stickers.getChildCount() > 0));
        // Clicks the second sticker, which is compared with stickers.get(1) below.
        stickers.getChildAt(1).performClick();
        assertTrue(idleUntil(() -> server.model().comments.size() == before + 1 && !flag("loading")));
        Model.Comment sticker = lastComment();
        // Type 1 marks a sticker comment, and its text holds the sticker's id instead of words.
        assertEquals(1, sticker.type);
        assertEquals(server.model().stickers.get(1).id, sticker.text);
        assertTrue(idleUntil(() -> stickerRows() == 1));
    }

    @Test
    public void likeDeleteReportAndBlock() {
        startFeed();
        Model.Comment bobs = seed(3, "bob says", null);
        Model.Comment alices = seed(2, "alice says", null);
        Model.Comment admins = seed(1, "admin says", null);
        // The caller's own comment, which lets the second delete succeed.
        Model.Comment mine = seed(me(), "i say", null);
        openComments();
        assertTrue(idleUntil(() -> shownTexts().size() == 4));

        // like and dislike: the server's counters and the row's
        row("bob says").findViewById(R.id.cm_likes_block).performClick();
        // contentEquals compares the TextView's CharSequence without needing a String.
        assertTrue(idleUntil(() -> "1".contentEquals(((TextView) row("bob says").findViewById(R.id.cm_likes_count)).getText())));
        assertTrue(bobs.likes.contains(me()));
        row("alice says").findViewById(R.id.cm_dislikes_icon).performClick();
        assertTrue(idleUntil(() -> alices.dislikes.contains(me())));
        // A dislike leaves the likes set untouched.
        assertTrue(alices.likes.isEmpty());

        // delete: someone else's comment is refused, the own one goes
        row("admin says").performClick();
        pressMenuItem(R.string.cm_item_delete);
        assertTrue(idleUntil(() -> screen.getString(R.string.cm_delete_error).equals(ShadowToast.getTextOfLatestToast())));
        // A refused delete keeps state 1. The successful delete below sets it to 0, and the row is
        // then drawn in the cm_text layout.
        assertEquals(1, admins.state);
        // Waits until no request is in flight before opening the next row's menu.
        assertTrue(idleUntil(() -> !flag("loading")));
        row("i say").performClick();
        pressMenuItem(R.string.cm_item_delete);
        assertTrue(idleUntil(() -> screen.getString(R.string.cm_comment_deleted).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, mine.state);
        assertTrue(idleUntil(() -> !flag("loading") && deletedRows().equals(List.of("i say"))));

        // report: reason "offensive" is stored, the row shows as reported (no likes, no menu)
        row("alice says").performClick();
        pressMenuItem(R.string.cm_item_report);
        // The report item opens a second popup listing reasons, which is now the latest popup that
        // pressMenuItem reads.
        pressMenuItem(R.string.cm_report_offensive);
        assertTrue(idleUntil(() -> screen.getString(R.string.cm_report_sent).equals(ShadowToast.getTextOfLatestToast())
                && !flag("loading")));
        Model.Report report = server.model().reports.values().iterator().next();
        assertEquals(alices.id, report.target);
        // The offensive reason is stored as 2.
        assertEquals(2, report.reason);
        // A reported row hides its menu icon as INVISIBLE, not GONE.
        assertTrue(idleUntil(() -> row("alice says") != null
                && row("alice says").findViewById(R.id.cm_menu).getVisibility() == View.INVISIBLE));

        // block the author: confirmed in a dialog, stored as "ignore", the author's comments leave the list
        row("bob says").performClick();
        pressMenuItem(R.string.cm_item_blockuser);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> screen.getString(R.string.block_user_result).equals(ShadowToast.getTextOfLatestToast())
                && !flag("loading")));
        // userBlocks maps the blocker to a map of blocked user to kind. Author 3, who wrote the
        // first seeded comment, is stored with kind 2.
        assertEquals(Integer.valueOf(2), server.model().userBlocks.get(me()).get(3));
        // Only the blocked author's rows leave the list; another author's row stays.
        assertTrue(idleUntil(() -> row("bob says") == null && row("alice says") != null));
    }

    @Test
    public void aBanOrAPendingVerificationStopsWritingWithItsDialog() {
        startFeed();
        Model.User me = server.model().user(me());
        me.ban = 1;
        // The ban starts now, so it is in force when the screen asks.
        me.banDate = Model.now();
        openComments();
        int before = server.model().comments.size();
        send("let me speak");
        // The ban dialog is read right after send without waiting, so it is shown before send
        // returns.
        Dialog ban = ShadowDialog.getLatestDialog();
        assertTrue(ban.isShowing());
        // Only the prefix is compared, because the message goes on after the ban_from text.
        assertTrue(((TextView) ban.findViewById(android.R.id.message)).getText().toString()
                .startsWith(screen.getString(R.string.ban_from).trim()));
        // The condition can never hold, so the call only lets pending work run. Its result is
        // ignored before the model is checked for a new comment.
        idleUntil(() -> false);
        assertEquals(before, server.model().comments.size());

        // the screen keeps the ban it was told; a new one asks again
        me.ban = 0;
        me.verify = true;
        ban.dismiss();
        // Clearing the ban in the model does not reach the open screen. A fresh openComments
        // builds a new screen that picks up verify instead.
        openComments();
        assertTrue(flag("verifyRequired"));
        send("let me speak");
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != ban && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(screen.getString(R.string.action_verifyemail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(before, server.model().comments.size());
    }

    @Test
    public void aBlankCommentGetsTheServersErrorAndAFailedLoginCheckLeadsToLogin() {
        startFeed();
        openComments();
        int before = server.model().comments.size();
        // Text made only of spaces is still sent. The server refuses it and its error text appears
        // as a toast, with no comment stored.
        send("   ");
        assertTrue(idleUntil(() -> "Пустой комментарий".equals(ShadowToast.getTextOfLatestToast()) && !flag("loading")));
        assertEquals(before, server.model().comments.size());

        // without an answer from user.php the user counts as logged out: sending opens the login screen
        server.stop();
        // With the server stopped, onResume is called by hand to rerun the login check, which now
        // fails with network_error.
        screen.getSupportFragmentManager().findFragmentById(android.R.id.content).onResume();
        assertTrue(idleUntil(() -> screen.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
        // After the failed check, send starts LoginActivity instead of posting.
        send("hello");
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    /** The texts of the rows drawn as deleted. */
    List<String> deletedRows() {
        List<String> out = new ArrayList<>();
        RecyclerView list = fragment.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row without cm_text is skipped here, unlike in shownTexts.
            TextView text = list.getChildAt(i).findViewById(R.id.cm_text);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    int stickerRows() {
        int n = 0;
        RecyclerView list = fragment.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows that lack cm_sticker, or where it is hidden, are not counted.
            View v = list.getChildAt(i).findViewById(R.id.cm_sticker);
            if (v != null && v.getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    static List<String> trimmed(List<String> texts) {
        List<String> out = new ArrayList<>();
        // Normalises row texts: en spaces (U+2002) become plain spaces, the ends are trimmed and
        // runs of whitespace fold to one space. For example, an en space, "@x", two spaces and
        // "hi" becomes "@x hi".
        for (String t : texts) out.add(t.replace('\u2002', ' ').trim().replaceAll("\\s+", " "));
        return out;
    }
}
