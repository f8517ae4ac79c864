/*
 * Packs a custom event into a JSON record and logs it through AdLogger3 under code 3202. The
 * record holds two strings, the map flattened into a nested JSON object stored as text, four
 * optional strings and one constant decoded value, each under a decoded key. The record becomes
 * the message of an AdLogError with code 1, logged against the context given to the constructor.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEventLogger implements CustomEventSink {
  @Override
  public final void logCustomEvent(
      String encodeString1,
      String encodeString2,
      Map<String, String> map,
      @Nullable String encodeString3,
      @Nullable String encodeString4,
      @Nullable String encodeString5,
      @Nullable String encodeString6) {
    JSONObject eventObject = new JSONObject();
    try {
      eventObject.put(
          decode(9, 1, 106), encodeString1);
      eventObject.put(
          decode(51, 1, 6),
          encodeString2);
      // Entries are copied in the map's iteration order, one put per entry.
      JSONObject oneItemObject = new JSONObject();
      Iterator<Map.Entry<String, String>>
          iterator = map.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, String> entry = iterator.next();
        oneItemObject.put(
            entry.getKey(), entry.getValue());
      }
      // The nested object is stored in its string form, so readers of the record see a JSON string
      // value rather than a nested object.
      eventObject.put(
          decode(7, 2, 46),
          oneItemObject.toString());
      // Android's org.json removes a name when put is given a null value, so an absent optional
      // string leaves its key out of the record.
      eventObject.put(
          decode(0, 3, 19),
          encodeString3);
      eventObject.put(
          decode(67, 2, 98),
          encodeString4);
      eventObject.put(
          decode(46, 3, 74),
          encodeString5);
      eventObject.put(
          decode(49, 2, 104),
          encodeString6);
      // Both the key and the value of this entry are decoded constants, so every record carries
      // the same fixed field.
      eventObject.put(
          decode(45, 1, 23),
          decode(3, 4, 27));
      AdLogError sessionError =
          new AdLogError(
              eventObject.toString());
      sessionError.setCode(1);
      // Code 3202 sets these records apart from AdEventLogger's, which use 3201.
      AdLogger3.log(
          adContext,
          decode(52, 15, 59),
          3202,
          sessionError);
    } catch (JSONException e) {
      // A JSONException is only written to logcat, so nothing reaches AdLogger3 for that event.
      Log.e(TAG,
          decode(10, 35, 76),
          e);
    }
  }

  public final AdContext2 adContext;
  public static final String TAG;

  public CustomEventLogger(AdContext2 adContext2) {
    adContext = adContext2;
  }

  public static byte[] encodedStrings;
  static {
    initEncodedStrings();
    TAG = CustomEventLogger.class.getSimpleName();
  }

  public static String decode(int offset, int length, int key) {
    final byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
    for (int index = 0; index < bytes.length; index++) {
      // Each byte is shifted down by the key plus 85 and cast back to a byte.
      bytes[index] = (byte) ((bytes[index] - key) - 85);
    }
    return new String(bytes);
  }

  public static void initEncodedStrings() {
    encodedStrings = new byte[]{-54, -47, -52, -70, -47, -26, -47, -14, -20, 43, -26, 25,
        4, 6, 17, 21, 10, 16, 15, -63, 3, 22, 10, 13, 5, 10, 15, 8, -63,
        -25, -30, -17, -63, 13, 16, 8, 8, 10, 15, 8, -63, -21, -12, -16,
        -17, -49, 4, 18, 19, 34, 49, -54, -14, -12, -17, -12, -15, 4, -15,
        -17, -4, -1, -9, -9, -7, -2, -9, 28, 36};
  }
}
