/*
 * On a tap, retries a failed thumbnail: it evicts the URL from the image cache, reports the stored
 * error, then reruns the adapter's loadThumbnail with the callback's saved arguments.
 */
package com.calnovia.gigiprikol.shorts;

import android.view.View;

import com.calnovia.gigiprikol.AppUtils;

class RetryClickListener implements View.OnClickListener {

    final ImageLoadCallback callback;
    final Exception error;

    RetryClickListener(ImageLoadCallback cb, Exception e) {
        this.callback = cb;
        this.error = e;
    }
    @Override
    public void onClick(View v) {
        AppUtils.evictImage(callback.adapter.activity, callback.url);
        AppUtils.reportPostError(callback.adapter.activity, error, callback.url, callback.placeholderType);
        // loadThumbnail hides this retry view again before it starts loading.
        callback.adapter.loadThumbnail( callback.placeholderType, callback.url, callback.imageView , callback.retryView, true );
    }
}
