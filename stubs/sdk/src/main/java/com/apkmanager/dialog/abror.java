// Stand-in for com.apkmanager.dialog.abror, a call an outside APK tool put into MainActivity (no part of
// this program, served by no registry): does nothing.
package com.apkmanager.dialog;

import android.content.Context;

public final class abror {

    private abror() {
    }

    public static void sD(Context context) {
    }
}
