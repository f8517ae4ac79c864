/*
 * Opens a tracked url for an ad. execute reads the url from one query parameter of the action uri
 * and passes it to UriIntentLauncher.handleClick. run calls execute only when shouldExecute is
 * set, then reports the result with the extras.
 */
package com.facebook.ads.redexgen.util;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Map;

public final class UrlTrackingAction extends AbstractAction {
    public static byte[] stringBytes;

    public static final String TAG;

    public final Uri uri;
    public final Map<String, String> extras;

    static {
        initStringBytes();
        TAG = UrlTrackingAction.class.getSimpleName();
    }

    public UrlTrackingAction(
            AdContext adContext,
            AdSession2 adSession,
            String adUri,
            Uri uri,
            Map<String, String> extras,
            ActionCallback actionCallback,
            final boolean shouldIncludeMetadataOnOpenCallback) {
        super(
                adContext,
                adSession,
                adUri,
                actionCallback,
                shouldIncludeMetadataOnOpenCallback);
        this.uri = uri;
        this.extras = extras;
    }

    /**
     * Unlike the XOR variants, this subtracts key plus 33 from each byte, and the byte cast wraps
     * any result outside -128..127.
     */
    public static String decryptString(int offset, int length, int key) {
        final byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] - key - 33);
        }
        return new String(bytes);
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{107, -122, -114, -111, -118, -119, 69, -103, -108, 69, -108, -107, -118, -109, 69, -111, -114,
                -109, -112, 69, -102, -105, -111, 95, 69, -100, -103, -98, -101};
    }

    @Override
    @Nullable
    public ActionResult execute() {
        // Stays null on success; any exception while reading, parsing or launching the url turns
        // it into ERROR.
        ActionResult actionResult = null;
        try {
            final UriIntentLauncher uriIntentLauncher = new UriIntentLauncher();
            final String trackedUrlString = this.uri.getQueryParameter(
                    decryptString(25, 4, 15));
            final Uri trackedUri = Uri.parse(trackedUrlString);
            UriIntentLauncher.handleClick(uriIntentLauncher, this.context, trackedUri, super.adUri);
        } catch (Exception e) {
            final String message = decryptString(0, 25, 4) + uri.toString();
            actionResult = ActionResult.ERROR;
        }
        return actionResult;
    }

    @Override
    public void run() {
        ActionResult actionResult = null;
        final int readyState = super.shouldExecute ? 1 : 0;
        switch (readyState) {
            case 0:
                break;
            case 1:
                actionResult = execute();
                break;
        }
        // Called whether or not execute ran, so a skipped action reports a null result.
        super.reportResult(extras, actionResult);
    }

}
