/*
 * Decodes bitmaps shrunk toward a requested size. A bounds-only decode fills BitmapFactory.Options
 * with the source dimensions, A00 turns those into a power-of-two sample size, and a second decode
 * applies it. A01 does this on an InputStream, rewinding it between the two passes, and A02 on a
 * file path, logging any failure and returning null.
 */
package com.facebook.ads.redexgen.X;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class EZ {

    /**
     * Doubles the sample size while both halved source dimensions, divided by it, still reach the
     * request. For example, 4000x3000 requested at 1000x750 goes from 1 to 2 to 4 and decodes at
     * 1000x750. A source no larger than the request in either dimension keeps 1. Takes width
     * before height, unlike A01 and A02, which swap their own arguments to match.
     */
    public static int A00(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        final int requestedHeight = height;
        final int requestedWidth = width;
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        if (originalHeight > requestedHeight
                || originalWidth > requestedWidth) {
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;
            while ((halfHeight / inSampleSize) >= requestedHeight
                    && (halfWidth / inSampleSize) >= requestedWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Nullable
    public static Bitmap A01(InputStream inputStream, int height, int width) throws IOException {
        final Bitmap bitmap;
        // Before KitKat the stream is decoded once at full size, with no bounds pass and no
        // sampling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        else {
            final _0Z resettableStream = new _0Z(inputStream);
            // Marking before the bounds pass lets reset rewind to the start for the real decode.
            // Under the InputStream mark contract, that rewind is only assured if the bounds pass
            // reads no more than 8192 bytes.
            resettableStream.mark(8192);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(resettableStream, null, options);
            resettableStream.reset();
            // When the wrapper's A00() returns true, the second decode uses default options, so no
            // sampling is applied.
            if (!resettableStream.A00()) {
                options.inSampleSize = A00(options, width, height);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(resettableStream, null, options);
            } else {
                bitmap = BitmapFactory.decodeStream(resettableStream);
            }
        }
        return bitmap;
    }

    @SuppressLint("CatchGeneralException")
    @Nullable
    public static Bitmap A02(final String fileName, final int reqHeight, final int reqWidth, Eb context) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            options.inSampleSize = A00(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(fileName, options);
        } catch (final Throwable e) {
            // Any failure is logged at level Kc.A1H and leaves bitmap null, which is returned.
            context.A06().A5W(A03(0, 5, 59), Kc.A1H, new Ke(e));
        }
        return bitmap;
    }

    //region Decryption
    public static byte[] A00;

    static {
        A04();
    }

    public static void A04() {
        A00 = new byte[]{
                -30, -26, -38, -32, -34,
        };
    }

    /**
     * Same scheme as EY's A00, but subtracts key plus 62 from each byte of the A00 table.
     */
    public static String A03(int start, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A00, start, start + length);
        for (int len = 0; len < bytes.length; len++) {
            bytes[len] = (byte) (bytes[len] - key - 62);
        }
        return new String(bytes);
    }

    //endregion
}
