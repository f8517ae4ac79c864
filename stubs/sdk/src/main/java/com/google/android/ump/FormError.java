// Stand-in for the Google User Messaging Platform (UMP) SDK (not served by any registry): consent is
// not required, and there is never a form to show.
package com.google.android.ump;

/** An error of the consent flow; this stand-in never reports one. */
public class FormError {

    private FormError() {
    }
}
