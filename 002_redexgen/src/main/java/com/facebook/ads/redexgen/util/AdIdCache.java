/*
 * Keeps a process-wide advertising id record and a separate stored id string in two atomic
 * references, and refreshes them from several sources in a fixed order. refreshAdId first copies
 * the persisted values from ConfigPreferences into both references. It then lets system properties
 * override them, and skips further work while the cached id is younger than the session timeout.
 * Otherwise it consults a file reader and a content provider, in an order chosen by a config flag,
 * and persists a result only when it carries a non-empty id. Neither getter returns null; each
 * substitutes a default when its reference is unset.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public final class AdIdCache {
    /**
     * Replaced as a whole by loadCachedValues, by loadFromSystemProperties and by a successful
     * refresh; getCachedInfo maps a null here to AdIdInfo.empty().
     */
    public static final AtomicReference<AdIdInfo> cachedInfo;
    public static final AtomicReference<String> cachedId;

    public static AdIdInfo getCachedInfo() {
        final AdIdInfo adIdInfo = cachedInfo.get();
        return null == adIdInfo ? AdIdInfo.empty() : adIdInfo;
    }

    public static String getCachedId() {
        final String id = cachedId.get();
        return null == id ? decodeString(0, 0, 15) : id;
    }

    @SuppressLint("CatchGeneralException")
    public static void refreshAdId(final AppContext context) {
        try {
            final ConfigPreferences prefs = new ConfigPreferences(context);
            loadCachedValues(prefs);
            if (loadFromSystemProperties()) return;
            final AdIdInfo cached = cachedInfo.get();
            // A missing or empty id counts as never updated (-1), so the freshness check below
            // cannot skip the lookup.
            final long lastUpdated = cached != null && !TextUtils.isEmpty(cached.getAdId())
                    ? cached.getLastUpdated()
                    : -1L;
            // Example: an id updated 60,000 ms ago with a 3,600,000 ms timeout returns early,
            // while a timestamp of zero or below always falls through to a new lookup.
            if (lastUpdated > 0L && System.currentTimeMillis() - lastUpdated < ConfigFlags.getSessionTimeout(context))
                return;
            AdIdInfo adIdInfo = null;
            // With option two the provider is asked first and the file is read only if the
            // provider gave no id; otherwise the file is read first and the provider only fills in
            // a missing id.
            if (ConfigFlags.isOptionTwo(context)) {
                adIdInfo = resolveAdIdInfo(context, fetchAdIdInfo(context, null, prefs));
            } else {
                adIdInfo = fetchAdIdInfo(context, resolveAdIdInfo(context, null), prefs);
            }
            // Empty results are neither cached nor saved, so the values loaded from prefs at the
            // start stay in place after a failed lookup.
            if (adIdInfo != null && !TextUtils.isEmpty(adIdInfo.getAdId())) {
                cachedInfo.set(adIdInfo);
                prefs.saveAdIdInfo(adIdInfo);
            }
        } catch (final Throwable err) {
            // Any failure ends the refresh with a debug log; the references may already hold the
            // values loaded from prefs or system properties by then.
            AdLogger3.log(context, decodeString(13, 7, 15), LogLevel.DEBUG, new AdLogError(err));
            return;
        }
    }

    @SuppressLint("CatchGeneralException")
    @Nullable
    public static AdIdInfo fetchAdIdInfo(final AppContext context, AdIdInfo adIdInfo, final ConfigPreferences prefs) {
        ProviderAdIdResult providerResult = null;
        try {
            // The provider is only queried when enabled and no usable id was passed in
            if (ConfigFlags.isOptionOne(context) && (null == adIdInfo || TextUtils.isEmpty(adIdInfo.getAdId())))
                providerResult = AdIdProviderReader.queryAdIdProvider(context.getContentResolver());
        } catch (Throwable err) {
            // A failed query is logged and treated as no provider result, so the input is returned
            // unchanged below.
            AdLogger3.log(context, decodeString(13, 7, 15), LogLevel.ERROR, new AdLogError(err));
        }

        if (providerResult != null) {
            // The provider's stored id is kept in memory and in prefs even when its ad id is
            // empty, whatever this method goes on to return.
            if (providerResult.storedId != null) {
                cachedId.set(providerResult.storedId);
                prefs.saveStoredValue(providerResult.storedId);
            }
        }

        // The provider value replaces the input only when the input had no usable id; its source
        // is marked PROVIDER.
        if ((null == adIdInfo || TextUtils.isEmpty(adIdInfo.getAdId())) && providerResult != null && !TextUtils.isEmpty(providerResult.adId)) {
            return new AdIdInfo(providerResult.adId, providerResult.limitTracking, AdIdSource.PROVIDER);
        }
        return adIdInfo;
    }

    @SuppressLint("CatchGeneralException")
    @Nullable
    public static AdIdInfo resolveAdIdInfo(final AppContext context, final AdIdInfo adIdInfo) {
        try {
            // A usable input short-circuits the file read, which is what lets the calling order in
            // refreshAdId decide precedence.
            if (null != adIdInfo && !TextUtils.isEmpty(adIdInfo.getAdId())) return adIdInfo;
            return AdIdFileReader.readFromFile(context);
        } catch (Throwable err) {
            // On failure the input is returned as it came in, which may be null.
            AdLogger3.log(context, decodeString(13, 7, 15), LogLevel.WARNING, new AdLogError(err));
        }
        return adIdInfo;
    }

    /**
     * Overwrites both references and discards in-memory values, so refreshAdId runs it before the
     * system property override and the freshness check.
     */
    public static void loadCachedValues(final ConfigPreferences prefs) {
        cachedInfo.set(prefs.loadAdIdInfo());
        cachedId.set(prefs.loadStoredValue());
    }

    public static boolean loadFromSystemProperties() {
        boolean loaded = false;
        // Each property is checked on its own, so either reference can be overridden alone; a true
        // return from either makes refreshAdId stop before any lookup.
        if (SystemPropertyReader.isFlagSet() && SystemPropertyReader.hasSystemProperty(decodeString(20, 12, 50))) {
            cachedId.set(SystemPropertyReader.getSystemProperty(decodeString(20, 12, 50)));
            loaded = true;
        }
        if (SystemPropertyReader.isFlagSet() && SystemPropertyReader.hasSystemProperty(decodeString(0, 13, 55))) {
            String adId = SystemPropertyReader.getSystemProperty(decodeString(0, 13, 55));
            // A property that exists but reads as null falls back to the default the getters use;
            // limit tracking is always false here.
            cachedInfo.set(new AdIdInfo(adId == null ? decodeString(0, 0, 15) : adId, false, AdIdSource.SYSTEM_PROPERTY));
            loaded = true;
        }
        return loaded;
    }

    static {
        // Must run before the cachedId initializer below, because decodeString reads encodedBytes
        // and would fail on a null array.
        initEncodedBytes();
        cachedInfo = new AtomicReference<>();
        cachedId = new AtomicReference<>(decodeString(0, 0, 15));
    }

    public static byte[] encodedBytes;

    public static void initEncodedBytes() {
        encodedBytes = new byte[] {80, 93, 95, 88, 102, 86, 79, 92, 75, 75, 80, 93, 92, 102, 100, 111, 100, 115, 104, 98, 93, 85, 88, 99, 83, 74, 89, 78, 78, 85, 88, 89};
    }

    /**
     * Copies the slice from start to start + len and XORs each byte with key and then with 14, so
     * a call's mask is key ^ 14; the bytes become a String in the platform default charset.
     */
    public static String decodeString(final int start, final int len, final int key) {
        byte[] decodedText = Arrays.copyOfRange(AdIdCache.encodedBytes, start, start + len);
        for (int idx = 0; idx < decodedText.length; ++idx) decodedText[idx] = (byte) (decodedText[idx] ^ key ^ 14);
        return new String(decodedText);
    }
}
