/*
 * Gathers facts about the running app and device, each as a string or int, with a fallback value
 * instead of an exception. Every package query goes through A06(), which resolves the package name
 * from a PendingIntent. The version, label and installer lookups then ask the context's
 * PackageManager about that name. When a lookup fails, the error is wrapped in Ke with Kc.A0y and
 * passed to the reporter from A00.A06(), and the method returns its fallback. Constant strings
 * come from A00(), which needs the static block to fill A01 first.
 */
package com.facebook.ads.redexgen.X;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;

public final class Fn {
    public static byte[] A01;
    public static final String A02;
    public final Eb A00;

    // Decodes a slice of the encoded string table
    public static String A00(int offset, int length, int key) {
        // Copies the slice so the shared table stays unchanged; an offset plus length past the
        // table end throws. Each byte is XORed with the key and then with 1, and the result is
        // read in the platform's default charset.
        byte[] bytes = Arrays.copyOfRange(A01, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) ((bytes[index] ^ key) ^ 1);
        }
        return new String(bytes);
    }

    public static void A01() {
        A01 = new byte[]{0, 24, 31, 30, 21, 70, 73, 67, 85, 72, 78, 67, 9, 87, 66, 85, 74, 78, 84, 84, 78, 72, 73, 9, 101, 110, 105, 99, 120, 102, 100, 100, 98, 116, 116, 110, 101, 110, 107, 110, 115, 126, 120, 116, 98, 117, 113, 110, 100, 98, 27, 25, 18, 25, 14, 21, 31};
    }

    static {
        // The table must be filled before any decode runs, and A02 reads the OS release string
        // once per class load.
        A01();
        A02 = Build.VERSION.RELEASE;
    }

    public Fn(Eb context) {
        this.A00 = context;
    }

    public final int A02() {
        return JS.A01(this.A00);
    }

    @SuppressLint({"CatchGeneralException"})
    public final int A03() {
        int versionCode = 0;
        try {
            // Resolves the package through A06() on each call; if anything throws, versionCode
            // stays 0 and 0 is returned.
            versionCode = this.A00.getPackageManager().getPackageInfo(A06(), 0).versionCode;
        } catch (Throwable catchAll) {
            this.A00.A06().A5W(A00(50, 7, 125), Kc.A0y, new Ke(catchAll));
        }
        return versionCode;
    }

    @SuppressLint({"CatchGeneralException"})
    public final String A04() {
        String appName;
        try {
            // Makes two PackageManager calls: application info for the package, then its label. A
            // null or zero-length label leads to the same fallback as an exception.
            CharSequence value = this.A00.getPackageManager().getApplicationLabel(this.A00.getPackageManager().getApplicationInfo(A06(), 0));
            if (value != null && value.length() > 0) {
                appName = value.toString();
            } else {
                appName = A00(5, 0, 59);
            }
            return appName;
        } catch (Throwable catchAll) {
            this.A00.A06().A5W(A00(50, 7, 125), Kc.A0y, new Ke(catchAll));
            return A00(5, 0, 59);
        }
    }

    @SuppressLint({"CatchGeneralException"})
    public final String A05() {
        try {
            String value = this.A00.getPackageManager().getPackageInfo(A06(), 0).versionName;
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Throwable catchAll) {
            // Unlike A03() and A04(), a failure here is reported through A5l rather than A5W. A
            // null or empty name and an exception both end at the fallback below.
            this.A00.A06().A5l(A00(50, 7, 125), Kc.A0y, new Ke(catchAll));
        }
        return A00(5, 0, 59);
    }

    // Resolves this app's package through an empty PendingIntent
    public final String A06() {
        String value;
        // Each call builds a PendingIntent with request code 0, immutable on API 23 and later. API 17 and later read
        // the creator package; older releases read the target package.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.A00, 0, new Intent(), Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        if (pendingIntent != null) {
            if (Build.VERSION.SDK_INT >= 17) {
                value = pendingIntent.getCreatorPackage();
            } else {
                value = pendingIntent.getTargetPackage();
            }
        } else {
            value = A00(5, 0, 59);
        }
        return value;
    }

    public final String A07() {
        String operatorName;
        // The system service name is decoded from the table. A missing manager, a null operator
        // name or an empty one all yield the fallback.
        TelephonyManager telephonyManager = (TelephonyManager) this.A00.getSystemService(A00(0, 5, 113));
        if (!(telephonyManager == null || (operatorName = telephonyManager.getNetworkOperatorName()) == null || operatorName.length() <= 0)) {
            return operatorName;
        }
        return A00(5, 0, 59);
    }

    public final String A08() {
        return Build.MANUFACTURER == null || Build.MANUFACTURER.length() <= 0 ? A00(5, 0, 59) : Build.MANUFACTURER;
    }

    public final String A09() {
        return Build.MODEL == null || Build.MODEL.length() <= 0 ? A00(5, 0, 59) : Build.MODEL;
    }

    @SuppressLint({"CatchGeneralException"})
    public final String A0A() {
        String str = null;
        try {
            String packageName = A06();
            if (packageName != null && packageName.length() >= 0) {
                // Asks PackageManager which installer recorded this package; a null or empty
                // answer leaves str null, so the fallback is returned.
                String installerPackageName = this.A00.getPackageManager().getInstallerPackageName(packageName);
                if (installerPackageName != null && installerPackageName.length() > 0) {
                    str = installerPackageName;
                }
            }
        } catch (Throwable catchAll) {
            this.A00.A06().A5l(A00(50, 7, 125), Kc.A0y, new Ke(catchAll));
        }
        if (str == null) {
            return A00(5, 0, 59);
        }
        return str;
    }

    public final boolean A0B() {
        // Compares the result with 0, the value of PackageManager.PERMISSION_GRANTED, for a
        // permission name decoded from the table; the check covers the calling process or this app
        // itself.
        return this.A00.checkCallingOrSelfPermission(A00(5, 45, 38)) == 0;
    }
}
