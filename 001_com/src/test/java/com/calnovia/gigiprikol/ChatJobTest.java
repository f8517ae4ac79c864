/*
 * Drives the notifications hub, a chat and the messages privacy settings end to end against the
 * server started by AppTest. Each test seeds the server's model directly, starts screens from the
 * intents the app fires, and waits with idleUntil until the UI reflects the model. Afterwards it
 * reads the model back to check what the app sent. Helpers share the fields main, hub and chat, so
 * startFeed must run before openHub, and a chat is opened from the hub's dialogs list.
 */
package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calnovia.gigiprikol.chat.ChatActivity;
import com.calnovia.gigiprikol.chat.LastInfoActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.Model;

/** The notifications hub (today's comments, dialogs), the chat and the messages privacy settings. */
public class ChatJobTest extends AppTest {
    MainActivity main;
    LastInfoActivity hub;
    ActivityController<LastInfoActivity> hubController;
    /**
     * The server's user id for this emulated device, used as the sender or recipient when seeding
     * comments and chats.
     */
    int me;

    void startFeed() {
        // Waits for the first post before reading the devices map; by then this device's id must
        // be in it, since the lookup is unboxed into an int.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> main.currentPost != null));
        me = server.model().devices.get(AppUtils.getUniqueId(RuntimeEnvironment.getApplication()));
    }

    /** Presses the feed's info button and opens the screen it asks for. */
    void openHub() {
        main.findViewById(R.id.info_button).performClick();
        // The shadow only records the started intent, so the test builds LastInfoActivity from it
        // itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LastInfoActivity.class.getName(), intent.getComponent().getClassName());
        hubController = Robolectric.buildActivity(LastInfoActivity.class, intent).setup();
        hub = hubController.get();
    }

    Model.Message message(Model.Chat c, int from, String text, int ageSeconds) {
        // newMessage stamps the current time; subtracting ageSeconds backdates it. Seeding ages
        // 120 and 60 makes "hi there" older than "are you here?".
        Model.Message m = server.model().newMessage(c, from, text, 0, 0);
        m.date -= ageSeconds;
        return m;
    }

    /** The texts of a list's rows, read from the view with the given id. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Only rows currently attached to the list are read. Rows lacking the view id are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    Fragment page(int position) {
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, which for
        // this adapter is the position.
        return hub.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** Presses the item of the action popup on screen whose label is the string res. */
    static void pressMenuItem(int res) {
        CommentsJobTest.pressMenuItem(res);
    }

    RecyclerView dialogsList() {
        // Page 1 is the dialogs tab; this returns null until that fragment has been created.
        return page(1).getView().findViewById(R.id.recyclerDialogs);
    }

