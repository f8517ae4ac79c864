/*
 * Receives records through A4B. Each record's JSON goes into a Ke, which is passed to A5W on the
 * app context's A06() object, using the record's A02 code shifted by 4000.
 */
package com.facebook.ads.redexgen.X;

import com.facebook.ads.internal.api.BuildConfigApi;

import java.util.Arrays;

import org.json.JSONObject;

public final class GF implements _0g {

    public static byte[] A02;
    public final GI A01;
    public final Eb A00;

    /**
     * XORs each byte of a copied slice of A02 with i3 and then 32.
     */
    public static String A00(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(A02, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) ((copyOfRange[i4] ^ i3) ^ 32);
        }
        return new String(copyOfRange);
    }

    static {
        A01();
    }

    public static void A01() {
        A02 = new byte[]{99, 112, 106, 38, 53, 46, 46, 37, 44, 50, 31, 44, 55, 55, 60, 53, 99, 121, 39, 20, 15, 15, 4, 13};
    }

    public GF(GI adsManager, Eb appContext) {
        this.A01 = adsManager;
        this.A00 = appContext;
    }

    @Override // com.facebook.ads.redexgen.X._0g
    public final void A4B(_0h record, JSONObject jSONObject) {
        Ke ke = new Ke(A00(18, 6, 65));
        ke.A05(jSONObject);
        // The Ke is given the record's JSON and the value 1 before it is sent.
        ke.A03(1);
        // Adding 4000 moves record codes into their own range; for example, a record code of 12 is
        // sent as 4012.
        this.A00.A06().A5W(A00(3, 6, 96), record.A02() + 4000, ke);
        if (BuildConfigApi.isDebug()) {
            String str = A00(10, 8, 121) + record + A00(9, 1, 58) + record.A02() + A00(0, 3, 106) + jSONObject.toString();
        }
    }
}
