/*
 * Turns ad error details, ad event fields or URL event parameters into a JSON payload and submits
 * it as a log entry through context.A06().A5X under one shared tag. A04, A03 and A02 first pass
 * the sampling gate A06, which decides for each call whether this device logs at all. A05 does no
 * sampling of its own, so A03 forwards to it only after its own check. Each builder catches any
 * Throwable raised while building or submitting and hands it to context.A06().A3C, so it never
 * reaches the caller. All keys and messages come from A00, which reads the byte table A08 filled
 * by the static initializer.
 */
package com.facebook.ads.redexgen.X;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import java.util.Arrays;

import org.json.JSONObject;

public final class EY {
    public static final String A09 = EY.class.getSimpleName();

    /**
     * Level codes copied from Kc when the class loads. A04 logs success with A05 and failure with
     * A06, and A05 compares its eventType with A03 and A01 to pick the message.
     */
    public static int A05 = Kc.A0c;
    public static int A06 = Kc.A0g;
    public static int A02 = Kc.A0Z;
    public static int A01 = Kc.A0Y;
    public static int A03 = Kc.A0a;
    public static int A00 = Kc.A0W;
    public static int A04 = Kc.A0b;
    public static int A07 = Kc.A0h;

    @SuppressLint("CatchGeneralException")
    public static void A04(Eb context, EX errorInfo, boolean success) {
        // Checked before any payload work, so a device that is not sampled builds no JSON.
        if (!A06(context)) {
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put(A00(156, 14, 68), errorInfo.A00);
            payload.put(A00(91, 13, 66), errorInfo.A03);
            payload.put(A00(32, 16, 22), errorInfo.A02);
            payload.put(A00(78, 13, 76), errorInfo.A01);

            // The instance id from errorInfo.A04 is added only when Gc.A12 returns true for this
            // context; the other four fields are always written.
            if (Gc.A12(context)) {
                payload.put(A00(19, 3, 57), errorInfo.A04);
            }

            // The message and the level passed to A5X both follow the success flag, so a failure
            // is logged at level A06 rather than A05.
            final String log_message = success ? A00(22, 10, 56) : A00(104, 11, 48);
            final int log_type = success ? A05 : A06;

            final Ke adLogError = new Ke(log_message);
            adLogError.A05(payload);
            adLogError.A03(1);
            // Every method here uses the same tag built from A00(14, 5, 66), so entries differ
            // only by level, message and payload.
            context.A06().A5X(A00(14, 5, 66), log_type, adLogError);
        } catch (Throwable throwable) {
            context.A06().A3C(throwable);
        }
    }

    /**
     * Forwards adEventData's A05, A06 and A07 as placement, request and instance ids, with a fixed
     * trigger string and a null screen region, so entries logged this way never carry the screen
     * region key.
     */
    public static void A03(Eb context, ES adEventData, final String
            sessionTime, final int eventType, @Nullable final String eventCode, @Nullable final
    Integer durationInMillis, @Nullable final Long elapsedTimeInMillis) {
        if (!A06(context)) {
            return;
        }

        A05(
                context,
                adEventData.A05,
                adEventData.A06,
                adEventData.A07,
                A00(0, 5, 73),
                sessionTime,
                eventType,
                eventCode,
                durationInMillis,
                elapsedTimeInMillis,
                null);
    }

    /**
     * Builds and submits an event entry without any sampling check, so a caller that reaches it
     * directly logs on every device. Each nullable argument adds its key only when non-null, and
     * numbers are stored as decimal strings through String.valueOf; for example, a duration of 250
     * is stored as "250".
     */
    @SuppressLint("CatchGeneralException")
    public static void A05(
            final Eb context,
            final String placementId,
            final String requestUid,
            final String adInstanceId,
            final String trigger,
            final String sessionTime,
            final int eventType,
            @Nullable final String eventCode,
            @Nullable final Integer durationInMillis,
            @Nullable final Long elapsedTimeInMillis,
            @Nullable final Integer screenRegion) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(A00(156, 14, 68), placementId);
            payload.put(A00(91, 13, 66), requestUid);
            payload.put(A00(32, 16, 22), trigger);
            if (eventCode != null) {
                payload.put(A00(189, 14, 90), eventCode);
            }
            if (durationInMillis != null) {
                payload.put(
                        A00(115, 22, 85),
                        String.valueOf(durationInMillis));
            }
            if (elapsedTimeInMillis != null) {
                payload.put(A00(5, 9, 5), String.valueOf(elapsedTimeInMillis));
            }
            if (screenRegion != null) {
                payload.put(A00(48, 7, 10), String.valueOf(screenRegion));
            }
            payload.put(A00(78, 13, 76), sessionTime);

            if (Gc.A12(context)) {
                payload.put(A00(19, 3, 57), adInstanceId);
            }

