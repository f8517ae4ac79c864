/*
 * Opens a deep link for an ad. It first tries to start an activity for one of the app-link entries
 * carried as JSON in the action uri's query, and if none starts it hands a uri to
 * UriIntentLauncher. run decides whether to execute, and the outcome is recorded as a key set to
 * "true" in the shared extras map before reportResult receives it. Entries flow through
 * parseAppEntries, resolveIntent against the PackageManager, resolveIntents and tryStartActivity
 * in that order. Query keys and other strings come from decryptString over stringBytes.
 */
package com.facebook.ads.redexgen.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeepLinkAction extends AbstractAction {
    /**
     * Byte table read by decryptString; initStringBytes fills it in the static block before TAG is
     * set.
     */
    public static byte[] stringBytes;
    public static final String TAG;
    /**
     * The caller's map, kept by reference. run and execute put their outcome key into it, so the
     * caller sees the change.
     */
    public final Map<String, String> extras;
    /**
     * Action uri whose query parameters carry the app-link JSON, the uri to open and a backup url.
     */
    public final Uri uri;

    static {
        initStringBytes();
        TAG = DeepLinkAction.class.getSimpleName();
    }

    public DeepLinkAction(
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
     * Same slicing as in AppLinkEntry, but each byte is XORed with key and 0x45, so offsets and
     * keys are not interchangeable between classes.
     */
    public static String decryptString(int offset, int length, int key) {
        final byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x45);
        }
        return new String(bytes);
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{52, 43, 62, 53, 62, 63, 4, 63, 62, 62, 43, 55, 50, 53, 48, 20, 18, 29, 17, 2, 27, 21, 4, 74,
                95, 95, 20, 21, 4, 17, 25, 28, 3, 79, 25, 20, 77, 85, 3, 24, 23, 29, 11, 22, 16, 29, 1, 14, 4, 18, 15,
                9, 4, 78, 9, 14, 20, 5, 14, 20, 78, 1, 3, 20, 9, 15, 14, 78, 35, 33, 44, 44, 59, 60, 39, 58, 45, 23, 61,
                58, 36, 42, 59, 50, 100, 80, 87, 76, 81, 70, 124, 86, 81, 79, 124, 84, 70, 65, 124, 69, 66, 79, 79, 65,
                66, 64, 72, 114, 99, 106, 118, 116, 105, 107, 118, 114, 60, 127, 96, 117, 126, 117, 116, 79, 99, 100,
                127, 98, 117, 79, 118, 113, 124, 124, 114, 113, 115, 123, 79, 101, 98, 124, 109, 74, 66, 71, 78, 79, 11,
                95, 68, 11, 68, 91, 78, 69, 11, 70, 74, 89, 64, 78, 95, 11, 94, 89, 71, 17, 11, 59, 42, 42, 41, 51, 46,
                63, 5, 62, 59, 46, 59, 91, 108, 108, 113, 108, 62, 110, 127, 108, 109, 119, 112, 121, 62, 127, 110, 110,
                109, 119, 106, 123, 65, 122, 127, 106, 127, 5, 10, 0, 22, 11, 13, 0, 74, 13, 10, 16, 1, 10, 16, 74, 5,
                7, 16, 13, 11, 10, 74, 50, 45, 33, 51, 7, 0, 27, 6, 17, 43, 29, 16, 32, 63, 42, 33, 42, 43, 16, 60, 59,
                32, 61, 42, 16, 58, 61, 35};
    }

    /**
     * Returns null when the query parameter is missing, empty or equal to a fixed two-byte string.
     * Otherwise it returns a list, which is empty for malformed JSON because only the JSONObject
     * constructor can throw here, before any entry is added. Array items that are not objects give
     * null from optJSONObject, fromJson passes that null through, and the loop skips them.
     */
    private List<AppLinkEntry> parseAppEntries() {
        final String appLinkEntriesRaw = this.uri.getQueryParameter(
                decryptString(169, 12, 31));
        if (TextUtils.isEmpty(appLinkEntriesRaw) ||
                decryptString(15, 2, 10).equals(appLinkEntriesRaw)) {
            return null;
        }

        final List<AppLinkEntry> appLinkEntries = new ArrayList<>();
        try {
            final JSONObject root = new JSONObject(appLinkEntriesRaw);
            final JSONArray appLinkEntryArray = root.optJSONArray(decryptString(39, 7, 60));
            if (appLinkEntryArray != null) {
                for (int i = 0; i < appLinkEntryArray.length(); i++) {
                    final AppLinkEntry entry = AppLinkEntry.fromJson(appLinkEntryArray.optJSONObject(i));
                    if (entry == null) {
                        continue;
                    }
                    appLinkEntries.add(entry);
                }
            }
        } catch (final JSONException e) {
            Log.w(TAG, decryptString(181, 26, 91), e);
        }
        return appLinkEntries;
    }

    /**
     * Returns an intent only when the entry has a package that PackageUtils.isAppInstalled
     * reports. A url with an accepted prefix wins outright. With neither class nor url, the
     * package's launch intent is used, which may itself be null. Otherwise the intent from
     * buildIntent must match at least one activity, and its component must be, or become, an
     * exported activity of that package.
     */
    private Intent resolveIntent(final AppLinkEntry appLinkEntry) {
        final int packageNameState = TextUtils.isEmpty(appLinkEntry.getPackageName()) ? 1 : 0;
        switch(packageNameState) {
            case 1: // If we don't have a package, just return null.
                return null;
        }

        if (!PackageUtils.isAppInstalled(this.context, appLinkEntry.getPackageName())) {
            return null;
        }

        final String url = appLinkEntry.getUrl();

        // A url with one of the two accepted prefixes is opened directly.
        if (!TextUtils.isEmpty(url) &&
                (url.startsWith(decryptString(81, 4, 27)) || url.startsWith(decryptString(107, 10, 67)))) {
            return new Intent(decryptString(46, 26, 37), Uri.parse(url));
        }

        final PackageManager packageManager = this.context.getPackageManager();
        final String className = appLinkEntry.getClassName();
        // No className and no url, we'll just try get the launch intent from the package name.
        if (TextUtils.isEmpty(className) && TextUtils.isEmpty(url)) {
            return packageManager.getLaunchIntentForPackage(appLinkEntry.getPackageName());
        }
        // buildIntent sets a component only when a class is given. Otherwise the loop below must
        // pick one from these matches.
        final Intent intent = buildIntent(appLinkEntry);
        // Get the list of apps that can resolve this intent.
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (intent.getComponent() == null) {
            // No explicit component, so take the first exported activity that has a package name that matches.
            for (final ResolveInfo resolveInfo : resolveInfoList) {
                if (resolveInfo.activityInfo.exported &&
                        resolveInfo.activityInfo.packageName.equals(appLinkEntry.getPackageName())) {
                    intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    break;
                }
            }
        } else if (!isExportedComponent(resolveInfoList, intent.getComponent())) {
            // An explicit class that is not among the exported matches is rejected rather than
            // launched.
            return null;
        }
        // Example: a url with no class whose matches all belong to other packages leaves the
        // component null, so null is returned.
        if (!resolveInfoList.isEmpty() && intent.getComponent() != null) {
            return intent;
        }
        return null;
    }

    /**
     * True only when some match has non-null activityInfo that is exported and whose package and
     * class names both equal the component's. An empty list gives false.
     */
    private static boolean isExportedComponent(final List<ResolveInfo> resolveInfoList, final ComponentName component) {
        for (final ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo != null &&
                    resolveInfo.activityInfo.exported &&
                    component.getPackageName().equals(resolveInfo.activityInfo.packageName) &&
                    component.getClassName().equals(resolveInfo.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an activity. The
     * component is set only when both package and class are present, and the url, when present,
     * becomes the data.
     */
    private Intent buildIntent(final AppLinkEntry appLinkEntry) {
        final Intent intent = new Intent(decryptString(207, 26, 33));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(appLinkEntry.getPackageName())) {
            if (!TextUtils.isEmpty(appLinkEntry.getClassName())) {
                intent.setComponent(new ComponentName(
                        appLinkEntry.getPackageName(),
                        appLinkEntry.getClassName()));
            }
        }
        if (!TextUtils.isEmpty(appLinkEntry.getUrl())) {
            intent.setData(Uri.parse(appLinkEntry.getUrl()));
        }
        return intent;
    }

    /**
     * Keeps entry order and drops entries that resolve to null. It returns an empty list, never
     * null, when parsing yields null.
     */
    private final List<Intent> resolveIntents() {
        final List<AppLinkEntry> entries = parseAppEntries();
        final List<Intent> resolvedIntents = new ArrayList<>();
        if (entries != null) {
            for (final AppLinkEntry entry : entries) {
                final Intent resolvedIntent = resolveIntent(entry);
                if (resolvedIntent != null) {
                    resolvedIntents.add(resolvedIntent);
                }
            }
        }
        return resolvedIntents;
    }

    /**
     * Starts the first intent, in order, whose startActivity call does not throw, and returns
     * whether any did. No later intent is tried once one succeeds.
     */
    private boolean tryStartActivity() {
        final List<Intent> intents = resolveIntents();
        boolean isStarted = false;
        if (intents != null) {
            for (final Intent intent : intents) {
                try {
                    this.context.startActivity(intent);
                    isStarted = true;
                    break;
                } catch (final Exception e) {
                    continue;
                }
            }
        }
        return isStarted;
    }

    /**
     * Returns true only when handleClick on parseUri's result returns normally. On any exception
     * it tries the backup url from the query, if non-empty, and still returns false. An exception
     * from that second handleClick leaves this method and is caught in execute.
     */
    private boolean tryOpenUri() {
        boolean didOpenURI = false;
        final UriIntentLauncher uriIntentLauncher = new UriIntentLauncher();
        try {
            UriIntentLauncher.handleClick(uriIntentLauncher, this.context, parseUri(), super.adUri);
            didOpenURI = true;
        } catch (final Exception e1) {
            final String message = decryptString(142, 27, 110) + uri.toString();
            final String backupUrl = this.uri.getQueryParameter(
                    decryptString(85, 22, 102));
            if (backupUrl != null && backupUrl.length() > 0) {
                UriIntentLauncher.handleClick(uriIntentLauncher, this.context, Uri.parse(backupUrl), super.adUri);
            }
            return false;
        }
        return didOpenURI;
    }

    @Override
    public void run() {
        ActionResult actionResult = null;
        final int shouldExecuteState =
                super.shouldExecute ?
                        1 :
                        0;
        switch(shouldExecuteState) {
            case 1:
                actionResult = execute();
                break;

            case 0:
                // Not executing: only the flag is put into the extras before reporting.
                this.extras.put(decryptString(241, 16, 10), String.valueOf(true));
                break;
        }

        // Reached on both paths, so reportResult always receives the extras, with a null result
        // unless execute returned ERROR.
        super.reportResult(extras, actionResult);
    }

    @Nullable
    @Override
    public ActionResult execute() {
        ActionResult actionResult = null;
        // Starts as the key that marks a started activity. It is replaced only when tryOpenUri
        // returns, by one key for success and another for failure.
        String tryStartActivityState = decryptString(0, 15, 30);
        if (!tryStartActivity()) {
            // An exception from tryOpenUri is reported as an error result.
            try {
                if (tryOpenUri()) {
                    tryStartActivityState = decryptString(241, 16, 10);
                } else {
                    tryStartActivityState = decryptString(117, 25, 85);
                }
            } catch (final Exception e) {
                actionResult = ActionResult.ERROR;
            }
        }

        // One outcome key is set per call, in the map that run then passes to reportResult.
        this.extras.put(tryStartActivityState, String.valueOf(true));

        return actionResult;
    }

    /**
     * Prefers a non-empty uri taken directly from the query. Otherwise it formats another query
     * parameter into a fixed template, using Locale.US so the result does not depend on the device
     * locale.
     */
    private final Uri parseUri() {
        final String encodedUri =
                this.uri.getQueryParameter(decryptString(72, 9, 13));
        if (!TextUtils.isEmpty(encodedUri)) {
            return Uri.parse(encodedUri);
        }
        final String deeplinkUrl =
                this.uri.getQueryParameter(decryptString(233, 8, 49));
        return Uri.parse(String.format(Locale.US, decryptString(17, 22, 53), deeplinkUrl));
    }
}
