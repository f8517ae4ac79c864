/*
 * Picks the directory that holds cached images. getImageCacheDir asks getCacheDirectory for a base
 * that prefers external storage. getCacheDirectory tries getExternalCacheDir when the storage
 * state equals a decoded constant, then falls back to the context's internal cache directory, and
 * finally to a path built from the package name. Every literal comes from decodeString over
 * encodedStrings, which the static block fills before TAG is set.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public final class CacheDirectories {
    /**
     * Table of encoded bytes shared by every literal in the class; each decodeString call names
     * its slice by offset and length.
     */
    public static byte[] encodedStrings;
    public static final String TAG;

    static {
        initStrings();
        TAG = CacheDirectories.class.getSimpleName();
    }

    public static File getImageCacheDir(Context ctx) {
        // External storage is always tried first, so the folder returned here can change between
        // calls as the storage state changes.
        return new File(getCacheDirectory(ctx, true), decodeString(89, 15, 65));
    }

    @Nullable
    public static File getExternalCacheDir(Context context) {
        // The resulting path is the external storage root, then two decoded segments, then the
        // package name, then one more decoded segment; mkdirs below creates any missing parents.
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), decodeString(5, 7, 94)), decodeString(29, 4, 113));
        dataDir = new File(new File(dataDir, context.getPackageName()), decodeString(0, 5, 80));
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                String str = TAG;
                Log.w(str, decodeString(111, 41, 108));
                // Returning null makes getCacheDirectory fall back to internal storage.
                return null;
            }
        }
        return dataDir;
    }

    public static File getCacheDirectory(Context ctx, boolean preferExternal) {
        String externalStorageState = null;
        File appCacheDir;
        if (preferExternal) {
            try {
                externalStorageState = Environment.getExternalStorageState();
            } catch (NullPointerException e) {
                // The exception is replaced by a decoded constant, so the comparison below still
                // has a value to test.
                externalStorageState = decodeString(12, 0, 92);
            }
            // equals is called on the constant, so a null state gives false instead of throwing.
            if (decodeString(104, 7, 75).equals(externalStorageState)) {
                appCacheDir = getExternalCacheDir(ctx);
            } else {
                appCacheDir = null;
            }
        } else {
            appCacheDir = null;
        }
        if (appCacheDir == null) {
            // Reached when external storage was not preferred, was not in the matching state, or
            // its folder could not be created.
            appCacheDir = ctx.getCacheDir();
        }
        if (appCacheDir == null) {
            // As a last resort the variable is reused to hold a path string built around the
            // package name; the File is returned without the directory being created.
            externalStorageState = decodeString(78, 11, 44) + ctx.getPackageName() + decodeString(33, 7, 29);
            String str = TAG;
            Log.w(str, decodeString(40, 38, 39) + externalStorageState + decodeString(12, 17, 127));
            appCacheDir = new File(externalStorageState);
        }
        return appCacheDir;
    }

    // Strings are stored encoded and decoded on demand.
    public static String decodeString(int offset, int length, int key) {
        // copyOfRange throws when offset is past the table's end, and pads with zero bytes when
        // offset + length runs past it.
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is XORed with both key and 0x74, so a key of 0x74 leaves the bytes
            // unchanged; the String uses the platform default charset.
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x74);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{71, 69, 71, 76, 65, 107, 68, 78, 88, 69, 67, 78, 46, 120, 44, 43, 124, 98, 103, 103, 43, 105,
                110, 43, 126, 120, 110, 111, 37, 97, 100, 113, 100, 70, 10, 8, 10, 1, 12, 70, 16, 50, 61, 116, 39, 115,
                55, 54, 53, 58, 61, 54, 115, 32, 42, 32, 39, 54, 62, 115, 48, 50, 48, 59, 54, 115, 55, 58, 33, 54, 48,
                39, 60, 33, 42, 114, 115, 116, 119, 60, 57, 44, 57, 119, 60, 57, 44, 57, 119, 84, 81, 91, 66, 24, 83,
                92, 89, 80, 24, 86, 84, 86, 93, 80, 82, 80, 74, 81, 75, 90, 91, 77, 118, 121, 122, 116, 125, 56, 108,
                119, 56, 123, 106, 125, 121, 108, 125, 56, 125, 96, 108, 125, 106, 118, 121, 116, 56, 123, 121, 123,
                112, 125, 56, 124, 113, 106, 125, 123, 108, 119, 106, 97};
    }
}
