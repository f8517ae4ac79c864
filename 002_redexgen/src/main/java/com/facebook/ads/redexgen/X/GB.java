/*
 * Collects device and app signals into one JSON string through A05. The signals are a boolean from
 * a chain of Build field checks, the installed package file size, the raw time zone offset, a JF
 * value, the debuggable flag, and two fields read by reflection from a class named after the host
 * package. Every value is stored as a string. Failures fall back to a fixed decoded string or to
 * -1 instead of throwing, so A05 always returns a JSON object.
 */
package com.facebook.ads.redexgen.X;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.internal.api.BuildConfigApi;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class GB {
    public static byte[] A00;
    public static final String A01;
    public static final AtomicBoolean A02;

    /**
     * Copies a slice of A00 and subtracts i3 and then 126 from each byte; the byte cast lets
     * results wrap around.
     */
    public static String A02(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A00, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] - i3) - 126);
        }
        return new String(copyOfRange);
    }

    static {
        A06();
        // Used only as the log tag in A07.
        A01 = GB.class.getSimpleName();
        // Starts false and guards the first failure report in A01, so at most one report is sent
        // per process.
        A02 = new AtomicBoolean();
    }

    public static void A06() {
        A00 = new byte[]{49, 93, 99, 90, 82, 14, 92, 93, 98, 14, 79, 82, 82, 14, 94, 79, 96, 79, 91, 83, 98, 83, 96, 40,
                77, 78, 75, 94, 80, 72, 95, 74, 85, 94, 78, 99, 107, 107, 99, 104, 97, 91, 111, 96, 103, 51, 70, 58, 61,
                53, 48, 69, 74, 65, 54, 54, 47, 44, 47, 48, 56, 47, -13, 17, 26, 37, 25, 27, 32, 21, 27, 26, 75, 85, 65,
                71, 79, 87, 57, 72, 67, 55, 75, 65, 82, 61, -21, -6, -6, -23, -3, -2, -21, -4, -2, -17, -18, -23, -4,
                -17, -21, -3, -7, -8, 36, 55, 43, 46, 38, 65, 54, 59, 50, 39, -1, -3, 6, -3, 10, 1, -5, 47, 87, 95, 86,
                75, 94, 89, 92, -21, -52, -34, 95, 105, 85, 90, 91, 88, 107, 93, 93, 87, 88, 98, 91, -64, -44, 7, -5,
                -2, -10, -43, 1, 0, -8, -5, -7, -14, -25, -21, -29, -8, -19, -20, -29, -35, -19, -28, -28, -15, -29,
                -14, 59, 60, 57, 76, 62, 4, 49, 39, 53, 50, 44, 39, -29, 22, 7, 14, -29, 37, 56, 44, 47, 55, -29, 41,
                50, 53, -29, 59, -5, -7};
    }

    /**
     * Appends an encoded suffix to the package name to get the class. get(null) reads a static
     * field. Any failure, such as a missing class or field or a non-String value, returns the
     * fallback from A02(129, 3, 31).
     */
    public static String A03(Context context) {
        String str;
        try {
            str = (String) Class.forName(context.getPackageName() + A02(145, 12, 20)).getDeclaredField(A02(104, 10, 100)).get(null);
        } catch (Exception unused) {
            str = A02(129, 3, 31);
        }
        return str;
    }

    /**
     * Reads a static boolean from the same class as A03, giving "true" or "false", or the same
     * fallback string on any failure.
     */
    public static String A04(Context context) {
        String str;
        try {
            str = String.valueOf(Class.forName(context.getPackageName() + A02(145, 12, 20)).getDeclaredField(A02(172, 5, 121)).getBoolean(null));
        } catch (Exception unused) {
            str = A02(129, 3, 31);
        }
        return str;
    }

    /**
     * Returns the size in bytes of the file at publicSourceDir. File.length gives 0 for a missing
     * file rather than throwing, so -1 comes only from exceptions such as an unknown package name.
     */
    public static long A01(Eb appContext) {
        long j;
        try {
            j = new File(appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0).publicSourceDir).length();
        } catch (Exception e) {
            if (A02.compareAndSet(false, true)) {
                Kb.A06(appContext, A02(114, 7, 26), Kc.A0t, new Ke(e));
            }
            j = -1;
        }
        return j;
    }

    /**
     * Raw offset in milliseconds, without daylight saving; for example, a zone at UTC+2 gives
     * 7200000.
     */
    public static int A00() {
        return TimeZone.getDefault().getRawOffset();
    }

    /**
     * A state machine over Build fields. A match in any state goes to 10, which sets the result to
     * true. Otherwise the checks run in order from 2 to 9, and 9 failing goes to 12, which returns
     * false. A BRAND prefix match alone is not enough: state 8 also needs DEVICE to match, or else
     * it falls through to the PRODUCT test in 9.
     */
    public static boolean A08() {
        int i;
        if (!Build.FINGERPRINT.contains(A02(114, 7, 26))) {
            i = 2;
        } else {
            i = 10;
        }
        boolean z = false;
        while (true) {
            switch (i) {
                case 2:
                    if (Build.FINGERPRINT.startsWith(A02(55, 7, 67))) {
                        i = 10;
                    } else {
                        i = 3;
                    }
                    continue;
                case 3:
                    if (Build.MODEL.contains(A02(35, 10, 126))) {
                        i = 10;
                    } else {
                        i = 4;
                    }
                    continue;
                case 4:
                    if (Build.MODEL.contains(A02(121, 8, 108))) {
                        i = 10;
                    } else {
                        i = 5;
                    }
                    continue;
                case 5:
                    if (Build.MODEL.contains(A02(177, 25, 69))) {
                        i = 10;
                    } else {
                        i = 6;
                    }
                    continue;
                case 6:
                    if (Build.MANUFACTURER.contains(A02(62, 10, 46))) {
                        i = 10;
                    } else {
                        i = 7;
                    }
                    continue;
                case 7:
                    if (Build.BRAND.startsWith(A02(114, 7, 26))) {
                        i = 8;
                    } else {
                        i = 9;
                    }
                    continue;
                case 8:
                    if (!Build.DEVICE.startsWith(A02(114, 7, 26))) {
                        i = 9;
                    } else {
                        i = 10;
                    }
                    continue;
                case 9:
                    if (A02(35, 10, 126).equals(Build.PRODUCT)) {
                        i = 10;
                    } else {
                        i = 12;
                    }
                    continue;
                case 10:
                    z = true;
                    i = 11;
                    continue;
                case 11:
                    return z;
                case 12:
                    z = false;
                    i = 11;
                    continue;
            }
        }
    }

    public static boolean A09(Context context) {
        // 2 is ApplicationInfo.FLAG_DEBUGGABLE
        return (context.getApplicationInfo().flags & 2) != 0;
    }

    /**
     * A JSONException is logged only in debug builds. Otherwise it is swallowed, and that key is
     * simply missing from the output.
     */
    public static void A07(JSONObject jSONObject, String str, String str2) {
        try {
            jSONObject.put(str, str2);
        } catch (JSONException e) {
            if (BuildConfigApi.isDebug()) {
                Log.e(A01, A02(0, 24, 112), e);
            }
        }
    }

    /**
     * The keys are written in a fixed order. A later put with the same key would overwrite an
     * earlier one.
     */
    public static String A05(Eb appContext) {
        JSONObject jSONObject = new JSONObject();
        // Booleans and numbers are stored as their string forms, so readers get "true" rather than
        // a JSON boolean.
        A07(jSONObject, A02(72, 6, 100), String.valueOf(A08()));
        A07(jSONObject, A02(78, 8, 90), String.valueOf(A01(appContext)));
        A07(jSONObject, A02(157, 15, 0), String.valueOf(A00()));
        A07(jSONObject, A02(86, 18, 12), String.valueOf(JF.A01(appContext)));
        A07(jSONObject, A02(132, 13, 120), String.valueOf(A09(appContext)));
        // A04 and A03 already return strings, which may be the fallback value instead of a field
        // value.
        A07(jSONObject, A02(24, 11, 107), A04(appContext));
        A07(jSONObject, A02(45, 10, 83), A03(appContext));
        return jSONObject.toString();
    }
}
