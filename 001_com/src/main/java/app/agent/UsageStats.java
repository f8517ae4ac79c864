/*
 * Serializes usage statistics as a seven-element JSON array: start time, end time, sent bytes,
 * received bytes, event count, duration, then the enabled flag.
 */
package app.agent;

import org.json.JSONArray;

import model.JsonModel;

public class UsageStats extends JsonModel {

    public long startTime;
    public long endTime;
    public long sentBytes;
    public long receivedBytes;
    public long eventCount;
    public long durationMillis;
    public boolean enabled;

    @Override
    public JSONArray toJsonArray() {
        JSONArray json = new JSONArray();
        // Each long is boxed before reaching orNaN, so the NaN fallback never applies here.
        JsonLogHelper.putLong(startTime, json);
        JsonLogHelper.putLong(endTime, json);
        JsonLogHelper.putLong(sentBytes, json);
        JsonLogHelper.putLong(receivedBytes, json);
        JsonLogHelper.putLong(eventCount, json);
        JsonLogHelper.putLong(durationMillis, json);
        // The primitive boolean is autoboxed, so orFalse returns it unchanged.
        json.put(NullSafe.orFalse(enabled));
        return json;
    }
}
