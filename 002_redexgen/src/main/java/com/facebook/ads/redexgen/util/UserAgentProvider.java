/*
 * Builds the HTTP user-agent string the SDK sends. The base agent is looked up in several places
 * in turn: an in-memory cache, a per-process SharedPreferences cache whose lifetime comes from
 * ConfigFlags.getCacheExpiry, WebSettings, and then a background task retried up to three times.
 * buildUserAgent adds SDK, app, version and locale fields to that base. Errors along the way are
 * reported through AdLogger3 and never thrown.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.facebook.ads.internal.api.BuildConfigApi;
import com.facebook.ads.internal.util.process.ProcessUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class UserAgentProvider {
    public static byte[] encodedBytes;
    /**
     * Returned when there is no context or every lookup fails. It is set once in the static block.
     */
    public static String fallbackUserAgent;
    /**
     * Process-wide guard so a missing app identifier is reported at most once.
     */
    public static final AtomicBoolean emptyIdReported = new AtomicBoolean();
    /**
     * In-memory cache shared by all threads and visible to callers through
     * getCachedUserAgentReference.
     */
    public static final AtomicReference<String> cachedUserAgent = new AtomicReference<>();

    static {
        initEncodedBytes();
        fallbackUserAgent = decode(40, 7, 42);
    }

    // Decodes a string stored as a slice of the byte table.
    public static String decode(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(encodedBytes, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            // Each byte has the key and a constant subtracted from it, with byte narrowing
            // wrapping the result.
            copyOfRange[i4] = (byte) ((copyOfRange[i4] - i3) - 78);
        }
        return new String(copyOfRange);
    }

    @TargetApi(17)
    @VisibleForTesting
    public static String getDefaultUserAgent(AppContext appContext) {
        // WebSettings.getDefaultUserAgent exists only from API 17 on, so getUserAgent calls this
        // only behind an SDK check.
        return WebSettings.getDefaultUserAgent(appContext);
    }

    // Runs the lookup task up to three times, pausing after each failure.
    @Nullable
    @SuppressLint({"CatchGeneralException"})
    public static String loadUserAgentWithTask(AppContext appContext) {
        for (int i = 0; i < 3; i++) {
            // A FutureTask runs only once, so each attempt gets a new one.
            FutureTask futureTask = new FutureTask(new UserAgentCallable(appContext));
            TaskExecutor.execute(futureTask);
            try {
                // Blocks until the task ends. A null result is returned as it is, and only a
                // thrown failure leads to another try.
                return (String) futureTask.get();
            } catch (Throwable th) {
                logError(appContext, th);
                // The pause also follows the third failure, so three failures block for about 1.5
                // s before returning null.
                SystemClock.sleep(500L);
            }
        }
        return null;
    }

    // Reports an empty identifier only once per process.
    public static String getAppIdentifier(AppContext appContext, AppEnvironment appEnvironment) {
        String appId = appEnvironment.getAppIdentifier();
        if (TextUtils.isEmpty(appId)) {
            // getAndSet is atomic, so when several threads race only the first one reports. The
            // identifier is still returned even if empty.
            if (!emptyIdReported.getAndSet(true)) {
                AdLogger3.report(appContext, decode(163, 7, 47), LogLevel.MISSING_APP_IDENTIFIER, new AdLogError(decode(83, 7, 82)));
            }
        }
        return appId;
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{-58, -13, -23, -9, -12, -18, -23, -2, -4, -18, -5, -24, -22, -16, -18, -9, -3, 23, 21, 7, 20, 1, 3, 9, 7, 16, 22, 1, 14, 3, 21, 22, 1, 20, 7, 8, 20, 7, 21, 10, -51, -26, -29, -26, -25, -17, -26, -67, -71, -61, -70, -90, -60, -64, -65, -52, -83, -65, -13, -30, -25, -29, -20, -31, -29, -52, -29, -14, -11, -19, -16, -23, -60, -19, -16, -65, -20, -30, -16, -19, -25, -30, -71, -16, -23, -1, -18, -11, -20, -20, 1, -3, -4, -3, -22, -1, -46, 7, 19, 17, -46, 10, 5, 7, 9, 6, 19, 19, 15, -46, 5, 8, 23, -46, 13, 18, 24, 9, 22, 18, 5, 16, -46, 25, 5, -59, -63, -63, -43, -82, -11, -29, -32, -35, -12, -25, -29, -11, -39, -43, -26, -23, -62, 6, 2, 22, 19, -17, -102, -106, -89, -94, -125, 46, 58, 58, 54, -12, 39, 45, 43, 52, 58, -28, -30, -21, -30, -17, -26, -32, -40, 19, 4, 0, -1, 20, -19};
    }

    public static void logError(AppContext appContext, Throwable th) {
        AdLogger3.report(appContext, decode(130, 8, 48), LogLevel.USER_AGENT_ERROR, new AdLogError(th));
    }

    // Returns the user agent from memory, the preference cache or a fresh lookup.
    @SuppressLint({"CatchGeneralException"})
    @Nullable
    public static String getUserAgent(AppContext appContext, boolean useSystemProperty) {
        if (appContext == null) {
            return fallbackUserAgent;
        }
        if (useSystemProperty) {
            // With this flag, the system property's value is returned without any caching or
            // fallback, even if it is null.
            return System.getProperty(decode(153, 10, 120));
        }
        String cached = cachedUserAgent.get();
        if (cached != null) {
            return cached;
        }
        long cacheExpiryMillis = ConfigFlags.getCacheExpiry(appContext);
        // The default of -1, or any value of zero or below, turns off the persistent cache in both
        // directions.
        if (cacheExpiryMillis > 0) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(ProcessUtils.getProcessSpecificName(decode(97, 28, 86), appContext), 0);
            String str = sharedPreferences.getString(decode(7, 10, 59), null);
            long savedAt = sharedPreferences.getLong(decode(17, 23, 84), 0L);
            // A saved value is used only if it is non-empty and fresh. For example, with an expiry
            // of 3600000 ms, a value saved 1000 ms ago is loaded into memory and returned, while
            // one saved two hours ago is looked up again.
            if (!TextUtils.isEmpty(str) && System.currentTimeMillis() - savedAt < cacheExpiryMillis) {
                cachedUserAgent.set(str);
                return str;
            }
        }
        String userAgent = null;
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                userAgent = getDefaultUserAgent(appContext);
                // A successful WebSettings result goes into the memory cache at once, so later
                // calls return early at the in-memory check.
                cachedUserAgent.set(userAgent);
            } catch (Throwable th) {
                logError(appContext, th);
            }
        }
        if (userAgent == null) {
            userAgent = loadUserAgentWithTask(appContext);
        }
        if (userAgent == null) {
            // The fallback is never cached, so the next call tries the lookups again.
            return fallbackUserAgent;
        }
        if (cacheExpiryMillis > 0) {
            SharedPreferences sharedPreferences2 = appContext.getSharedPreferences(ProcessUtils.getProcessSpecificName(decode(97, 28, 86), appContext), 0);
            sharedPreferences2.edit().putString(decode(7, 10, 59), cachedUserAgent.get()).apply();
            // The timestamp is written separately and is what the freshness check above compares
            // against.
            sharedPreferences2.edit().putLong(decode(17, 23, 84), System.currentTimeMillis()).apply();
        }
        return userAgent;
    }

    public static String getAppDetails(AppEnvironment appEnvironment, AppContext appContext) {
        if (!ConfigFlags.isFeatureEnabled(appContext)) {
            // A zero-length slice, so nothing is added to the user agent when the feature is off.
            return decode(7, 0, 3);
        }
        String appId = getAppIdentifier(appContext, appEnvironment);
        // The app identifier, version name and version code are each preceded by a decoded label
        // and followed by the same one-byte separator slice used in buildUserAgent.
        return decode(90, 5, 109) + appId + decode(96, 1, 73) + decode(172, 5, 112) + appEnvironment.getAppVersionName() + decode(96, 1, 73) + decode(125, 5, 49) + appEnvironment.getAppVersionCode() + decode(96, 1, 73);
    }

    public static String buildUserAgent(AppEnvironment appEnvironment, AppContext appContext, boolean useSystemProperty) {
        StringBuilder sb = new StringBuilder();
        // StringBuilder.append writes "null" if getUserAgent returns null, for example when the
        // system property is missing.
        sb.append(getUserAgent(appContext, useSystemProperty));
        sb.append(decode(170, 2, 106));
        sb.append(decode(52, 31, 48));
        sb.append(decode(148, 5, 6));
        sb.append(decode(0, 7, 55));
        sb.append(decode(96, 1, 73));
        sb.append(decode(138, 5, 69));
        sb.append(AppEnvironment.sdkVersion);
        sb.append(decode(96, 1, 73));
        // Adds the app section, which is empty when ConfigFlags.isFeatureEnabled is false.
        sb.append(getAppDetails(appEnvironment, appContext));
        sb.append(decode(143, 5, 114));
        sb.append(BuildConfigApi.getVersionName(appContext));
        sb.append(decode(96, 1, 73));
        sb.append(decode(47, 5, 41));
        // Uses the JVM default locale at call time, so the string can differ between calls if the
        // locale changes.
        sb.append(Locale.getDefault().toString());
        sb.append(decode(95, 1, 84));
        return sb.toString();
    }

    /**
     * Gives out the live shared reference, so a caller can read or overwrite the in-memory cache
     * for every user.
     */
    public static AtomicReference getCachedUserAgentReference() {
        return cachedUserAgent;
    }
}
