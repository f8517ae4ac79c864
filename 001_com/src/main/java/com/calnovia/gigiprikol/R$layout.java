/*
 * Holds layout ids for the mbridge_ screens and items, each a compile-time int constant that is
 * copied into the classes that read it. The values use type byte 0x0d under package byte 0x7f and
 * run from entry 0x017b to 0x01a9. That is 47 consecutive, distinct ids in character-code order of
 * their names.
 */
package com.calnovia.gigiprikol;

public final class R$layout {
    /**
     * The first layout id is 0x7f0d017b. Its low bits, 0x017b, are the same as those of no id in
     * the other classes, but ids from other classes can share low bits, so only the whole int
     * separates, say, a layout from a view id.
     */
    public static final int mbridge_activity = 0x7f0d017b;
    public static final int mbridge_alertview_layout = 0x7f0d017c;
    public static final int mbridge_bt_container = 0x7f0d017d;
    public static final int mbridge_cm_alertview = 0x7f0d017e;
    public static final int mbridge_cm_feedback_notice_layout = 0x7f0d017f;
    public static final int mbridge_cm_feedbackview = 0x7f0d0180;
    public static final int mbridge_cm_loading_layout = 0x7f0d0181;
    public static final int mbridge_interstitial_activity = 0x7f0d0182;
    public static final int mbridge_more_offer_activity = 0x7f0d0183;
    public static final int mbridge_nativex_fullbasescreen = 0x7f0d0184;
    public static final int mbridge_nativex_fullscreen_top = 0x7f0d0185;
    public static final int mbridge_nativex_mbmediaview = 0x7f0d0186;
    public static final int mbridge_nativex_playerview = 0x7f0d0187;
    public static final int mbridge_order_layout_item = 0x7f0d0188;
    public static final int mbridge_order_layout_list_landscape = 0x7f0d0189;
    public static final int mbridge_order_layout_list_portrait = 0x7f0d018a;
    public static final int mbridge_playercommon_player_view = 0x7f0d018b;
    public static final int mbridge_reward_activity_video_templete = 0x7f0d018c;
    public static final int mbridge_reward_activity_video_templete_transparent = 0x7f0d018d;
    public static final int mbridge_reward_clickable_cta = 0x7f0d018e;
    public static final int mbridge_reward_end_card_layout_landscape = 0x7f0d018f;
    /**
     * A name with a numeric suffix is its own entry. mbridge_reward_end_card_layout_landscape_1302
     * is 0x0190, one above the plain landscape name at 0x018f.
     */
    public static final int mbridge_reward_end_card_layout_landscape_1302 = 0x7f0d0190;
    public static final int mbridge_reward_end_card_layout_portrait = 0x7f0d0191;
    public static final int mbridge_reward_end_card_layout_portrait_1302 = 0x7f0d0192;
    public static final int mbridge_reward_end_card_more_offer_item = 0x7f0d0193;
    public static final int mbridge_reward_endcard_h5 = 0x7f0d0194;
    public static final int mbridge_reward_endcard_native_half_landscape = 0x7f0d0195;
    public static final int mbridge_reward_endcard_native_half_portrait = 0x7f0d0196;
    public static final int mbridge_reward_endcard_native_hor = 0x7f0d0197;
    public static final int mbridge_reward_endcard_native_land = 0x7f0d0198;
    public static final int mbridge_reward_endcard_vast = 0x7f0d0199;
    public static final int mbridge_reward_layer_floor = 0x7f0d019a;
    public static final int mbridge_reward_layer_floor_302 = 0x7f0d019b;
    /**
     * The mbridge_reward_layer_floor_ suffixes sort by character code, '3' before '5' before '8'
     * before '9' before 'b'. That gives _302, _5002010, _802, _902, _904 and then _bottom, at
     * 0x019b to 0x01a0.
     */
    public static final int mbridge_reward_layer_floor_5002010 = 0x7f0d019c;
    public static final int mbridge_reward_layer_floor_802 = 0x7f0d019d;
    public static final int mbridge_reward_layer_floor_902 = 0x7f0d019e;
    public static final int mbridge_reward_layer_floor_904 = 0x7f0d019f;
    public static final int mbridge_reward_layer_floor_bottom = 0x7f0d01a0;
    public static final int mbridge_reward_layer_floor_half_portrait = 0x7f0d01a1;
    public static final int mbridge_reward_more_offer_view = 0x7f0d01a2;
    public static final int mbridge_reward_videoend_cover = 0x7f0d01a3;
    public static final int mbridge_reward_videoview_item = 0x7f0d01a4;
    public static final int mbridge_reward_view_tag_item = 0x7f0d01a5;
    public static final int mbridge_same_choice_one_layout_landscape = 0x7f0d01a6;
    public static final int mbridge_same_choice_one_layout_portrait = 0x7f0d01a7;
    public static final int mbridge_splash_landscape = 0x7f0d01a8;
    /**
     * This is the last layout id, 0x01a9. 0x01a9 minus 0x017b is 0x2e, 46 steps, which matches the
     * 47 fields.
     */
    public static final int mbridge_splash_portrait = 0x7f0d01a9;
}
