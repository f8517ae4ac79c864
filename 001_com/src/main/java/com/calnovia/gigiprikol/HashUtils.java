/*
 * Computes a file's MD5 by streaming its bytes through a MessageDigest in 8 KB chunks, then
 * hex-encoding the 16-byte digest.
 */
package com.calnovia.gigiprikol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * The MD5 of the file's bytes as 32 lowercase hex digits.
     */
    public static String md5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                digest.update(buffer, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // %02x pads each byte to two digits and prints a negative byte as unsigned, so 10 becomes
        // 0a and -1 becomes ff.
        for (byte b : digest.digest())
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
