// Stand-in for the Google User Messaging Platform (UMP) SDK (not served by any registry): consent is
// not required, and there is never a form to show.
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {

    private ConsentDebugSettings() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
