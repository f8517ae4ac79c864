/*
 * Loads bitmaps for URLs and caches them as PNG files in the context's cache directory, each named
 * by the URL's hash code plus a fixed suffix. A0D and A0C enter A01, which decodes the cached file
 * when it exists. Otherwise A01 decodes a prefixed local path through A04, or loads through A02
 * from assets or the network. A02 and A04 then write the result back through A00, and A02 reports
 * the outcome to EY. One shared instance comes from A06, and the synchronized map A01 holds events
 * by URL. The static initializer must fill the byte table before any A07 call.
 */
package com.facebook.ads.redexgen.X;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class EW {
  public final Ef A00;
  /**
   * Filled only in A01, and read by A0D to reuse an earlier event for the same URL.
   */
  public final Map<String, ES> A01 = Collections.synchronizedMap(new HashMap<>());
  public static volatile EW A04;
  public static final String A03 = EW.class.getSimpleName();

  @Nullable
  private Bitmap A04(String path, int size, int pixelSize) {
    Bitmap bitmap;
    try {
      // A sized decode is chosen only when both dimensions are positive; otherwise the whole
      // stream is decoded as is.
      if (A0B(size, pixelSize)) {
        bitmap = EZ.A02(path.substring(A07(206, 7, 58).length()), size, pixelSize, A00);
      } else {
        bitmap = BitmapFactory.decodeStream(new FileInputStream(path.substring(A07(206, 7, 58).length())), null, null);
      }
      // The compressed size that A00 returns is dropped here, so a failed write still returns the
      // decoded bitmap.
      A00(path, bitmap);
    } catch (IOException ex) {
      Log.e(A03, A07(122, 43, 108) + path + A07(5, 2, 123), ex);
      bitmap = null;
    }
    return bitmap;
  }

  private boolean A0B(int width, int height) {
    // Returns false as soon as either dimension is zero or negative, so (0, 300) gives false and
    // Gc.A0f is never consulted.
    boolean result;
    if (width <= 0) {
      result = false;
    } else if (height <= 0) {
      result = false;
    } else {
      result = Gc.A0f(A00);
    }
    return result;
  }

  public static byte[] A02;

  // Decodes a slice of the obfuscated string table.
  public static String A07(int offset, int length, int key) {
    // The slice is the half-open range [offset, offset + length) of the byte table, and the table
    // must already be filled by A08.
    byte[] buf = Arrays.copyOfRange(A02, offset, offset + length);
    for (int i = 0; i < buf.length; i++) {
      // Each byte is reduced by key + 51, wrapping within the byte range; with key 58 that is 109
      // per byte.
      buf[i] = (byte) (buf[i] - key - 51);
    }
    return new String(buf);
  }

  public static void A08() {
    A02 = new byte[]{-12, -8, -20, -14, -16, -41, -36, -60, -67, -70, -67, -66, -58, -67, -77, -11, -13, -20, -98, -73, -86, -85, -75, -82, 105, -67, -72, 105, -64, -69, -78, -67, -82, 105, -85, -78, -67, -74, -86, -71, 105, -67, -72, 105, -81, -78, -75, -82, 105, 113, -66, -69, -75, -122, -24, 7, 10, -58, 21, 27, 26, 22, 27, 26, -58, 10, 11, 25, 26, 15, 20, 7, 26, 15, 21, 20, -58, -50, 12, 15, 18, 11, -29, -17, 8, -5, -4, 6, -1, -70, 14, 9, -70, 17, 12, 3, 14, -1, -70, -4, 3, 14, 7, -5, 10, -70, 14, 9, -70, 9, 15, 14, 10, 15, 14, -70, 13, 14, 12, -1, -5, 7, -27, 0, 8, 11, 4, 3, -65, 19, 14, -65, 2, 14, 15, 24, -65, 11, 14, 2, 0, 11, -65, 8, 12, 0, 6, 4, -65, 8, 13, 19, 14, -65, 2, 0, 2, 7, 4, -65, -57, 20, 17, 11, -36, -77, -59, -59, -73, -58, -116, -127, -127, -127, -96, -93, -107, -104, -66, -36, -34, -29, -32, -101, -32, -19, -19, -22, -19, -87, -101, -67, -28, -17, -24, -36, -21, -101, -28, -18, -101, -23, -16, -25, -25, -87, -45, -42, -39, -46, -89, -100, -100};
  }

  /**
   * Null is tolerated, and an IOException from close is swallowed so cleanup can never throw.
   */
  public static void A09(@Nullable Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // No-op
      }
    }
  }

  /**
   * Returns the PNG byte count written to the cache, or 0 when the bitmap is null, too large, or
   * the write fails. A02 uses that zero to pick its report.
   */
  private int A00(String url, @Nullable Bitmap bitmap) {
    ByteArrayOutputStream out = null;
    int size = 0;
    if (bitmap == null) {
      // A null bitmap is still reported, with A0A's fixed message instead of an exception.
      A0A(null);
    } else {
      File cacheFile = new File(A00.getCacheDir(), url.hashCode() + A07(14, 4, 82));
      FileOutputStream fos = null;
      try {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        out = bout;
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        size = out.size();
        // Output of Gc.A0B bytes or more is not cached; the early return still runs the finally
        // block, which closes the buffer while fos is still null.
        if (size >= Gc.A0B(A00)) {
          size = 0;
          return size;
        }
        // The file is opened only after the size check passes, so an oversized bitmap leaves no
        // partial file behind.
        fos = new FileOutputStream(cacheFile);
        out.writeTo(fos);
        fos.flush();
      } catch (FileNotFoundException e) {
        size = 0;
        Log.e(A03, A07(54, 29, 115) + cacheFile.getPath() + A07(5, 2, 123), e);
        A0A(e);
      } catch (IOException e2) {
        size = 0;
        A0A(e2);
        Log.e(A03, A07(18, 36, 22) + url + A07(5, 2, 123), e2);
      } catch (OutOfMemoryError e3) {
        size = 0;
        A0A(e3);
        Log.e(A03, A07(83, 39, 103), e3);
      } finally {
        A09(out);
         A09(fos);
      }
    }
    return size;
  }

  @Nullable
  public final Bitmap A0C(ES event) {
    Bitmap bitmap = A01(A00, event, event.A04, event.A03, event.A01);
    return bitmap;
  }

  @Nullable
  public final Bitmap A0D(Eb appContext, String url, int width, int height, String adType) {
    Bitmap bitmap = null;
    ES event = A01.get(url);
    // A stored event is reused only when EY.A06 allows it and the URL was registered before.
    // Otherwise a fresh event is built from the arguments.
    if (EY.A06(appContext) && event != null) {
      bitmap = A01(appContext, event, height, width, adType);
    } else {
      bitmap = A01(appContext, new ES(url, width, height, A07(7, 7, 28), A07(7, 7, 28)), height, width, adType);
    }
    return bitmap;
  }

  @Nullable
  private final Bitmap A01(Eb appContext, ES event, int height, int width, String adType) {
    Bitmap bitmap = null;
    if (EY.A06(appContext)) {
      // An event is registered for later reuse only when EY.A06 holds and adType equals this one
      // decoded constant.
      if (A07(174, 4, 1).equals(adType)) {
        A01.put(event.A07, event);
      }
    }
    String url = event.A07;
    EX errorInfo = new EX(event.A05, event.A06, A07(0, 5, 88), adType, url);
    File bitmapFile = new File(A00.getCacheDir(), url.hashCode() + A07(14, 4, 82));
    // A cache hit is reported with true and a miss with false before any decoding is tried.
    if (bitmapFile.exists()) {
      EY.A04(appContext, errorInfo, true);
      try {
        if (A0B(width, height)) {
          bitmap = EZ.A02(bitmapFile.getCanonicalPath(), width, height, A00);
        } else {
          bitmap = BitmapFactory.decodeFile(bitmapFile.getCanonicalPath());
        }
      } catch (IOException e) {
        // If the canonical path cannot be resolved, the error is reported and null is returned.
        A0A(e);
      }
    } else {
      EY.A04(appContext, errorInfo, false);
      // URLs with this prefix are local files and never go through the network path.
      if (url.startsWith(A07(206, 7, 58))) {
        bitmap = A04(url, width, height);
      } else {
        bitmap = A02(appContext, event, adType);
      }
    }
    return bitmap;
  }

  @Nullable
  private Bitmap A02(Eb context, ES event, String str) {
    Bitmap bitmap = null;
    String imageUrl = event.A07;
    int width = event.A03;
    int height = event.A04;
    long msStart = System.currentTimeMillis();
    InputStream is = null;
    long downloadTime = 0;
    String statusCode = null;
    int size = 0;
    IOException errorCaught = null;
    // The asset name is the URL without its 9-character prefix. Failures here return null at once,
    // so no EY.A03 report is made for assets.
    if (imageUrl.startsWith(A07(165, 9, 31))) {
      try {
        is = A00.getAssets().open(imageUrl.substring(9));
        if (A0B(width, height)) {
          bitmap = EZ.A01(is, width, height);
        } else {
          bitmap = BitmapFactory.decodeStream(is);
        }
      } catch (IOException e) {
        A0A(e);
        return null;
      } catch (OutOfMemoryError e2) {
        A0A(e2);
        return null;
      } finally {
        if (is != null) {
          A09(is);
        }
      }
    } else {
      if (A0B(width, height)) {
        try {
          bitmap = A05(imageUrl, width, height);
        } catch (IOException e) {
          // When the sized download fails, the exception is kept so its text becomes the status
          // code, and A03 is tried as a fallback.
          errorCaught = e;
          A0A(errorCaught);
          bitmap = A03(imageUrl);
        }
      } else {
        bitmap = A03(imageUrl);
      }
    }
    if (errorCaught != null) {
      statusCode = errorCaught.toString();
    }
    if (bitmap != null) {
      size = A00(imageUrl, bitmap);
      // The elapsed time is taken after A00 returns, so it includes compressing and writing the
      // cache file.
      downloadTime = System.currentTimeMillis() - msStart;
      // Only a positive cached size is reported with the size and time. A bitmap that was decoded
      // but not cached gets EY.A01 with nulls.
      if (size > 0) {
        EY.A03(context, event, str, EY.A02, statusCode, size, downloadTime);
      } else {
        EY.A03(context, event, str, EY.A01, statusCode, null, null);
      }
    } else {
      EY.A03(context, event, str, EY.A03, statusCode,  null, null);
    }
    return bitmap;
  }

  @Nullable
  private Bitmap A03(String url) {
    byte [] bytes = null;
    // Gc.A0h picks between two fetch paths, and both give null when the response or its bytes are
    // null.
    if (Gc.A0h(A00)) {
      FN cbytes = _7A.A04(A00).A7l(url, new _7V());
      if (cbytes != null) {
        if ((bytes = cbytes.A4L())!= null) {
          return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
      }
    } else {
      JA response = _7A.A00(A00).A0K(url, null);
      if (response != null) {
        bytes = response.A04();
        if (bytes != null) {
          return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
      }
    }
    return null;
  }

  @Nullable
  private Bitmap A05(String url, int width, int height) throws IOException {
    URL urlObj = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
    connection.setDoInput(true);
    connection.connect();
    InputStream is = connection.getInputStream();
    Bitmap bitmap = EZ.A01(is, width, height);
    A09(is);
    return bitmap;
  }

  public static EW A06(Ef context) {
    // Double-checked locking over the volatile field builds one instance. The context from the
    // first call is kept, and later context arguments are ignored.
    if (A04 == null) {
      synchronized (EW.class) {
        if (A04 == null) {
          A04 = new EW(context);
        }
      }
    }
    return A04;
  }

  public EW(Ef context) {
    this.A00 = context;
  }

  public final String A0E(String url) {
    // Returns the cached file path when the file exists, or else the URL unchanged, using the same
    // file name rule as A00.
    File cacheFile = new File(A00.getCacheDir(), url.hashCode() + A07(14, 4, 82));
    if (cacheFile.exists()) {
      return cacheFile.getPath();
    } else {
      return url;
    }
  }

  private void A0A(@Nullable Throwable errorCaught) {
    if (errorCaught != null) {
      // A non-null throwable is reported as is; for null, a fixed decoded message is wrapped
      // instead.
      A00.A06().A5W(A07(0, 5, 88), Kc.A1F, new Ke(errorCaught));
    } else {
      A00.A06().A5W(A07(0, 5, 88), Kc.A1F, new Ke(A07(178, 28, 72)));
    }
  }

  static {
    // Runs after the field initializers, so the byte table is set before outside code can call
    // A07.
    A08();
  }
}
