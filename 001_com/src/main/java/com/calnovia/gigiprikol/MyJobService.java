/*
 * Runs as a Firebase JobDispatcher job that, each time it starts, sets a boolean flag in the
 * default shared preferences to false and then posts a notification that opens MainActivity.
 * onStartJob must assign prefs before saveFlag runs, because saveFlag reads that field. Both
 * callbacks return false, so the dispatcher treats the job as finished.
 */
package com.calnovia.gigiprikol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService
    {

    /**
     * Null until onStartJob assigns it, so calling saveFlag before that throws a
     * NullPointerException.
     */
    SharedPreferences prefs;

    private void showNotification(String title, String pushMsg)
    {
        // Any exception while building or posting the notification is caught and ignored, so
        // onStartJob still returns normally.
        try
        {
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is
            // added only there; FLAG_ONE_SHOT lets it fire once.
            PendingIntent resultPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE)
                    : PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),"gigi_new")
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle(title)
                            .setContentText(pushMsg)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true);
            Notification notification = mBuilder.build();
            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
            // With the fixed ID 0, each new notification replaces the previous one instead of
            // adding another.
            notificationManager.notify((int) 0 /* ID of notification */, notification);

        }
        catch (Exception ex)
        {}
    }


    // Stores the flag in the default shared preferences
    void saveFlag(boolean flag)
        {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(Consts.PREF_FLAG, flag);
        // commit writes synchronously before returning; its boolean result is not checked.
        ed.commit();
        }


    @Override
    public boolean onStartJob(JobParameters jobParameters)
        {
        Log.i("***JOB", "START");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        saveFlag(false);

        showNotification(getString(R.string.app_name), getString(R.string.str_notify_msg));

        // False means no work continues in the background after this method returns.
        return false;
        }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
        {
        return false;
        }



    }