    View dialogRow(String name) {
        RecyclerView list = dialogsList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.dialog_name);
            // contentEquals compares against the CharSequence shown. Null is returned when no row
            // has that name.
            if (name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Starts the app, opens the hub and waits for the dialogs tab to list n dialogs. */
    void openHubWithDialogs(int n) {
        openHub();
        TabLayout tabs = hub.findViewById(R.id.tabLayout);
        assertTrue(idleUntil(() -> tabs.getVisibility() == View.VISIBLE && tabs.getTabCount() == 2));
        ((ViewPager2) hub.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Fragment, view and rows all appear asynchronously, so the wait covers all three before
        // the row count is trusted.
        assertTrue(idleUntil(() -> page(1) != null && page(1).getView() != null
                && texts(dialogsList(), R.id.dialog_name).size() == n));
    }

    @Test
    public void theHubShowsTodaysCommentsAndTheDialogs() {
        startFeed();
        int postId = main.currentPostId;
        Model.Comment mine = server.model().newComment(postId, 0, me, "my comment", 0, 0, 0);
        // User 3 answers my comment; the reply passes mine.id in both of its last two arguments.
        server.model().newComment(postId, 0, 3, "bob answers me", 0, mine.id, mine.id);
        Model.Chat withBob = server.model().chatBetween(me, 3, true);
        // Both of bob's messages come from him and are unread by me. My own message to alice, 300
        // s old, sorts her dialog below bob's newest (60 s) and gives her no unread count.
        message(withBob, 3, "hi there", 120);
        message(withBob, 3, "are you here?", 60);
        Model.Chat withAlice = server.model().chatBetween(me, 2, true);
        message(withAlice, me, "see you", 300);

        openHub();
        TabLayout tabs = hub.findViewById(R.id.tabLayout);
        ViewPager2 pager = hub.findViewById(R.id.viewPager);
        assertTrue(idleUntil(() -> tabs.getVisibility() == View.VISIBLE && tabs.getTabCount() == 2));
        // unread messages: the hub opens on the dialogs tab, newest dialog first, with its unread count
        assertEquals(1, pager.getCurrentItem());
        assertTrue(idleUntil(() -> page(1) != null && page(1).getView() != null
                && texts(dialogsList(), R.id.dialog_name).size() == 2));
        assertEquals(List.of("bob", "alice"), texts(dialogsList(), R.id.dialog_name));
        assertEquals(List.of("are you here?", "see you"), texts(dialogsList(), R.id.dialog_message));
        assertEquals(View.VISIBLE, dialogRow("bob").findViewById(R.id.dialog_count).getVisibility());
        assertEquals("2", ((TextView) dialogRow("bob").findViewById(R.id.dialog_count)).getText().toString());
        assertEquals(View.GONE, dialogRow("alice").findViewById(R.id.dialog_count).getVisibility());

        // the today tab: all comments of the day, or only those for me (the menu's "mine")
        tabs.getTabAt(0).select();
        assertTrue(idleUntil(() -> page(0) != null && page(0).getView() != null
                && texts(page(0).getView().findViewById(R.id.recycler), R.id.cmt_row_comment_text).contains("bob answers me")));
        RecyclerView today = page(0).getView().findViewById(R.id.recycler);
        assertTrue(texts(today, R.id.cmt_row_comment_text).contains("my comment"));
        // Calls the fragment's handler with a fake item instead of opening the menu.
        page(0).onOptionsItemSelected(new RoboMenuItem(R.id.action_my));
        assertTrue(idleUntil(() -> texts(today, R.id.cmt_row_comment_text).equals(List.of("bob answers me"))));
        // a row opens the comments of its post at that comment
        today.getChildAt(0).performClick();
        Intent comments = shadowOf(hub).getNextStartedActivity();
        assertEquals(postId, comments.getIntExtra("postID", 0));
        // mine.id + 1 is the reply, created right after mine and the only row left after the
        // "mine" filter.
        assertEquals(mine.id + 1, comments.getIntExtra("commentID", 0));

        // long-press menu: "saved" marks the dialog (state 2) and reads it; delete asks, then removes it
        tabs.getTabAt(1).select();
        assertTrue(idleUntil(() -> dialogRow("bob") != null));
        dialogRow("bob").performLongClick();
        pressMenuItem(R.string.send_to_saved);
        assertTrue(idleUntil(() -> dialogRow("bob").findViewById(R.id.dialog_state).getVisibility() == View.VISIBLE));
        // state and read are kept per chat in the model; 2 and 4 are the values the app sends for
        // saved and read.
        assertEquals(Integer.valueOf(2), withBob.state.get(me));
        assertEquals(View.GONE, dialogRow("bob").findViewById(R.id.dialog_count).getVisibility());
        assertEquals(4, withBob.messages.get(0).read);

        dialogRow("alice").performLongClick();
        pressMenuItem(R.string.delete);
        // Delete asks through an AppCompat AlertDialog, and its positive button confirms.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> texts(dialogsList(), R.id.dialog_name).equals(List.of("bob"))));
        // deletedFor holds the users who deleted the chat, so it is gone only for me.
        assertTrue(withAlice.deletedFor.contains(me));
    }

    ChatActivity chat;

    RecyclerView messages() {
        return chat.findViewById(R.id.recyclerView);
    }

    View messageRow(String text) {
        RecyclerView list = messages();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.messageText);
            if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    int tickOf(String text) {
        ImageView tick = messageRow(text).findViewById(R.id.statusView);
        // Robolectric's shadow records which resource the drawable came from, which tells the tick
        // states apart.
        return shadowOf(tick.getDrawable()).getCreatedFromResId();
    }

    void send(String text) {
        ((EditText) chat.findViewById(R.id.inputText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    Model.Message lastMessage(Model.Chat c) {
        return c.messages.get(c.messages.size() - 1);
    }

    /** The text of the snackbar on screen, or null. */
    String snackbar() {
        // snackbar_text is the Material library's id for the snackbar's label, found anywhere in
        // the window.
        View v = chat.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    @Test
    public void chatLoadsPollsSendsRepliesEditsDeletesAndSendsStickers() {
        startFeed();
        Model.Chat withBob = server.model().chatBetween(me, 3, true);
        Model.Message hi = message(withBob, 3, "hi there", 120);
        message(withBob, 3, "are you here?", 60);
        openHubWithDialogs(1);
        dialogRow("bob").performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // The chat is opened by CHAT_ID, with UID naming the viewer.
        assertEquals(withBob.id, intent.getIntExtra("CHAT_ID", 0));
        assertEquals(me, intent.getIntExtra("UID", 0));
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertTrue(idleUntil(() -> messageRow("hi there") != null && messageRow("are you here?") != null));
        // shown messages are reported read with the next poll
        assertTrue(idleUntil(() -> hi.read == 4));

        // a text goes out with a single tick; the peer's fetch and read turn it to delivered, then read
        send("hello bob");
        assertTrue(idleUntil(() -> messageRow("hello bob") != null));
        Model.Message hello = lastMessage(withBob);
        assertEquals("hello bob", hello.text);
        assertEquals(me, hello.user);
        assertEquals(R.drawable.ic_single_tick_24dp, tickOf("hello bob"));
        // Marking the message read in the model is what the next poll reports back as the read
        // tick.
        hello.read = 4;
        assertTrue(idleUntil(() -> tickOf("hello bob") == R.drawable.ic_double_tick_24dp_read));

        // the poll brings the peer's new message
        message(withBob, 3, "yes, here", 0);
        assertTrue(idleUntil(() -> messageRow("yes, here") != null));

        // reply to a message through its long-press menu
        messageRow("hi there").findViewById(R.id.flexContainer).performLongClick();
        pressMenuItem(R.string.msg_text_reply_message);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.replyPanel).getVisibility());
        send("a reply");
        assertTrue(idleUntil(() -> messageRow("a reply") != null));
        assertEquals(hi.id, lastMessage(withBob).replyId);
        // The reply row quotes its target's text after the ↪️ prefix.
        assertEquals("↪️ hi there", ((TextView) messageRow("a reply").findViewById(R.id.replyQuote)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.replyPanel).getVisibility());

        // edit, then delete the own message
        messageRow("hello bob").findViewById(R.id.flexContainer).performLongClick();
        pressMenuItem(R.string.msg_text_edit_text);
        assertEquals("hello bob", ((EditText) chat.findViewById(R.id.inputText)).getText().toString());
        send("hello, bob");
        assertTrue(idleUntil(() -> messageRow("hello, bob") != null));
        assertEquals("hello, bob", hello.text);
        messageRow("hello, bob").findViewById(R.id.flexContainer).performLongClick();
        pressMenuItem(R.string.msg_text_delete_message);
        assertTrue(idleUntil(() -> messageRow("hello, bob") == null));
        assertTrue(hello.deleted);

        // with an empty input the button opens the sticker sheet; the sticker goes out as type 1
        int before = withBob.messages.size();
        chat.findViewById(R.id.sendButton).performClick();
        // The sticker sheet is added under the tag "test"; the wait's result is unchecked because
        // the cast below fails anyway if it is missing.
        idleUntil(() -> chat.getSupportFragmentManager().findFragmentByTag("test") != null);
        dorvaria.ReplyDialog sheet = (dorvaria.ReplyDialog) chat.getSupportFragmentManager().findFragmentByTag("test");
        RecyclerView stickers = sheet.getView().findViewById(R.id.stickers_list);
        assertTrue(idleUntil(() -> stickers.getChildCount() > 0));
        // Taken before the tap, so the list can be checked to grow by exactly one.
        int shown = messages().getAdapter().getItemCount();
        stickers.getChildAt(0).performClick();
        assertTrue(idleUntil(() -> withBob.messages.size() == before + 1));
        assertTrue(idleUntil(() -> messages().getAdapter().getItemCount() == shown + 1));
        assertEquals(1, lastMessage(withBob).type);
        // A sticker message carries the sticker's media path as its text.
        assertTrue(lastMessage(withBob).text.endsWith("/media/" + server.model().stickers.get(0).media));

        // a peer who takes no messages: the server's error shows, nothing is stored, the text stays
        server.model().user(3).allowMessages = false;
        int count = withBob.messages.size();
        send("anyone?");
        // Skips a "copied" notice and waits for a snackbar with any other text.
        assertTrue(idleUntil(() -> snackbar() != null && !snackbar().equals(chat.getString(R.string.msg_text_copied))));
        // Accepts the server's error in either language, whatever the locale of the run.
        assertTrue(snackbar(), snackbar().contains("не принимает сообщения") || snackbar().contains("does not accept"));
        assertEquals(count, withBob.messages.size());
        // The input is left as typed after the failed send.
        assertEquals("anyone?", ((EditText) chat.findViewById(R.id.inputText)).getText().toString());
    }

    @Test
    public void messagesPrivacyFromTheHubMenuAndTheSettingsDialog() {
        startFeed();
        Model.Chat withBob = server.model().chatBetween(me, 3, true);
        Model.Message unread = message(withBob, 3, "ping", 10);
        openHubWithDialogs(1);
        TabLayout tabs = hub.findViewById(R.id.tabLayout);

        // "clear": the server marks everything read
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_clear));
        assertTrue(idleUntil(() -> unread.read == 4));

        // "block": kept locally and on the server; the dialogs tab goes
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_block));
        // The default of 1 means a 0 here proves the block was written locally.
        assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(hub).getInt(AppUtils.keySetAllowMessages, 1));
        assertTrue(idleUntil(() -> !server.model().user(me).allowMessages));
        assertEquals(View.GONE, tabs.getVisibility());
        // Only the today page remains once messages are blocked.
        assertEquals(1, ((ViewPager2) hub.findViewById(R.id.viewPager)).getAdapter().getItemCount());

