package app.agent;

/**
 * Helper class for grouping count and a snapshot time
 * of a measured item
 */
public class TimedCount {

    /**
     * Time of the snapshot that count belongs to.
     */
    public long timestamp;
    public int count;


}
