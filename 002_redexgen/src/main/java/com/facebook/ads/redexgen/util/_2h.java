/*
 * Wraps a single `_2L` item in a serializable `_2I` list container. `A00` parses the item from
 * JSON, calls `A0J(true)` and `A0I` on it, then hands the container the same JSON and a fixed
 * decoded string. Both overrides read through `A0L().A0D()`: one reports whether `A05()` is set,
 * the other passes on `A04()`.
 */
package com.facebook.ads.redexgen.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class _2h extends _2I implements Serializable {
    public static byte[] A00;
    public static final long serialVersionUID = 2751287062553772011L;

    @Override
    public final int A0H() {
        // Yields 1 when `A05()` returns a non-null value and 0 when it returns null.
        if (A0L().A0D().A05() != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public final int A0I() {
        return A0L().A0D().A04();
    }

    public _2h(List<_2L> list) {
        super(list);
    }

    public static _2h A00(JSONObject json) {
        _2L item = _2L.A00(json);
        item.A0J(true);
        item.A0I(json);
        List<_2L> items = new ArrayList<>();
        items.add(item);
        _2h payload = new _2h(items);
        // Both the item and the container receive the same `json` object, after the single-element
        // list has been passed to the constructor.
        payload.A0d(json);
        payload.A0b(A01(0, 14, 64));
        return payload;
    }

    // Decodes an XOR-obfuscated string from the byte table.
    public static String A01(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(A00, offset, offset + length);
        for (int index = 0; index < bytes.length; index++) {
            // Each byte is XORed with `key` and then with 105; the table holds only the one
            // 14-byte string used in `A00`.
            bytes[index] = (byte) (bytes[index] ^ key ^ 105);
        }
        return new String(bytes);
    }

    static {
        A02();
    }

    public static void A02() {
        A00 = new byte[]{91, 76, 94, 72, 91, 77, 76, 77, 118, 95, 64, 77, 76, 70};
    }
}
