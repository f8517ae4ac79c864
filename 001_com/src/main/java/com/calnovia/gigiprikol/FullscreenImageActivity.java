/*
 * Shows the image named by the "GOURL" extra full screen in a zoomable view, loaded by Ion while a
 * progress bar is visible. Once loading ends, fitImageToView raises the zoom of images smaller
 * than a minimum size taken from a dimension resource, so small images appear enlarged.
 */
package com.calnovia.gigiprikol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class FullscreenImageActivity extends AppCompatActivity
{
    ProgressBar progressBar;
    TouchImageView touchImageView;
    String imageUrl;
    float minImageSize;

    /**
     * Acts only when the width or the height is below minImageSize. The zoom is the smaller of the
     * two ratios but at least 1, and the maximum zoom is three times that. With a minimum of 300,
     * a 100x150 image gives ratios 3 and 2, so zoom 2 and max 6; a 100x600 image gives 3 and 0.5,
     * which clamps to 1.
     */
    void fitImageToView(TouchImageView cropView)
    {
        float w_src = cropView.getDrawable().getIntrinsicWidth();
        float h_src = cropView.getDrawable().getIntrinsicHeight();

        if(w_src<minImageSize|| h_src < minImageSize) //Check if image is smaller than the minimum size
        {
            float add = 1.0f;
            float rw = minImageSize /w_src;
            float rh = minImageSize /h_src;
            if(rw < rh)
                add = rw;
            else
                add = rh;
            if(add<1.0) add = 1.0f;
            cropView.setMinZoom(add);
            cropView.setMaxZoom(3*add);
            cropView.setZoom(add);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_fullscreen_image);
        minImageSize = getResources().getDimension(R.dimen.min_gif_image_size);

        imageUrl = null;
        Intent src = getIntent();
        if(src!=null) {
            Bundle b = src.getExtras();
            if (b != null)
                imageUrl = b.getString("GOURL");
        }
        if(imageUrl == null) {
            // finish() does not stop onCreate, so return to skip the load below.
            finish();
            return;
        }

        progressBar = findViewById(R.id.pb_image);
        // Bringing the bar to the front keeps it visible above the image view while loading.
        progressBar.bringToFront();

        touchImageView = findViewById(R.id.touch_image);

        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this)
                .load(imageUrl)
                .withBitmap()
                .fadeIn(false)
                .intoImageView(touchImageView)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {
                        // The bar is hidden and the zoom adjusted whether or not the load
                        // succeeded.
                        progressBar.setVisibility(View.INVISIBLE);
                        fitImageToView(touchImageView);
                    }
                });
    }
}
