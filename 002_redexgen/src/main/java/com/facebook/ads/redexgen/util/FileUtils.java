/*
 * Provides file helpers for the cache: sorting a directory listing, moving a file's modification
 * time forward, recreating a file, and making sure a directory exists. touch tries setLastModified
 * first and falls back to rewriteLastByte, which itself uses createFile for empty files. Error
 * messages come from decodeString over encodedStrings, which the static block fills before any
 * method runs.
 */
package com.facebook.ads.redexgen.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class FileUtils {
    public static byte[] encodedStrings;

    static {
        initStrings();
    }

    // Strings are stored encoded and decoded on demand.
    public static String decodeString(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x2f);
        }
        return new String(bytes);
    }

    public static List<File> listFilesSorted(File dir) {
        List<File> fileList = new LinkedList<>();
        // listFiles returns null when dir is not a directory or cannot be read; the empty
        // LinkedList is then returned unchanged.
        File[] filesArray = dir.listFiles();
        if (filesArray != null) {
            // Arrays.asList wraps the array, so a non-empty result is fixed-size: callers can't
            // add or remove entries. The order comes from FileComparator.
            fileList = Arrays.asList(filesArray);
            Collections.sort(fileList, new FileComparator(null));
        }
        return fileList;
    }

    public static void initStrings() {
        encodedStrings = new byte[]{35, 20, 20, 9, 20, 70, 20, 3, 5, 20, 3, 7, 18, 3, 70, 28, 3, 20, 9, 75, 21, 15, 28, 3, 70, 0,
                15, 10, 3, 70, 13, 32, 59, 44, 42, 61, 38, 59, 48, 105, 108, 58, 105, 42, 40, 39, 110, 61, 105, 43, 44,
                105, 42, 59, 44, 40, 61, 44, 45, 11, 66, 88, 11, 69, 68, 95, 11, 79, 66, 89, 78, 72, 95, 68, 89, 82, 10,
                45, 2, 7, 14, 75, 85, 98, 98, 127, 98, 48, 99, 117, 100, 48, 124, 113, 99, 100, 48, 125, 127, 116, 121,
                118, 121, 117, 116, 48, 116, 113, 100, 117, 48, 100, 127, 48, 39, 34, 49};
    }

    public static void touch(File file) throws IOException {
        // A missing file is left alone; touch never creates one.
        if (file.exists()) {
            long currentTime = System.currentTimeMillis();
            if (!file.setLastModified(currentTime)) {
                rewriteLastByte(file);
                // The check fails only when the time is still earlier than the one taken above, so
                // a rewrite that moved the time forward counts as success.
                if (file.lastModified() < currentTime) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(FileUtils.decodeString(82, 32, 63));
                    sb.append(file);
                    throw new IOException(sb.toString());
                }
            }
        }
    }

    // Writes the last byte back unchanged so the modification time is updated.
    public static void rewriteLastByte(File file) throws IOException {
        long length = file.length();
        // An empty file has no last byte to rewrite, so it is deleted and recreated instead.
        if (length == 0) {
            createFile(file);
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(file, FileUtils.decodeString(114, 3, 122));
        // The second seek is needed because readByte moves the pointer past the last byte.
        raf.seek(length - 1);
        byte lastByte = raf.readByte();
        raf.seek(length - 1);
        raf.write(lastByte);
        raf.close();
    }

    public static void createFile(File file) throws IOException {
        // Both steps must succeed. delete fails when the file is absent, and the short-circuit
        // then skips createNewFile.
        if (file.delete() && file.createNewFile()) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(FileUtils.decodeString(0, 30, 73));
        stringBuilder.append(file);
        throw new IOException(stringBuilder.toString());
    }

    public static synchronized void ensureDirectory(File file) throws IOException {
        // The method already holds the FileUtils.class monitor, so this block takes the same lock
        // again, which Java's reentrant monitors allow.
        synchronized (FileUtils.class) {
            if (file.exists()) {
                // An existing entry that is not a directory is reported as an error, not replaced.
                if (!file.isDirectory()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(FileUtils.decodeString(77, 5, 68));
                    stringBuilder.append(file);
                    stringBuilder.append(FileUtils.decodeString(59, 18, 4));
                    throw new IOException(stringBuilder.toString());
                }
            } else if (!file.mkdirs()) {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append(FileUtils.decodeString(30, 29, 102));
                // The decoded text is used as a format pattern that receives the absolute path,
                // formatted with Locale.US.
                throw new IOException(String.format(Locale.US, stringBuilder2.toString(), new Object[]{file.getAbsolutePath()}));
            }
        }
    }
}
