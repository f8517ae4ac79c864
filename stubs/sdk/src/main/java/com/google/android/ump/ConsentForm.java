// Stand-in for the Google User Messaging Platform (UMP) SDK (not served by any registry): consent is
// not required, and there is never a form to show.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
