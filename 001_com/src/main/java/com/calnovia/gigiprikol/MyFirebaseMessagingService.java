/*
 * Receives Firebase Cloud Messaging pushes and turns their data payloads into local actions: a
 * server confirmation request, topic subscription changes, remote writes to shared preferences,
 * image notifications, counter updates and chat, comment or answer notifications. onCreate sets up
 * the shared preferences and local broadcaster that the message handlers read, so it must run
 * before onMessageReceived. onMessageReceived re-reads the enable flags from preferences for each
 * message, then handleData dispatches on the first matching payload key. Tapping a notification
 * opens MainActivity through createPendingIntent, which carries an action code and an optional id
 * as extras. New tokens are passed on to AppUtils.sendFcmToken.
 */
package com.calnovia.gigiprikol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import com.koushikdutta.ion.Ion;

import com.koushikdutta.async.future.FutureCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Sends the "Events" intent after counters change, so parts of the app listening locally can
     * refresh.
     */
    private LocalBroadcastManager eventBroadcaster;
    SharedPreferences prefs;
    /**
     * Copied from preferences on each message with a default of 1; only the value 1 enables a
     * category, and any other stored number turns it off.
     */
    int notifyEnabled, imageEnabled, commentsEnabled, answersEnabled, countEnabled;
    /**
     * Set by showImageNotification and read later by its asynchronous callback, so the callback
     * sees whatever value the most recent call parsed.
     */
    int imageParam =0;

    /**
     * Builds a big-text notification on the given channel with the default notification sound and
     * a tap action that plainly opens MainActivity.
     */
    private void showNotification(String title, String body, String channel_name)
    {
        Log.i("***NOTIFYYYY", "Title:"+title+"  BODY:"+ body);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification mNotify = new NotificationCompat.Builder(this, channel_name)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(body))
                .setSound(uri)
                .setContentIntent(createPendingIntent(0,0))
                .build();

        mNotify.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id comes from uptime truncated to int, so separate calls usually get distinct ids
        // and earlier notifications stay visible.
        mNotifyMgr.notify((int) SystemClock.uptimeMillis(), mNotify );
    }

/**
 * Only posts on API 26 and above; on older devices nothing is shown. Id 0 is shared with the count
 * and image notifications, so each of these replaces whichever of them is showing.
 */
