// Stand-in for FingerprintJS Android (com.fingerprintjs.android.fingerprint, not served by any registry),
// under the obfuscated names the app calls: FingerprinterFactory.
package b7;

import android.content.Context;

public final class e_2 {

    private e_2() {
    }

    /** create(Context). */
    public static d_2 c(Context context) {
        return new d_2(context.getApplicationContext());
    }
}
