/*
 * Runs the fragment's delete prompt for the listener's tag once the user confirms the dialog.
 */
package com.calnovia.gigiprikol;

class ConfirmDeleteCallback implements AppUtils.ConfirmCallback {
    final TagRowClickListener listener;

    ConfirmDeleteCallback(TagRowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm() {
        listener.fragment.askDelete(listener.tagId, listener.tagName);
    }
}
