/*
 * Queries a content provider for three columns and packs the first row into a ProviderAdIdResult.
 * decodeString rebuilds the column names and the provider URI from a byte table.
 */
package com.facebook.ads.redexgen.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

public final class AdIdProviderReader {
    public static ProviderAdIdResult queryAdIdProvider(final ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            // The same three decoded names serve as the projection here and as the lookup keys
            // below, so the two must stay in step.
            final String[] ID_COLUMNS = {
                    decodeString(0, 3, 0),
                    decodeString(63, 9, 4),
                    decodeString(72, 14, 13)
            };
            cursor = contentResolver.query(
                    Uri.parse(decodeString(3, 60, 17)),
                    ID_COLUMNS, null, null, null);
            // A null cursor or an empty result yields a result object with both ids null and limit
            // tracking off, never a null return.
            if (cursor == null || !cursor.moveToFirst()) return new ProviderAdIdResult(null, null, false);
            String id = cursor.getString(cursor.getColumnIndex(decodeString(0, 3, 0)));
            String adId = cursor.getString(cursor.getColumnIndex(decodeString(63, 9, 4)));
            // Boolean.valueOf gives true only for the text true in any letter case; a null or any
            // other text gives false.
            boolean limitTracking = Boolean.valueOf(cursor.getString(cursor.getColumnIndex(decodeString(72, 14, 13))));
            return new ProviderAdIdResult(id, adId, limitTracking);
        } finally {
            // Runs on both return paths and when an exception propagates, so the cursor is always
            // closed; exceptions still reach the caller, which logs them.
            if (cursor != null) cursor.close();
        }
    }

    static {
        initEncodedBytes();
    }

    public static byte[] encodedBytes;

    public static void initEncodedBytes() {
        encodedBytes = new byte[] {71, 79, 66, 84, 88, 89, 67, 82, 89, 67, 13, 24, 24, 84, 88, 90, 25, 81, 86, 84, 82, 85, 88, 88, 92, 25, 92, 86, 67, 86, 89, 86, 25, 71, 69, 88, 65, 94, 83, 82, 69, 25, 118, 67, 67, 69, 94, 85, 66, 67, 94, 88, 89, 126, 83, 103, 69, 88, 65, 94, 83, 82, 69, 67, 76, 70, 80, 77, 75, 70, 75, 70, 71, 66, 70, 66, 95, 116, 95, 89, 74, 72, 64, 66, 69, 76,};
    }

    public static String decodeString(final int start, final int len, final int key) {
        byte[] decodedText = Arrays.copyOfRange(AdIdProviderReader.encodedBytes, start, start + len);
        // Each byte is XORed with key and then with 38, so the mask for a call is key ^ 38.
        for (int idx = 0; idx < decodedText.length; ++idx) decodedText[idx] = (byte) (decodedText[idx] ^ key ^ 38);
        return new String(decodedText);
    }
}
