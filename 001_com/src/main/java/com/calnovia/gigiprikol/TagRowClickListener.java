/*
 * Handles a tap on a tag row. A row marked nsfw first shows a confirmation dialog whose callback
 * asks the fragment to delete, while any other row goes straight to the fragment's delete prompt.
 */
package com.calnovia.gigiprikol;

import android.view.View;

class TagRowClickListener implements View.OnClickListener {
    final Profile_BlockedUsers_fragment fragment;
    final boolean nsfw;
    final int tagId;
    final String tagName;

    TagRowClickListener(Profile_BlockedUsers_fragment fragment, boolean nsfw, int tagId, String tagName) {
        this.fragment = fragment;
        this.nsfw = nsfw;
        this.tagId = tagId;
        this.tagName = tagName;
    }

    @Override
    public void onClick(View v) {
        if (nsfw) {
            AppUtils.ConfirmCallback cb = new ConfirmDeleteCallback(this);
            AppUtils.showConfirmDialog(fragment.getContext(), cb, false);
        }
        else {
            fragment.askDelete(tagId, tagName);
        }
    }
}
