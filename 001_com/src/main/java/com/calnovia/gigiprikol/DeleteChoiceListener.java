/*
 * Receives the item chosen in a long-press popup and, only for item id 4, asks the fragment to
 * delete the stored comment at its stored position.
 */
package com.calnovia.gigiprikol;

import android.util.Log;

class DeleteChoiceListener implements ActionPopup.ItemClickListener {

    final CommentLongClickListener listener;

    DeleteChoiceListener(CommentLongClickListener _listener)
    {
        this.listener = _listener;
    }

    @Override
    public void onItemClick(int selected)
    {
        Log.i("***DELET COMMENT","POS:"+listener.position+" ID:"+listener.commentId);
        if(selected==4)
            listener.adapter.fragment.deleteComment(listener.position, listener.commentId);
    }
}
