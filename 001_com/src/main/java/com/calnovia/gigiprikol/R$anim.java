/*
 * Holds the two integer IDs that name this app's animation resources.
 */
package com.calnovia.gigiprikol;

public final class R$anim {
  public static final int mbridge_reward_activity_open = 0x7f010039;

  public static final int mbridge_reward_activity_stay = 0x7f01003a;
}
