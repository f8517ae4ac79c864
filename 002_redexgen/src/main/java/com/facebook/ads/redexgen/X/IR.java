/*
 * Turns a server response body into a response model. A06 reads a type field and picks a parser.
 * One type leads to A01, which builds an IU from the first ad and its signals. Another leads to
 * A03, which builds an IV error that also carries the ad configuration when it can be read. Any
 * other type leads to A02 on a nested object, or to a plain IT(IS.A04). One instance is built in
 * the static initializer and returned by A00(); every key comes from decoding the A01 table
 * through A04.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IR {

    public static IR A00;

    /**
     * Returns the instance created in the static initializer; the method shares its name with the
     * field.
     */
    public static synchronized IR A00() {
        return A00;
    }

    private IU A01(
        Ec context,
        JSONObject json,
        long loadStartTimeMs,
        @Nullable String placementId) throws JSONException {
        // Only the first element of the array is read, and getJSONArray and getJSONObject throw
        // JSONException when it is missing.
        JSONArray adsArray = json.getJSONArray(A04(82, 10, 123));
        JSONObject adJson = adsArray.getJSONObject(0);
        Fr adConfig = Fr.A00(adJson.getJSONObject(A04(32, 10, 69)));
        String adapterName = adJson.optString(A04(114, 14, 8));
        String uniqueId = adJson.optString(A04(5, 19, 53));
        Fq trackingQueue = new Fq(
            adConfig,
            adapterName,
            uniqueId);

        // Uses the same decoded key that A06 compares the type against for this parser.
        if (adJson.has(A04(72, 3, 30))) {
            JSONArray signals = adJson.getJSONArray(A04(72, 3, 30));
            for (int i = 0; i < signals.length(); i++) {
                JSONObject signalJson = signals.getJSONObject(i);

                // Gx.A06 runs on each raw signal before the signal is turned into an Fo.
                Gx.A06(context, signalJson, loadStartTimeMs, placementId);

                String url = signalJson.optString(A04(61, 7, 71));
                String signalType = signalJson.optString(A04(42, 15, 0));
                // optJSONObject and optJSONArray return null when the field is absent, so Fo can
                // receive null config or nonce.
                JSONObject signalConfig = signalJson.optJSONObject(A04(92, 4, 12));
                JSONArray nonce = signalJson.optJSONArray(A04(24, 8, 14));

                Fo trackingConfig = new Fo(
                        url,
                        signalType,
                        signalConfig,
                        nonce);

                // Signals join the queue in array order.
                trackingQueue.A09(trackingConfig);
            }
        }

        // Read from the top-level object, not from the ad entry.
        String messengerUserid = json.optString(A04(96, 18, 56));
        return new IU(trackingQueue, messengerUserid);
    }

    private IV A02(
        JSONObject json) {
        String body = json.optString(
                A04(75,
                        7, 96), A04(57, 0, 117));
        // A missing code becomes 0. The IV carries no tracking queue.
        int errorCode = json.optInt(A04(68, 4, 126), 0);
        return new IV(body, errorCode, null);
    }

    // Error response that also carries the ad configuration when it can be read.
    private IV A03(JSONObject json) {
        // Repeats the first-ad parsing of A01 but skips signals. Any JSONException falls back to
        // A02 on this same top-level object, and the configuration is dropped.
        try {
            JSONArray adsArray = json.getJSONArray(A04(82, 10, 123));
            JSONObject adJson = adsArray.getJSONObject(0);
            Fr adConfig = Fr.A00(adJson.getJSONObject(A04(32, 10, 69)));
            String adapterName = adJson.optString(A04(114, 14, 8));
            String uniqueId =
                    adJson.optString(A04(5, 19, 53));
            Fq trackingQueue = new Fq(
                    adConfig,
                    adapterName,
                    uniqueId);
            String message = json.optString(A04(75,
                    7, 96), A04(57, 0, 117));
            int errorCode = json.optInt(A04(68, 4, 126), 0);
            IV adErrorResponse = new IV(
                        message,
                        errorCode,
                        trackingQueue);
            return adErrorResponse;
        } catch (JSONException e) {
            return A02(json);
        }
    }

    public static byte[] A01;

    static {
        A05();
        A00 = new IR();
    }

    // Decodes a slice of A01 with the given key.
    public static String A04(int start, int length, int decryptionKey) {
        // copyOfRange throws when start is past the table end. A length of 0 yields an empty
        // array.
        byte[] bytes = Arrays.copyOfRange(A01, start, start + length);
        for (int i = 0; i < bytes.length; ++i) {
            // Subtracts the key and then 64 from each byte, wrapping around within the byte range.
            bytes[i] -= decryptionKey;
            bytes[i] -= 64;
        }
        return new String(bytes);
    }

    public static void A05() {
        A01 = new byte[]{-37, -24, -24, -27, -24, -42, -39, -44, -25, -38, -27, -28, -25, -23, -34, -29, -36, -44,
                -40, -28, -29, -37, -34, -36, -62, -64, -81, -79, -71, -77, -64, -63, -23, -22, -21, -18, -13, -18, -7,
                -18, -12, -13, -92, -95, -76, -95, -97, -83, -81, -92, -91, -84, -97, -76, -71, -80, -91, -55, -50, -59,
                -70, -24, -21, -24, -9, -5, -20, -7, 33, 45, 34, 35, -65, -62, -47, 13, 5, 19, 19, 1, 7, 5, 43, 39, 28,
                30, 32, 40, 32, 41, 47, 46, -80, -83, -64, -83, -39, -26, -41, -18, -39, -28, -31, -36, -39, -20, -31,
                -25, -26, -41, -19, -19, -31, -36, -82, -83, -87, -68, -67, -70, -83, -89, -85, -73, -74, -82, -79,
                -81};
    }

    public final IT A06(Ec context, String response, long loadStartTimeMs,
                        @Nullable String placementId) throws JSONException {
        // An empty or null body never reaches the JSON parser and becomes a plain IT(IS.A04).
        if (!TextUtils.isEmpty(response)) {
            // A malformed body throws JSONException here, and the exception propagates to the
            // caller.
            JSONObject json = new JSONObject(response);
            String type = json.optString(
                    A04(57, 4, 21));
            // Selects the parser by the response type.
            int responseKind = -1;
            // Each hash case is only a pre-filter: the equals check decides, and a mismatch leaves
            // responseKind at -1.
            switch(type.hashCode()) {
                case 96432:
                    if (type.equals(A04(72, 3, 30))) {
                        responseKind = 0;
                    }
                    break;
                case 96784904:
                    if (type.equals(A04(0, 5, 54))) {
                        responseKind = 1;
                    }
                    break;
                default:
                    break;
            }

            IT responseModel = null;
            switch(responseKind) {
                case 0:
                    responseModel = A01(
                            context,
                            json,
                            loadStartTimeMs,
                            placementId);
                    return responseModel;

                case 1:
                    responseModel = A03(json);
                    return responseModel;

                default:
                    // Looks for a nested object under the same decoded key that selects A03 above.
                    // If the object is found, A02 parses it in place of the top-level object.
                    JSONObject adResponse = json.optJSONObject(A04(0, 5, 54));
                    if (adResponse != null) {
                        responseModel = A02(adResponse);
                        return responseModel;
                    } else {
                        responseModel = new IT(IS.A04);
                        return responseModel;
                    }
            }
        } else {
            IT responseModel = new IT(IS.A04);
            return responseModel;
        }
    }
}
