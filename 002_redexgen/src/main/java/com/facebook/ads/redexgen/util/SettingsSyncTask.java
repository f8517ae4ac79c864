/*
 * Runs as the background task that initialize starts once. It uploads values stored in a
 * per-process SharedPreferences file and then records the current session time there. Entries are
 * sent through AnalyticsLogger.sendLogNow and then cleared, and the session-time entry is written
 * after the clear so that it remains for the next run.
 */
package com.facebook.ads.redexgen.util;

import android.content.SharedPreferences;

import com.facebook.ads.internal.util.process.ProcessUtils;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;

public final class SettingsSyncTask extends BaseTask {
    @Override
    public final void syncPreferences() {
        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = this.context.getApplicationContext()
                    .getSharedPreferences(
                    ProcessUtils.getProcessSpecificName(decode(19, 31, 33), this.context), 0);
            Map<String, ?> map = sharedPreferences.getAll();
            // A file holding just one entry, such as only the value written below, is left unsent.
            if (map.size() > 1) {
                AnalyticsLogger.sendLogNow(
                        this.context, AdRequestFactory.getRequestSender(this.context), map);
                // Clearing after sending stops the same values from being sent again; the send
                // result is not checked here.
                sharedPreferences.edit().clear().apply();
            }
            // Written after the clear, so this entry survives and counts toward the size check
            // next time.
            sharedPreferences.edit().putString(
                    decode(0, 19, 78), this.context.getConfigHolder().getSessionTime()).apply();
        } catch (JSONException e) {
            this.context.getErrorLogger().reportError(
                    decode(50, 14, 44), 3502, new AdLogError(e));
            // sharedPreferences is already assigned when a JSONException is thrown, since only
            // sendLogNow throws it. On failure the stored values are dropped, not retried.
            sharedPreferences.edit().clear().apply();
        }
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{-55, -63, -67, -49, -47, -50, -63, -64, -69, -49, -63, -49, -49, -59,
                -53, -54, -69, -59, -64, -110, -98, -100, 93, -107, -112, -110, -108, -111, -98, -98,
                -102, 93, -112, -109, -94, 93, 123, 126, 114, 112, 123, -114, 114, 126, -124, 125,
                -125, 116, -127, -126, -90, -87, -99, -101, -90, -103, -99, -87, -81, -88, -82, -97,
                -84, -83};
    }

    public SettingsSyncTask(AppContext context) {
        this.context = context;
    }

    public static byte[] stringBytes;
    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            // Each byte has key + 14 subtracted; for key 33, that is 47.
            bytes[index] = (byte) (bytes[index] - key - 14);
        }
        return new String(bytes);
    }

    static {
        initStringBytes();
    }

    public final AppContext context;
}
