/*
 * Passes a popup menu choice on to the fragment of the long-pressed comment, and deletes that
 * comment only when item 4 is picked.
 */
package com.calnovia.gigiprikol;

import android.util.Log;

class DeleteMenuListener implements IconPopupMenu.OnClickMenuListener {
    final CommentLongClickListener p;
    DeleteMenuListener(CommentLongClickListener parent){
        p = parent;
    }

    @Override
    public void OnCLick(int item) {
        Log.i("***DELET COMMENT", "POS:"+p.position+" ID:"+p.comment_id);
        if(item == 4)
            p.fragment.deleteComment(p.position, p.comment_id);
    }
}
