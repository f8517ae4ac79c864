/*
 * Holds the settings of one ad request and turns them into a map of string request parameters. The
 * constructor stores the caller's values and derives the Hu from the ad format, and the placement
 * type from that Hu. Getters expose several of these values. A09 copies an incoming map and adds
 * entries through A02: some always, and others only when the matching value is set. Every key
 * comes from A00, which decodes a slice of the static table A0E; the static initializer fills that
 * table before any call.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.ads.internal.protocol.AdPlacementType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class IH {
  /**
   * Every key that A00 returns is cut from this shared table. It is public and static, so
   * replacing it changes every decoded key.
   */
  public static byte[] A0E;
  /**
   * Final and derived once in the constructor from A02. A02 is not final, so assigning a new Hu
   * later does not update this value.
   */
  public final AdPlacementType A0B;
  @Nullable
  public final String A0D;
  @Nullable
  public Jj A04;
  public Hx A03;
  public String A06;
  public Eb A01;
  /**
   * Refresh interval: a value of 0 leaves it out of the parameters.
   */
  public int A00;
  public boolean A0A;
  public boolean A08;
  /**
   * The constructor does not set this, so it starts false; it is added to the parameters only when
   * true.
   */
  public boolean A09;
  @Nullable
  public String A07;
  @Nullable
  public String A05;
  public Hu A02;
  public final I2 A0C;

  public IH(final Eb context, final String placementId, @Nullable final Jj adSize,
      final Hx adFormat, @Nullable final String sessionId, final int refreshInterval, final boolean autoplayEnabled,
      final boolean testMode, final I2 requestOptions, @Nullable String requestToken, @Nullable String requestSignal) {
    this.A01 = context;
    this.A06 = placementId;
    this.A04 = adSize;
    this.A03 = adFormat;
    this.A0D = sessionId;
    this.A00 = refreshInterval;
    this.A0A = autoplayEnabled;
    this.A08 = testMode;
    this.A0C = requestOptions;
    // A02 must be assigned before the next line reads it to derive the placement type.
    this.A02 = Hu.A00(adFormat);
    this.A0B = this.A02.A03();
    this.A07 = requestToken;
    this.A05 = requestSignal;
  }

  public final int A03() {
    return this.A00;
  }

  public final Hu A04() {
    return this.A02;
  }

  public final Hx A05() {
    return this.A03;
  }

  public final I2 A06() {
    return this.A0C;
  }

  @Nullable
  public final Jj A07() {
    return this.A04;
  }

  public final String A08() {
    return this.A06;
  }

  // Returns a copy of the given parameters with this request's own values added.
  public final Map<String, String> A09(final Map<String, String> params) {
    // Works on a copy so the caller's map is not changed. Later puts overwrite any caller entry
    // with the same key.
    final Map<String, String> requestParams = new HashMap(params);
    this.A02(requestParams, A00(7, 4, 5),
        _9g.A00().A03());

    // The value is one of two one-byte decoded strings, chosen by whether _9g.A00().A04() is true.
    this.A02(requestParams,
        A00(202, 9, 62),
        _9g.A00().A04()
            ? A00(67, 1, 32) : A00(0, 1, 78));

    this.A02(requestParams,
        A00(51, 5, 98),
        String.valueOf(this.A08));

    this.A02(requestParams,
        A00(211, 12, 78),
        this.A06);

    // An UNKNOWN placement is left out; any other placement is sent as its lower-cased enum name.
    if (!(this.A0B == AdPlacementType.UNKNOWN)) {
      this.A02(requestParams,
          A00(11, 14, 69),
          this.A0B.toString().toLowerCase());
    }

    // The two size values are added together, and only when an ad size was given.
    if (!(this.A04 == null)) {
      this.A02(requestParams,
          A00(68, 5, 59),
          String.valueOf(this.A04.A01()));
      this.A02(requestParams,
          A00(1, 6, 48),
          String.valueOf(this.A04.A00()));
    }

    if (!(this.A03 == null)) {
      this.A02(requestParams,
          A00(56, 11, 31),
          String.valueOf(this.A03.A03()));
    }

    // Added only when autoplay is true, with the same one-byte value used above when _9g reports
    // false.
    if (this.A0A) {
      this.A02(requestParams,
          A00(42, 9, 59),
          A00(0, 1, 78));
    }

    if (!(this.A0D == null)) {
      this.A02(requestParams,
          A00(96, 10, 37),
          this.A0D);
    }

    // For example, an interval of 30 is sent as "30", while 0 is not sent.
    if (!(this.A00 == 0)) {
      this.A02(requestParams,
          A00(229, 17, 114),
          String.valueOf(this.A00));
    }

    if (this.A09) {
      this.A02(requestParams,
          A00(144, 22, 52),
          String.valueOf(this.A09));
    }

    this.A02(requestParams,
        A00(106, 13, 95),
        String.valueOf(KF.A02(this.A01)));
    this.A02(requestParams,
        A00(84, 12, 117),
        K4.A05(System.currentTimeMillis()));

    // The token is sent only when the options' A08 is true and A04 returns a non-null value.
    if (this.A0C.A08()) {
      if (!(this.A0C.A04() == null)) {
        this.A02(requestParams,
            A00(223, 6, 108),
            this.A0C.A04());
      }
    }
    String mediationIdString = this.A0C.A05();
    // TextUtils.isEmpty treats both null and "" as absent, so neither adds an entry.
    if (!TextUtils.isEmpty(mediationIdString)) {
      this.A02(requestParams,
          A00(130, 14, 64),
          mediationIdString);
    }
    if (!(this.A07 == null)) {
      this.A02(requestParams,
          A00(119, 11, 5),
          this.A07);
    }
    // A fresh random UUID is made on each call, so two calls on the same request give different
    // values here.
    this.A02(requestParams,
        A00(25, 17, 77),
        (UUID.randomUUID()).toString());

    this.A02(requestParams,
        A00(166, 36, 50),
        K4.A06(_43.A00(this.A01.A00())));

    if (!(this.A05 == null)) {
      this.A02(requestParams,
          A00(73, 11, 14),
          this.A05);
    }
    return requestParams;
  }

  private void A02(Map<String, String> requestParams, String key, String value) {
    requestParams.put(key, value);
  }

  static {
    // Runs A01 when the class is initialized, so A0E is filled before any A00 call.
    A01();
  }

  // Fills the encoded string table.
  public static void A01() {
    A0E = new byte[]{109, 106, 103, 107, 101, 106, 118, 94, 83, 81, 86, 7, 27, 22, 20, 18, 26, 18, 25, 3, 8, 3, 14,
        7, 18, 28, 19, 22, 26, 17, 11, 0, 13, 26, 14, 10, 26, 12, 11, 0, 22, 27, 125, 108, 122, 125, 118,
        100, 102, 109, 108, 51, 63, 32, 32, 49, 89, 72, 64, 93, 65, 76, 89, 72, 82, 68, 73, 2, 126, 96, 109,
        125, 97, 89, 68, 72, 78, 93, 67, 84, 85, 82, 72, 79, 53, 34, 54, 50, 34, 52, 51, 56, 51, 46, 42,
        34, 115, 114, 122, 120, 104, 118, 115, 104, 126, 115, 6, 10, 18, 31, 8, 30, 25, 31, 4, 14, 25, 8,
        9, 68, 67, 86, 84, 92, 72, 67, 69, 86, 84, 82, 16, 27, 22, 13, 6, 27, 31, 23, 13, 6, 29,
        25, 23, 28, 111, 117, 121, 107, 115, 106, 114, 111, 121, 103, 98, 121, 99, 126, 118, 99, 116, 111,
        99, 104, 101, 99, 97, 100, 127, 114, 101, 112, 111, 114, 116, 105, 110, 103, 127, 99, 111, 110, 102,
        105, 103, 127, 108, 97, 115, 116, 127, 117, 112, 100, 97, 116, 101, 127, 116, 105, 109, 101, 101,
        104, 106, 109, 115, 106, 96, 109, 107, 12, 16, 29, 31, 25, 17, 25, 18, 8, 3, 21, 24, 60, 55, 58,
        33, 55, 58, 46, 53, 45, 63, 33, 36, 51, 63, 50, 37, 49, 53, 37, 51, 52, 37, 36};
  }

  // Decodes a slice of the string table.
  public static String A00(int start, int length, int key) {
    // copyOfRange pads with zero bytes if start + length runs past the table, and throws if start
    // lies beyond the table.
    byte[] bytes = Arrays.copyOfRange(A0E, start, start + length);
    for (int i = 0; i < bytes.length; i++) {
      // Each byte is XORed with key and then 18. For example, key 78 gives a combined mask of 78 ^
      // 18 = 92.
      bytes[i] = (byte) (bytes[i] ^ key ^ 18);
    }
    // Builds the String with the platform's default charset.
    return new String(bytes);
  }
}
