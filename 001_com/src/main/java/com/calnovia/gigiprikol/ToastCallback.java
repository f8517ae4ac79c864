/*
 * Passes the message from AppUtils.openChat to the activity's toast, reaching the activity through
 * the action listener and its menu owner.
 */
package com.calnovia.gigiprikol;

class ToastCallback implements AppUtils.StringCallback
{
    final PostMenuActionListener owner;

    ToastCallback(PostMenuActionListener o)
    {
        owner=o;
    }

    @Override
    public void onResult(String toastMsg)
    {
        owner.owner.adapter.activity.showToast(toastMsg);
    }
}
