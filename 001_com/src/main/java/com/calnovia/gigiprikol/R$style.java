/*
 * Four style ids under type byte 0x14, entries 0x04f0 to 0x04f3, one apart each and distinct.
 */
package com.calnovia.gigiprikol;

public final class R$style {
    public static final int mbridge_common_activity_style = 0x7f1404f0;
    public static final int mbridge_reward_theme = 0x7f1404f1;
    public static final int mbridge_transparent_common_activity_style = 0x7f1404f2;
    public static final int mbridge_transparent_theme = 0x7f1404f3;
}
