/*
 * Opens the per-post popup menu from the author bar's menu button. The follow item's label comes
 * from the post's is_followed flag, which updateFollowState changes after a follow request. The
 * chosen item goes to PostMenuActionListener along with the current follow state and the tapped
 * view as anchor.
 */
package com.calnovia.gigiprikol;

import android.view.View;

import org.json.JSONObject;

class PostMenuClickListener implements View.OnClickListener
{
    final ImagePagerAdapter adapter;
    final JSONObject post;
    final int authorId;
    final String authorName;
    /**
     * The avatar timestamp as an int, passed on to AppUtils.openChat.
     */
    final int avatarTime;

    PostMenuClickListener(ImagePagerAdapter a,JSONObject p ,int uid,String uname,int ts)
    {
        adapter=a;
        post=p;
        authorId=uid;
        authorName=uname;
        avatarTime=ts;
    }

    @Override
    public void onClick(final View v) {
        try {
            boolean followed=false;
            // A post without is_followed counts as not followed, so the menu offers to follow.
            if(post.has("is_followed")) followed=post.getBoolean("is_followed");

            ActionPopup pw = new ActionPopup(adapter.activity);

            // The share-profile item and the ActionItem built with no arguments after it are added
            // only in debug builds.
            if(AppUtils.debug) {
                pw.addItem(new ActionPopup.ActionItem(16, R.string.share_profile, 0));
                pw.addItem(new ActionPopup.ActionItem());
            }
            pw.addItem(new ActionPopup.ActionItem(1, followed?R.string.userUnfollow:R.string.userFollow, 0));
            pw.addItem(new ActionPopup.ActionItem(2, R.string.MessageSend, 0));
            pw.addItem(new ActionPopup.ActionItem(12, R.string.actionDelete, 0));
            pw.addItem(new ActionPopup.ActionItem(15, R.string.report, 0));
            pw.addItem(new ActionPopup.ActionItem());
            pw.addItem(new ActionPopup.ActionItem(-1, R.string.cancel, 0));

            // The clicked view is passed as the anchor for the delete and report actions.
            pw.setOnItemClickListener(new PostMenuActionListener(this, followed, v));

            // The popup is shown over activity.pager; any exception while building it is caught
            // and printed.
            pw.show(adapter.activity.pager);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
