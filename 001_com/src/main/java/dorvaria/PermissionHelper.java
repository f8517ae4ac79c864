/*
 * Counts calls in SharedPreferences and shows a dialog offering the app's notification settings
 * once the stored count reaches 20, or on every call in debug builds. Each button stores a
 * negative count, so the next dialog comes later. Closing the dialog without a button leaves the
 * count at 20, so the next call shows it again.
 */
package dorvaria;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class PermissionHelper {
    static String askRepeatKey = "KEY_NOTIFICATION_ASK_REPEAT";

    public static void prompt(final Context context, final SharedPreferences preferences) {

        int count = getAskCount(preferences);
        if (AppUtils.debug) Log.i("***RATE", "STATE:" + count);
        // Starting from 0, calls 1–20 only raise the count, and call 21 shows the dialog. After
        // Cancel stores -60, the dialog returns on the 81st call. After Open stores -120, it
        // returns on the 141st.
        if (count < 20 && !AppUtils.debug) {
            count++;
            saveAskCount(preferences, count);
        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setMessage(R.string.msg_notification_permission);
            builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveAskCount(preferences, -60);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.txt_open, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveAskCount(preferences, -120);
                    openNotificationSettings(context);
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    static int getAskCount(SharedPreferences preferences) {
        return preferences.getInt(askRepeatKey, 0);
    }

    public static void openNotificationSettings(Context context) {
        // Opens the per-app notification settings screen. A device without that screen throws
        // ActivityNotFoundException, and the catch falls back to the app's general details page.
        final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException er) {
            context.startActivity(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + context.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }

    static void saveAskCount(SharedPreferences preferences, int cnt) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(askRepeatKey, cnt);
        // commit writes synchronously, so the new count is on disk before the dialog button
        // handler goes on.
        editor.commit();
    }
}
