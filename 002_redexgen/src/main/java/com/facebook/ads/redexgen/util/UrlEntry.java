/*
 * Immutable URL item pairing a UrlType2 with a url string, built from JSON by fromJson. Equality
 * and hashing use both fields, so UrlConfigStore can merge duplicates and detect when a parsed set
 * differs.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;

import java.util.Arrays;

import org.json.JSONObject;

public final class UrlEntry implements UrlItem {
    public final UrlType2 type;
    public final String url;

    public UrlEntry(final UrlType2 urlType, final String url) {
        type = urlType;
        this.url = url;
    }

    @Override
    public UrlType2 getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        final int hash = type.hashCode();
        // Combines the field hashes as type hash * 31 + url hash, matching equals: entries with
        // the same type and url hash alike.
        return hash * 31 + url.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        else if (null == obj) return false;
        else if (this.getClass() != obj.getClass()) return false;
        final UrlEntry that = (UrlEntry) obj;
        // Types compare by reference; equals and hashCode both need a non-null url.
        if (type != that.type) return false;
        return url.equals(that.url);
    }

    @Nullable
    public static UrlEntry fromJson(final JSONObject json) {
        final UrlType2 urlType = UrlType2.fromName(json.optString(decodeString(3, 4, 72)));
        final String url = json.optString(decodeString(0, 3, 106));
        // Returns null when UrlType2.fromName gives null, which makes UrlConfigStore reject the
        // whole list.
        return null == urlType || null == url ? null : new UrlEntry(urlType, url);
    }

    static {
        initEncodedBytes();
    }

    public static byte[] encodedBytes;

    public static void initEncodedBytes() {
        encodedBytes = new byte[] {100, 99, 125, 71, 74, 67, 86};
    }

    public static String decodeString(final int start, final int len, final int key) {
        byte[] decodedText = Arrays.copyOfRange(UrlEntry.encodedBytes, start, start + len);
        // Each byte is XORed with key and then with 123, so the mask for a call is key ^ 123.
        for (int idx = 0; idx < decodedText.length; ++idx) decodedText[idx] = (byte) (decodedText[idx] ^ key ^ 123);
        return new String(decodedText);
    }
}
