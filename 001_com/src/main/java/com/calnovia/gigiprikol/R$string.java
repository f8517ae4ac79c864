/*
 * Holds string ids for the mbridge_ feedback, download notification, reward and splash texts. Each
 * constant is the int that Android uses to look up a string, not the text itself, and it is copied
 * into the classes that read it. The values use type byte 0x13 under package byte 0x7f and run
 * without gaps from entry 0x01ae to 0x01dc, 47 distinct ids.
 */
package com.calnovia.gigiprikol;

public final class R$string {
    /**
     * The mbridge_cm_feedback_ strings take the first 12 entries, 0x01ae to 0x01b9. The dialog
     * content choices, from fraud through sound_problems, sit side by side at 0x01b1 to 0x01b6.
     */
    public static final int mbridge_cm_feedback_btn_text = 0x7f1301ae;
    public static final int mbridge_cm_feedback_dialog_close_close = 0x7f1301af;
    public static final int mbridge_cm_feedback_dialog_close_submit = 0x7f1301b0;
    public static final int mbridge_cm_feedback_dialog_content_fraud = 0x7f1301b1;
    public static final int mbridge_cm_feedback_dialog_content_misleading = 0x7f1301b2;
    public static final int mbridge_cm_feedback_dialog_content_not_play = 0x7f1301b3;
    public static final int mbridge_cm_feedback_dialog_content_other = 0x7f1301b4;
    public static final int mbridge_cm_feedback_dialog_content_por_violence = 0x7f1301b5;
    public static final int mbridge_cm_feedback_dialog_content_sound_problems = 0x7f1301b6;
    public static final int mbridge_cm_feedback_dialog_privacy_des = 0x7f1301b7;
    public static final int mbridge_cm_feedback_dialog_submit_notice = 0x7f1301b8;
    public static final int mbridge_cm_feedback_dialog_title = 0x7f1301b9;
    /**
     * The mbridge_download_notify_ strings take 17 straight entries, 0x01ba to 0x01ca. For
     * example, mbridge_download_notify_cancel is 0x7f1301ba and mbridge_download_notify_continue
     * is one higher.
     */
    public static final int mbridge_download_notify_cancel = 0x7f1301ba;
    public static final int mbridge_download_notify_continue = 0x7f1301bb;
    public static final int mbridge_download_notify_download_failed = 0x7f1301bc;
    public static final int mbridge_download_notify_download_finish_to_install = 0x7f1301bd;
    public static final int mbridge_download_notify_download_interrupt = 0x7f1301be;
    public static final int mbridge_download_notify_downloading = 0x7f1301bf;
    public static final int mbridge_download_notify_ins = 0x7f1301c0;
    public static final int mbridge_download_notify_ins_progress_des = 0x7f1301c1;
    public static final int mbridge_download_notify_network_error = 0x7f1301c2;
    public static final int mbridge_download_notify_open = 0x7f1301c3;
    public static final int mbridge_download_notify_open_progress_des = 0x7f1301c4;
    public static final int mbridge_download_notify_pause = 0x7f1301c5;
    public static final int mbridge_download_notify_prefix_download = 0x7f1301c6;
    public static final int mbridge_download_notify_prefix_pause = 0x7f1301c7;
    public static final int mbridge_download_notify_start_download = 0x7f1301c8;
    public static final int mbridge_download_notify_update_finish_to_install = 0x7f1301c9;
    public static final int mbridge_download_notify_update_package = 0x7f1301ca;
    public static final int mbridge_reward_appdesc = 0x7f1301cb;
    public static final int mbridge_reward_apptitle = 0x7f1301cc;
    public static final int mbridge_reward_clickable_cta_btntext = 0x7f1301cd;
    public static final int mbridge_reward_dialog_close = 0x7f1301ce;
    public static final int mbridge_reward_dialog_content = 0x7f1301cf;
    public static final int mbridge_reward_dialog_continue = 0x7f1301d0;
    public static final int mbridge_reward_dialog_title = 0x7f1301d1;
    public static final int mbridge_reward_endcard_ad = 0x7f1301d2;
    public static final int mbridge_reward_endcard_vast_notice = 0x7f1301d3;
    public static final int mbridge_reward_heat_count_unit = 0x7f1301d4;
    public static final int mbridge_reward_install = 0x7f1301d5;
    /**
     * The three reward time strings are separate ids, 0x01d6, 0x01d7 and 0x01d8. The one ending in
     * _skip_time comes last because its name extends _left.
     */
    public static final int mbridge_reward_video_view_reward_time_complete = 0x7f1301d6;
    public static final int mbridge_reward_video_view_reward_time_left = 0x7f1301d7;
    public static final int mbridge_reward_video_view_reward_time_left_skip_time = 0x7f1301d8;
    public static final int mbridge_reward_viewed_text_str = 0x7f1301d9;
    /**
     * The splash skip strings close the list at 0x01da to 0x01dc.
     * mbridge_splash_count_time_can_skip_not sorts before _can_skip_s because 'n' has a lower
     * character code than 's'.
     */
    public static final int mbridge_splash_count_time_can_skip = 0x7f1301da;
    public static final int mbridge_splash_count_time_can_skip_not = 0x7f1301db;
    public static final int mbridge_splash_count_time_can_skip_s = 0x7f1301dc;
}
