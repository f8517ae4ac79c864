package app.agent;

import org.json.JSONArray;

import logging.AgentLog;

/**
 * Helper to provide simplifications for JSON operations that occur
 * heavily within logging.
 */
public abstract class JsonLogHelper {

    /**
     * @param prefix starting string
     * @return starting stringbuilder
     */
    public static StringBuilder startMessage(final String prefix) {
        // Returns a builder so callers can append more before calling toString.
        return new StringBuilder()
              .append(prefix);
    }

    /**
     * @param value to put into the json array
     * @param json array destination
     */
    public static void putInt(final int value, final JSONArray json) {
        // The int is boxed before the check, so it is never null and NaN is never written here.
        json.put(NullSafe.orNaN(value));
    }

    /**
     * @param value to put into the json array
     * @param json array destination
     */
    public static void putLong(final long value, final JSONArray json) {
        // Same as putInt: a boxed long is never null, so the value itself is written.
        json.put(NullSafe.orNaN(value));
    }

    /**
     * @param e exception to use for error message
     * @param sb message to append to
     * @param logger to perform warn log
     */
    public static void appendAndWarn(final Throwable e, final StringBuilder sb, final AgentLog logger) {
        // Appends getMessage, which may be null and then appears as "null" in the text.
        sb.append(e.getMessage());
        // Mutates sb; reusing the builder afterwards keeps this message in it.
        logger.warn(sb.toString());
    }

    /**
     * @param e exception to use for error message
     * @param sb message to append to
     * @param logger to perform verbose log
     */
    public static void appendAndVerbose(final Throwable e, final StringBuilder sb, final AgentLog logger) {
        // Same as appendAndWarn, but logs at verbose level.
        sb.append(e.getMessage());
        logger.verbose(sb.toString());
    }

}