        // the settings item opens the settings; its "handle notifications" row opens the toggles
        hub.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_user_info));
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        RecyclerView rows = settings.findViewById(R.id.recyclerView);
        View notifyRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.title);
            if (settings.getString(R.string.handle_notifications).contentEquals(t.getText())) notifyRow = rows.getChildAt(i);
        }
        notifyRow.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView toggles = dialog.findViewById(R.id.notify_list);
        // The two toggle rows bind after the dialog opens; a missing row fails at getChildAt
        // below.
        idleUntil(() -> toggles.getChildCount() >= 2);
        android.widget.Switch allow = toggles.getChildAt(0).findViewById(R.id.toggle_switch);
        android.widget.Switch onlyFollowing = toggles.getChildAt(1).findViewById(R.id.toggle_switch);
        // Both switches start off, reflecting the block set above.
        assertFalse(allow.isChecked());
        assertFalse(onlyFollowing.isChecked());
        allow.setChecked(true);
        onlyFollowing.setChecked(true);
        assertTrue(idleUntil(() -> server.model().user(me).allowMessages && server.model().user(me).onlyFollowing));

        // back in the hub, the changed setting brings the dialogs tab back
        hubController.pause().resume();
        assertTrue(idleUntil(() -> tabs.getVisibility() == View.VISIBLE && tabs.getTabCount() == 2));
    }
}
