/*
 * Tracks the lifecycle state of every activity in a weak, synchronized map that this class's own
 * lifecycle callbacks keep up to date. `register` installs those callbacks on the Application.
 * Before that it copies any states already gathered by an existing lifecycle listener and then
 * unregisters that listener. `getResumedActivity` returns the first mapped activity in state 3. It
 * cross-checks that answer against the reflective lookup in `ResumedActivityFinder` and reports a
 * mismatch when the two disagree. Messages and log tags are sliced from an XOR-encoded byte table.
 */
package com.facebook.ads.redexgen.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.ads.internal.util.common.ANActivityLifecycleCallbacksListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Set by `register`, which also casts it to Application to install the callbacks.
     */
    public static Context applicationContext;
    /**
     * Stays null until `register` runs, and `getResumedActivity` only reports mismatches once it
     * is set.
     */
    public static AdContext2 trackedContext;
    public static byte[] encodedBytes;

    static {
        // Runs before any `decodeString` call, since every decoded message reads `encodedBytes`.
        initEncodedBytes();
    }

    // Lifecycle state per activity: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 destroyed.
    public static final Map<Activity, Integer> ACTIVITY_STATES = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Listeners receive only `onActivityCreated`, after the activity's state has been recorded.
     */
    public static final List<ActivityLifecycleListener> LIFECYCLE_LISTENERS = Collections.synchronizedList(new ArrayList());

    /**
     * Locks the class for the whole call, then also locks the map while iterating, as a
     * synchronized map requires.
     */
    @Nullable
    public static synchronized Activity getResumedActivity() {
        Activity resumedActivity = null;
        synchronized (ACTIVITY_STATES) {
            Iterator<Map.Entry<Activity, Integer>> it = ACTIVITY_STATES.entrySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Map.Entry<Activity, Integer> next = it.next();
                // Takes the first entry in state 3. WeakHashMap order is unspecified, so if
                // several activities are marked resumed the choice among them is arbitrary.
                if (next.getValue().intValue() == 3) {
                    resumedActivity = next.getKey();
                    break;
                }
            }
        }
        // On API 28 and above the reflective lookup is skipped whenever the map already holds a
        // resumed entry. Below 28 it always runs as a cross-check.
        boolean shouldCheckResumedActivity = resumedActivity == null || Build.VERSION.SDK_INT < 28;
        Activity resumedActivity2 = null;
        if (shouldCheckResumedActivity) {
            resumedActivity2 = ResumedActivityFinder.getCurrentActivity();
        }
        // For example, on API 30 with no entry in state 3, the map gives null and the finder gives
        // activity A, so a "null vs A" mismatch is reported. Nothing is reported before `register`
        // has set `trackedContext`.
        if (trackedContext != null && shouldCheckResumedActivity && resumedActivity != resumedActivity2) {
            AdLogError logError = new AdLogError(decodeString(64, 23, 75), decodeString(51, 5, 67) + resumedActivity + decodeString(212, 7, 89) + resumedActivity2);
            logError.setSeverity(1);
            AdLogger3.report(trackedContext, decodeString(56, 8, 110), LogLevel.ACTIVITY_STATE_MISMATCH, logError);
        }
        // Prefers the map's answer and falls back to the reflective one, which may also be null.
        return resumedActivity != null ? resumedActivity : resumedActivity2;
    }

    public static synchronized void register(AdContext2 adContext) {
        trackedContext = adContext;
        applicationContext = adContext.getApplicationContext();
        Context context = applicationContext;
        // A non-Application context cannot take lifecycle callbacks, so it is reported and
        // `register` returns before copying states or registering.
        if (!(context instanceof Application)) {
            AdLogger3.report(trackedContext, decodeString(179, 3, 84), LogLevel.CONTEXT_NOT_APPLICATION, new AdLogError(decodeString(182, 30, 111)));
            return;
        }
        ANActivityLifecycleCallbacksListener listener = ANActivityLifecycleCallbacksListener.getANActivityLifecycleCallbacksListener();
        if (listener != null) {
            Map stateMap = listener.getActivityStateMap();
            synchronized (stateMap) {
                try {
                    // Copies under the source map's own lock. A concurrent modification is only
                    // reported, so tracking continues with whatever was copied.
                    ACTIVITY_STATES.putAll(stateMap);
                } catch (ConcurrentModificationException e) {
                    AdLogger3.report(trackedContext, decodeString(56, 8, 110), LogLevel.STATE_MAP_COPY_FAILED, new AdLogError(decodeString(87, 80, 98)));
                }
            }
            // Unregistered only after the copy, so states seen by the old listener are carried
            // over before it stops receiving events.
            ANActivityLifecycleCallbacksListener.unregisterActivityCallbacks(adContext);
        }
        ((Application) applicationContext).registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    public static void addLifecycleListener(ActivityLifecycleListener activityLifecycleListener) {
        LIFECYCLE_LISTENERS.add(activityLifecycleListener);
    }

    // Decodes a slice of the encoded string table.
    public static String decodeString(int offset, int length, int key) {
        // Each byte is XORed with the key and 0x24. For key 11 the combined mask is 0x0B ^ 0x24 =
        // 0x2F.
        byte[] bytes = Arrays.copyOfRange(encodedBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x24);
        }
        return new String(bytes);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{127, 78, 90, 92, 74, 75, 15, 78, 76, 91, 70, 89, 70, 91, 86, 15, 70, 92, 15, 65, 64, 91, 15,
                93, 74, 92, 90, 66, 74, 75, 1, 108, 79, 71, 3, 66, 64, 87, 74, 85, 74, 87, 90, 3, 80, 87, 66, 87, 70,
                25, 3, 53, 2, 20, 93, 71, 43, 41, 62, 21, 63, 62, 35, 38, 46, 12, 27, 6, 25, 6, 27, 22, 79, 11, 6, 28,
                12, 29, 10, 31, 14, 1, 12, 6, 10, 28, 65, 5, 41, 40, 37, 51, 52, 52, 35, 40, 50, 102, 43, 41, 34, 47,
                32, 47, 37, 39, 50, 47, 41, 40, 102, 35, 62, 37, 35, 54, 50, 47, 41, 40, 102, 50, 46, 52, 41, 49, 40,
                34, 51, 52, 47, 40, 33, 102, 52, 35, 33, 47, 53, 50, 35, 52, 7, 37, 50, 47, 48, 47, 50, 63, 5, 39, 42,
                42, 36, 39, 37, 45, 53, 10, 47, 53, 50, 35, 40, 35, 52, 66, 78, 47, 13, 26, 7, 24, 7, 26, 23, 84, 78,
                17, 0, 25, 10, 59, 59, 8, 36, 37, 63, 46, 51, 63, 107, 34, 56, 107, 37, 36, 63, 107, 10, 59, 59, 39, 34,
                40, 42, 63, 34, 36, 37, 101, 81, 93, 15, 24, 27, 71, 93};
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Map<Activity, Integer> map = ACTIVITY_STATES;
        // Overwrites any previous state, so a recreated activity object starts again at 1.
        map.put(activity, 1);
        for (ActivityLifecycleListener activityLifecycleListener : LIFECYCLE_LISTENERS) {
            activityLifecycleListener.onActivityCreated(activity, bundle);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        Map<Activity, Integer> map = ACTIVITY_STATES;
        map.put(activity, 6);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        Integer num = ACTIVITY_STATES.get(activity);
        // A pause is expected only from state 3. An unknown activity (null), such as one created
        // before `register` and absent from the copied map, or any other state is reported with
        // severity 0. The state is still set to 4 afterward.
        if (num == null || num.intValue() != 3) {
            AdLogError logError = new AdLogError(decodeString(0, 31, 11), decodeString(31, 20, 7) + num + decodeString(167, 12, 74) + activity);
            logError.setSeverity(0);
            AdLogger3.report(trackedContext, decodeString(56, 8, 110), LogLevel.ACTIVITY_STATE_MISMATCH, logError);
        }
        Map<Activity, Integer> map = ACTIVITY_STATES;
        map.put(activity, 4);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        Map<Activity, Integer> map = ACTIVITY_STATES;
        map.put(activity, 3);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        Map<Activity, Integer> map = ACTIVITY_STATES;
        map.put(activity, 2);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        Map<Activity, Integer> map = ACTIVITY_STATES;
        map.put(activity, 5);
    }
}
