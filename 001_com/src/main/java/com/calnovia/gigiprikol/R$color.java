/*
 * Maps each color resource name to the integer ID the Android resource table assigns it, so code
 * passes an ID such as mbridge_white to a color lookup instead of a literal value. In the standard
 * Android ID layout, the top byte 0x7f marks the app package and the next byte, 0x06, the color
 * type. The low 16 bits rise by one per field in name order. Each field is a constant with a
 * literal initializer, so the Java compiler copies its value into every class that reads it. A
 * changed value therefore only reaches those classes once they are recompiled.
 */
package com.calnovia.gigiprikol;

public final class R$color {
  /**
   * First entry, 0x7f06032e. The low word 0x032e is the entry's slot in the package's color table
   * and not a color, so passing this int where an ARGB value is expected would paint an unrelated
   * color.
   */
  public static final int mbridge_black = 0x7f06032e;

  public static final int mbridge_black_66 = 0x7f06032f;

  public static final int mbridge_black_alpha_50 = 0x7f060330;

  public static final int mbridge_cm_feedback_dialog_chice_bg_pressed = 0x7f060331;

  public static final int mbridge_cm_feedback_rb_text_color_color_list = 0x7f060332;

  public static final int mbridge_color_999999 = 0x7f060333;

  public static final int mbridge_color_cc000000 = 0x7f060334;

  /**
   * Differs from mbridge_color_cc000000 only by a trailing 1 and has its own ID one higher,
   * 0x7f060335 against 0x7f060334. Both are plain ints, so picking the wrong one still compiles
   * and simply resolves to the other resource.
   */
  public static final int mbridge_color_cc0000001 = 0x7f060335;

  public static final int mbridge_common_white = 0x7f060336;

  public static final int mbridge_cpb_blue = 0x7f060337;

  public static final int mbridge_cpb_blue_dark = 0x7f060338;

  public static final int mbridge_cpb_green = 0x7f060339;

  public static final int mbridge_cpb_green_dark = 0x7f06033a;

  public static final int mbridge_cpb_grey = 0x7f06033b;

  public static final int mbridge_cpb_red = 0x7f06033c;

  public static final int mbridge_cpb_red_dark = 0x7f06033d;

  public static final int mbridge_cpb_white = 0x7f06033e;

  public static final int mbridge_dd_grey = 0x7f06033f;

  public static final int mbridge_ee_grey = 0x7f060340;

  public static final int mbridge_interstitial_black = 0x7f060341;

  public static final int mbridge_interstitial_white = 0x7f060342;

  public static final int mbridge_more_offer_list_bg = 0x7f060343;

  public static final int mbridge_nativex_cta_txt_nor = 0x7f060344;

  public static final int mbridge_nativex_cta_txt_pre = 0x7f060345;

  public static final int mbridge_nativex_land_cta_bg_nor = 0x7f060346;

  public static final int mbridge_nativex_por_cta_bg_nor = 0x7f060347;

  public static final int mbridge_nativex_por_cta_bg_pre = 0x7f060348;

  /**
   * A drawable field with this same name sits in R$drawable as 0x7f0802f7. The two IDs differ in
   * the type byte, 0x06 here against 0x08 there, so each must be passed to the lookup for its own
   * type.
   */
  public static final int mbridge_nativex_sound_bg = 0x7f060349;

  public static final int mbridge_purple_200 = 0x7f06034a;

  public static final int mbridge_purple_500 = 0x7f06034b;

  public static final int mbridge_purple_700 = 0x7f06034c;

  public static final int mbridge_reward_black = 0x7f06034d;

  public static final int mbridge_reward_cta_bg = 0x7f06034e;

  public static final int mbridge_reward_desc_textcolor = 0x7f06034f;

  public static final int mbridge_reward_endcard_hor_bg = 0x7f060350;

  public static final int mbridge_reward_endcard_land_bg = 0x7f060351;

  public static final int mbridge_reward_endcard_line_bg = 0x7f060352;

  public static final int mbridge_reward_endcard_vast_bg = 0x7f060353;

  public static final int mbridge_reward_kiloo_background = 0x7f060354;

  public static final int mbridge_reward_layer_text_bg = 0x7f060355;

  public static final int mbridge_reward_minicard_bg = 0x7f060356;

  public static final int mbridge_reward_six_black_transparent = 0x7f060357;

  public static final int mbridge_reward_six_black_transparent1 = 0x7f060358;

  public static final int mbridge_reward_six_black_transparent2 = 0x7f060359;

  public static final int mbridge_reward_title_textcolor = 0x7f06035a;

  public static final int mbridge_reward_white = 0x7f06035b;

  public static final int mbridge_splash_count_time_skip_text_color = 0x7f06035c;

  public static final int mbridge_teal_200 = 0x7f06035d;

  public static final int mbridge_teal_700 = 0x7f06035e;

  /**
   * The video_common_alertview colors give cancel and confirm button backgrounds as _default and
   * _pressed pairs: cancel at 0x7f060360 and 0x7f060361, confirm at 0x7f060363 and 0x7f060364.
   * Each pair is followed by its own _textcolor entry.
   */
  public static final int mbridge_video_common_alertview_bg = 0x7f06035f;

  public static final int mbridge_video_common_alertview_cancel_button_bg_default = 0x7f060360;

  public static final int mbridge_video_common_alertview_cancel_button_bg_pressed = 0x7f060361;

  public static final int mbridge_video_common_alertview_cancel_button_textcolor = 0x7f060362;

  public static final int mbridge_video_common_alertview_confirm_button_bg_default = 0x7f060363;

  public static final int mbridge_video_common_alertview_confirm_button_bg_pressed = 0x7f060364;

  public static final int mbridge_video_common_alertview_confirm_button_textcolor = 0x7f060365;

  public static final int mbridge_video_common_alertview_content_textcolor = 0x7f060366;

  public static final int mbridge_video_common_alertview_feedback_rb_bg = 0x7f060367;

  public static final int mbridge_video_common_alertview_title_textcolor = 0x7f060368;

  /**
   * Last entry, 0x7f060369. Since 0x369 − 0x32e = 0x3b = 59, counting the first field as index 0
   * shows this class holds 60 contiguous color IDs.
   */
  public static final int mbridge_white = 0x7f060369;
}
