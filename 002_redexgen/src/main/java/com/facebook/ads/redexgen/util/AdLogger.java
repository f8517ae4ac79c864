/*
 * Routes errors to a pluggable ErrorHandler held in a static field, and falls back to Android's
 * Log.e under the class's simple-name tag when no handler is set. AdSession installs the handler
 * from its config when a session starts.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Arrays;

public final class AdLogger {
  public static ErrorHandler logger;

  /**
   * Sets the handler that receives logged errors.
   *
   * @param newLogger a custom {@link ErrorHandler}
   */
  public static void setLogger(ErrorHandler newLogger) {
    // Passing null restores the logcat fallback in logError.
    logger = newLogger;
  }

  @SuppressLint("BadMethodUse-android.util.Log.e")
  public static void logError(Throwable throwable) {
    if (logger == null) {
      // With no handler, the throwable goes to logcat with a decoded message and is not passed on
      // anywhere else.
      Log.e(TAG, decode(0, 27, 52), throwable);
      return;
    }
    logger.handleError(throwable);
  }

  public static final String TAG;

  public static byte[] encodedStrings;
  static {
    initEncodedStrings();
    TAG = AdLogger.class.getSimpleName();
  }

  public static String decode(int offset, int length, int key) {
    final byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
    for (int index = 0; index < bytes.length; index++) {
      bytes[index] = (byte) ((bytes[index] - key) - 45);
    }
    return new String(bytes);
  }

  public static void initEncodedStrings() {
    encodedStrings = new byte[]{-90, -39, -60, -58, -47, -43, -54, -48, -49, -127, -59, -42,
        -45, -54, -49, -56, -127, -58, -39, -58, -60, -42, -43, -54, -48,
        -49, -113};
  }
}
