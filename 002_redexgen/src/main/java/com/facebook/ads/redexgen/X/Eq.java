/*
 * Base class for one SQLite table. Subclasses give the table name through A06 and the columns as
 * Ep descriptors through A0A, and the shared helper Ew supplies the database. A07 and A08 run
 * statements built from fixed text and the table name, with A07 also adding the joined column
 * definitions. A02 and A03 build query text from column names, and A09 removes every row.
 */
package com.facebook.ads.redexgen.X;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

public abstract class Eq {
    public final Ew A00;

    public Eq(Ew databaseHelper) {
        this.A00 = databaseHelper;
    }

    public abstract Ep[] A0A();

    public abstract String A06();

    public final SQLiteDatabase A05() {
        return A00.A0E();
    }

    public final void A07(final SQLiteDatabase db) {
        db.execSQL(
                A01(35, 13, 36)
                        + A06()
                        + A01(54, 2, 84)
                        + A00()
                        + A01(27, 1, 40));
    }

    public final void A08(final SQLiteDatabase db) {
        db.execSQL(A01(6, 21, 89) + A06());
    }

    /**
     * Joins each column's A02 text with a two-character separator; columns a and b give a's text,
     * the separator, then b's text. An empty column array returns null.
     */
    private String A00() {
        final Ep[] columns = A0A();
        String spec = null;
        if (columns.length >= 1) {
            spec = A01(27, 0, 110);
            for (int i = 0; i < columns.length - 1; ++i) {
                spec += columns[i].A02() + A01(0, 2, 38);
            }
            spec += columns[columns.length - 1].A02();
        }
        return spec;
    }

    /**
     * Lists column names with the same separator, followed by fixed text and the table name. Needs
     * at least one column, since an empty array makes the last-element access throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String A02(final String tableName, final Ep[] columns) {
        StringBuilder sb = new StringBuilder(A01(28, 7, 94));
        for (int i = 0; i < columns.length - 1; ++i) {
            sb.append(columns[i].A01).append(A01(0, 2, 38));
        }
        sb.append(columns[columns.length - 1].A01)
                .append(A01(48, 6, 35))
                .append(tableName);
        return sb.toString();
    }

    /**
     * Extends the text from A02 with the given column's name placed between two fixed pieces.
     */
    public static String A03(
            final String tableName,
            final Ep[] columns,
            final Ep column) {
        return A02(tableName, columns)
                + A01(56, 7, 44)
                + column.A01
                + A01(2, 4, 95);
    }

    /**
     * A null where clause makes delete remove all rows; the result is true only if at least one
     * row was removed.
     */
    public final boolean A09() {
        final int rows = A05().delete(A06(), null, null);
        return rows > 0;
    }

    //region Decryption
    public static byte[] A01;

    static {
        A04();
    }

    public static void A04() {
        A01 = new byte[]{
                -88, -100,
                -43, -14, -43, -12, -13, 1, -2, -1,
                -49, 3, -16, -15, -5, -12,
                -49, -8, -11, -49, -12, 7,
                -8, 2, 3, 2,
                -49, -89, 7, -7, 0, -7, -9, 8,
                -44, -67, -52, -65, -69, -50, -65, -102, -50, -69, -68, -58, -65, -102, -103,
                -65, -53, -56, -58, -103, -54, -46,
                -94, -39, -54, -57,
                -44, -57, -94,
        };
    }

    public static String A01(int start, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A01, start, start + length);
        for (int len = 0; len < bytes.length; len++) {
            bytes[len] = (byte) (bytes[len] - key - 86);
        }
        return new String(bytes);
    }

    //endregion
}
