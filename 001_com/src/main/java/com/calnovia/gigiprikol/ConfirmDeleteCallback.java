package com.calnovia.gigiprikol;

class ConfirmDeleteCallback implements util.VoidFunc {
    final TagRowClickListener listener;

    ConfirmDeleteCallback(TagRowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDone() {
        listener.fragment.askDelete(listener.tagId, listener.tagName);
    }
}
