/*
 * Counts named events in a per-process SharedPreferences file and later posts stored values as one
 * JSON logging request. initialize starts a SettingsSyncTask once on a background executor,
 * guarded by initGuard. incrementCounter refuses to count until that guard is set and reports an
 * issue instead. sendLog nests the entries as string values inside a single request, wraps it with
 * heading params in an array of one, and posts the result as one form field. shouldLog returns
 * true when logging is to be skipped, and both initialize and incrementCounter consult it first.
 */
package com.facebook.ads.redexgen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.VisibleForTesting;

import com.facebook.ads.internal.api.BuildConfigApi;
import com.facebook.ads.internal.util.process.ProcessUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsLogger {
    public static void initialize(final AppContext context) {
        // shouldLog is checked before the guard, so a skipped call leaves initGuard false.
        // getAndSet lets only the first caller start the task, even when several threads call at
        // once.
        if (shouldLog(context) || initGuard.getAndSet(true)) {
            return;
        }
        // The task runs on the shared executor, so initialize returns before any upload starts.
        ExecutorHolder.EXECUTOR.execute(new SettingsSyncTask(context));
    }

    public static void sendLog(AppContext context, RequestSender requestSender,
            Map<String, ?> settingsMap) throws JSONException {
        Map<String, String> headingParams = new HashMap<>();
        headingParams.put(decode(129, 7, 10), decode(83, 1, 27));
        // Common params are merged in after the fixed entry, so a provider param with the same key
        // overwrites it. The same merge is applied again to the request params.
        addCommonParams(context, headingParams);
        HashMap<String, String> paramsBuilder = new HashMap<>();
        paramsBuilder.put(decode(122, 7, 89), decode(69, 14, 0));
        paramsBuilder.put(decode(136, 12, 14), String.valueOf(3501));
        paramsBuilder.put(decode(1, 16, 59), decode(0, 1, 127));
        paramsBuilder.put(decode(155, 10, 55), decode(169, 13, 45));

        JSONObject jsonPayload = new JSONObject();
        // Each value goes through String.valueOf, so an int 3 becomes "3" and a null value becomes
        // "null".
        for (Map.Entry<String, ?> entry : settingsMap.entrySet()) {
            jsonPayload.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        paramsBuilder.put(decode(54, 15, 111), jsonPayload.toString());

        addCommonParams(context, paramsBuilder);

        // Session id and time come from the context's config holder at send time, not from when
        // the counts were stored.
        ConfigHolder configHolder = context.getConfigHolder();
        RequestBody requestBody =
                new RequestBody(
                        configHolder.getSessionId(), configHolder.getSessionTime(), paramsBuilder);
        JSONObject singleRequestAsJson = RequestFactory.toJson(requestBody);
        // The array always holds exactly this one request.
        JSONArray requestDataArray = new JSONArray();
        requestDataArray.put(singleRequestAsJson);

        JSONObject finalRequestJson = new JSONObject();
        finalRequestJson.put(decode(165, 4, 33), new JSONObject(headingParams));
        finalRequestJson.put(decode(17, 6, 71), requestDataArray);

        ParamsBuilder postBodyParams = new ParamsBuilder();
        postBodyParams.put(decode(148, 7, 42), finalRequestJson.toString());
        // Failures go to LoggingErrorListener, which only writes output in debug builds, and the
        // exception-free path returns as soon as sendPost returns.
        requestSender.sendPost(
                context.getEndpoints().getLoggingUrl(),
                postBodyParams.build(),
                new LoggingErrorListener());
    }

    public static void addCommonParams(AppContext context, Map<String, String> params) {
        params.putAll(context.getParamsProvider().getParams());
    }

    public static void sendLogNow(AppContext context, RequestSender requestSender,
            Map<String, ?> settingsMap) throws JSONException {
        sendLog(context, requestSender, settingsMap);
    }

    public static void incrementCounter(AppContext context, String counterName) {
        if (shouldLog(context)) {
            return;
        }
        // Counting before initialize has run is refused and reported with code 3502, so that count
        // is lost rather than stored.
        if (!initGuard.get()) {
            context.getErrorLogger().reportIssue(
                    decode(69, 14, 0),
                    3502,
                    new AdLogError(decode(84, 16, 72)));
            return;
        }
        // The class lock makes the read, increment and write one step for callers in this process,
        // so two concurrent increments of the same name give +2.
        synchronized (AnalyticsLogger.class) {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences sharedPreferences =
                    applicationContext.getSharedPreferences(
                            ProcessUtils.getProcessSpecificName(
                                    decode(23, 31, 7), context),
                            0);
            // A missing counter reads as 0, so the first increment stores 1.
            int currentCount = sharedPreferences.getInt(counterName, 0);
            // apply writes to disk asynchronously, but the in-memory value is updated at once, so
            // the next read inside the lock sees it.
            sharedPreferences.edit().putInt(counterName, currentCount + 1).apply();
            if (BuildConfigApi.isDebug()) {
                String str =
                        decode(100, 22, 67)
                                + counterName
                                + decode(182, 13, 55)
                                + (currentCount + 1);
            }
        }
    }

    // A non-positive rate always passes the sample.
    @VisibleForTesting
    public static boolean shouldSample(double sampleValue, int percentProbability) {
        if (percentProbability > 0) {
            // Example: a rate of 4 gives a threshold of 0.25, so a sampling value of 0.3 passes
            // and 0.1 does not.
            return sampleValue >= 1.0d / ((double) percentProbability);
        }
        return true;
    }

    public static String getTag() {
        return logTag;
    }

    // Returns true when logging is to be skipped.
    public static boolean shouldLog(AppContext context) {
        // Debug builds leave result false, so they are never skipped.
        boolean result = false;
        if (!BuildConfigApi.isDebug()) {
            // In release builds, logging disabled means skip; otherwise the call is skipped
            // exactly when shouldSample returns true.
            if (NetworkConfig.isLoggingEnabled(context)) {
                result = shouldSample(
                        context.getConfigHolder().getSamplingValue(),
                        NetworkConfig.getSamplingRate(context));
            } else {
                result = true;
            }
        }

        return result;
    }

    public static byte[] stringBytes;
    public static String decode(int offset, int length, int key) {
        // copyOfRange pads with zero bytes if offset + length runs past the array and throws if
        // offset lies beyond it.
        byte[] bytes = Arrays.copyOfRange(stringBytes, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            // Each byte is XORed with key ^ 7; for key 0 that is 7. The String is built with the
            // platform default charset.
            bytes[index] = (byte) ((key ^ 7) ^ bytes[index]);
        }
        return new String(bytes);
    }

    public static void initStringBytes() {
        stringBytes = new byte[]{73, 95, 93, 73, 91, 84, 72, 99, 89, 68, 95, 89, 76, 72, 85, 83, 82,
                37, 54, 37, 46, 52, 51, 99, 111, 109, 46, 102, 97, 99, 101, 98, 111, 111, 107, 46, 97,
                100, 115, 46, 76, 79, 67, 65, 76, 95, 67, 79, 85, 78, 84, 69, 82, 83, 9, 12, 12, 1,
                28, 1, 7, 6, 9, 4, 55, 1, 6, 14, 7, 107, 104, 100, 102, 107, 88, 100, 104, 114, 105,
                115, 98, 117, 116, 44, 1, 32, 59, 111, 38, 33, 38, 59, 38, 46, 35, 38, 53, 42, 43, 110,
                13, 42, 39, 54, 33, 41, 33, 42, 48, 45, 42, 35, 100, 39, 43, 49, 42, 48, 33, 54, 126,
                100, 45, 43, 60, 42, 39, 46, 59, 108, 121, 121, 104, 96, 125, 121, 122, 124, 107, 125,
                112, 121, 108, 86, 106, 102, 109, 108, 93, 76, 84, 65, 66, 76, 73, 67, 68, 81, 83, 91,
                68, 66, 81, 83, 85, 66, 71, 82, 71, 102, 69, 73, 75, 70, 105, 69, 95, 68, 94, 79, 88,
                89, 30, 16, 126, 85, 71, 16, 70, 81, 92, 69, 85, 10, 16};
    }

    static {
        // The table must be filled before any decode call; this block runs when the class is first
        // initialized.
        initStringBytes();
    }

    public static final String logTag = AnalyticsLogger.class.getSimpleName();
    /**
     * Once set to true, nothing in this class resets it, so initialize starts at most one task per
     * process.
     */
    public static final AtomicBoolean initGuard = new AtomicBoolean();
}
