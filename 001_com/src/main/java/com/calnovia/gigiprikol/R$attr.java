/*
 * Maps nine attribute names to integer resource IDs. The IDs run consecutively from 0x7f0403af to
 * 0x7f0403b7 (0x3b7 − 0x3af + 1 = 9), following the names' alphabetical order.
 */
package com.calnovia.gigiprikol;

public final class R$attr {
  public static final int mbridge_click = 0x7f0403af;

  public static final int mbridge_data = 0x7f0403b0;

  public static final int mbridge_effect = 0x7f0403b1;

  public static final int mbridge_effect_strategy = 0x7f0403b2;

  public static final int mbridge_imageEffect = 0x7f0403b3;

  public static final int mbridge_radius = 0x7f0403b4;

  public static final int mbridge_report = 0x7f0403b5;

  public static final int mbridge_strategy = 0x7f0403b6;

  public static final int mbridge_visible = 0x7f0403b7;
}
