/*
 * Shows a delete/cancel popup when a comment row is long-pressed. It keeps the row's adapter,
 * bound position and comment id so that DeleteChoiceListener can pass them on to the owning
 * fragment.
 */
package com.calnovia.gigiprikol;

import android.view.View;

class CommentLongClickListener implements View.OnLongClickListener
{
    final UserCommentsFragment.CommentsAdapter adapter;
    final int position, commentId;

    CommentLongClickListener(UserCommentsFragment.CommentsAdapter _adapter, int _pos, int _id) {
        adapter = _adapter;
        position = _pos;
        commentId = _id;
    }

    @Override
    public boolean onLongClick(View view) {

        final ActionPopup popup = new ActionPopup(adapter.fragment.getContext());

        // Item id 4 is the value DeleteChoiceListener tests for. Any other id, such as this -1,
        // deletes nothing.
        popup.addItem(new ActionPopup.ActionItem(4, R.string.str_delete, 0));
        popup.addItem(new ActionPopup.ActionItem(-1, R.string.str_cancel, 0));

        popup.setOnItemClickListener(new DeleteChoiceListener(this));
        popup.show(adapter.fragment.recyclerView);
        // Returning true consumes the long press.
        return true;
    }
}
