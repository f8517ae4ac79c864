/*
 * Declares one progress method taking read and total counts as longs.
 */
package imageloader;

public interface ProgressCallback {
    public void onProgress(long read, long total);
}
