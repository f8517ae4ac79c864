/*
 * Sends a clicked URI to one of three places: a preferred package, the SDK's own ad activity, or
 * whatever external activity resolves the intent. handleClick is the entry point. It tries the
 * preferred package first for one particular scheme, or for a supported scheme whose host equals a
 * constant, and falls back when PackageUnavailableException is thrown. openUri picks the ad
 * activity only for a supported scheme when SettingsStore enables it. External intents come from
 * buildUriIntent, which buildExternalIntent extends with a category, the new-task flag and two
 * extras. Every literal string is decoded from one byte table.
 */
package com.facebook.ads.redexgen.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.util.Log;

import com.facebook.ads.internal.util.activity.AdActivityIntent;

import java.util.Arrays;
import java.util.Iterator;

public final class UriIntentLauncher {
    // Opens the URI in the preferred package; throws if that package can't handle it.
    private final void launchWithPreferredPackage(AdContext adContext, Uri uri) throws PackageUnavailableException {
        // The availability check resolves a fixed probe URI rather than this uri, so it only shows
        // that the package has an activity for that probe.
        if (!isPreferredPackageAvailable(adContext)) {
            throw new PackageUnavailableException();
        }
        Intent intent = buildExternalIntent(adContext, uri);
        // Restricts resolution to that package only; startActivity is not wrapped, so its
        // exceptions reach the caller.
        intent.setPackage(decodeString(329, 19, 38));
        adContext.startActivity(intent);
    }

    private void startExternalActivity(AdContext adContext, Uri uri) {
        adContext.startActivity(buildExternalIntent(adContext, uri));
    }

    // Base intent for the URI, with no explicit component or selector.
    private Intent buildUriIntent(Uri uri) {
        Intent intent = new Intent(decodeString(258, 26, 63), uri);
        // Clears component and selector so that only action, data and categories decide
        // resolution; setSelector exists from API 15, hence the version check.
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= 15)
            intent.setSelector(null);

