/*
 * Keeps one lazily created, already started HandlerThread at background priority for shared use.
 * getInstance builds and starts it on the first call. stop quits it and clears the static
 * reference, so the next getInstance starts a fresh thread, while references obtained earlier
 * still point at the stopped one.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Arrays;

import javax.annotation.Nullable;

@SuppressLint({"BadMethodUse-android.os.HandlerThread._Constructor", "BadMethodUse-java.lang.Thread.start"})
public final class BackgroundThreadHolder {
    public static byte[] encodedStrings;

    public static @Nullable BackgroundThreadHolder instance;
    public final HandlerThread thread;

    static {
        initStrings();
        instance = null;
    }

    public BackgroundThreadHolder() {
        // The thread is started right away, so callers can use what getThread returns without
        // starting it themselves.
        thread = new HandlerThread(decode(0, 17, 38), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
    }

    public static BackgroundThreadHolder getInstance() {
        if (instance == null) {
            instance = new BackgroundThreadHolder();
        }

        return instance;
    }

    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x6f);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{43, 45, 22, 33, 40, 39, 45, 37, 44, 59, 22, 61, 33, 59, 44, 40, 45};
    }

    public final HandlerThread getThread() {
        return thread;
    }

    public final void stop() {
        thread.quit();
        instance = null;
    }
}
