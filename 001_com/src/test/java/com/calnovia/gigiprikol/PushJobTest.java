package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.calnovia.gigiprikol.chat.LastInfoActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import standin.server.Images;
import standin.server.Model;

/** Pushes (MyFirebaseMessagingService), the FCM token, MyJobService's reminder and the error telemetry. */
public class PushJobTest extends AppTest {

    /**
     * The one application instance of the test; every helper below reads the shade and the
     * preferences through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** MainActivity, loaded and past its server check; its start also creates the notification channels. */
    static ActivityController<MainActivity> open(Intent intent) {
        // setup() runs create, start and resume, so the channels exist before any push is handled.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // All three conditions are needed: a post on screen, the list no longer loading, and a
        // finished server check (lastCheckTime non-zero).
        assertTrue(idleUntil(() -> c.get().currentPost != null && !c.get().listLoading && c.get().lastCheckTime != 0));
        return c;
    }

    /** The service as Android runs it: created, and listed among the running services while it runs. */
    static <T extends Service> T running(Class<T> cls) {
        // Code that asks ActivityManager whether this service is running sees it in the list set
        // here; a bare setupService would not be listed.
        T s = Robolectric.setupService(cls);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(s, cls);
        shadowOf(s.getSystemService(ActivityManager.class)).setServices(List.of(info));
        return s;
    }