        return intent;
    }

    // Checks the URI's scheme against two accepted schemes; the first one only counts
    // when cleartext traffic is permitted for the host.
    public static boolean hasSupportedScheme(final Uri uri) {
        boolean cleartextPermitted = true;
        // On API 24 and above, cleartext counts as refused only when both the global and the
        // host-specific policy refuse it; below 24 it is always treated as allowed.
        if (Build.VERSION.SDK_INT >= 24)
            if (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.getHost()))
                cleartextPermitted = false;

        String scheme=uri.getScheme();
        // Both comparisons ignore case and return false for a null scheme; the second scheme is
        // accepted whatever the cleartext policy says.
        return (cleartextPermitted && decodeString(157, 4, 7).equalsIgnoreCase(scheme))
                || decodeString(137, 5, 78).equalsIgnoreCase(scheme);
    }

    // Opens the URI in the SDK's own ad activity.
    private void launchAdActivity(AdContext adContext, Uri uri, String str) {
        AdActivityIntent intent = AdActivityIntents.createActivityIntent(adContext);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed to start an activity from a non-activity
        // context.
        intent.addFlags(268435456);
        intent.putExtra(decodeString(129, 8, 67), ClickSource.DEFAULT);
        intent.putExtra(decodeString(248, 10, 9), uri.toString());
        intent.putExtra(decodeString(284, 11, 106), str);
        // Click time in epoch milliseconds, set just before launching.
        intent.putExtra(decodeString(0, 11, 10), System.currentTimeMillis());
        try {
            AdActivityIntents.startAdActivity(adContext, intent);
        } catch (ActivityNotFoundException e) {
            // The failure is logged through both loggers and not rethrown, so the click ends with
            // no activity opened.
            AdLogger3.log(adContext, decodeString(118, 11, 67), LogLevel.ERROR, new AdLogError(e));
            Log.e(decodeString(101, 17, 53), decodeString(11, 90, 38), e);
        }
    }

    /*
     * Uses the ad activity when the scheme is supported and the settings enable it,
     * otherwise hands the URI to an external activity.
     */
    private final void openUri(AdContext adContext, Uri uri, String str) {
        if (hasSupportedScheme(uri)) {
            if (SettingsStore.isAdActivityEnabled(adContext)) {
                launchAdActivity(adContext, uri, str);
            } else {
                startExternalActivity(adContext, uri);
            }
        } else {
            startExternalActivity(adContext, uri);
        }
    }

    // Whether one of the activities resolved for the probe URI belongs to the preferred package.
    private boolean isPreferredPackageAvailable(AdContext context) {
        boolean z = false;
        Uri uri = Uri.parse(decodeString(214, 34, 2));
        Intent intent = new Intent(decodeString(258, 26, 63), uri);
        // Uses flags 0 and stops at the first activity whose package matches; an empty result
        // gives false.
        Iterator it = context.getPackageManager().queryIntentActivities(intent, 0).iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (((ResolveInfo) it.next()).activityInfo.applicationInfo.packageName.equals(decodeString(329, 19, 38))) {
                z = true;
                break;
            }
        }
        return z;
    }

    private Intent buildExternalIntent(AdContext adContext, Uri uri) {
        Intent buildUriIntent = buildUriIntent(uri);
        buildUriIntent.addCategory(decodeString(161, 33, 5));
        buildUriIntent.addFlags(268435456);
        // Passes the caller's own package name plus a boolean extra set to false.
        buildUriIntent.putExtra(decodeString(295, 34, 46), adContext.getPackageName());
        buildUriIntent.putExtra(decodeString(200, 14, 112), false);
        return buildUriIntent;
    }

    public static void handleClick(
            final UriIntentLauncher uriIntentLauncher,
            final AdContext context,
            final Uri uri,
            final String trustedContent) {
        boolean trusted = false;
        if (hasSupportedScheme(uri)) {
            // Comparing from the constant side keeps a null host safe; trusted stays false for any
            // unsupported scheme.
            trusted = decodeString(142, 15, 15).equals(
                    uri.getHost());
        }

        // Constant-first equals tolerates a URI with no scheme.
        if (decodeString(194, 6, 28).equals(uri.getScheme()) ||
                trusted) {
            try {
                uriIntentLauncher.launchWithPreferredPackage(context, uri);
                return;
            } catch (PackageUnavailableException e) {
                // fall back to the regular handling below
            }
        }

        // Reached when neither condition held or the preferred package was unavailable;
        // trustedContent travels on as the ad activity's string extra.
        uriIntentLauncher.openUri(context, uri, trustedContent);
    }

    public static byte[] encodedStrings;

    static {
        initEncodedStrings();
    }

    public static String decodeString(int start, int length, int key) {
        byte[] data = Arrays.copyOfRange(encodedStrings, start, start + length);
        int i = 0;
        while (true) {
            int state = data.length > i ? 3 : 4;
            switch (state) {
                case 3:
                    // XORs each byte with key^14; every call decodes a fresh copy, so repeated
                    // calls cost one array copy each.
                    data[i] = (byte) (data[i] ^ key ^ 14);
                    i++;
                    continue;
                case 4:
                    return new String(data);
                default:
            }
        }
    }

    public static void initEncodedStrings() {
        encodedStrings = new byte[]{
                108, 101, 106, 96, 104, 97, 118, 80, 109, 105, 97, 107, 73, 70, 15, 92, 8, 91, 92, 73, 90, 92, 8, 105, 93, 76, 65, 77,
                70, 75, 77, 102, 77, 92, 95, 71, 90, 67, 105, 75, 92, 65, 94, 65, 92, 81, 6, 8, 101, 73, 67, 77, 8, 91, 93, 90, 77, 8, 92,
                64, 73, 92, 8, 65, 92, 15, 91, 8, 65, 70, 8, 81, 71, 93, 90, 8, 105, 70, 76, 90, 71, 65, 76, 101, 73, 70, 65, 78, 77, 91,
                92, 6, 80, 69, 68, 8, 78, 65, 68, 77, 6, 125, 121, 122, 78, 95, 82, 94, 85, 88, 94, 117, 94, 79, 76, 84, 73, 80, 44, 35,
                18, 44, 46, 57, 36, 59, 36, 57, 52, 59, 36, 40, 58, 25, 52, 61, 40, 40, 52, 52, 48, 51, 113, 109, 96, 120, 47, 102, 110,
                110, 102, 109, 100, 47, 98, 110, 108, 97, 125, 125, 121, 106, 101, 111, 121, 100, 98, 111, 37, 98, 101, 127, 110, 101,
                127, 37, 104, 106, 127, 110, 108, 100, 121, 114, 37, 73, 89, 68, 92, 88, 74, 73, 71, 78, 127, 115, 96, 121, 119, 102, 29,
                12, 27, 31, 10, 27, 33, 16, 27, 9, 33, 10, 31, 28, 100, 120, 120, 124, 54, 35, 35, 124, 96, 109, 117, 34, 107, 99, 99,
                107, 96, 105, 34, 111, 99, 97, 35, 127, 120, 99, 126, 105, 35, 109, 124, 124, 127, 35, 101, 117, 104, 112, 116, 98, 117,
                82, 85, 75, 80, 95, 85, 67, 94, 88, 85, 31, 88, 95, 69, 84, 95, 69, 31, 80, 82, 69, 88, 94, 95, 31, 103, 120, 116, 102,
                7, 8, 13, 1, 10, 16, 48, 11, 15, 1, 10, 67, 79, 77, 14, 65, 78, 68, 82, 79, 73, 68, 14, 66, 82, 79, 87, 83, 69, 82, 14,
                65, 80, 80, 76, 73, 67, 65, 84, 73, 79, 78, 127, 73, 68, 75, 71, 69, 6, 73, 70, 76, 90, 71, 65, 76, 6, 94, 77, 70, 76, 65,
                70, 79
        };
    }
}