void showChatNotification(int count, String title, String body)
{
    if(Build.VERSION.SDK_INT>=26)
    {
        try
        {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this.getApplicationContext(), "gigi_chat");
            // setNumber passes the unread count so the launcher badge can show it.
            notification.setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.ic_notify).setContentIntent(createPendingIntent(AppUtils.requestCodeChat,0)).setNumber(count);
            mgr.notify(0, notification.build());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}

    void showCountNotification(int count, String title, String body)
    {
        if(Build.VERSION.SDK_INT>=26)
        {
            try
            {
                NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder notification = new NotificationCompat.Builder(this.getApplicationContext(), "gigi_cnt");
                notification.setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.ic_notify).setContentIntent(createPendingIntent(AppUtils.TODO_SHOW_INFO,0)).setNumber(count);
                mgr.notify(0, notification.build());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the payload has a "confirmation" entry, its value is POSTed as "hash" to
     * confirmation.php under AppUtils.baseUrl. The request is asynchronous and its reply is only
     * logged.
     */
    void handleConfirmation(Map<String,String> data)
    {
        if(data==null) return;

        try
        {
            if(data.containsKey("confirmation"))
            {
                if(AppUtils.debug)
                    Log.i("***CONFIRMATION", "DATA:"+data.toString());
                String confirmation = data.get("confirmation");
                String url = AppUtils.baseUrl+"/confirmation.php";
                Ion
                        .with(MyFirebaseMessagingService.this)
                        .load(url)
                        .setBodyParameter("hash", confirmation)
                        .asString()
                        .setCallback(new FutureCallback<String>(){
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if(AppUtils.debug)
                                    Log.i("***CONFIRMATION", "RESULT:"+result);
                            }
                        });
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate()
    {
        // Both fields must be ready before the first message arrives, because every handler below
        // reads or writes through them.
        eventBroadcaster = LocalBroadcastManager.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        if(AppUtils.debug)
            Log.i("***NOTIFYYYY", "MESSAGE:"+remoteMessage);

        // Runs before the master switch check, so confirmations are sent even when notifications
        // are disabled.
        handleConfirmation(remoteMessage.getData());

        // Read on each message, so a change to these settings applies to the next push without a
        // restart.
        notifyEnabled = prefs.getInt(AppUtils.keySetNotify, 1);
        imageEnabled = prefs.getInt(AppUtils.keyNotifyUpdate, 1);
        commentsEnabled =prefs.getInt(AppUtils.keyNotifyPostComments, 1);
        answersEnabled = prefs.getInt(AppUtils.keyNotifyAnswerComments, 1);
        countEnabled = prefs.getInt(AppUtils.keyNotifyCount, 1);

        // The master switch: when it is off, neither the data payload nor the notification payload
        // is handled.
        if(notifyEnabled != 1) return;

        handleData(remoteMessage.getData());

        // The notification payload is shown in addition to whatever handleData did with the data
        // payload.
        if(remoteMessage.getNotification()!=null)
        {
            try {
                showNotification(remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody(), "gigi_new");
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        if(AppUtils.debug)
            Log.i("***FIREBASE", "NEW TOKEN:"+token);

        // Forwards the refreshed token through AppUtils so it can be registered for this device.
        AppUtils.sendFcmToken(this, token);

    }

    /**
     * Zero for either argument means absent, so that extra is left out; createPendingIntent(0,0)
     * simply launches MainActivity. SINGLE_TOP lets an activity already on top receive the intent
     * instead of a new copy being stacked.
     */
    PendingIntent createPendingIntent(int todo, int idParam)
    {
        if(AppUtils.debug)
            Log.i("***FIREBASE", "PENDING INTENT:"+todo+" PARAM:"+idParam);

        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(todo!=0)
            notifyIntent.putExtra("TODO", todo);
        if(idParam != 0)
            notifyIntent.putExtra("PARAM", idParam);

        // An uptime-based request code keeps pending intents distinct, so FLAG_UPDATE_CURRENT does
        // not overwrite the extras of one still attached to an earlier notification.
        int requestCode = (int) SystemClock.uptimeMillis();
        // API 31 and above require an explicit mutability flag; older versions use ONE_SHOT so the
        // intent can fire only once.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(this, requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE  )
                : PendingIntent.getActivity(this, requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

    }

    /**
     * Checks keys in a fixed order: subscribe, settings, url, cnt, unread, then title with body.
     * Each of the first five branches returns once taken. Any parse failure, such as a non-numeric
     * count, is caught and the message is dropped. A "url" message with image notifications off
     * falls through to the later checks.
     */
    void handleData(Map<String,String> data)
    {
        try
        {

            if(AppUtils.debug)
                Log.i("***REMOTE", "DATA:"+data.toString());

            if(data.containsKey("subscribe"))
            {
                // Only the text "true", in any letter case, subscribes; any other value
                // unsubscribes. Without a "topic" entry nothing happens, yet the branch still
                // returns.
                boolean on = Boolean.parseBoolean(data.get("subscribe"));
                if(data.containsKey("topic"))
                {
                    String topic = data.get("topic");
                    AppUtils.subscribeTopic(topic, on?1:0);
                    AppUtils.sendCallback(this, "SUBSCRIBE", topic, "" + on);
                }
                return;
            }

            // Writes any preference key the server names: type "S" stores a string, "I" an int,
            // and any other type removes the key. The media cache is cleared first.
            if(data.containsKey("settings"))
            {
                MyApplication.clearMediaCache(this);

                SharedPreferences.Editor editor = prefs.edit();
                String key = data.get("key");

                if("S".equals(data.get("type")))
                    editor.putString(key, data.get("val"));
                else if("I".equals(data.get("type")))
                    editor.putInt(key, Integer.parseInt(data.get("val")));
                else
                    editor.remove(key);

                if(AppUtils.debug)
                    Log.i("***REMOTE SETTINGS", "KEY:"+key+" TYPE:"+data.get("type")+" VAL:"+data.get("val"));

                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();

                return;
            }

            if(data.containsKey("url") && imageEnabled==1)
            {
                String url = data.get("url");

                // Missing title or body defaults to a single space.
                String title = " ";
                if(data.containsKey("title")) title = data.get("title");

                String body = " ";
                if(data.containsKey("body")) body = data.get("body");
                if(AppUtils.debug)
                    Log.i("***IMG NOTIFY", "titile:"+title+"  body:"+ body+" URL:"+url);

                showImageNotification(title, body, url);

                return;
            }

            // Adds to the stored total rather than replacing it: a stored 3 plus "cnt" of "2"
            // stores 5 and shows 5 on the badge.
            if(data.containsKey("cnt") && countEnabled==1)
            {
                int cnt = Integer.parseInt(data.get("cnt"))  ;
                int lastCnt = prefs.getInt(AppUtils.keyNewCount, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(AppUtils.keyNewCount, lastCnt+cnt);
                editor.commit();

                String title = " ";
                if(data.containsKey("title")) title = data.get("title");

                String body = " ";
                if(data.containsKey("body")) body = data.get("body");
                if(AppUtils.debug)
                    Log.i("***NEW COUNT", "CNT:"+cnt+"  LAST:"+lastCnt+" titile:"+title+"  body:"+ body);

                showCountNotification(lastCnt+cnt, title, body);

                Intent localIntent = new Intent("Events");
                eventBroadcaster.sendBroadcast(localIntent);
                return;
            }

            // Unlike "cnt", the unread total replaces the stored value.
            if(data.containsKey("unread"))
            {
                int nCount = Integer.parseInt(data.get("unread"));

                if(AppUtils.debug)
                    Log.i("***FCM UNREAD", "CNT:"+nCount+"  HAS MESSAGE:"+data.containsKey("message"));
                //обновим счетчик в настройках
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(AppUtils.keyUnreadMessageCount, nCount);

                editor.commit();

                // When messages are disallowed the count is still saved, but no notification or
                // broadcast follows. A separate setting can hide the chat notification while still
                // broadcasting.
                if(prefs.getInt(AppUtils.keySetAllowMessages, 1)==1)
                {
                    if(data.containsKey("message"))
                    {
                        String msg = data.get("message");
                        if(prefs.getInt(AppUtils.keySetShowMessagesNotification, 1)==1)
                            showChatNotification(nCount, getString(R.string.new_message_header), msg);
                    }

                    //сигнал приложению на обновление количеств
                    Intent localIntent = new Intent("Events");
                    eventBroadcaster.sendBroadcast(localIntent);
                }

                return;
            }

            String title = "";
            String message = "";

            // Type defaults to "0". Type "1" is gated by comments, "2" by answers, and "0" is
            // always shown on the answer channel. Any other type shows nothing, but its state is
            // still processed below.
            if(data.containsKey("title") && data.containsKey("body"))
            {
                String type = "0";
                if(data.containsKey("type")) type = data.get("type");

                if("1".equals(type) && commentsEnabled==1)
                {
                    title = data.get("title");
                    message = data.get("body");

                    showNotification(title, message, "gigi_comments");
                }

                if("2".equals(type) && answersEnabled == 1)
                {
                    title = data.get("title");
                    message = data.get("body");

                    showNotification(title, message, "gigi_answer");
                }

                if("0".equals(type))
                {
                    title = data.get("title");
                    message = data.get("body");

                    showNotification(title, message, "gigi_answer");
                }

                String state = "0";
                if(data.containsKey("state")) state = data.get("state");

                // State "0", or a missing state, updates no counter and sends no broadcast.
                if("0".equals(state))
                {
                    return;
                }

                // State "2" sets the report flag. Any other nonzero state adds one to the events
                // count, so a stored 4 becomes 5.
                if("2".equals(state))
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(AppUtils.keyEventsReport, true);
                    editor.commit();
                }
                else
                {
                    int n = prefs.getInt(AppUtils.keyEventsCount, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(AppUtils.keyEventsCount, n+1);
                    editor.commit();
                }
                //сигнал приложению на обновление событий
                Intent localIntent = new Intent("Events");
                eventBroadcaster.sendBroadcast(localIntent);
            }
        }
        catch (Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The id is the number after the last '=' in the URL: "...?id=42" gives 42. A URL with no '='
     * or a non-numeric tail leaves 0.
     */
    void showImageNotification(String title, String body, String url)
    {
        imageParam = 0;
        try
        {
            // the id is the value after the last '=' in the image url
            String[] parts = url.split("=");
            if(parts.length>1)
                imageParam = Integer.parseInt(parts[parts.length-1]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The bitmap loads asynchronously, so the notification is built only in the callback,
        // after this method has returned.
        Ion.with(getApplicationContext())
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {

                    @Override
                    public void onCompleted(Exception e, Bitmap bmp)
                    {
                        // A failed load gives a null bitmap and no notification at all.
                        if(bmp==null) return;
                        try {
                            // Existing notifications are cancelled and the post id is stored
                            // through AppUtils before the new one is posted.
                            AppUtils.cancelNotifications(MyFirebaseMessagingService.this);
                            AppUtils.setNotificationId(prefs, imageParam);
                            NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "gigi_new");

                            Notification n = notification.setSmallIcon(R.drawable.ic_notify)
                                    .setContentTitle(title)
                                    .setContentText(body)
                                    .setLargeIcon(bmp)
                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(bmp))
                                    .setContentIntent(createPendingIntent(AppUtils.TODO_SHOW_POST, imageParam))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                            // Uses id 0, shared with the chat and count notifications.
                            notificationManager.notify(0,n);
                        }
                        catch(Exception ie)
                        {
                            ie.printStackTrace();
                        }
                    }
                });
    }

}
