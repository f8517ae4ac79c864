/*
 * Runs in the background to resolve the version for SdkVersionHolder, and prefers a value kept in
 * process-specific SharedPreferences over recomputing it. On a cache miss it reads the app's
 * minimum SDK version by the path that fits the API level. It stores the result in the holder and
 * writes it back to preferences. Only after that does it mark the holder LOADED. A 0 from a failed
 * read is cached as well, so later runs reuse it instead of retrying.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.facebook.ads.internal.util.process.ProcessUtils;

import java.util.Arrays;

public final class SdkVersionTask extends BaseTask {
    /**
     * Used for preferences, the package manager and assets.
     */
    public final Context appContext;

    public SdkVersionTask(Context context) {
        appContext = context;
    }

    @Override
    public final void run() {
        // Covers a task that was queued before another one finished loading.
        if (SdkVersionHolder.state == LoadState.LOADED) {
            return;
        }

        int sdkVersion;

        // Attempt to read cached version first
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                ProcessUtils.getProcessSpecificName(decodeString(16, 9, 2), appContext),
                Context.MODE_PRIVATE);
        // The -1 default signals a missing key; any other stored number, including 0, counts as a
        // hit.
        sdkVersion = sharedPreferences.getInt(decodeString(0, 16, 41), -1);

        if (sdkVersion != -1) {
            SdkVersionHolder.setSdkVersion(sdkVersion);
            SdkVersionHolder.state = LoadState.LOADED;
            return;
        }

        if (Build.VERSION.SDK_INT >= 24) {// Android N+
            // ApplicationInfo.minSdkVersion is only available from Android N on
            sdkVersion = SdkVersionHolder.getMinSdkVersion(appContext);
        } else {
            sdkVersion = SdkVersionHolder.readMinSdkVersionFromAssets(appContext);
        }

        // We might get 0 now if we failed to read the value
        SdkVersionHolder.setSdkVersion(sdkVersion);

        // Written before state becomes LOADED, so a later process start takes the cached branch
        // above.
        sharedPreferences.edit().putInt(decodeString(0, 16, 41), sdkVersion).commit();

        // Set last: the volatile write publishes the plain sdkVersion write, so a reader who sees
        // LOADED also sees the value.
        SdkVersionHolder.state = LoadState.LOADED;
    }

    public static byte[] encodedStrings;

    static {
        initEncodedStrings();
    }

    public static String decodeString(int start, int length, int key) {
        byte[] data = Arrays.copyOfRange(encodedStrings, start, start + length);
        int i = 0;
        while (true) {
            int state = data.length > i ? 3 : 4;
            switch (state) {
                case 3:
                    // XORs each byte with key^2, so key 41 XORs with 43; applying the same call
                    // twice restores the bytes.
                    data[i] = (byte) (data[i] ^ key ^ 2);
                    i++;
                    continue;
                case 4:
                    return new String(data);
                default:
            }
        }
    }

    public static void initEncodedStrings() {
        encodedStrings = new byte[]{
                106, 91, 91, 102, 66, 69, 120, 79, 64, 125, 78, 89, 88, 66, 68, 69, 70, 66, 65, 100, 80, 114, 101, 102, 115
        };
    }
}
