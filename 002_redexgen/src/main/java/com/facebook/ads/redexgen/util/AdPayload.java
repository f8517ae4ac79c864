/*
 * Serializable ad payload that holds delays, settings, placement, media and request info, and
 * identifiers. loadFromJson fills these fields from one JSON object, reading each key through
 * decode from a static byte table. The static block fills that table before any instance field
 * initializer or decode call runs. extraConfig is static, so every loadFromJson call replaces it
 * for all payloads at once. Subclasses supply the ad type and subtype.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.ads.RewardData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdPayload implements Serializable {
    /**
     * Shared by every instance and replaced on each loadFromJson call, becoming null when the key
     * is absent, since optJSONObject returns null then.
     */
    public static JSONObject extraConfig;
    /**
     * Filled once by initStrings in the static block; decode only reads slices of it.
     */
    public static byte[] encodedStrings;
    public static final long serialVersionUID = -5352540727250859603L;
    public int startDelay;
    public int skipDelay;
    public RewardData rewardData;
    public AdSettings2 adSettings;
    public AdPlacement2 adPlacement;
    public MediaInfo mediaInfo;
    public RequestInfo requestInfo;
    public String token;
    public String contentUrl;

    @Nullable
    public String requestId;
    public String placementId;
    public String sessionId;
    public String uniqueId;
    public boolean autoClose;
    public int adIndex;
    /**
     * getRawJsonObject falls back to an empty JSONObject whenever this text does not parse.
     */
    public String rawJson = decode(49, 0, 13);
    /**
     * Starts at 200, but loadFromJson replaces it with the JSON value, or with 1000 when the key
     * is missing.
     */
    public int loadTimeout = 200;
    /**
     * Stored as passed in; getFirstAdItem expects at least one element.
     */
    public final List<AdItem> adItems;

    static {
        // Must run before any instance is built, because the rawJson initializer calls decode on
        // this table.
        initStrings();
    }

    public AdPayload(List<AdItem> adItems) {
        this.adItems = adItems;
    }

    // Decodes a string from the encoded byte table.
    public static String decode(int offset, int length, int key) {
        // Copies the bytes from offset up to offset plus length, so the shared table stays
        // unchanged for later calls.
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, length + offset);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is lowered by key plus 19 and narrowed back to a byte, wrapping on
            // overflow; for instance, byte 100 with key 1 becomes 80.
            bytes[i] = (byte) ((bytes[i] - key) - 19);
        }
        // new String uses the platform default charset.
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{-65, -76, -65, -73, -80, -44, -47, -53, -24, -37, -41, -23, -45, -44, -37, -34, -37, -26, -21, -47, -43, -38, -41, -43, -35, -47, -37, -32, -26, -41, -28, -24, -45, -34, -19, -30, -6, -16, -10, -11, -113, -124, -111, -121, -106, -122, -124, -109, -120, -40, -41, -38, -36, -38, -55, -47, -36, -13, -26, -30, -12, -34, -33, -26, -23, -26, -15, -10, -36, -32, -27, -30, -32, -24, -36, -26, -21, -26, -15, -26, -34, -23, -36, -31, -30, -23, -34, -10, -63, -42, -53, -66, -54, -58, -64, -68, -48, -63, -56, -68, -55, -66, -42, -62, -49, -68, -59, -47, -54, -55, -68, -46, -49, -55, -39, -52, -40, -36, -52, -38, -37, -58, -48, -53, -15, -12, -17, -13, -8, -1, -7, -13, -11, 3, -17, -4, -7, -2, -5, -17, 5, 2, -4, -118, -120, 122, 116, -125, 122, -116, 116, -127, 118, -114, -124, -118, -119, 116, 120, -124, -125, -119, -121, -124, -127, -127, 122, -121, -21, -4, -114, -116, -114, -109, -112, -118, -116, -98, -98, -112, -97, -98, -9, -15, -3, -4, -74, -61, -76, -63, -60, -68, -60, -76, -55, -50, -59, -70};
    }

    private void setStartDelay(int i) {
        this.startDelay = i;
    }

    private void setSkipDelay(int i) {
        this.skipDelay = i;
    }

    private void setAdSettings(AdSettings2 adSettings2) {
        this.adSettings = adSettings2;
    }

    private void setAdPlacement(AdPlacement2 adPlacement2) {
        this.adPlacement = adPlacement2;
    }

    private final void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    private void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    private void setContentUrl(String str) {
        this.contentUrl = str;
    }

    private void setSessionId(String str) {
        this.sessionId = str;
    }

    private final void setToken(String str) {
        this.token = str;
    }

    // Keeps the whole JSON only when a content URL is present.
    private void storeRawJson(JSONObject jSONObject) {
        // Depends on contentUrl having been set earlier in loadFromJson; when the URL is null or
        // empty, rawJson keeps whatever value it already had.
        if (!TextUtils.isEmpty(this.contentUrl)) {
            this.rawJson = jSONObject.toString();
        }
    }

    private void setAutoClose(boolean z) {
        this.autoClose = z;
    }

    public final int getStartDelay() {
        return this.startDelay;
    }

    public final int getLoadTimeout() {
        return this.loadTimeout;
    }

    public final int getSkipDelay() {
        return this.skipDelay;
    }

    public final int getAdIndex() {
        return this.adIndex;
    }

    public abstract int getAdType();

    public abstract int getAdSubtype();

    @Nullable
    public final RewardData getRewardData() {
        return this.rewardData;
    }

    public final AdSettings2 getAdSettings() {
        return this.adSettings;
    }

    public final AdItem getFirstAdItem() {
        // Throws IndexOutOfBoundsException when adItems is empty.
        return this.adItems.get(0);
    }

    public final AdPlacement2 getAdPlacement() {
        return this.adPlacement;
    }

    public final MediaInfo getMediaInfo() {
        return this.mediaInfo;
    }

    public final RequestInfo getRequestInfo() {
        return this.requestInfo;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getContentUrl() {
        return this.contentUrl;
    }

    @Nullable
    public final String getRequestId() {
        return this.requestId;
    }

    public final String getPlacementId() {
        return this.placementId;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final String getUniqueId() {
        return this.uniqueId;
    }

    public final List<AdItem> getAdItems() {
        // Callers get a read-only view, and later changes to the underlying list still show
        // through it.
        return Collections.unmodifiableList(this.adItems);
    }

    public final JSONObject getExtraConfig() {
        return extraConfig;
    }

    public final JSONObject getRawJsonObject() {
        try {
            // Parses the stored text on each call, so every caller gets its own object; a parse
            // failure yields an empty object instead of an exception.
            return new JSONObject(this.rawJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public final void setLoadTimeout(int i) {
        this.loadTimeout = i;
    }

    public final void setRewardData(RewardData rewardData) {
        this.rewardData = rewardData;
    }

    public final void setRequestId(@Nullable String str) {
        this.requestId = str;
    }

    public final void setPlacementId(String str) {
        this.placementId = str;
    }

    public final void setUniqueId(String str) {
        this.uniqueId = str;
    }

    public final void loadFromJson(JSONObject jSONObject) {
        // The nested config object is written to the static field first, before any instance field
        // is set.
        extraConfig = jSONObject.optJSONObject(decode(170, 12, 24));
        // The media URL comes from a nested object when that object exists, and otherwise from the
        // same default text as rawJson; the nested object is looked up twice.
        setMediaInfo(new AdMetaBuilder().setMediaType(jSONObject.optString(decode(0, 5, 56)))
                .setMediaUrl(jSONObject.optJSONObject(decode(182, 4, 123)) != null
                        ? jSONObject.optJSONObject(decode(182, 4, 123)).optString(decode(5, 3, 76)) : decode(49, 0, 13))
                .setMediaTitle(jSONObject.optString(decode(124, 19, 125)))
                .setMediaDetails(AdJsonParser.parseMediaDetails(jSONObject)).build());
        JSONObject settingsJson = jSONObject.optJSONObject(decode(34, 6, 110));
        // Both actions are parsed from sub-objects of the settings object; when the settings
        // object is missing, ActionParser.parse receives null for each.
        setAdSettings(new AdSettings2(ActionParser.parse(settingsJson != null ? settingsJson.optJSONObject(decode(49, 8, 85)) : null),
                ActionParser.parse(settingsJson != null ? settingsJson.optJSONObject(decode(40, 9, 16)) : null)));
        setRequestInfo(AdJsonParser.parseRequestInfo(jSONObject));
        setAdPlacement(AdJsonParser.parsePlacement(jSONObject));
        setToken(jSONObject.optString(decode(168, 2, 117)));
        setSessionId(jSONObject.optString(decode(114, 10, 84), decode(49, 0, 13)));
        // Must stay ahead of storeRawJson, which tests the URL stored here.
        setContentUrl(jSONObject.optString(decode(88, 26, 74), decode(49, 0, 13)));
        setStartDelay(jSONObject.optInt(decode(186, 12, 66), 0));
        // Keeps the whole source JSON only if the content URL just stored is non-empty.
        storeRawJson(jSONObject);
        setSkipDelay(jSONObject.optInt(decode(57, 31, 106), 0));
        // A missing key yields 1000, replacing the initial 200.
        setLoadTimeout(jSONObject.optInt(decode(8, 26, 95), 1000));
        // A missing key yields false.
        setAutoClose(jSONObject.optBoolean(decode(143, 25, 2)));
    }

    public final boolean isAutoClose() {
        return this.autoClose;
    }
}
