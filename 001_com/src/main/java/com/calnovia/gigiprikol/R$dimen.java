/*
 * Gives the integer IDs of eleven dimension resources, all named with the
 * mbridge_video_common_alertview_ prefix and numbered 0x7f0702f0 through 0x7f0702fa in name order
 * (0x2fa − 0x2f0 + 1 = 11). The values are IDs to hand to a dimension lookup, not sizes or pixel
 * counts.
 */
package com.calnovia.gigiprikol;

public final class R$dimen {
  public static final int mbridge_video_common_alertview_bg_padding = 0x7f0702f0;

  public static final int mbridge_video_common_alertview_button_height = 0x7f0702f1;

  public static final int mbridge_video_common_alertview_button_margintop = 0x7f0702f2;

  public static final int mbridge_video_common_alertview_button_radius = 0x7f0702f3;

  public static final int mbridge_video_common_alertview_button_textsize = 0x7f0702f4;

  public static final int mbridge_video_common_alertview_button_width = 0x7f0702f5;

  public static final int mbridge_video_common_alertview_content_margintop = 0x7f0702f6;

  public static final int mbridge_video_common_alertview_content_size = 0x7f0702f7;

  public static final int mbridge_video_common_alertview_contentview_maxwidth = 0x7f0702f8;

  public static final int mbridge_video_common_alertview_contentview_minwidth = 0x7f0702f9;

  public static final int mbridge_video_common_alertview_title_size = 0x7f0702fa;
}
