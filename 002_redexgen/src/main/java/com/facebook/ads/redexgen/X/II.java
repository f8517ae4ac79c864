/*
 * A _1g task whose A05 starts an ad load for an IQ loader using the request settings in IH. When
 * the request options' A09 is true, it calls A07 with a value from _9g. It then passes A06
 * straight to IQ.A0N with a delay of 0L, skipping the network. Otherwise it builds the parameter
 * map with IH.A09, adds a Base64 entry, and sends the request through one of two _7A paths chosen
 * by Gc.A0g. Failures in either branch are logged through A2j and handed to IQ.A0L.
 */
package com.facebook.ads.redexgen.X;

import android.util.Base64;

import com.facebook.ads.internal.protocol.AdErrorType;

import java.util.Arrays;

public final class II extends _1g {
  public static byte[] A02;
  public final IQ A01;
  public final IH A00;

  public II(final IQ adLoader, final IH adRequestParams) {
    this.A01 = adLoader;
    this.A00 = adRequestParams;
  }

  @Override
  public final void A05() {
    Fm.A08(IQ.A01(this.A01));
    _9g.A07(IQ.A01(this.A01));
    if (this.A00.A06().A09()) {
      try {
        this.A00.A06().A07(_9g.A00().A03());
      } catch (Hs adLoadException) {
        final AdErrorType adLoadErrorType = adLoadException.A00();
        IQ.A01(this.A01).A08().A2j(
            K4.A01(IQ.A00(this.A01)),
            adLoadErrorType.getErrorCode(), adLoadErrorType.getDefaultErrorMessage(),
            adLoadErrorType.isPublicError());

        // The return stops the flow before A0N, so a failed A07 never hands a result on.
        IQ.A0L(this.A01, Hr.A03(adLoadException));
        return;
      }
      IQ.A0N(this.A01,
          this.A00.A06().A06(), 0L);
    } else {
      // Merges the parameters from GQ with this request's own entries and stores the map in the
      // loader, where A0D reads it below.
      IQ.A0E(this.A01,
          this.A00.A09(
              (GQ.A00().A02(IQ.A01(this.A01), true)).A4c()));
      try {
        // Encodes the package name, a one-character separator and the installer name without line
        // breaks. A null installer becomes "null" through string concatenation. Any exception is
        // swallowed, so the request goes out without this entry.
        IQ.A0D(this.A01).put(A00(1, 12, 116),
            new String(Base64.encode((IQ.A01(this.A01).getPackageName()
                    + A00(0, 1, 22)
                    + IQ.A01(this.A01).getPackageManager().getInstallerPackageName(
                    IQ.A01(this.A01).getPackageName()))
                .getBytes(), Base64.NO_WRAP)));
      } catch (Exception ignore) {
      }
      try {
        // True for three Hx values or for a missing format. It selects which client _7A builds.
        final boolean useImprovedAdLoader = this.A00.A05() == Hx.A04 ||
            this.A00.A05() == Hx.A06 ||
            this.A00.A05() == Hx.A05 ||
            this.A00.A05() == null;
        if (Gc.A0g(IQ.A01(this.A01))) {
          _7A.A06(useImprovedAdLoader, IQ.A01(this.A01))
              .A7n(IQ.A0C(this.A01),
                  (new _7V()).A05(IQ.A0D(this.A01)).A07(),
                  IQ.A09(this.A01, K4.A00()));
        } else {
          // The client is stored in the loader first, because A04 reads it on the next statement.
          IQ.A05(this.A01,
              _7A.A02(IQ.A01(this.A01),
                  useImprovedAdLoader));

          IQ.A04(this.A01).A0R(
              IQ.A0C(this.A01),
              (IQ.A04(this.A01).A0M()).A05(
                  IQ.A0D(this.A01)),
              IQ.A07(this.A01, K4.A00()));
        }
      } catch (Exception e) {
        // Any exception from either send path is reported as AD_REQUEST_FAILED with the
        // exception's own message.
        final AdErrorType adErrorType = AdErrorType.AD_REQUEST_FAILED;
        final String adError = e.getMessage();
        IQ.A01(this.A01).A08().A2j(
            K4.A01(IQ.A00(this.A01)),
            adErrorType.getErrorCode(), adError, adErrorType.isPublicError());
        IQ.A0L(this.A01, Hr.A02(adErrorType, adError));
      }
    }
  }

  static {
    A01();
  }

  // Fills the encoded string table.
  public static void A01() {
    A02 = new byte[]{0, 15, 29, 0, 3, 12, 12, 7, 16, 29, 9, 7, 27};
  }

  // Decodes a slice of the string table.
  public static String A00(int start, int length, int key) {
    byte[] bytes = Arrays.copyOfRange(A02, start, start + length);
    for (int i = 0; i < bytes.length; i++) {
      // Each byte is XORed with key and then 54.
      bytes[i] = (byte) (bytes[i] ^ key ^ 54);
    }
    return new String(bytes);
  }
}
