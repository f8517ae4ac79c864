/*
 * Handles the outcome of an ad request sent as a Gz. On success, A6N logs, calls IG.A06 for the
 * loader, and passes the response text and the stored timeout to IQ.A0N. On failure, A6Z sends an
 * EQ to A02, which tries to parse the error body into an error result. Every other exception is
 * logged through A2j and reported to IQ.A0L as NETWORK_ERROR.
 */
package com.facebook.ads.redexgen.X;

import com.facebook.ads.internal.protocol.AdErrorType;

import java.util.Arrays;

import org.json.JSONException;

public final class IK implements Gz {
  public static byte[] A02;
  public final IQ A01;
  public final long A00;

  public IK(final IQ adLoader, final long timeoutMs) {
    this.A01 = adLoader;
    this.A00 = timeoutMs;
  }

  @Override
  public final void A6N(final FN response) {
    I5.A05(A00(78, 10, 119),
        A00(51, 27, 78),
        A00(44, 7, 69));
    // A null response passes nothing to the loader, neither a result nor an error.
    if (!(response == null)) {
      final String adResult = response.A4M();
      IG.A06(IQ.A02(this.A01));
      IQ.A0N(this.A01, adResult, this.A00);
    }
  }

  @Override
  public final void A6Z(final Exception exception) {
    I5.A05(A00(88, 7, 12),
        A00(0, 21, 9),
        A00(36, 8, 5));
    // Matches the exact class, so a subclass of EQ takes the generic NETWORK_ERROR branch.
    if (EQ.class.equals(exception.getClass())) {
      this.A02((EQ) exception);
    } else {
      final AdErrorType adErrorType = AdErrorType.NETWORK_ERROR;
      final String adError = exception.getMessage();
      IQ.A01(this.A01).A08().A2j(
          K4.A01(IQ.A00(this.A01)),
          adErrorType.getErrorCode(), adError, adErrorType.isPublicError());
      IQ.A0L(this.A01, Hr.A02(adErrorType, adError));
    }
  }

  private void A02(final EQ exception) {
    // Runs IG.A06 before parsing, as the success path does.
    IG.A06(IQ.A02(this.A01));
    try {
      final FN cachedBytes = exception.A00();
      if (cachedBytes != null) {
        final String responseBody = cachedBytes.A4M();
        final IT source = IQ.A03(this.A01).A06(IQ.A01(this.A01),
            responseBody,
            this.A00, IQ.A0B(this.A01));
        // Only an IS.A03 result is reported with its own error code. Other result types fall
        // through to the NETWORK_ERROR report at the end.
        if (source.A01() == IS.A03) {
          final IV errorResponse = (IV) source;
          final String errorResponseMessage = errorResponse.A04();
          // An unrecognised code falls back to ERROR_MESSAGE.
          final AdErrorType toShare = AdErrorType.adErrorTypeFromCode(errorResponse.A03(), AdErrorType.ERROR_MESSAGE);
          // Falls back to the raw response when the error carries no message.
          final String data = errorResponseMessage == null ? responseBody : errorResponseMessage;
          IQ.A01(this.A01).A08().A2j(
              K4.A01(IQ.A00(this.A01)),
              toShare.getErrorCode(), data, toShare.isPublicError());
          IQ.A0L(this.A01, Hr.A02(toShare, data));
          return;
        }
      }
    } catch (final JSONException jsonException) {
      final AdErrorType adErrorType = AdErrorType.NETWORK_ERROR;
      final String adError = exception.getMessage();
      // The logged message is a decoded prefix plus the JSON error text, but the loader receives
      // the exception's own message.
      IQ.A01(this.A01).A08().A2j(
          K4.A01(IQ.A00(this.A01)),
          adErrorType.getErrorCode(), A00(21, 15, 44) + jsonException.getMessage(),
          adErrorType.isPublicError());
      IQ.A0L(this.A01, Hr.A02(adErrorType, adError));
      return;
    }
    // Reached when the exception has no response body or the parsed result is not an error.
    final AdErrorType adErrorType = AdErrorType.NETWORK_ERROR;
    final String adError = exception.getMessage();
    IQ.A01(this.A01).A08().A2j(
        K4.A01(IQ.A00(this.A01)),
        adErrorType.getErrorCode(), adError, adErrorType.isPublicError());
    IQ.A0L(this.A01, Hr.A02(adErrorType, adError));
  }

  static {
    A01();
  }

  // Fills the encoded string table.
  public static void A01() {
    A02 = new byte[]{-124, -106, -93, -89, -106, -93, 81, -106, -93, -93, -96, -93, 81, -96, -108, -108, -90, -93,
        -93, -106, -107, -98, -89, -93, -94, -103, -52, -73, -71, -60, -56, -67, -61, -62, -114, 116,
        100, -109, -110, 96, -110, -110, 98, 102, -46, -99, -90, -94, -92, -49, -94, -55, -37, -24,
        -20, -37, -24, -106, -24, -37, -26, -30, -33, -37, -38, -106, -23, -21, -39, -39, -37, -23,
        -23, -36, -21, -30, -30, -17, 14, 13, -30, 14, 12, 15, 11, 4, 19, 4, -93, -94, 121, -90,
        -90, -93, -90};
  }

  // Decodes a slice of the string table.
  public static String A00(int start, int length, int key) {
    byte[] bytes = Arrays.copyOfRange(A02, start, start + length);
    for (int i = 0; i < bytes.length; i++) {
      // Subtracts key and then 40 from each byte, wrapping within a byte. For example, key 119
      // removes 159.
      bytes[i] = (byte) (bytes[i] - key - 40);
    }
    return new String(bytes);
  }
}
