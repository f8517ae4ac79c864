/*
 * Turns an ad event into a JSON record and hands it to AdLogger3 under code 3201. The record holds
 * two strings, three integers and the payload, each under a decoded key, and the payload is
 * encrypted with AesUtil using the second string. The record becomes the message of an AdLogError
 * with code 1 and is logged against the context given to the constructor.
 */
package com.facebook.ads.redexgen.util;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventLogger implements EventSink {
  public static final String TAG;
  @Override
  public final void logAdEvent(
      String encodeString1,
      String encodeString2,
      int i1,
      int i2,
      int i3,
      JSONObject jsonObject,
      EventPriority eventPriority) {
    JSONObject eventObject = new JSONObject();
    try {
      eventObject.put(
          decode(6, 4, 30),
          encodeString1);
      eventObject.put(
          decode(0, 3, 126),
          encodeString2);
      eventObject.put(
          decode(50, 2, 34),
          i1);
      eventObject.put(
          decode(13, 2, 88), i2);
      eventObject.put(
          decode(10, 3, 54),
          i3);
      // The payload is serialized with toString and passed, together with encodeString2, to
      // AesUtil.encryptWithEmbeddedIv; the record stores only the result, not the plain payload.
      eventObject.put(
          decode(3, 3, 75),
          AesUtil.encryptWithEmbeddedIv(
              jsonObject.toString(),
              encodeString2));
      AdLogError sessionError =
          new AdLogError(
              eventObject.toString());
      sessionError.setCode(1);
      // Code 3201 sets these records apart from CustomEventLogger's, which use 3202.
      AdLogger3.log(
          adContext,
          decode(52, 15, 122),
          3201,
          sessionError);
    } catch (JSONException e) {
      // A JSONException is only written to logcat, so nothing reaches AdLogger3 for that event.
      Log.e(TAG,
          decode(15, 35, 27),
          e);
    }
  }

  public final AdContext2 adContext;

  public AdEventLogger(AdContext2 context) {
    adContext = context;
  }

  public static byte[] encodedStrings;
  static {
    initEncodedStrings();
    TAG = AdEventLogger.class.getSimpleName();
  }

  public static String decode(int offset, int length, int key) {
    final byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
    for (int index = 0; index < bytes.length; index++) {
      // Each byte is XORed with the key and then with 39.
      bytes[index] = (byte) ((bytes[index] ^ key) ^ 39);
    }
    return new String(bytes);
  }

  public static void initEncodedStrings() {
    encodedStrings = new byte[]{59, 48, 61, 31, 6, 8, 88, 74, 80, 93, 98, 116, 101, 13, 11, 121,
        68, 95, 89, 76, 72, 85, 83, 82, 28, 94, 73, 85, 80, 88,
        85, 82, 91, 28, 122, 125, 114, 28, 80, 83, 91, 91, 85,
        82, 91, 28, 118, 111, 115, 114, 102, 113, 63, 57, 2, 57,
        60, 41, 60, 2, 49, 50, 58, 58, 52, 51, 58};
  }
}
