/*
 * Handles the end of an Ion image load started by ImagePagerAdapter.loadImage. On error it shows
 * the page's retry button, wires it to a RetryClickListener that holds this callback and the
 * error, and swaps in the bad_image drawable. When a result view is present it is scaled: a
 * TouchImageView goes to adapter.fitImageZoom, and any other ImageView gets a uniform scale of at
 * least 1 that fills the adapter width or the view height, whichever needs less.
 */
package com.calnovia.gigiprikol;

import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;

class ImageLoadCallback implements FutureCallback
{
    /**
     * The adapter is used for fitImageZoom and viewWidth here, and RetryClickListener reaches
     * loadImage and pageViews through it.
     */
    final ImagePagerAdapter adapter;
    final View retryButton;
    final String url;
    final int postId;
    final ImageView imageView;

    ImageLoadCallback(ImagePagerAdapter a, View rb,String u, int pid,ImageView iv)
    {
        adapter=a;
        retryButton=rb;
        url=u;
        postId=pid;
        imageView=iv;
    }
    @Override
    public void onCompleted(Exception error, Object result)
    {
        // The error branch does not return, so the scaling code below still runs whenever result
        // is non-null.
        if (error != null)
        {
            if(AppUtils.debug)
                error.printStackTrace();
            retryButton.setVisibility(View.VISIBLE);

            // Each failure puts a fresh listener on the button, so a retry always reports the
            // latest error.
            retryButton.setOnClickListener(new RetryClickListener(this, error));

            try {
                imageView.setImageResource(R.drawable.bad_image);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        ImageView iv=(ImageView) result;
        if(iv!=null){

            if(iv instanceof TouchImageView)
            {
                adapter.fitImageZoom((TouchImageView) iv);
            }
            else
            {
                float w1 = iv.getDrawable().getIntrinsicWidth();
                float h1 = iv.getDrawable().getIntrinsicHeight();

                float h2=iv.getHeight();

                // Example: a 400x300 drawable in a view 1920 high with viewWidth 1080 gives scaleX
                // 2.7 and scaleY 6.4, so both axes scale by 2.7. Any factor below 1 is raised to
                // 1, so images are enlarged but never shrunk.
                if(w1<adapter.viewWidth || h1<h2)
                {
                    float scaleX = adapter.viewWidth / w1;
                    float scaleY = h2 / h1;

                    float dx = (scaleX < scaleY) ? scaleX : scaleY;
                    if (dx < 1) dx = 1;

                    iv.setScaleX(dx);
                    iv.setScaleY(dx);
                }
            }

        }

    }
}
