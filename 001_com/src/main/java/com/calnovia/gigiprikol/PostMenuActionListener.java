/*
 * Runs the item chosen in the post menu built by PostMenuClickListener. Ids 1, 2, 12, 15 and 16
 * map to follow, message, delete, report and share-profile, each reached through the owner's
 * adapter and activity. Ids with no branch, such as the cancel item's -1, do nothing.
 */
package com.calnovia.gigiprikol;

import android.view.View;

class PostMenuActionListener implements ActionPopup.ItemClickListener
{
    final PostMenuClickListener owner;
    /**
     * The follow state when the menu was opened; followUser uses it to choose between follow and
     * unfollow.
     */
    final boolean followed;
    final View anchor;

    PostMenuActionListener(PostMenuClickListener o, boolean fu,View a)
    {
        owner=o;
        followed=fu;
        anchor=a;
    }

    @Override
    public void onItemClick(int actionID)
    {
        if (actionID == 1)
            owner.adapter.followUser(owner.authorId, followed);

        if (actionID == 2)
        {
            // A saved value of 0 for the allow-messages setting blocks chat with a toast; the
            // default 1 allows it.
            if (owner.adapter.prefs.getInt(AppUtils.keySetAllowMessages, 1) == 0) {
                owner.adapter.activity.showToast(owner.adapter.activity.getString(R.string.msgCantMessages));
                return;
            }
            AppUtils.openChat(owner.adapter.activity, owner.authorId, owner.authorName, owner.avatarTime, new ToastCallback(this));

        }

        if(actionID==12)
        {
            // Media is paused with setMode(1) before the delete prompt, so nothing plays behind
            // it.
            owner.adapter.setMode(1);
            owner.adapter.activity.askDeleteView(anchor);
        }

        if (actionID == 15)
            owner.adapter.activity.showReportMenu(anchor,owner.authorId);
        if (actionID == 16)
            AppUtils.shareProfile(owner.adapter.activity, owner.authorId);

    }
}
