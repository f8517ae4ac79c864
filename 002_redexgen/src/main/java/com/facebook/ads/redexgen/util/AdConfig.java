/*
 * Reads typed settings from the shared SettingsStore instance, each under a key that decode builds
 * from the embedded byte table, and falls back to false, zero or a decoded default when the store
 * has no value. String settings with ids in the 10xxx range share one key scheme: buildKey joins a
 * decoded prefix with the integer id, and getStringConfigByKey looks that key up.
 * getStringConfigMap gathers the seven id-based string settings into one read-only map for session
 * setup. The static initializer fills encodedStrings before any decode call, so every getter
 * depends on class initialization having run first.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdConfig {
  // Feature flags
  public static boolean isFeatureAEnabled(Context context) {
    // Fetches the store through getInstance on every call, so the result is whatever the store
    // holds right now; decode's three arguments pick an offset, a length and a shift key within
    // encodedStrings.
    return SettingsStore.getInstance(context).getBoolean(
        decode(0, 27, 5), false);
  }

  public static boolean isFeatureBEnabled(Context context) {
    return SettingsStore.getInstance(context).getBoolean(
        decode(235, 8, 13),
        false);
  }

  // General configuration parameters
  public static double getDoubleConfigA(Context context) {
    return SettingsStore.getInstance(context).getDouble(
        decode(144, 29, 74), 0.0);
  }

  public static double getDoubleConfigB(Context context) {
    return SettingsStore.getInstance(context).getDouble(
        decode(66, 36, 12), 0.0);
  }

  public static float getFloatConfig(Context context) {
    return SettingsStore.getInstance(context).getFloat(
        decode(281, 16, 81), 0f);
  }

  public static int getIntConfigA(Context context) {
    return SettingsStore.getInstance(context).getInt(
        decode(102, 42, 122), 0);
  }

  public static int getIntConfigB(Context context) {
    return SettingsStore.getInstance(context).getInt(
        decode(173, 40, 87),
        0);
  }

  public static int getIntConfigC(Context context) {
    return SettingsStore.getInstance(context).getInt(
        decode(213, 22, 82), 0);
  }

  public static int getIntConfigD(Context context) {
    return SettingsStore.getInstance(context).getInt(
        decode(261, 20, 7), 0);
  }

  public static int getIntConfigE(Context context) {
    return SettingsStore.getInstance(context).getInt(
        decode(27, 39, 102),
        0);
  }

  public static long getLongConfigA(
      Context context) {
    return SettingsStore.getInstance(context).getLong(
        decode(243, 18, 104),
        0);
  }

  public static long getLongConfigB(Context context) {
    return SettingsStore.getInstance(context).getLong(
        decode(321, 19, 95),
        0);
  }

  public static SessionState getSessionState(Context context) {
    // The stored integer is converted by SessionState.fromInt, so with no stored value the default
    // 0 is what gets converted.
    return SessionState.fromInt(
        SettingsStore.getInstance(context).getInt(
            decode(314, 5, 21),
            0));
  }

  // String configuration parameters
  private static final int TEST_SIGNED_PARAM_B = 10920;
  /**
   * These ids are the numeric suffixes that buildKey appends, so 10941 becomes the decoded prefix
   * followed by the digits 10941; the B id above follows the same rule.
   */
  private static final int TEST_SIGNED_PARAM_C = 10941;
  private static final int TEST_SIGNED_PARAM_D = 10300;
  private static final int TEST_SIGNED_PARAM_E = 10943;
  private static final int TEST_SIGNED_PARAM_F = 10944;
  private static final int TEST_SIGNED_PARAM_G = 10945;
  private static final int TEST_SIGNED_PARAM_H = 10940;

  public static String getStringConfigA(Context context) {
    // The decoded default is passed to the store and also substituted when the store returns null,
    // so this getter never returns null.
    String string = SettingsStore.getInstance(context).getString(
        decode(297, 17, 67), decode(319, 2, 47));
    return string == null ? decode(319, 2, 47) : string;
  }

  public static String getStringConfigB(Context context) {
    return getStringConfigByKey(context, TEST_SIGNED_PARAM_B);
  }

  public static String getStringConfigC(Context context) {
    // getStringConfigC reads id D (10300) and getStringConfigD reads id C (10941);
    // getStringConfigMap keys each result by the id that was actually read, so the map entries
    // match their keys.
    return getStringConfigByKey(context, TEST_SIGNED_PARAM_D);
  }

  public static String getStringConfigD(Context context) {
    return getStringConfigByKey(context, TEST_SIGNED_PARAM_C);
  }

  public static String getStringConfigE(Context context) {
    return getStringConfigByKey(context, TEST_SIGNED_PARAM_E);
  }

  public static String getStringConfigF(Context context) {
    return getStringConfigByKey(context, TEST_SIGNED_PARAM_F);
  }

  public static String getStringConfigG(Context context) {
    return getStringConfigByKey(context, TEST_SIGNED_PARAM_G);
  }

  public static String getStringConfigH(Context context) {
    return getStringConfigByKey(context, TEST_SIGNED_PARAM_H);
  }

  public static String getStringConfigByKey(
      Context context, int key) {
    // Builds the store key from the id and applies the same decoded default as getStringConfigA,
    // both as the store fallback and when the store returns null.
    String string = SettingsStore.getInstance(context).getString(
        buildKey(key), decode(319, 2, 47));
    return string == null ? decode(319, 2, 47) : string;
  }

  public static String buildKey(int key) {
    // String concatenation writes the int in decimal, with a leading minus sign for negatives, so
    // key 10944 appends the digits 10944.
    return decode(340, 17, 83) + key;
  }

  public static HashMap<Integer, Integer> newIntMap() {
    // Returns a new, empty, mutable map on every call, so each caller owns its own instance.
    final HashMap<Integer, Integer> intConfigs = new HashMap<>();
    return intConfigs;
  }

  public static Map<Integer, String> getStringConfigMap(
      Context context) {
    // Keys are the raw ids, not built keys, and each value comes from the getter that reads that
    // id, so the map has seven entries.
    final HashMap<Integer, String> stringConfigs = new HashMap<>();
    stringConfigs.put(TEST_SIGNED_PARAM_B, getStringConfigB(context));
    stringConfigs.put(TEST_SIGNED_PARAM_C, getStringConfigD(context));
    stringConfigs.put(TEST_SIGNED_PARAM_D, getStringConfigC(context));
    stringConfigs.put(TEST_SIGNED_PARAM_H, getStringConfigH(context));
    stringConfigs.put(TEST_SIGNED_PARAM_E, getStringConfigE(context));
    stringConfigs.put(TEST_SIGNED_PARAM_F, getStringConfigF(context));
    stringConfigs.put(TEST_SIGNED_PARAM_G, getStringConfigG(context));
    // Wrapping with unmodifiableMap makes put or remove on the returned map throw
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(stringConfigs);
  }

  /**
   * Every decode call slices this shared table, so assigning a different array to it changes every
   * key this class reads.
   */
  public static byte[] encodedStrings;
  static {
    // Runs at class initialization, before any static getter can reach decode.
    initEncodedStrings();
  }

  public static String decode(int offset, int length, int key) {
    // copyOfRange copies indexes offset to offset+length-1, so decode(0, 27, 5) takes indexes 0
    // through 26; an end past the table pads the copy with zero bytes, and an offset past the
    // table throws.
    final byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
    for (int index = 0; index < bytes.length; index++) {
      // Each byte is shifted down by the key plus 123 and cast back to a byte, so the arithmetic
      // wraps modulo 256.
      bytes[index] = (byte) ((bytes[index] - key) - 123);
    }
    // new String(bytes) decodes the bytes with the platform default charset.
    return new String(bytes);
  }

  public static void initEncodedStrings() {
    encodedStrings = new byte[]{-30, -28, -33, -23, -13, -33, -23, -18, -12, -27, -14, -10,
        -31, -20, -33, -19, -17, -28, -27, -33, -27, -18, -31, -30, -20,
        -27, -28, 67, 69, 64, 84, 85, 66, 85, 74, 68, 64, 84, 74, 72,
        79, 66, 77, 64, 68, 74, 83, 68, 86, 77, 66, 83, 64, 67, 86, 71,
        71, 70, 83, 64, 77, 70, 79, 72, 85, 73, -23, -21, -26, -10, -9,
        -20, -7, -24, -5, -16, -10, -11, -24, -13, -26, -13, -10, -18,
        -18, -16, -11, -18, -26, -6, -24, -12, -9, -13, -16, -11, -18,
        -26, -7, -24, -5, -20, 87, 89, 84, 87, 94, 100, 98, 90, 105,
        103, 94, 88, 84, 104, 94, 92, 99, 86, 97, 84, 88, 94, 103, 88,
        106, 97, 86, 103, 84, 87, 106, 91, 91, 90, 103, 84, 97, 90, 99,
        92, 105, 93, 39, 41, 36, 42, 55, 55, 52, 55, 36, 55, 42, 53, 52,
        55, 57, 36, 56, 38, 50, 53, 49, 46, 51, 44, 36, 55, 38, 57, 42,
        52, 54, 49, 54, 75, 64, 51, 63, 59, 53, 49, 69, 59, 57, 64, 51,
        62, 49, 53, 59, 68, 53, 71, 62, 51, 68, 49, 52, 71, 56, 56, 55,
        68, 49, 62, 55, 64, 57, 70, 58, 47, 49, 44, 54, 59, 65, 50, 63,
        67, 46, 57, 44, 49, 66, 63, 46, 65, 54, 60, 59, 44, 64, -22, -20,
        -25, -23, -21, -25, -21, -22, 69, 71, 66, 69, 80, 66, 87, 76, 80,
        72, 66, 72, 83, 86, 76, 79, 82, 81, -28, -26, -31, -14, -17, -31,
        -14, -12, -15, -14, -31, -8, -29, -18, -31, -27, -15, -9, -16,
        -10, 46, 48, 43, 50, 56, 59, 45, 64, 43, 49, 60, 63, 53, 56, 59,
        58, 32, 34, 29, 49, 39, 37, 44, 31, 42, 49, 29, 33, 45, 44, 36,
        39, 37, -14, -12, -17, 2, 4, 37, 39, 60, 62, 57, 72, 60, 71, 57,
        78, 67, 71, 63, 57, 63, 74, 77, 67, 70, 73, 72, 48, 50, 45, 65,
        55, 53, 60, 47, 58, 45, 49, 61, 60, 52, 55, 53, 45};
  }
}
