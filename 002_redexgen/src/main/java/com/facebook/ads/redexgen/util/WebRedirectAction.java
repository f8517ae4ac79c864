/*
 * Carries a web-redirect action. getTargetUri reads the target from one query parameter of the
 * action uri, and run only reports a null result with the extras, without opening anything itself.
 */
package com.facebook.ads.redexgen.util;

import android.net.Uri;

import java.util.Arrays;
import java.util.Map;

/**
 * Action for a web redirect; the target uri is read from the action uri's query.
 */
public final class WebRedirectAction extends AbstractAction {
    public static byte[] stringBytes;

    public final Uri uri;
    /**
     * Not final, unlike the uri, so it can be reassigned after construction.
     */
    public Map<String, String> extras;

    static {
        initStringBytes();
    }

    public WebRedirectAction(
            AdContext adContext,
            AdSession2 adSession,
            String adUri,
            Uri uri,
            Map<String, String> extras) {
        super(
                adContext,
                adSession,
                adUri,
                // Web redirects are always permitted.
                null,
                true);
        this.uri = uri;
        this.extras = extras;
    }

    public static String decryptString(int offset, int length, int key) {
        final byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x20);
        }
        return new String(bytes);
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{1, 4, 3, 6};
    }

    /**
     * The raw parameter goes straight to Uri.parse, so a missing parameter reaches it as null
     * rather than being replaced by a default.
     */
    public Uri getTargetUri() {
        final String targetUrl = uri.getQueryParameter(decryptString(0, 4, 77));
        return Uri.parse(targetUrl);
    }

    @Override
    public void run() {
        reportResult(extras, /* actionResult */ null);
    }

}