    /** Firebase hands the service a data message (the shade cleared before); returns what it then shows, if anything. */
    Notification push(MyFirebaseMessagingService s, String... data) {
        // Clearing first guarantees that any notification found afterwards came from this message
        // alone.
        nm.cancelAll();
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        // Data comes as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        s.onMessageReceived(b.build());
        // Work the service posts to the main thread runs here, before the shade is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // One data message never shows more than one notification.
        assertTrue(shown.size() <= 1);
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** The user taps the notification: the intent Android then hands to MainActivity. */
    static Intent tap(Notification n) throws Exception {
        // Android 12+ (target 34) refuses to make a PendingIntent without a mutability flag; Robolectric doesn't check
        assertTrue((shadowOf(n.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        // Sending the content intent starts the activity it wraps; the shadow application records
        // that start.
        n.contentIntent.send();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        // An extra that is absent reads as null, not as the text "null".
        return s == null ? null : s.toString();
    }

    /** The last call of the endpoint in the server's log, or null. */
    Map<String, Object> sent(String path) {
        // The server thread appends to the log; holding the model's lock keeps it from changing
        // during the scan.
        synchronized (server.model()) {
            List<Map<String, Object>> log = server.model().log;
            // Scanning from the end returns the newest matching call. For example, with two
            // confirmation.php entries, the second one's hash is returned.
            for (int i = log.size() - 1; i >= 0; i--) if (path.equals(log.get(i).get("path"))) return log.get(i);
        }
        return null;
    }

    @Test
    public void imagePushShowsThePostAndTappingItOpensThatPost() throws Exception {
        // The channels only exist after MainActivity has run once, so it is opened and closed
        // before the push arrives.
        open(null).pause().stop().destroy(); // the app was opened once: its channels exist
        MyFirebaseMessagingService s = running(MyFirebaseMessagingService.class);
        s.onMessageReceived(new RemoteMessage.Builder("x").addData("url", AppUtils.baseUrl + "/thumb.php?id=3")
                .addData("title", "Fresh").addData("body", "A new gif").build());
        // The picture is fetched off the main thread, so the notification only appears after some
        // idling.
        assertTrue(idleUntil(() -> shadowOf(nm).size() == 1));

        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("gigi_new", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("gigi_new"));
        assertEquals("Fresh", text(n, Notification.EXTRA_TITLE));
        assertEquals("A new gif", text(n, Notification.EXTRA_TEXT));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // a later notification of another kind leaves this one's target as it was
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // push() cancels everything in the shade; n keeps its own content intent, which is what
        // gets tapped below.
        push(s, "cnt", "1", "title", "New posts", "body", "Have a look");

        Intent tapped = tap(n);
        assertEquals(AppUtils.TODO_SHOW_POST, tapped.getIntExtra("TODO", 0));
        assertEquals(3, tapped.getIntExtra("PARAM", 0));
        // Post 3 comes from the id=3 in the picture url of the push.
        assertEquals(3, open(tapped).get().currentPostId);
        assertEquals(0, shadowOf(nm).size()); // opening cleared the shade
    }

    @Test
    public void eachDataKindHasItsEffectAndTheEventsBroadcastUpdatesMainActivity() throws Exception {
        ActivityController<MainActivity> c = open(null);
        MainActivity a = c.get();
        MyFirebaseMessagingService s = running(MyFirebaseMessagingService.class);

        // confirmation goes with any message; subscribe with a topic is acknowledged through callback.php
        assertNull(push(s, "confirmation", "h-1", "subscribe", "true", "topic", "update"));
        assertTrue(idleUntil(() -> sent("confirmation.php") != null && sent("callback.php") != null));
        assertEquals("h-1", sent("confirmation.php").get("hash"));
        Map<String, Object> ack = sent("callback.php");
        // The acknowledgement carries type SUBSCRIBE, the topic as action and the subscribe value
        // as param.
        assertEquals(List.of("SUBSCRIBE", "update", "true"), List.of(ack.get("type"), ack.get("action"), ack.get("param")));

        // settings: an int, a string, and a key with no type is removed
        assertNull(push(s, "settings", "1", "key", AppUtils.keySetCen, "type", "I", "val", "0"));
        assertNull(push(s, "settings", "1", "key", AppUtils.keySetLanguage, "type", "S", "val", "en"));
        // The default of 1 makes sure the stored 0 really came from the push.
        assertEquals(0, prefs.getInt(AppUtils.keySetCen, 1));
        assertEquals("en", prefs.getString(AppUtils.keySetLanguage, null));
        assertNull(push(s, "settings", "1", "key", AppUtils.keySetLanguage));
        assertFalse(prefs.contains(AppUtils.keySetLanguage));

        // cnt adds up; the count notification and the New tab's badge show the sum; its tap opens the info screen
        TextView newBadge = a.newTab.findViewWithTag("3");
        // The counts add up: 2 and then 3 give the sum 5, which the notification, the preference
        // and the badge all show.
        push(s, "cnt", "2");
        Notification cnt = push(s, "cnt", "3", "title", "New posts", "body", "Have a look");
        assertEquals(5, prefs.getInt(AppUtils.keyNewCount, 0));
        assertEquals("gigi_cnt", cnt.getChannelId());
        assertEquals(5, cnt.number);
        assertEquals("New posts", text(cnt, Notification.EXTRA_TITLE));
        assertEquals("Have a look", text(cnt, Notification.EXTRA_TEXT));
        assertEquals("5", newBadge.getText().toString());
        assertEquals(View.VISIBLE, newBadge.getVisibility());
        Intent info = tap(cnt);
        assertEquals(AppUtils.TODO_SHOW_INFO, info.getIntExtra("TODO", 0));
        // The tap's intent goes to the running instance through newIntent rather than starting a
        // new MainActivity.
        c.newIntent(info); // MainActivity is on top (single top)
        // The info screen starts only after main-thread work that this second of idling lets run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LastInfoActivity.class.getName(), next.getComponent().getClassName());

        // unread with a message: the chat notification and the unread badge
        Notification chat = push(s, "unread", "4", "message", "hi there");
        assertEquals(4, prefs.getInt(AppUtils.keyUnreadMessageCount, 0));
        assertEquals("gigi_chat", chat.getChannelId());
        assertEquals(a.getString(R.string.new_message_header), text(chat, Notification.EXTRA_TITLE));
        assertEquals("hi there", text(chat, Notification.EXTRA_TEXT));
        assertEquals(4, chat.number);
        assertEquals("4", a.newCountBadge.getText().toString());
        assertEquals(View.VISIBLE, a.newCountBadge.getVisibility());

        // the notification switches (ints) don't drive the profile button's pulse; a counted event does
        prefs.edit().putInt(AppUtils.keyNotifyCount, 1).putInt(AppUtils.keyNotifyUpdate, 1).commit();
        // Pausing and resuming makes MainActivity read the preferences again.
        c.pause().resume();
        View outline = a.findViewById(R.id.view_animated_outline);
        assertEquals(View.GONE, outline.getVisibility());

        // title/body by type on their channels; state 1 counts an event, state 2 flags a report, no state neither
        Notification comment = push(s, "title", "bob", "body", "commented", "type", "1", "state", "1");
        assertTrue(idleUntil(() -> outline.getVisibility() == View.VISIBLE));
        assertEquals("gigi_comments", comment.getChannelId());
        assertEquals("bob", text(comment, Notification.EXTRA_TITLE));
        assertEquals("commented", text(comment, Notification.EXTRA_BIG_TEXT));
        assertEquals(1, prefs.getInt(AppUtils.keyEventsCount, 0));
        // Type 2 goes to gigi_answer, and state 2 sets the report flag without adding to the event
        // count.
        assertEquals("gigi_answer", push(s, "title", "bob", "body", "answered", "type", "2", "state", "2").getChannelId());
        assertTrue(prefs.getBoolean(AppUtils.keyEventsReport, false));
        // With no type the message also lands on gigi_answer; with no state the count stays at 1.
        assertEquals("gigi_answer", push(s, "title", "admin", "body", "hello").getChannelId());
        assertEquals(1, prefs.getInt(AppUtils.keyEventsCount, 0));
    }

    @Test
    public void switchedOffNotificationsAndAPictureThatFailsShowNothing() throws Exception {
        MainActivity a = open(null).get();
        MyFirebaseMessagingService s = running(MyFirebaseMessagingService.class);

        // all notifications off: nothing is handled, yet the delivery is still confirmed
        prefs.edit().putInt(AppUtils.keySetNotify, 0).commit();
        // Even with the master switch at 0 the confirmation is sent, while cnt adds nothing.
        assertNull(push(s, "confirmation", "h-2", "cnt", "1", "title", "New posts", "body", "x"));
        assertEquals(0, prefs.getInt(AppUtils.keyNewCount, 0));
        assertTrue(idleUntil(() -> sent("confirmation.php") != null));
        assertEquals("h-2", sent("confirmation.php").get("hash"));
        // The master switch is restored so that the later cases test only their own switch.
        prefs.edit().putInt(AppUtils.keySetNotify, 1).commit();

        // comment notifications off: no notification, the event still counts
        prefs.edit().putInt(AppUtils.keyNotifyPostComments, 0).commit();
        assertNull(push(s, "title", "bob", "body", "commented", "type", "1", "state", "1"));
        // The event is counted even though its notification is suppressed.
        assertEquals(1, prefs.getInt(AppUtils.keyEventsCount, 0));

        // message notifications off: the count and the badge update, no notification
        prefs.edit().putInt(AppUtils.keySetShowMessagesNotification, 0).commit();
        assertNull(push(s, "unread", "2", "message", "hi"));
        assertEquals("2", a.newCountBadge.getText().toString());

        // messages not allowed: the count is stored, but MainActivity is not told
        prefs.edit().putInt(AppUtils.keySetAllowMessages, 0).commit();
        // With messages not allowed the count is still stored, but the badge keeps its earlier 2.
        assertNull(push(s, "unread", "3", "message", "hi"));
        assertEquals(3, prefs.getInt(AppUtils.keyUnreadMessageCount, 0));
        assertEquals("2", a.newCountBadge.getText().toString());

        // a picture that can't be fetched: no notification, the target post is left alone
        assertNull(push(s, "url", "http://127.0.0.1:9/thumb.php?id=4", "title", "t", "body", "b"));
        long end = System.currentTimeMillis() + 1000; // a closed port refuses at once
        // Only the elapsed wall time matters here; the result is ignored on purpose.
        idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, shadowOf(nm).size());
        // A failed picture leaves the stored notification id at 0, so no tap target was set.
        assertEquals(0, AppUtils.getNotificationId(prefs));
    }

    @Test
    public void newTokenIsSentToTheServerAndTheDeviceGetsItsSession() {
        // An empty token marks a device that has no session yet.
        AppUtils.setToken(app, ""); // a device without a session
        MyFirebaseMessagingService s = running(MyFirebaseMessagingService.class);
        s.onNewToken("fcm-1");
        // onNewToken answers asynchronously; the stored token changes once the server has replied.
        assertTrue(idleUntil(() -> !"".equals(AppUtils.getToken(app))));

        Model.User u;
        // The users map is read under the model's lock because the server thread writes to it.
        synchronized (server.model()) {
            u = server.model().users.values().stream().filter(x -> "fcm-1".equals(x.fcm)).findFirst().orElse(null);
        }
        assertNotNull(u);
        assertEquals(server.model().tokenOf(u), AppUtils.getToken(app));
        // The model field is the manufacturer and the model joined by "##".
        assertEquals(android.os.Build.MANUFACTURER + "##" + android.os.Build.MODEL, sent("fcm.php").get("model"));
    }

    @Test
    public void backgroundJobShowsTheReminderThatOpensTheFeed() throws Exception {
        open(null).pause().stop().destroy();
        // The service is started with the jobdispatcher execute action; startCommand is called
        // with flags 0 and start id 1.
        Robolectric.buildService(MyJobService.class, new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE"))
                .create().startCommand(0, 1);

        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals("gigi_new", n.getChannelId());
        assertEquals(app.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.str_notify_msg), text(n, Notification.EXTRA_TEXT));
        // The default of true shows that running the job set PREF_FLAG to false.
        assertFalse(prefs.getBoolean(Consts.PREF_FLAG, true));

        Intent tapped = tap(n);
        // CLEAR_TOP makes the tap return to the feed instead of stacking another MainActivity.
        assertTrue((tapped.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Post 5 is the feed's first post when the list is newest first.
        assertEquals(5, open(tapped).get().currentPostId); // the feed, newest first
    }

    @Test
    public void videoPlaysAndImageRetriesAreReportedToTheServer() throws Exception {
        Model m = server.model();
        Model.Post video;
        // Posts are added and changed under the model's lock because the server thread reads them
        // at the same time.
        synchronized (m) {
            video = m.newPost(3, "video", "mp4", Images.solid(64, 48, Images.colorFor(7), "png"), 0);
            m.posts.get(5).media = "http://127.0.0.1:9/gone.png"; // the next post's picture can't be fetched
        }
        MainActivity a = open(null).get();
        // The new video post is the newest, so it is the one shown first.
        assertEquals(video.id, a.currentPostId);

        // every play of a legacy video page is logged with the post and its media url
        a.pager.findViewWithTag(video.id).findViewById(R.id.btnVideoPlay).performClick();
        // One press of play adds exactly one error report for the post.
        assertTrue(idleUntil(() -> video.errors == 1));
        assertEquals(String.valueOf(video.id), sent("post_error.php").get("post_id"));
        // The media url is passed as the assertion message, so a failure shows which url was
        // expected.
        assertTrue(video.media, ((String) sent("post_error.php").get("url")).endsWith(video.media));

        // a picture that fails shows the retry button; retrying reports the failure
        FeedJobTest.swipeTo(a, 1);
        View retry = a.pager.findViewWithTag(5).findViewById(R.id.btnVideoPlay);
        // The retry button only becomes visible once the failed load has been drawn.
        assertTrue(FeedJobTest.drawUntil(a, () -> retry.getVisibility() == View.VISIBLE));
        retry.performClick();
        assertTrue(idleUntil(() -> m.posts.get(5).errors == 1));
        assertEquals("5", sent("post_error.php").get("post_id"));
    }
}
