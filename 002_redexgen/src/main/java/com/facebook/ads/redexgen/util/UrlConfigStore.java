/*
 * Holds the current set of URL items parsed from the URLS config source and notifies listeners
 * when it changes. The constructor subscribes an observer and loads once, and reloadUrlSetFor
 * gives outside code a way to reload. Reloads and getUrls both synchronize on the store, and
 * getUrls returns a copy so callers can iterate while a reload swaps the set.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UrlConfigStore implements UrlSource {
    public final ConfigSource configSource;
    /**
     * Listeners are called from inside the synchronized reload, so they run while the store's lock
     * is held.
     */
    public final List<UrlSourceListener> listeners = new ArrayList<UrlSourceListener>();
    public Set<UrlItem> urls = new HashSet<UrlItem>();

    public UrlConfigStore(final ConfigSourceFactory factory) {
        final UrlConfigStore This = this;
        this.configSource = factory.getConfigSource(ConfigSourceKey.URLS);
        This.configSource.addObserver(new ConfigChangeObserver(This));
        reloadUrlSet();
    }

    private synchronized void reloadUrlSet() {
        final UrlConfigStore This = this;
        // Without config the current set is kept and no listener fires.
        if (!This.configSource.hasConfig()) {
            return;
        }
        final Set<UrlItem> newSet = parseUrlSet(This.configSource.getConfigJson());
        // A null parse result keeps the old set; listeners fire only when the parsed set differs
        // from the current one under UrlEntry equality.
        if (!This.urls.equals(newSet) && null != newSet) {
            This.urls = newSet;
            for (final UrlSourceListener listener : This.listeners) listener.onUrlsChanged();
        }
        for (final UrlItem urlItem : This.urls) {
            String.format(Locale.US, decodeString(6, 8, 109), urlItem.getType(), urlItem.getUrl());
        }
    }

    @Nullable
    public static Set<UrlItem> parseUrlSet(final JSONObject urls) {
        final Set<UrlItem> results = new HashSet<UrlItem>();
        // The result is all or nothing: a missing array, a non-object element or an entry that
        // UrlEntry.fromJson rejects makes the whole result null, so one bad entry keeps the
        // previous set in use.
        final JSONArray urlArray = urls.optJSONArray(decodeString(0, 6, 21));
        UrlEntry urlEntry;
        if (null == urlArray) return null;
        for(int idx = 0; idx < urlArray.length(); ++idx) {
            final JSONObject urlObj = urlArray.optJSONObject(idx);
            if (null == urlObj) return null;
            urlEntry = UrlEntry.fromJson(urlObj);
            if (null == urlEntry) return null;
            // The HashSet merges entries with the same type and url into one.
            results.add(urlEntry);
        }
        return results;
    }

    @Override
    public void addListener(final UrlSourceListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized Set<UrlItem> getUrls() {
        return new HashSet<UrlItem>(urls);
    }

    static {
        initEncodedBytes();
    }

    public static byte[] encodedBytes;

    public static void initEncodedBytes() {
        encodedBytes = new byte[] {53, 39, 39, 49, 32, 39, 12, 12, 9, 95, 22, 12, 9, 95};
    }

    public static String decodeString(final int start, final int len, final int key) {
        byte[] decodedText = Arrays.copyOfRange(UrlConfigStore.encodedBytes, start, start + len);
        // Each byte is XORed with key and then with 65, so the mask for a call is key ^ 65.
        for (int idx = 0; idx < decodedText.length; ++idx) decodedText[idx] = (byte) (decodedText[idx] ^ key ^ 65);
        return new String(decodedText);
    }

    public static void reloadUrlSetFor(final UrlConfigStore store) {
        store.reloadUrlSet();
    }
}
