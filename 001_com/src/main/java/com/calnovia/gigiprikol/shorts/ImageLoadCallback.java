/*
 * Handles the result of an Ion image load into a feed thumbnail. A successful load needs no
 * action. On failure it logs the stack trace in debug builds and puts the broken-image drawable
 * into the target view. When a retry view exists, it also shows that view and wires it to a
 * RetryClickListener that carries this callback and the error.
 */
package com.calnovia.gigiprikol.shorts;

import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;

import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.R;

class ImageLoadCallback implements FutureCallback {

    /**
     * These fields hold the exact arguments of the original loadThumbnail call, so a retry can
     * repeat it unchanged.
     */
    final ShortsAdapter adapter;
    final View retryView;
    final String url;
    final int placeholderType;
    final ImageView imageView;

    ImageLoadCallback(ShortsAdapter adapter,
                      View retryView,
                      String url,
                      int placeholderType,
                      ImageView imageView) {
        this.adapter = adapter;
        this.retryView = retryView;
        this.url = url;
        this.placeholderType = placeholderType;
        this.imageView = imageView;
    }

    public void onLoadResult(Exception exception, ImageView iv) {

        if (exception != null) {
            if (AppUtils.debug) {
                exception.printStackTrace();
            }
            // Thumbnails loaded without a retry view only get the broken icon.
            if (retryView != null) {
                retryView.setVisibility(View.VISIBLE);
                retryView.setOnClickListener(new RetryClickListener(
                        this,
                        exception
                ));
            }
            try{
                imageView.setImageResource(R.drawable.ic_broken);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCompleted(Exception exception, Object result) {
        // Ion passes the target ImageView as the result, so the cast hands onLoadResult the view
        // it loaded into.
        onLoadResult(exception, (ImageView) result);
    }
}
