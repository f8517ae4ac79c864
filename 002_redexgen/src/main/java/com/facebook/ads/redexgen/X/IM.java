/*
 * Handles the outcome of an ad request as an IL subclass, following the same steps as the Gz
 * handler. On success and on every J9 failure, it also clears the client stored in the loader
 * through IQ.A05(null). None of its failure paths log through A2j; errors go only to IQ.A0L. A J9
 * whose body parses to an IS.A03 result is reported with that result's code; every other failure
 * is reported as NETWORK_ERROR.
 */
package com.facebook.ads.redexgen.X;

import com.facebook.ads.internal.protocol.AdErrorType;

import java.util.Arrays;

import org.json.JSONException;

public final class IM extends IL {
  public static byte[] A02;
  public final IQ A01;
  public final long A00;

  public IM(final IQ adLoader, final long timeoutMs) {
    this.A01 = adLoader;
    this.A00 = timeoutMs;
  }

  @Override
  public final void A03(final JA response) {
    I5.A05(A00(64, 10, 82),
        A00(29, 27, 119),
        A00(21, 8, 32));
    if (!(response == null)) {
      final String payload = response.A01();
      IG.A06(IQ.A02(this.A01));
      // The stored client is cleared before the payload is handed on to A0N.
      IQ.A05(this.A01, null);
      IQ.A0N(this.A01, payload, this.A00);
    }
  }

  @Override
  public final void A04(final Exception exception) {
    I5.A05(A00(74, 7, 120),
        A00(0, 21, 46),
        A00(56, 8, 63));
    // Matches the exact class, so a subclass of J9 is reported as a plain NETWORK_ERROR.
    if (J9.class.equals(exception.getClass())) {
      this.A02((J9) exception);
    } else {
      IQ.A0L(this.A01, Hr.A02(AdErrorType.NETWORK_ERROR,
          exception.getMessage()));
    }
  }

  private void A02(final J9 exception) {
    IG.A06(IQ.A02(this.A01));
    // The client is cleared even when the body is missing or fails to parse.
    IQ.A05(this.A01, null);
    try {
      final JA response = exception.A00();
      if (!(response == null)) {
        final String payload = response.A01();
        final IT source = IQ.A03(this.A01).A06(IQ.A01(this.A01),
            payload, this.A00,
            IQ.A0B(this.A01));
        if (source.A01() == IS.A03) {
          final IV errorResponse = (IV) source;
          final String errorMessage = errorResponse.A04();
          final AdErrorType toShare = AdErrorType.adErrorTypeFromCode(errorResponse.A03(), AdErrorType.ERROR_MESSAGE);
          // Falls back to the raw payload when the error carries no message.
          IQ.A0L(this.A01, Hr.A02(toShare, errorMessage == null ? payload : errorMessage));
          return;
        }
      }
    } catch (final JSONException jsonException) {
      // Reported below like any other unusable response.
    }
    // Reached when the response is null, the parsed result is not an error, or parsing threw
    // JSONException.
    IQ.A0L(this.A01, Hr.A02(AdErrorType.NETWORK_ERROR, exception.getMessage()));
  }

  static {
    A01();
  }

  // Fills the encoded string table.
  public static void A01() {
    A02 = new byte[]{-72, -54, -41, -37, -54, -41, -123, -54, -41, -41, -44, -41, -123, -44, -56, -56, -38, -41,
        -41, -54, -55, -116, -117, -116, -117, -68, -120, -118, -67, 1, 19, 32, 36, 19, 32, -50,
        32, 19, 30, 26, 23, 19, 18, -50, 33, 35, 17, 17, 19, 33, 33, 20, 35, 26,
        26, 39, -87, -86, -41, -85, -85, -39, -39, -41, -8, -9, -52, -8, -10, -7, -11, -18,
        -3, -18, 30, 29, -12, 33, 33, 30, 33};
  }

  // Decodes a slice of the string table.
  public static String A00(int start, int length, int key) {
    byte[] bytes = Arrays.copyOfRange(A02, start, start + length);
    for (int i = 0; i < bytes.length; i++) {
      // Subtracts key and then 55 from each byte. For example, key 82 removes 137, wrapping within
      // a byte.
      bytes[i] = (byte) (bytes[i] - key - 55);
    }
    return new String(bytes);
  }
}
