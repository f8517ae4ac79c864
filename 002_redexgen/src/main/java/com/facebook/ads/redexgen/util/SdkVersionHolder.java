/*
 * Caches the app's minimum SDK version in static fields and resolves it once on a background
 * thread. getSdkVersion calls ensureLoaded, which lets startLoading move state from NOT_LOADED to
 * LOADING and hand an SdkVersionTask to a new single-thread executor. That task stores the value
 * through setSdkVersion and then sets state to LOADED. Until that happens callers get -1. The
 * value itself comes either from ApplicationInfo or from an XML asset read with a pull parser, and
 * both readers return 0 on failure.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages sdk version, finding the correct value can involve IO, so the value is stored in memory.
 */
public final class SdkVersionHolder {

    /**
     * -1 means "not resolved yet"; getSdkVersion returns it for as long as the background load is
     * still running.
     */
    public static int sdkVersion = -1;

    /**
     * Returns the value it just stored, so a caller can assign and use it in one expression.
     */
    public static int setSdkVersion(int sdkVersion) {
        return SdkVersionHolder.sdkVersion = sdkVersion;
    }

    /**
     * Volatile so that the LOADED written by the executor thread is seen by callers; in this code
     * it only moves NOT_LOADED, then LOADING, then LOADED.
     */
    public static volatile LoadState state = LoadState.NOT_LOADED;

    /**
     * Never blocks: the first call starts the load and returns the current field, which is -1
     * unless set earlier; later calls return the cached value.
     */
    public static int getSdkVersion(Context appContext) {
        if (state == LoadState.NOT_LOADED) {
            ensureLoaded(appContext);
        }
        return sdkVersion;
    }

    /**
     * Tries to start loading, but doesn't perform any work if already loaded or loading. This call
     * doesn't block.
     */
    public static void ensureLoaded(Context appContext) {
        if (!isLoaded()) {
            startLoading(appContext);
        }
    }

    public static boolean isLoaded() {
        return state == LoadState.LOADED;
    }

    public static void startLoading(Context appContext) {
        // Work starts only from NOT_LOADED, so a second call during LOADING submits nothing; each
        // start creates its own executor.
        if (state == LoadState.NOT_LOADED) {
            state = LoadState.LOADING;
            Executors.newSingleThreadExecutor().execute(new SdkVersionTask(appContext));
        }
    }

    public static int getMinSdkVersion(Context appContext) {
        return readPackageMinSdk(appContext);
    }

    @SuppressLint("CatchGeneralException")
    public static int readMinSdkVersionFromAssets(Context appContext) {
        try {
            // The asset path is decoded from the shared table; any Throwable from opening or
            // parsing, including a non-numeric value, is swallowed and gives 0.
            XmlPullParser xmlPullParser = appContext.getAssets().openXmlResourceParser(decodeString(0, 19, 110));
            return parseMinSdkVersion(xmlPullParser);
        } catch (Throwable t) {
        }
        return 0;
    }

    public static int readPackageMinSdk(Context appContext) {
        try {
            PackageManager manager = appContext.getPackageManager();
            // The task calls this path only on API 24 and above.
            return manager.getApplicationInfo(appContext.getPackageName(), 0).minSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static int parseMinSdkVersion(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        // Scans events up to the end of the document, matches each start tag against one decoded
        // name and then its attributes against another; the first match is parsed, so an attribute
        // value "21" returns 21.
        while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
            if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                if (xmlPullParser.getName().equals(decodeString(32, 8, 29))) {
                    for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                        if (xmlPullParser.getAttributeName(i).equals(decodeString(19, 13, 126))) {
                            return Integer.parseInt(xmlPullParser.getAttributeValue(i));
                        }
                    }
                }
            }
        }
        // Reached when no tag or attribute matched; callers cannot tell this 0 from a read
        // failure.
        return 0;
    }

    /**
     * Filled by the static initializer before any decodeString call; the strings sit at fixed
     * offsets, given as start and length.
     */
    public static byte[] encodedStrings;

    static {
        initEncodedStrings();
    }

    public static String decodeString(int start, int length, int key) {
        // Copies the slice so the shared table stays unchanged; start+length beyond the table
        // throws.
        byte[] data = Arrays.copyOfRange(encodedStrings, start, start + length);
        int i = 0;
        while (true) {
            int state = data.length > i ? 3 : 4;
            switch (state) {
                case 3:
                    // Subtracts key+16 from each byte with byte wraparound, so key 110 subtracts
                    // 126; the String uses the platform default charset.
                    data[i] = (byte) (data[i] - key - 16);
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
                -65, -20, -30, -16, -19, -25, -30, -53, -33, -20, -25, -28, -29, -15, -14, -84, -10, -21, -22, -5, -9, -4, -31, -14, -7, -28, -13, 0, 1, -9, -3, -4, -94, -96, -110,
                -96, 90, -96, -111, -104
        };
    }
}