            // The default message is replaced when eventType equals A03, or otherwise A01. These
            // are mutable fields, so if both hold the same value the A03 branch wins.
            String log_message = A00(137, 19, 47);
            if (eventType == A03) {
                log_message = A00(55, 23, 78);
            } else if (eventType == A01) {
                log_message = A00(170, 19, 8);
            }

            final Ke adLogError = new Ke(log_message);
            adLogError.A05(payload);
            adLogError.A03(1);
            // eventType is also the level handed to A5X, so it decides how the entry is classified
            // as well as which message it carries.
            context.A06().A5X(A00(14, 5, 66), eventType, adLogError);
        } catch (Throwable throwable) {
            context.A06().A3C(throwable);
        }
    }

    @SuppressLint("CatchGeneralException")
    public static void A02(
            Eb context,
            EP urlEventParams,
            int logLevel,
            String logMessage,
            long startTime) {
        if (!A06(context)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(A00(156, 14, 68), urlEventParams.A00);
            jsonObject.put(A00(91, 13, 66), urlEventParams.A01);

            // A startTime of zero or less means no start was recorded, and the duration key is
            // left out. Otherwise a start 1500 ms ago gives eventDuration 1500, which K4.A06
            // converts into the stored value.
            if (startTime > 0) {
                long eventDuration = System.currentTimeMillis() - startTime;
                jsonObject.put(
                        A00(5, 9, 5),
                        K4.A06(eventDuration));
            }

            final Ke adLogError = new Ke(logMessage);
            adLogError.A05(jsonObject);
            adLogError.A03(1);
            context.A06().A5X(A00(14, 5, 66), logLevel, adLogError);
        } catch (Throwable throwable) {
            context.A06().A3C(throwable);
        }
    }

    /**
     * The factor is 1 when context.A03().A5A() is true and Gd.A06(context) otherwise. A positive
     * factor N rejects the call when context.A04().A00() exceeds 1/N: with N = 4 the threshold is
     * 0.25, so a value of 0.3 is rejected and 0.1 logs. A negative factor skips that comparison
     * and returns true.
     */
    public static boolean A06(final Eb context) {
        // A factor of 1 logs on every device; 0 disables logging.
        int samplingFactor = context.A03().A5A() ? 1 : Gd.A06(context);
        if (samplingFactor == 0) {
            return false;
        }

        /// Should the local device be sampled?
        if (samplingFactor > 0 && context.A04().A00() > 1.0 / samplingFactor) {
            return false;
        }

        return true;
    }

    //region Decryption
    public static byte[] A08;

    static {
        // Fills A08 when the class loads, so the table is in place before any A00 call.
        A01();
    }

    public static void A01() {
        A08 = new byte[]{
                -36,
                -32, -44, -38, -40,
                -101, -98,
                -112, -109, -114, -93, -104, -100,
                -108,
                -49, -51, -49, -44, -47, -40, -43, -49,
                -91, -61, -59,
                -54, -57, -126,
                -54, -53, -42,
                -112,
                -95, -92,
                -97, -93,
                -78,
                -91, -95,
                -76, -87, -74, -91, -97, -76, -71, -80,
                -91,
                -107, -88, -88,
                -103, -95, -92, -88,
                -69, -39,
                -37,
                -32, -35,
                -104,
                -36, -25,
                -17, -26, -28, -25,
                -39, -36,
                -104,
                -34, -39,
                -31, -28,
                -19, -22,
                -35,
                -90,
                -39,
                -41, -39, -34, -37, -43, -39, -27, -28, -22, -37, -18, -22,
                -51, -48, -53,
                -34, -47, -35, -31, -47, -33, -32,
                -53, -43, -48, -99,
                -69, -67, -62, -65, 122, -57, -61,
                -51, -51,
                -120, -32, -29, -34, -30,
                -15, -28, -32,
                -13, -24,
                -11, -28, -34,
                -14,
                -24,
                -7, -28, -34,
                -31,-8, -13, -28,
                -14, -100, -70, -68, -63, -66,
                121, -67, -62, -52, -60, 121,
                -52, -50,
                -68, -68, -66,
                -52, -52,
                -121, -49, -46, -51, -44, -35,
                -32, -37, -49, -30, -51, -30, -25, -34, -45,
                117, -109, -107, -102, -105, 82, -106, -101, -91, -99, 82,
                -104, -109, -101,
                -98, -89, -92, -105, 96, -22, -27, -19,
                -16, -7, -10,
                -23, -29, -10, -23, -27, -9, -13, -14,
        };
    }

    /**
     * Copies length bytes of A08 from start and subtracts key plus 42 from each byte, wrapping
     * within byte range. It then decodes the result with the platform default charset, building a
     * new String on every call.
     */
    public static String A00(int start, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A08, start, start + length);
        for (int len = 0; len < bytes.length; len++) {
            bytes[len] = (byte) (bytes[len] - key - 42);
        }
        return new String(bytes);
    }

    //endregion
}
