/*
 * Passes each nested-scrolling callback straight to the matching API 21 ViewParent method. If the
 * parent's class has no implementation of that interface method, the call throws
 * AbstractMethodError. Each wrapper catches it and logs an error that includes the parent and the
 * exception. The boolean callbacks then return false, and the void ones return with nothing done.
 * Log tags and messages are assembled from decodeString slices of a static table that the class
 * initializer fills.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.util.Arrays;

@RequiresApi(21)
public final class NestedScrollCompatImpl21 extends NestedScrollCompat {
    @Override
    public final boolean nestedPreFling(ViewParent parent, View target, float velocityX, float velocityY) {
        try {
            // Returning true would tell the child that the parent consumed the fling before the
            // child handles it.
            return parent.onNestedPreFling(target, velocityX, velocityY);
        } catch (AbstractMethodError e) {
            Log.e(decodeString(106, 16, 72), decodeString(214, 11, 126) + parent + decodeString(76, 30, 26) + decodeString(29, 23, 124), e);
            // False reports that the parent consumed nothing, so the child goes on to fling by
            // itself.
            return false;
        }
    }

    @Override
    public final void nestedPreScroll(ViewParent parent, View target, int dx, int dy, int[] consumed) {
        try {
            // The parent reports what it takes by writing into consumed. When the call fails, the
            // array keeps whatever the caller put in it.
            parent.onNestedPreScroll(target, dx, dy, consumed);
        } catch (AbstractMethodError e) {
            Log.e(decodeString(106, 16, 72), decodeString(214, 11, 126) + parent + decodeString(76, 30, 26) + decodeString(52, 24, 87), e);
        }
    }

    @Override
    public final boolean startNestedScroll(ViewParent parent, View child, View target, int nestedScrollAxes) {
        try {
            // Only a true result makes the parent a nested-scroll partner that receives the later
            // callbacks.
            return parent.onStartNestedScroll(child, target, nestedScrollAxes);
        } catch (AbstractMethodError e) {
            Log.e(decodeString(106, 16, 72), decodeString(214, 11, 126) + parent + decodeString(76, 30, 26) + decodeString(167, 26, 39), e);
            // False means the parent declines, so the child does not treat it as a nested-scroll
            // partner for this gesture.
            return false;
        }
    }

    @Override
    public final void nestedScroll(ViewParent parent, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        try {
            // Hands on the distances the child did not use, so the parent can scroll by the
            // remainder.
            parent.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        } catch (AbstractMethodError e) {
            Log.e(decodeString(106, 16, 72), decodeString(214, 11, 126) + parent + decodeString(76, 30, 26) + decodeString(193, 21, 125), e);
        }
    }

    @Override
    public final void nestedScrollAccepted(ViewParent parent, View child, View target, int nestedScrollAxes) {
        try {
            // Called after startNestedScroll returns true, so the parent can set up before scroll
            // deltas arrive.
            parent.onNestedScrollAccepted(child, target, nestedScrollAxes);
        } catch (AbstractMethodError e) {
            Log.e(decodeString(106, 16, 72), decodeString(214, 11, 126) + parent + decodeString(76, 30, 26) + decodeString(0, 29, 73), e);
        }
    }

    @Override
    public final void stopNestedScroll(ViewParent parent, View target) {
        try {
            // Ends the nested-scroll sequence. If this call fails, the parent gets no end signal
            // for the gesture.
            parent.onStopNestedScroll(target);
        } catch (AbstractMethodError e) {
            Log.e(decodeString(106, 16, 72), decodeString(214, 11, 126) + parent + decodeString(76, 30, 26) + decodeString(122, 25, 106), e);
        }
    }

    @Override
    public final boolean nestedFling(ViewParent parent, View target, float velocityX, float velocityY, boolean consumed) {
        try {
            // consumed tells the parent whether the child itself used the fling.
            return parent.onNestedFling(target, velocityX, velocityY, consumed);
        } catch (AbstractMethodError e) {
            Log.e(decodeString(106, 16, 72), decodeString(214, 11, 126) + parent + decodeString(76, 30, 26) + decodeString(147, 20, 37), e);
            return false;
        }
    }

    static {
        // Runs at class initialization, before any method can call decodeString. The field below
        // has no initializer, so the table set here is not overwritten.
        initTable();
    }

    public static byte[] encodedStrings;

    public static void initTable() {
       encodedStrings = new byte[]{7, 15, 30, 2, 5, 14, 74, 5, 4, 36, 15, 25, 30, 15, 14, 57, 9, 24, 5, 6, 6, 43, 9, 9, 15, 26, 30, 15, 14, 50, 58, 43, 55, 48, 59, 127, 48, 49, 17, 58, 44, 43, 58, 59, 15, 45, 58, 25, 51, 54, 49, 56, 25, 17, 0, 28, 27, 16, 84, 27, 26, 58, 17, 7, 0, 17, 16, 36, 6, 17, 39, 23, 6, 27, 24, 24, 25, 93, 86, 92, 74, 25, 87, 86, 77, 25, 80, 84, 73, 85, 92, 84, 92, 87, 77, 25, 80, 87, 77, 92, 75, 95, 88, 90, 92, 25, 61, 2, 14, 28, 59, 10, 25, 14, 5, 31, 40, 4, 6, 27, 10, 31, 36, 44, 61, 33, 38, 45, 105, 38, 39, 26, 61, 38, 57, 7, 44, 58, 61, 44, 45, 26, 42, 59, 38, 37, 37, 107, 99, 114, 110, 105, 98, 38, 105, 104, 72, 99, 117, 114, 99, 98, 64, 106, 111, 104, 97, 105, 97, 112, 108, 107, 96, 36, 107, 106, 87, 112, 101, 118, 112, 74, 97, 119, 112, 97, 96, 87, 103, 118, 107, 104, 104, 51, 59, 42, 54, 49, 58, 126, 49, 48, 16, 59, 45, 42, 59, 58, 13, 61, 44, 49, 50, 50, 11, 52, 56, 42, 13, 60, 47, 56, 51, 41, 125};
    }

    /**
     * XORs each copied byte with key and 0x23; for example, a stored 0x20 with key 0 becomes 0x03.
     * An offset and length past the table end throws.
     */
    public static String decodeString(int offset, int length, int key) {
        byte[] b = ((byte[]) Arrays.copyOfRange(encodedStrings, offset, offset + length));
        for (int i = 0; i < b.length; i++){
            // Apply key and de-obfuscation code
            b[i]= (byte) (b[i] ^ key ^ 0x23);
        }
        return new String(b);
    }
}
