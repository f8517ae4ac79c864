/*
 * Keeps two static lookup maps keyed by tracking-URL strings: valueCache maps one to a placement,
 * and listCache maps one to a list of strings. processOptionalEntry reads an optional object from
 * ad JSON and picks a list. It either parses the list from a JSON array when no placement is
 * given, or reuses the list cached under the placement key. processEntries then caches each URL
 * with that list and placement and reports an impression stamped with formatted time and date. The
 * maps are plain HashMaps with no locking, shared across all callers.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheUtils {
    @Nullable
    public static String getCachedValue(String key) {
        return valueCache.get(key);
    }

    public static boolean containsValue(String value, AdPlacement placement) {
        return containsEntry(value, placement.getName());
    }

    public static boolean containsEntry(String value, String list) {
        // containsKey guards the get, so an unknown value returns false instead of dereferencing
        // null.
        return listCache.containsKey(value) && listCache.get(value).contains(list);
    }

    public static void processOptionalEntry(
            AdContext adContext, JSONObject json, long when, @Nullable String adPlacement) {
        JSONArray entries = null;
        // Without the optional object nothing is cached or reported. The array, by contrast, is
        // read from the outer json.
        JSONObject optionalJson = json.optJSONObject(decode(48, 4, 106));
        if (optionalJson == null) {
            return;
        }
        entries = json.optJSONArray(decode(15, 6, 120));
        // If the placement is empty and the array is missing, or a placement is given but is not a
        // listCache key, neither branch runs and nothing happens.
        if (TextUtils.isEmpty(adPlacement) && entries != null) {
            processEntries(
                    adContext, optionalJson, toStringList(adContext, entries), when, null);
        } else if (!TextUtils.isEmpty(adPlacement) && listCache.containsKey(adPlacement)) {
            processEntries(
                    adContext, optionalJson, listCache.get(adPlacement), when, adPlacement);
        }
    }

    public static void processEntries(
            AdContext adContext, JSONObject json, List<String> list, long when,
            @Nullable String adPlacement) {
        String trackingUrl;
        JSONObject entry;
        // The single-value form wins: if both keys are present, the array is ignored.
        if (json.has(decode(46, 2, 72))) {
            trackingUrl = json.optString(decode(46, 2, 72));
            cacheValue(trackingUrl, adPlacement);
            cacheList(trackingUrl, list);
            reportImpression(adContext, trackingUrl, when);
        } else if (json.has(decode(33, 13, 65))) {
            JSONArray entries = json.optJSONArray(decode(33, 13, 65));
            // Every object entry is cached, but only index 0 reports an impression. Non-object
            // entries are skipped, so if entry 0 is not an object, no impression is sent.
            for (int i = 0; i < entries.length(); i++) {
                entry = entries.optJSONObject(i);
                if (entry != null) {
                    // optString yields "" for a missing key, and cacheValue and cacheList both
                    // skip empty strings.
                    trackingUrl = entry.optString(decode(46, 2, 72));
                    cacheValue(trackingUrl, adPlacement);
                    cacheList(trackingUrl, list);
                    if (i == 0) {
                        reportImpression(adContext, trackingUrl, when);
                    }
                }
            }
        }
    }

    public static void cacheValue(@Nullable String trackingUrl, @Nullable String adPlacement) {
        // Both must be non-empty. A later call with the same URL overwrites the earlier placement.
        if (!TextUtils.isEmpty(trackingUrl) && !TextUtils.isEmpty(adPlacement)) {
            valueCache.put(trackingUrl, adPlacement);
        }
    }

    public static void cacheList(String trackingUrl, List<String> list) {
        // The list is stored as given, not copied, so in the placement branch the same list object
        // ends up under several keys.
        if (!TextUtils.isEmpty(trackingUrl) && !list.isEmpty()) {
            listCache.put(trackingUrl, list);
        }
    }

    public static void reportImpression(AdContext adContext, String trackingUrl, long when) {
        AnalyticsListener analyticsListener =
                new AnalyticsListener(trackingUrl, adContext.getAnalytics());
        HashMap<String, String> p = new HashMap<>();
        p.put(decode(0, 15, 74), TimeUtils.formatTime(when));
        p.put(decode(21, 12, 88), TimeUtils.formatDate(when));
        // Each call builds a new AnalyticsListener bound to this URL and reports the impression
        // with time and date params.
        analyticsListener.report(AdPlacement.IMPRESSION, p);
    }

    public static List<String> toStringList(AdContext adContext, JSONArray entries) {
        List<String> result = new ArrayList<>();
        try {
            for (int i = 0; i < entries.length(); i++) {
                // If getString throws, the error is reported and the elements collected before it
                // are still returned.
                result.add(entries.getString(i));
            }
        } catch (JSONException e) {
            adContext.getErrorLogger().reportError(
                    decode(52, 17, 88), LogLevel.LIST_PARSE_ERROR, new AdLogError(e));
        }
        return result;
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{-7, -20, -8, -4, -20, -6, -5, -26, -5, -16, -12, -20, -26, -12,
                -6, 27, 42, 35, 35, 26, 33, 1, 4, -10, -7, -12, 9, -2, 2, -6, -12, 2, 8, -31,
                -26, -19, -19, -15, -33, -32, -22, -29, -35, -33, -30, -15, -24, -7, 11, 8, 27,
                8, 10, 13, -12, -5, 10, 3, 3, -6, 1, -12, 1, 4, -4, -4, -2, 3, -4};
    }

    public static void addAttachListener(
            View view, AnalyticsListener analyticsListener, AdPlacement adPlacement) {
        // Each call adds another listener; earlier ones are not removed.
        view.addOnAttachStateChangeListener(
                new AttachStateListener(analyticsListener, adPlacement));
    }

    public static byte[] stringBytes;
    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            // Each byte has key + 61 subtracted; for key 10, that is 71.
            bytes[index] = (byte) (bytes[index] - key - 61);
        }
        return new String(bytes);
    }

    static {
        initStringBytes();
    }

    /**
     * Filled only through cacheList and read by containsEntry and processOptionalEntry; entries
     * are never removed here.
     */
    public static final Map<String, List<String>> listCache = new HashMap<>();
    public static final Map<String, String> valueCache = new HashMap<>();
}
