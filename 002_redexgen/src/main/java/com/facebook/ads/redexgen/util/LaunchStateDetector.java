/*
 * Classifies how the app's task was launched by checking whether a base or root intent carries a
 * particular category, returning a `LaunchState`. On API 21 and above it reads the app's tasks
 * through ActivityManager. Below 21 it uses reflection to get a singleton from a class named in an
 * encoded table and reads each activity record in one of its private maps. `getLaunchState` picks
 * the path and maps any thrown exception to DETECTION_FAILED. Names are decoded by subtracting the
 * key plus 98 from each byte.
 */
package com.facebook.ads.redexgen.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class LaunchStateDetector {
    public static byte[] encodedBytes;

    static {
        initEncodedBytes();
    }

    public static LaunchState detectLaunchState() throws ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, InvocationTargetException, IllegalAccessException {
        Class<?> hostClass = Class.forName(decodeString(0, 26, 34));
        // Invokes a public no-argument static method with a null receiver to obtain the instance
        // whose private map is read next.
        Object hostInstance = hostClass.getMethod(decodeString(26, 21, 100), new Class[0]).invoke(null, new Object[0]);
        Field recordsField = hostClass.getDeclaredField(decodeString(79, 11, 48));
        recordsField.setAccessible(true);
        // A null map means there are no records to inspect.
        Map<Object, Object> records = (Map) recordsField.get(hostInstance);
        if (records == null) {
            return LaunchState.NO_ACTIVITY_RECORDS;
        }
        for (Object record : records.values()) {
            Class<?> recordClass = record.getClass();
            Field activityField = recordClass.getDeclaredField(decodeString(90, 8, 123));
            activityField.setAccessible(true);
            Activity activity = (Activity) activityField.get(record);
            // Only task-root activities are considered, and the first whose intent categories
            // contain the decoded category returns ROOT_CATEGORY_MATCHED.
            if (activity.isTaskRoot()) {
                if (activity.getIntent().getCategories().contains(decodeString(47, 32, 27))) {
                    return LaunchState.ROOT_CATEGORY_MATCHED;
                }
            }
        }
        return LaunchState.ROOT_CATEGORY_NOT_FOUND;
    }

    public static LaunchState getLaunchState(Context context) {
        LaunchState launchState;
        try {
            // API level chooses between the public task API and the reflective path.
            if (Build.VERSION.SDK_INT >= 21) {
                launchState = getLaunchStateFromTasks(context);
            } else {
                launchState = detectLaunchState();
            }
            return launchState;
        } catch (Exception e) {
            return LaunchState.DETECTION_FAILED;
        }
    }

    @RequiresApi(api = 21)
    public static LaunchState getLaunchStateFromTasks(Context context) {
        if (context == null) {
            return LaunchState.NO_CONTEXT;
        }
        // The service name is taken from the encoded table.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(decodeString(90, 8, 123));
        if (activityManager == null) {
            return LaunchState.NO_ACTIVITY_MANAGER;
        }
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        if (tasks.isEmpty()) {
            return LaunchState.NO_APP_TASKS;
        }
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            // Each link is null-checked, and the first task whose base intent lists the category
            // wins.
            if (taskInfo != null && taskInfo.baseIntent != null && taskInfo.baseIntent.getCategories() != null && taskInfo.baseIntent.getCategories().contains(decodeString(47, 32, 27))) {
                return LaunchState.TASK_CATEGORY_MATCHED;
            }
        }
        return LaunchState.TASK_CATEGORY_NOT_FOUND;
    }

    // Decodes a slice of the encoded string table.
    public static String decodeString(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedBytes, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            // Subtraction wraps when narrowed to byte. For key 34, each byte loses 132, modulo
            // 256.
            bytes[i] = (byte) (bytes[i] - key - 98);
        }
        return new String(bytes);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{-27, -14, -24, -10, -13, -19, -24, -78, -27, -12, -12, -78, -59, -25, -8, -19, -6, -19, -8, -3,
                -40, -20, -10, -23, -27, -24, 41, 59, 56, 56, 43, 52, 58, 7, 41, 58, 47, 60, 47, 58, 63, 26, 46, 56, 43,
                39, 42, -34, -21, -31, -17, -20, -26, -31, -85, -26, -21, -15, -30, -21, -15, -85, -32, -34, -15, -30,
                -28, -20, -17, -10, -85, -55, -66, -46, -53, -64, -59, -62, -49, -1, -45, -11, 6, -5, 8, -5, 6, -5, -9,
                5, 62, 64, 81, 70, 83, 70, 81, 86};
    }
}
