/*
 * Builds the launch intent for the ad activity, tags it with the ad context's session id, and
 * keeps that context in a weak set so the launched side can find it again by id. Intent extras or
 * a whole Bundle can be marshalled through a Parcel into one byte array stored under a
 * package-prefixed key, and restored later with a given class loader. A typical path is
 * `createActivityIntent`, then `startAdActivity` packing the extras, then `unpackBundleFromIntent`
 * and `findSessionForIntent` on the receiving side. Key suffixes come from an XOR-encoded byte
 * table.
 */
package com.facebook.ads.redexgen.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;

import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.internal.util.activity.AdActivityIntent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class AdActivityIntents {
    public static byte[] encodedBytes;

    static {
        // Must come before the key constants, whose initializers call `decodeString`; static
        // initializers run in textual order.
        initEncodedBytes();
    }

    public static final Package PACKAGE = AdActivityIntents.class.getPackage();
    /**
     * Each key is the package's string form plus a decoded suffix, which keeps it apart from other
     * extras.
     */
    public static final String PACKED_BUNDLE_KEY = PACKAGE + decodeString(47, 22, 67);
    public static final String CONTEXT_ID_EXTRA = PACKAGE + decodeString(28, 19, 53);
    public static final String PACKED_EXTRAS_KEY = PACKAGE + decodeString(69, 21, 113);
    /**
     * Contexts drop out once nothing else references them, after which `findSessionForIntent`
     * returns null for their id.
     */
    public static final Set<AdContext> AD_CONTEXTS = Collections.newSetFromMap(new WeakHashMap());

    @Nullable
    public static AdContext findSessionForIntent(Intent intent) {
        // An intent without the id extra yields null immediately.
        String id = intent.getStringExtra(CONTEXT_ID_EXTRA);
        if (id != null) {
            for (AdContext adContext : AD_CONTEXTS) {
                // Linear search that returns the first context whose session id equals the extra.
                if (id.equals(adContext.getSession().getId())) {
                    return adContext;
                }
            }
        }
        return null;
    }

    public static AdActivityIntent createActivityIntent(AdContext adContext) {
        AdActivityIntent adActivityIntent = new AdActivityIntent(adContext.getApplicationContext(), getActivityClass());
        adActivityIntent.putExtra(CONTEXT_ID_EXTRA, adContext.getSession().getId());
        // The context is added so the launched activity can look it up by the id put on the intent
        // above.
        AD_CONTEXTS.add(adContext);
        return adActivityIntent;
    }

    public static void packBundle(Bundle wrapperBundle, Bundle bundleToPack) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundleToPack);
        // The wrapper receives only the marshalled bytes, and the parcel is recycled once they are
        // taken.
        wrapperBundle.putByteArray(PACKED_BUNDLE_KEY, parcel.marshall());
        parcel.recycle();
    }

    public static Bundle unpackBundle(Bundle wrapperBundle, ClassLoader classLoader) {
        Parcel parcel = Parcel.obtain();
        byte[] bundleBytes = wrapperBundle.getByteArray(PACKED_BUNDLE_KEY);
        if (bundleBytes == null) {
            // A wrapper without the packed key is treated as a usage error, not an empty result.
            throw new IllegalStateException(decodeString(0, 28, 1));
        }
        parcel.unmarshall(bundleBytes, 0, bundleBytes.length);
        // `unmarshall` leaves the read position at the end of the data, so without rewinding
        // `readBundle` would find nothing to read.
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(classLoader);
        parcel.recycle();
        return bundle;
    }

    public static void startAdActivity(AdContext adContext, AdActivityIntent intentToWrap) {
        adContext.getApplicationContext().startActivity(packBundleIntoIntent(intentToWrap));
    }

    public static Intent packBundleIntoIntent(Intent intent) {
        // `cloneFilter` keeps action, data, type, component and categories but not extras or
        // flags, so the flags are copied explicitly and the extras travel only as packed bytes.
        Intent filterIntent = intent.cloneFilter();
        filterIntent.setFlags(intent.getFlags());
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(intent.getExtras());
        filterIntent.putExtra(PACKED_EXTRAS_KEY, parcel.marshall());
        parcel.recycle();
        return filterIntent;
    }

    public static Intent unpackBundleFromIntent(Intent intent, ClassLoader classLoader) {
        Intent filterIntent = intent.cloneFilter();
        filterIntent.setFlags(intent.getFlags());
        Bundle bundle = new Bundle();
        Parcel parcel = Parcel.obtain();
        byte[] bundleBytes = intent.getByteArrayExtra(PACKED_EXTRAS_KEY);
        // With no packed bytes the returned intent carries an empty Bundle of extras.
        if (bundleBytes != null) {
            parcel.unmarshall(bundleBytes, 0, bundleBytes.length);
            parcel.setDataPosition(0);
            bundle = parcel.readBundle(classLoader);
            parcel.recycle();
        }
        filterIntent.putExtras(bundle);
        return filterIntent;
    }

    public static Class getActivityClass() {
        return AudienceNetworkActivity.class;
    }

    // Decodes a slice of the encoded string table.
    public static String decodeString(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is XORed with the key and 0x6f. For key 1 the combined mask is 0x6e.
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x6f);
        }
        return new String(bytes);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{61, 15, 24, 11, 10, 78, 29, 26, 15, 26, 11, 78, 12, 27, 0, 10, 2, 11, 78, 7, 29, 78, 11, 3, 30,
                26, 23, 79, 116, 27, 30, 20, 13, 5, 27, 30, 5, 21, 24, 16, 5, 19, 30, 5, 17, 31, 3, 2, 109, 104, 98,
                123, 115, 127, 109, 122, 105, 104, 115, 127, 120, 109, 120, 105, 115, 104, 109, 120, 109, 48, 95, 90,
                80, 73, 65, 81, 76, 87, 89, 87, 80, 95, 82, 65, 91, 70, 74, 76, 95, 77};
    }
}
