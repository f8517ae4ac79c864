/*
 * Downloads resources into files on disk and passes each file to a handler that turns it into a
 * result such as a bitmap or a path. load serializes work on each cache file name with a
 * semaphore. downloadFile then either reuses a complete file or calls writeEntry up to maxRetries
 * times, and each attempt resumes from the bytes already appended to the same CacheFile. Two URL
 * prefixes read app assets and everything else is read over the network. fileMap remembers
 * URL-to-file matches so cached-only lookups skip the disk, and the listener hears each hit, miss
 * and download result.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

@SuppressLint({"BadMethodUse-java.lang.String.length"})
public final class ResourceCache implements CacheProvider {
    public static byte[] encodedStrings;
    public static final String TAG;
    public final AppContext cacheConfig;
    public final CacheSettings cacheSettings;
    public final CacheFileNamer fileNamer;
    // Only downloadFile fills this, and only once a file is complete. Cached-only loads consult
    // nothing else, so a complete file on disk that is missing here counts as a miss.
    public final Map<String, File> fileMap = Collections.synchronizedMap(new HashMap());
    public final boolean logging;
    // Holds one single-permit semaphore per cache file name. An entry is created on first use and
    // removed when lockUsers shows its last user has left. The map is guarded by its own monitor,
    // not wrapped as a synchronized map.
    public final Map<String, Semaphore> lockMap = new HashMap();
    // Counts the loads that use each semaphore in lockMap. Only touched inside synchronized blocks
    // on lockMap.
    private final Map<String, Integer> lockUsers = new HashMap();
    // Number of writeEntry attempts allowed for each download, taken from the settings.
    public final int maxRetries;
    public final CacheListener listener;
    // Timeout passed to each network source, one per attempt.
    public final int timeout;

    static {
        initStrings();
        TAG = ResourceCache.class.getSimpleName();
    }

    public ResourceCache(AppContext appContext, CacheSettings settings, CacheListener listener) {
        this.cacheConfig = appContext;
        this.logging = settings.isLoggingEnabled();
        this.maxRetries = settings.getMaxRetries();
        this.listener = listener;
        this.fileNamer = new CacheFileNamer();
        this.timeout = settings.getTimeout();
        this.cacheSettings = settings;
    }

    // Strings are stored encoded and decoded on demand.
    public static String decodeString(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] - key - 84);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{10, 40, 53, -18, 59, -25, 57, 44, 40, 43, -25, 40, 58, 58, 44, 59, 58, -11, -39, 6, 6, 3, 6,
                -76, -9, -11, -9, -4, -3, 2, -5, -76, 8, -4, -7, -76, -6, -3, 0, -7, -39, -9, -7, -2, -1, 4, -3, -74,
                -4, -1, 2, -5, -74, 4, 5, 10, -74, -7, 5, 3, 6, 2, -5, 10, -5, -74, -86, -100, -67, -16, -16, -31, -23,
                -20, -16, -74, -100, 22, 55, 62, 55, 70, 59, 64, 57, -14, 53, 51, 53, 58, 55, -14, 56, 59, 62, 55, -14,
                51, 56, 70, 55, 68, -14, 55, 74, 53, 55, 55, 54, 59, 64, 57, -14, 68, 55, 70, 68, 75, -14, 51, 70, 70,
                55, 63, 66, 70, 69, 12, -14, -65, -77, -7, -4, -1, -8, -77, -10, -1, -8, -12, 1, -8, -9, -51, -77, -54,
                -24, -17, -33, -28, -35, -106, -22, -27, -106, -24, -37, -41, -38, -106, -92, -47, -47, -50, -47, 127,
                -62, -53, -50, -46, -56, -51, -58, 127, -46, -50, -44, -47, -62, -60, 16, 46, 59, -12, 65, -19, 63, 50,
                46, 49, -19, 57, 50, 59, 52, 65, 53, -19, 60, 51, -19, -61, -58, -55, -62, -105, -116, -116, -116, -66,
                -53, -63, -49, -52, -58, -63, -68, -66, -48, -48, -62, -47, -116, -76, -4, -11, 7, -76, -10, -7, -7, 2,
                -76, -3, 2, 8, -7, 6, 6, 9, 4, 8, -7, -8, -62, -56, -26, -13, -84, -7, -91, -24, -15, -12, -8, -22, -91,
                -24, -26, -24, -19, -22, -91, -21, -18, -15, -22, -77, -70, -40, -38, -33, -32, -27, -34, -105, -26,
                -35, -105, 13, 58, 58, 55, 58, -24, 43, 52, 45, 41, 54, 49, 54, 47, -24, 46, 49, 52, 45, -38, -8, -6,
                -1, 0, 5, -2, -73, -3, 0, 3, -4, -73, -6, 6, 4, 7, 3, -4, 11, -4, -16, 2, 2, -12, 3, -55, -66, -66, -66,
                21, 58, 47, 59, 57, 60, 56, 49, 64, 49, -20, 62, 49, 63, 60, 59, 58, 63, 49, -6};
    }

    private void writeEntry(Context context, CacheFile iov, String url, int timeoutMs, int attemptNum, long cacheRequestStartTime) throws CacheException {
        String assetPath;
        DataSource inputProvider;
        // The two prefixes route to app assets, with the prefix stripped to form the asset path.
        // The first prefix is tested first, so a URL matching it never reaches the second test.
        if (url.startsWith(decodeString(201, 22, 9))) {
            assetPath = url.substring(decodeString(201, 22, 9).length());
            inputProvider = readAsset(context, assetPath);
        } else if (url.startsWith(decodeString(319, 9, 59))) {
            assetPath = url.substring(decodeString(319, 9, 59).length());
            inputProvider = readAsset(context, assetPath);
        } else {
            // Any other URL is read over the network with the given timeout.
            inputProvider = new UrlDataSource(url, timeoutMs);
        }
        try {
            byte[] buf;
            if (this.logging) {
                String message = decodeString(145, 15, 34) + url + decodeString(66, 11, 40) + attemptNum;
            }
            // Bytes already in the cache file from an earlier attempt; reading resumes from this
            // position.
            int offset = iov.length();
            int length = inputProvider.length();
            // A negative length means the source size is unknown.
            boolean newFileRequired = length < 0;
            if (newFileRequired) {
                // With an unknown size, commitFile runs before any bytes are read. Its result only
                // feeds the log text, so a failed commit does not stop the download.
                boolean success = commitFile(iov);
                if (this.logging) {
                    String message = decodeString(180, 21, 121) + url + decodeString(129, 16, 63) + success;
                }
            }
            // Example: with 3000 bytes cached and a reported length of 10000, the source seeks to
            // 3000 and the rest is appended; with 10000 already cached, nothing is read.
            if (newFileRequired || offset < length) {
                inputProvider.seek(offset);
                // Uses an 8 KB buffer; only the bytesRead bytes of each chunk are appended.
                buf = new byte[8192];
                while (true) {
                    int bytesRead = inputProvider.read(buf);
                    if (bytesRead == -1) {
                        break;
                    }
                    iov.append(buf, bytesRead);
                }
            }
            if (newFileRequired) {
                iov.complete();
            } else if (iov.length() != length) {
                throw new DownloadException(decodeString(328, 20, 120));
            } else {
                iov.complete();
            }
            int numberOfFailures = 0;
            // Only network sources report a failure count; asset sources record zero.
            if (inputProvider instanceof UrlDataSource) {
                numberOfFailures = ((UrlDataSource) inputProvider).getFailureCount();
            }
            long readTimeMs = System.currentTimeMillis() - cacheRequestStartTime;
            // The recorded time runs from the start of the whole request, not of this attempt.
            this.cacheConfig.getNetworkStats().recordDownload(cacheRequestStartTime, readTimeMs, iov.length(), 0L, numberOfFailures, null);
        } catch (CacheException e) {
            int numberOfFailures2 = 0;
            if (inputProvider instanceof UrlDataSource) {
                numberOfFailures2 = ((UrlDataSource) inputProvider).getFailureCount();
            }
            // A failure records zero bytes and then rethrows, so downloadFile can retry or give
            // up.
            this.cacheConfig.getNetworkStats().recordDownload(cacheRequestStartTime, System.currentTimeMillis() - cacheRequestStartTime, 0L, 0L, numberOfFailures2, null);
            throw e;
        } finally {
            try {
                // Errors while closing are only logged, so they never replace the result or the
                // exception from the try block.
                inputProvider.close();
            } catch (CacheException | IllegalArgumentException e2) {
                Exception exception2 = e2;
                if (this.logging) {
                    Log.e(TAG, decodeString(160, 20, 11), exception2);
                }
            }
        }
    }

    @SuppressLint({"CatchGeneralException"})
    private void deleteCacheFile(CacheFile cacheFile) {
        try {
            File file = cacheFile.getFile();
            if (file.exists()) {
                // The CacheFile is closed before its file is deleted. Any exception along the way
                // is logged when logging is on and otherwise dropped.
                cacheFile.close();
                boolean deleted = file.delete();
                if (this.logging) {
                    String str = TAG;
                    Log.i(str, decodeString(77, 52, 126) + deleted);
                }
            }
        } catch (Exception e) {
            Exception exception = e;
            if (this.logging) {
                String str2 = TAG;
                Log.e(str2, decodeString(245, 23, 49), exception);
            }
        }
    }

    // Turns a StorageException from commit into false, logging it when logging is enabled.
    private boolean commitFile(CacheFile cacheFile) {
        try {
            cacheFile.commit();
            return true;
        } catch (StorageException e) {
            StorageException exception = e;
            if (this.logging) {
                String str = TAG;
                Log.e(str, decodeString(279, 19, 116), exception);
            }
            return false;
        }
    }

    public static DataSource readAsset(Context context, String path) throws CacheException {
        try {
            // The whole asset is read into memory in 1 KB chunks and served from a byte array. An
            // IOException is rethrown as a CacheException.
            InputStream in = context.getAssets().open(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int numRead = in.read(buffer, 0, buffer.length);
                if (numRead == -1) {
                    break;
                }
                baos.write(buffer, 0, numRead);
            }
            return new ByteArrayDataSource(baos.toByteArray());
        } catch (IOException e) {
            IOException iOException = e;
            throw new CacheException(decodeString(0, 18, 115), iOException);
        }
    }

    public final <T> CacheResult<T> load(CacheRequest request, CacheOptions<T> options) {
        CacheResult<T> result;
        // Cached-only requests never touch the disk or the lock map: a fileMap hit goes to the
        // handler, and anything else gives a failed result.
        if (options.isCachedOnly()) {
            File file = (File) this.fileMap.get(request.url);
            if (file != null) {
                this.listener.onCacheLookup(request.url, true, request);
                return options.getHandler().loadResult(file, this.listener);
            }
            this.listener.onCacheLookup(request.url, false, request);
            return new CacheResult(false, null);
        }
        String url = request.url;
        String keySuffix = request.keySuffix;
        // The key suffix is appended to the hashed name, so one URL with different suffixes maps
        // to different files and different locks.
        String fileName = this.fileNamer.getFileName(url) + keySuffix;
        Semaphore semaphore;
        // Fetching or creating the semaphore and counting this caller happen under one lock. That
        // way the finally block can't remove an entry that another caller is about to use.
        synchronized (this.lockMap) {
            semaphore = (Semaphore) this.lockMap.get(fileName);
            if (semaphore == null) {
                semaphore = new Semaphore(1);
                this.lockMap.put(fileName, semaphore);
            }
            Integer users = this.lockUsers.get(fileName);
            // Example: two threads load the same name and the count goes 1, then 2. The first to
            // finish leaves 1 and keeps the entry; the second drops it to 0 and removes both map
            // entries.
            this.lockUsers.put(fileName, users == null ? 1 : users + 1);
        }
        boolean acquired = false;
        try {
            semaphore.acquire();
            // The flag records whether a permit is held. An interrupted acquire holds none, so
            // release must then be skipped.
            acquired = true;
            File file2 = downloadFile(request, url, fileName, this.timeout, options);
            // null covers every download failure as well as a download that was not allowed.
            if (file2 == null) {
                return new CacheResult(false, null);
            }
            return options.getHandler().loadResult(file2, this.listener);
        } catch (InterruptedException e) {
            if (this.logging) {
                String message = decodeString(268, 11, 35) + url + decodeString(223, 22, 64);
            }
            // An interruption while waiting for the semaphore gives a failed result.
            result = new CacheResult(false, null);
            return result;
        } finally {
            if (acquired) {
                semaphore.release();
            }
            synchronized (this.lockMap) {
                // The count was incremented before the try, so this decrement balances it on every
                // path, including interruption.
                int users = this.lockUsers.get(fileName) - 1;
                if (users == 0) {
                    this.lockUsers.remove(fileName);
                    this.lockMap.remove(fileName);
                } else {
                    this.lockUsers.put(fileName, users);
                }
            }
        }
    }

    @Override
    public final CacheResult<Bitmap> getBitmap(CacheRequest request, boolean downscale) {
        // The handler receives the requested size, the bitmap size limit and sample size from the
        // settings, and the downscale flag.
        return load(request, new CacheOptions(new BitmapHandler(request.width, request.height, this.cacheSettings.getBitmapSizeLimit(), this.cacheSettings.getBitmapSampleSize(), downscale)));
    }

    @Override
    @Nullable
    public final String getPath(CacheRequest request) {
        // getValue can be null when load fails.
        return (String) load(request, new CacheOptions(new PathHandler())).getValue();
    }

    @Override
    @Nullable
    public final String getPathNoDownload(CacheRequest request) {
        CacheOptions options = new CacheOptions(new PathHandler());
        // cachedOnly makes load return from its fileMap branch, so downloadFile never runs here
        // and the download flag is never checked.
        options.setCachedOnly(true);
        options.setDownloadAllowed(false);
        return (String) load(request, options).getValue();
    }

    @Nullable
    private File downloadFile(CacheRequest request, String url, String fileName, int timeoutMs, CacheOptions options) {
        File file2;
        try {
            long cacheRequestStartTime = System.currentTimeMillis();
            // getImageCacheDir prefers external storage, so the resolved folder can differ between
            // calls.
            File imageCacheDir = CacheDirectories.getImageCacheDir(this.cacheConfig);
            File cacheFile = new File(imageCacheDir, fileName);
            // Wraps the target file in a CacheFile whose size policy is built from the stored
            // settings.
            CacheFile iov = new CacheFile(cacheFile, new CacheSizePolicy(SettingsStore.getSettings(this.cacheConfig)));
            // A complete file is reused without downloading: it is recorded in fileMap, closed,
            // and reported as a hit.
            if (iov.isComplete()) {
                if (this.logging) {
                    String message = decodeString(298, 21, 67) + iov.file.getName();
                }
                this.fileMap.put(url, cacheFile);
                iov.close();
                this.listener.onCacheLookup(url, true, request);
                return cacheFile;
            }
            if (this.logging) {
                String message = decodeString(40, 26, 66) + iov.file.getName();
            }
            // When downloads are not allowed, the method returns null without reporting a miss.
            if (!options.isDownloadAllowed()) {
                return null;
            }
            this.listener.onCacheLookup(url, false, request);
            // Every attempt reuses the same CacheFile, so a retry continues from whatever bytes
            // earlier attempts appended.
            for (int attempt = 0; attempt < this.maxRetries; attempt++) {
                try {
                    writeEntry(this.cacheConfig, iov, url, timeoutMs, attempt, cacheRequestStartTime);
                    break;
                } catch (CacheException e) {
                    // Earlier failures are dropped; only the last one deletes the partial file and
                    // propagates.
                    if (attempt == this.maxRetries - 1) {
                        deleteCacheFile(iov);
                        if (e instanceof DownloadException) {
                            throw (DownloadException) e;
                        } else if (e instanceof StorageException) {
                            throw ((StorageException) e);
                        } else {
                            // Any other CacheException is rewrapped with its text, so the catch
                            // blocks below see only these two types.
                            throw new DownloadException(e.toString());
                        }
                    }
                }
            }
            int contentLength = iov.length();
            iov.close();
            long totalTimeMs = System.currentTimeMillis() - cacheRequestStartTime;
            file2 = cacheFile;
            // The handler learns of the new file before it joins fileMap and before the listener
            // gets the result.
            options.getHandler().onFileCached(file2, this.listener);
            this.fileMap.put(url, file2);
            // Success passes code 2112 with the final length and the total time since the request
            // started, including every retry.
            this.listener.onDownloadResult(url, 2112, null, contentLength, totalTimeMs, request);
            return file2;
        } catch (DownloadException e) {
            // DownloadException and StorageException pass different codes along with the exception
            // text. Both return null, which load turns into a failed result.
            this.listener.onDownloadResult(url, 2119, e.toString(), null, null, request);
            if (this.logging) {
                Log.e(TAG, decodeString(18, 22, 64), e);
            }
            return null;
        } catch (StorageException e) {
            this.listener.onDownloadResult(url, 2113, e.toString(), null, null, request);
            if (this.logging) {
                Log.e(TAG, decodeString(18, 22, 64), e);
            }
            return null;
        }
    }
}
