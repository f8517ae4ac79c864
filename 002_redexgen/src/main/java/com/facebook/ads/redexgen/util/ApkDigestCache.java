/*
 * Computes and caches hex-style digests of the running app's installed package file and, for the
 * default ad type, of one bundled asset. The constructor fills a map keyed by numeric type codes,
 * and getDigest reads it back. getInstance keeps the first instance built, so the context, ad type
 * and asset name passed on later calls are ignored. Any exception during construction is logged
 * and swallowed, leaving whatever entries were stored before the failure.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.annotation.Nullable;

@SuppressLint({"StringFormatUse", "SharedPreferencesUse"})
public final class ApkDigestCache {
    public static ApkDigestCache instance;
    public static byte[] encodedStrings;

    // Keys are type codes: 10003, 10004 and 10005 hold the package MD5, SHA-1 and SHA-256, and
    // 10010 holds the asset MD5.
    public final HashMap<Integer, String> digests = new HashMap<>();

    static {
        initStrings();
    }

    @SuppressLint({"CatchGeneralException"})
    public ApkDigestCache(Context context, AdType adType, @Nullable String adId) {
        try {
            computeApkDigests(context);
            // The package digests are computed first, so a failure there also skips the asset
            // digest.
            if (adType.getId() == AdType.DEFAULT.getId()) {
                computeAssetDigest(context, adId);
            }
        } catch (Throwable t) {
            AdLogger.logError(t);
        }
    }

    public static ApkDigestCache getInstance(Context c, AdType adType, @Nullable String adId) {
        if (instance == null) {
            instance = new ApkDigestCache(c, adType, adId);
        }

        return instance;
    }

    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x38);
        }
        return new String(bytes);
    }

    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        // Each byte is formatted separately with a decoded pattern and appended in order, so an
        // empty array yields an empty string.
        for (byte b : in) {
            builder.append(String.format(decode(0, 4, 70), b));
        }
        return builder.toString();
    }

    public static void initStrings() {
        encodedStrings = new byte[]{91, 78, 76, 6};
    }

    private void computeApkDigests(Context c) throws Exception {
        PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        File apk = new File(packageInfo.applicationInfo.publicSourceDir);
        InputStream in = new BufferedInputStream(new FileInputStream(apk), 1024);

        try {
            MessageDigest md5MessageDigest = MessageDigest.getInstance(HashAlgorithm.MD5.getAlgorithmName());
            MessageDigest shaMessageDigest = MessageDigest.getInstance(HashAlgorithm.SHA1.getAlgorithmName());
            MessageDigest sha256MessageDigest = MessageDigest.getInstance(HashAlgorithm.SHA256.getAlgorithmName());
            byte[] buffer = new byte[1024];
            int bytesReadCount;

            // Streams the file in 1 KB chunks and feeds each chunk to all three digests, so the
            // file is read only once. A read returning 0 updates nothing, and -1 ends the loop.
            do {
                bytesReadCount = in.read(buffer);
                if (bytesReadCount > 0) {
                    md5MessageDigest.update(buffer, 0, bytesReadCount);
                    shaMessageDigest.update(buffer, 0, bytesReadCount);
                    sha256MessageDigest.update(buffer, 0, bytesReadCount);
                }
            } while (bytesReadCount != -1);

            digests.put(10003, bytesToHex(md5MessageDigest.digest()));
            digests.put(10004, bytesToHex(shaMessageDigest.digest()));
            digests.put(10005, bytesToHex(sha256MessageDigest.digest()));
        } finally {
            // Closing in finally releases the file even when an algorithm lookup or a read throws.
            in.close();
        }
    }

    private void computeAssetDigest(Context c, @Nullable String adId) throws Throwable {
        // A null or empty asset name stores no 10010 entry, so getDigest returns null for that
        // code.
        if (adId == null || adId.isEmpty()) {
            return;
        }

        try (InputStream in = new BufferedInputStream(c.getAssets().open(adId), 1024)) {
            MessageDigest md5MessageDigest = MessageDigest.getInstance(HashAlgorithm.MD5.getAlgorithmName());
            byte[] buffer = new byte[1024];
            int bytesReadCount;

            do {
                bytesReadCount = in.read(buffer);
                if (bytesReadCount > 0) {
                    md5MessageDigest.update(buffer, 0, bytesReadCount);
                }
            } while (bytesReadCount != -1);

            this.digests.put(10010, bytesToHex(md5MessageDigest.digest()));
        }
    }

    @Nullable
    public final String getDigest(int type) {
        // Returns null for any code not stored, for example 10010 when the ad type was not the
        // default; otherwise it returns the stored string.
        if (digests.get(type) == null) {
            return null;
        }

        return digests.get(type);
    }
}
