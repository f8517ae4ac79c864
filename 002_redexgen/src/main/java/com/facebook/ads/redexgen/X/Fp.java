/*
 * Models a token record with three strings and a date, built either directly or from JSON, and
 * formats that date as text. A01(String) turns a JSON array string into a list of records. A03()
 * formats the date with a pattern and time zone decoded from the string table, in Locale.US.
 */
package com.facebook.ads.redexgen.X;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Fp {
    public static byte[] A05;
    public Date A03;
    public String A00;
    public String A02;
    public String A01;
    /**
     * Set once in the constructor: true only when A00 and A02 were non-null then; later field
     * changes don't update it.
     */
    public boolean A04;

    // Decodes a slice of the encoded string table
    public static String A00(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A05, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) ((bytes[index] - key) - 60);
        }
        return new String(bytes);
    }

    public static void A02() {
        A05 = new byte[]{-6, -27, -16, -7, -23, -39, -45, -25, -39, -42, -48, -43, -37, -30, -89, -89, -89, -114, -126, -58, -58, -113, -81, -81, -81, -113, -37, -37, -37, -37, -126, -86, -86, -100, -49, -49, -100, -43, -43, -126, -36, -36, -36, -81, -62, -70, -77, -68, -85, -66, -77, -71, -72};
    }

    static {
        A02();
    }

    public Fp(String token, String secret, String signature, Date date) {
        this.A01 = token;
        this.A00 = secret;
        this.A02 = signature;
        this.A03 = date;
        this.A04 = (this.A00 == null || this.A02 == null) ? false : true;
    }

    public Fp(JSONObject json) {
        // optString returns an empty string for a missing key, so fields built from JSON are never
        // null and A04 ends true. The timestamp is read in seconds and scaled to milliseconds,
        // e.g. 1500 becomes 1500000. A missing value gives 0, the epoch, so A03 formats the epoch
        // rather than its fallback.
        this(json.optString(A00(8, 3, 40)), json.optString(A00(5, 3, 50)), json.optString(A00(0, 5, 72)), new Date(1000 * json.optLong(A00(43, 10, 14))));
    }

    public static List<Fp> A01(String str) {
        // Returns null for null or unparsable input. Elements that aren't JSON objects are
        // skipped, so the list can be shorter than the array, or empty.
        if (str == null) {
            return null;
        }
        JSONArray array = null;
        try {
            array = new JSONArray(str);
        } catch (JSONException e) {
        }
        if (array == null) {
            return null;
        }
        List<Fp> arrayList = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);
            } catch (JSONException e) {
            }
            if (json != null) {
                Fp sessionToken = new Fp(json);
                if (sessionToken != null) {
                    arrayList.add(sessionToken);
                }
            }
        }
        return arrayList;
    }

    public final boolean A04() {
        // Unlike the A04 field, this also requires A01 and checks the current values.
        return this.A00 != null && this.A02 != null && this.A01 != null;
    }

    // Falls back to one hour from now when no date is set
    public final String A03() {
        Date date = this.A03;
        if (date == null) {
            date = new Date();
            // The fallback is computed on each call, so two calls can format different times.
            date.setTime(date.getTime() + 3600000);
        }
        DateFormat simpleDateFormat = new SimpleDateFormat(A00(14, 29, 38), Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(A00(11, 3, 82)));
        return simpleDateFormat.format(date);
    }
}
