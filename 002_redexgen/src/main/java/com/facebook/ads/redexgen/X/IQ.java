/*
 * Runs one ad load from request to listener callback. A0U clears any earlier request and stamps
 * the start time. With no connectivity it fails at once; otherwise it either sends an IG payload
 * through A0S or runs an II task on the shared pool A0B. A0R parses the response body with the IR
 * singleton, runs tracking side effects when a tracking queue exists, and routes success or error
 * through K7.A00. A0P and A0I notify the optional listener A02 and then clear the in-flight
 * request A03 through A0T. The public static accessors take the controller and read or replace its
 * fields.
 */
package com.facebook.ads.redexgen.X;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;
import com.facebook.ads.internal.protocol.AdErrorType;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class IQ {

    /**
     * Passed to Executors.newCachedThreadPool, so KH serves as the ThreadFactory for every thread
     * in A0B.
     */
    public static final KH A0A;
    /**
     * Shared by every controller: it runs the II and IJ load tasks and is handed to KW.A01 along
     * with the tracking queue.
     */
    public static final Executor A0B;
    /**
     * Computed once per controller from IW.A00, so a later change to the URL prefix setting does
     * not affect an existing controller.
     */
    public final String A08;
    public final IR A07;
    /**
     * Optional listener set by A0V. A0I and A0P skip notification while it is null.
     */
    public _34 A02;
    /**
     * In-flight request. A0T releases it and sets it to null; A05 lets other classes install one.
     */
    public Iy A03;
    public final Ec A06;
    /**
     * Passed as the last argument to IR.A06, which hands it on to Gx.A06 for each signal. It may
     * stay null.
     */
    @Nullable
    public String A04;
    /**
     * Load start time in milliseconds. It is -1 until A0U runs, and every K4.A01 call reads it.
     */
    public long A00 = -1L;
    /**
     * May be null; A0R reads one key from it only when the response succeeds with a tracking
     * queue.
     */
    public Map<String, String> A05;
    public IH A01;

    static {
        // The byte table must be filled before any A0A call reads it.
        A0G();
        A0A = new KH();
        A0B = Executors.newCachedThreadPool(A0A);
    }

    /**
     * The IR instance and the A08 string are fixed here; everything else is set per load.
     */
    public IQ(Ec context) {
        this.A06 = context;
        this.A07 = IR.A00();
        this.A08 = IW.A00();
    }

    // Static accessors for this instance's state.
    public static long A00(IQ controller) {
        return controller.A00;
    }

    public static Ec A01(IQ controller) {
        return controller.A06;
    }

    public static IH A02(IQ controller) {
        return controller.A01;
    }

    public static IR A03(IQ controller) {
        return controller.A07;
    }

    public static Iy A04(IQ controller) {
        return controller.A03;
    }

    /**
     * Stores the request and returns the same value, so a caller can assign and use it in one
     * expression.
     */
    public static Iy A05(IQ controller, Iy request) {
        controller.A03 = request;
        return request;
    }

    /**
     * Binds this controller and the given start time to a new IM. A07 exposes the call, and A08
     * does the same with IK.
     */
    private IL A06(long loadStartTime) {
        return new IM(this, loadStartTime);
    }

    public static IL A07(IQ controller, long loadStartTime) {
        return controller.A06(loadStartTime);
    }

    private Gz A08(long loadStartTimeMs) {
        return new IK(this, loadStartTimeMs);
    }

    public static Gz A09(IQ controller, long loadStartTimeMs) {
        return controller.A08(loadStartTimeMs);
    }

    // Decodes a slice of A09 with the given key.
    public static String A0A(int start, int length, int decryptionKey) {
        // Copies length bytes from start. copyOfRange throws if start is past the table end and
        // pads with zero bytes if the range runs over it.
        byte[] bytes = Arrays.copyOfRange(A09, start, start + length);
        for (int i = 0; i < bytes.length; ++i) {
            // Each byte is XORed with the key and then with 7. new String then decodes the bytes
            // with the platform default charset.
            bytes[i] ^= decryptionKey;
            bytes[i] ^= 7;
        }
        return new String(bytes);
    }

    public static String A0B(IQ controller) {
        return controller.A04;
    }

    public static String A0C(IQ controller) {
        return controller.A08;
    }

    public static Map A0D(IQ controller) {
        return controller.A05;
    }

    public static Map A0E(IQ controller, Map extraParams) {
        controller.A05 = extraParams;
        return extraParams;
    }

    private void A0F() {
        // Runs only from the no-connectivity branch of A0U, and it logs only when _7A.A0G accepts
        // the context.
        if (A06 != null && _7A.A0G(A06)) {

            Ke adLogError = new Ke(A0A(104, 5, 40));
            adLogError.A03(1);

            Kb.A06(A06, A0A(97, 7, 96), Kc.A1Q, adLogError);
        }
    }

    public static byte[] A09;

    public static void A0G() {
        A09 = new byte[]{88, 89, 112, 95, 90, 90, 126, 89, 89, 93, 91, 122, 53, 83, 124, 121, 121, 53, 112, 103,
                103, 122, 103, 53, 118, 122, 113, 112, 53, 78, 48, 102, 72, 53, 48, 102, 123, 65, 18, 96, 124, 8, 18,
                19, 28, 25, 21, 30, 4, 15, 2, 21, 1, 5, 21, 3, 4, 15, 25, 20, 84, 85, 58, 92, 83, 86, 86, 58, 104, 127,
                121, 127, 115, 108, 127, 126, 21, 52, 123, 53, 62, 47, 44, 52, 41, 48, 123, 56, 52, 53, 53, 62, 56, 47,
                50, 52, 53, 9, 2, 19, 16, 8, 21, 12, 110, 125, 127, 99, 97, 77, 79, 68, 79, 88, 67, 73, 78, 72, 24, 28,
                27, 28, 25, 25};
    }

    private void A0H(int errorCode, String errorMessage) {
        // The second I5 call formats the code and message with Locale.US, so the number is written
        // the same way on every device locale.
        I5.A05(A0A(0, 10, 49),
            A0A(60, 16, 29), A0A(116, 8, 125));
        I5.A04(A0A(0, 10, 49), String.format(Locale.US,
                A0A(10, 26, 18),
                errorCode,
                errorMessage));
    }

    private void A0I(Hr adError) {
        if (A02 != null) {
            A02.A6Y(adError);
        }
        // Runs even without a listener, so a failed load always releases the in-flight request.
        A0T();
    }

    private void A0J(final Hr adError) {
        // Hands an IO bound to this error to K7.A00 instead of calling A0I directly; A0K exposes
        // A0I for that path.
        K7.A00(new IO(this, adError));
    }

    public static void A0K(IQ controller, Hr adError) {
        controller.A0I(adError);
    }

    public static void A0L(IQ controller, Hr adError) {
        controller.A0J(adError);
    }

    public static void A0M(IQ controller, IU successResponse) {
        controller.A0P(successResponse);
    }

    public static void A0N(IQ controller, String url, long loadStartTime) {
        controller.A0S(url, loadStartTime);
    }

    public static void A0O(IQ controller, String responseBody, long loadStartTime) {
        controller.A0R(responseBody, loadStartTime);
    }

    private void A0P(IU adSuccessResponse) {
        if (A02 != null) {
            A02.A7Y(adSuccessResponse);
        }
        A0T();
    }

    private void A0Q(final IU adSuccessResponse) {
        // The listener notification is handed to K7.A00 before the optional loader call below.
        K7.A00(new IN(this, adSuccessResponse));
        if (Gc.A14(A06)) {
            _4q adLoader = GI.A01().A08();
            if (adLoader != null) {
                adLoader.A4A();
            }
        }
    }

    private void A0R(
        String responseBodyString,
        long loadStartTimeMs) {
        // Any exception in this block becomes a PARSER_FAILURE error, whether it comes from JSON
        // parsing or from the side effects that follow. This includes the JSONException that
        // IR.A06 lets through.
        try {
            IT response = A07.A06(
                    A06,
                    responseBodyString,
                    loadStartTimeMs,
                    A04);

            Fq trackingQueue = response.A00();

            // Receives the raw body for every parsed response, whatever its kind.
            A0.A05(A06.A00(), responseBodyString);

            // The tracking setup below runs only when the parsed response carries a tracking
            // queue.
            if (trackingQueue != null) {
                Gc.A0I(A06).A1P(trackingQueue.A08());
                DynamicLoaderFactory.makeLoader(A06).getInitApi().maybeAttachCrashListener(
                        A06);

                _43.A0O(
                        A06.A00(),
                        trackingQueue.A06());

                IG.A05(
                        trackingQueue.A05().A0B(),
                        A01);

                KW.A01(
                        A06,
                        A0B,
                        trackingQueue);
                // The log text is a decoded prefix followed by the Jc.A02 value; it is recorded
                // through Kb.A08 under Kc.A18.
                Ke adLogError = new Ke(A0A(36, 7, 53) + Jc.A02());
                adLogError.A04(1);
                adLogError.A07(false);
                Kb.A08(A06, A0A(109, 7, 45), Kc.A18, adLogError);
            }

            switch (response.A01()) {
                case A02:
                    IU successResponse = (IU) response;
                    if (trackingQueue != null) {
                        if (trackingQueue.A05().A0E()) {
                            IG.A07(responseBodyString, A01);
                        }

                        // A05 may be null, in which case there is no messenger id and no Ga client
                        // is started.
                        String messengerId = A05 != null
                                ? A05.get(A0A(43, 17, 87)) : null;

                        // Both the response value and the id from A05 must be non-empty before the
                        // client is built and A08 is called on it.
                        if (!TextUtils.isEmpty(response.A02()) && !TextUtils.isEmpty(
                                messengerId)) {
                            Ga messengerServiceClient =
                                    new Ga(
                                            A06,
                                            messengerId,
                                            response.A02());
                            messengerServiceClient.A08();
                        }
                    }

                    // The success report uses the value K4.A01 derives from the start time set in
                    // A0U.
                    A06.A08().A2k(K4.A01(A00));

                    A0Q(successResponse);
                    break;

                case A03:
                    IV adErrorResponse = (IV) response;
                    String errorMessage = adErrorResponse.A04();
                    // A server code that maps to no known type falls back to ERROR_MESSAGE.
                    AdErrorType errorType =
                            AdErrorType.adErrorTypeFromCode(
                                    adErrorResponse.A03(),
                                    AdErrorType.ERROR_MESSAGE);

                    A0H(
                            adErrorResponse.A03(),
                            errorMessage);

                    // Without a server message the raw response is reported instead.
                    if (errorMessage == null) {
                        errorMessage = responseBodyString;
                    }

                    A06.A08().A2j(
                            K4.A01(A00),
                            errorType.getErrorCode(),
                            errorMessage,
                            errorType.isPublicError());

                    // The listener sees the same type and message that were just reported through
                    // A2j.
                    A0J(Hr.A02(errorType, errorMessage));
                    break;

                default:
                    // Any response kind other than success or error is reported as
                    // UNKNOWN_RESPONSE, with the raw body as its message.
                    AdErrorType errType = AdErrorType.UNKNOWN_RESPONSE;

                    A06.A08().A2j(
                            K4.A01(A00),
                            errType.getErrorCode(),
                            responseBodyString,
                            errType.isPublicError());

                    A0J(Hr.A02(
                            errType,
                            responseBodyString));
                    break;
            }
        } catch (Exception jsonLoadFailed) {

            // getMessage can return null, and that null is passed on as the reported message.
            String errorMessage = jsonLoadFailed.getMessage();
            AdErrorType errType = AdErrorType.PARSER_FAILURE;

            A06.A08().A2j(
                    K4.A01(A00),
                    errType.getErrorCode(),
                    errorMessage,
                    errType.isPublicError());

            A0J(Hr.A02(
                    errType,
                    errorMessage));
        }
    }

    private void A0S(final String url, final long loadStartTime) {
        // The work runs on the shared pool, so this returns at once. A0U calls it with the IG.A02
        // payload and a start time of 0.
        A0B.execute(new IJ(this, url, loadStartTime));
    }

    public final void A0T() {
        // With no request in flight this does nothing, so repeated calls are harmless.
        if (A03 != null) {
            A03.A0N(1);
            A03.A0O(1);
            A03 = null;
        }
    }

    public final void A0U(IH adRequestParams) {
        // Any earlier request is released before A00 is overwritten, so two loads never share one
        // Iy.
        A0T();

        A00 = System.currentTimeMillis();

        // On this connectivity state the load fails without storing the parameters, so A01 keeps
        // the previous request's value.
        if (K1.A00(A06) ==
            K0.A07) {
            A0F();

            // Create error and log it in case of no network connectivity.
            AdErrorType errorType = AdErrorType.NETWORK_ERROR;
            String msg = A0A(76, 21, 92);
            A06.A08().A2j(
                K4.A01(A00),
                errorType.getErrorCode(),
                msg,
                errorType.isPublicError());

            // Notify ad load listener about error
            A0J(new Hr(errorType, msg));
            return;
        }

        this.A01 = adRequestParams;

        Fm.A0B(A06);

        // For these parameters the request is not built here: IG.A02 supplies a ready payload, or
        // the load fails.
        if (IG.A08(adRequestParams)) {
            String signalsJson = IG.A02(adRequestParams);

            // A non-null payload goes straight to A0S with a start time of 0 instead of the time
            // just recorded.
            if (signalsJson != null) {
                A0S(signalsJson, 0);
                return;
            }

            // A null payload is reported as LOAD_TOO_FREQUENTLY; the Hr gets a null message while
            // A2j gets the type's default message.
            AdErrorType errorType = AdErrorType.LOAD_TOO_FREQUENTLY;
            A06.A08().A2j(
                    K4.A01(A00),
                    errorType.getErrorCode(),
                    errorType.getDefaultErrorMessage(),
                    errorType.isPublicError());
            A0J(Hr.A02(errorType, null));
        } else {
            // The II task gets the parameters and runs on the shared pool.
            A0B.execute(new II(this, adRequestParams));
        }
    }

    public final void A0V(_34 adLoadListener) {
        // Null is accepted, because every notification checks the listener first.
        this.A02 = adLoadListener;
    }
}
