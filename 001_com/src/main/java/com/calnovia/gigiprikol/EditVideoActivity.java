/*
 * Downloads a video into the cache directory and shows one of its frames in a crop view, chosen by
 * a seek bar as a percentage of the duration. loadVideo sets cachedPath and every later frame
 * extraction reads it, so the seek bar and Reset work only after the download has finished. Crop
 * stores the selection in savedCropRect and shows the cropped frame, and each newly extracted
 * frame gets that selection reapplied until Reset clears it. croppedBitmap holds the bitmap last
 * put into the view.
 */
package com.calnovia.gigiprikol;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

public class EditVideoActivity extends AppCompatActivity {
    CropImageView cropView;

    Button saveButton;
    Button cancelButton;
    ImageView cropButton;
    ImageView confirmButton;
    ImageView resetButton;
    SeekBar seekBar;

    int videoId;
    String videoUrl;

    /**
     * Local copy of the downloaded video: the cache directory followed by the last path segment of
     * the URL, including its leading slash.
     */
    String cachedPath;

    /**
     * Only Cancel reads this flag; once the crop or confirm button sets it, Cancel no longer
     * leaves the screen.
     */
    boolean hasEdits = false;

    Bitmap croppedBitmap = null;
    /**
     * Selection captured by the crop button and reapplied to each frame extracted afterwards; null
     * means the whole frame stays selected.
     */
    Rect savedCropRect = null;
    
    void loadVideo(final String url)
    {
        // For a URL ending in "/clip.mp4", substring(idx) is "/clip.mp4", so the file lands
        // directly inside the cache directory.
        int idx = url.lastIndexOf("/");
        cachedPath = getCacheDir()+url.substring(idx);
        String outPath = getCacheDir()+"out_"+url.substring(idx);


        if(AppUtils.debug) Log.i("***SHARE DATA DOWNLOAD", "URL:"+url+"  NAME:"+cachedPath+" OUT:"+outPath);

        final MyProgressDialog loading = new MyProgressDialog(this);
        loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loading.setMessage(R.string.downloading);
        loading.setIndeterminate(false);
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);

        // The download writes straight into cachedPath and reports its progress to the dialog.
        final ResponseFuture<File> task = Ion.with(this)
                    .load(url)
                        .progressHandler(loading)
                        .write(new File(cachedPath));

        task.setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                loading.dismiss();
                // A non-null result means the file was written, and the first frame, at 0 percent,
                // is shown.
                if(result != null)
                {
                    try {
                        extractFrame(cachedPath, 0);
                    }
                    catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
                else
                {
                    if(e!=null) e.printStackTrace();
                    if(AppUtils.debug) Log.i("ERROR", "ERROR LOAD");
                }
            }
        });
        // -2 is the dialog's negative-button slot; pressing it cancels the Ion download task.
        loading.setButton(-2, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                task.cancel();
            }
        });

        loading.show();
    }

    /**
     * Decodes the frame nearest to seek_percentage percent of the duration and shows it. Any
     * failure, including a missing duration, is caught and leaves the current frame in place.
     */
    void extractFrame(String fileName, int seek_percentage)
    {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(fileName);
            String len_str = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //miliseconds
            // The duration is in milliseconds and getFrameAtTime needs microseconds; 12 s is 12000
            // ms, or 12,000,000 µs. The product is computed in long, so long videos fit.
            long full_len = Integer.parseInt(len_str) * 1000L;
            // Multiplying before dividing, in long, keeps precision: 50 percent of 12,000,000 µs
            // gives 6,000,000 µs.
            long seek_pos = (seek_percentage * full_len) / 100;

            Bitmap bmp = mmr.getFrameAtTime(seek_pos, MediaMetadataRetriever.OPTION_CLOSEST);

            if(bmp!=null)
            {
                Log.i("***LOAD FRAME","LEN:"+full_len + "  SEEEK:"+seek_pos);
                cropView.setImageBitmap(bmp);
                // The whole-image selection is set first, so a frame with no saved selection
                // starts fully selected; a saved selection then overrides it.
                cropView.setCropRect(cropView.getWholeImageRect());
                if(savedCropRect!=null)
                    cropView.setCropRect(savedCropRect);
                if(croppedBitmap != null)
                    croppedBitmap.recycle();
                croppedBitmap = bmp;
            }
            mmr.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_edit_video);

        cropView = findViewById(R.id.crop_view);

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!hasEdits)
                    onBackPressed();
            }
        });
        cancelButton.setText(R.string.cancel);
        saveButton.setText("Перезалить");

        cropButton = findViewById(R.id.cropButton);
        cropButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   view.startAnimation(AnimationUtils.loadAnimation(EditVideoActivity.this, R.anim.cycle_7));
                   hasEdits = true;
                   // The selection is saved before cropping so it can be reapplied to frames
                   // extracted later from the seek bar.
                   savedCropRect = cropView.getCropRect();
                   croppedBitmap  = cropView.getCroppedImage();
                   cropView.setImageBitmap(croppedBitmap);
                   cropView.setCropRect(cropView.getWholeImageRect());
               }
           });

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(EditVideoActivity.this, R.anim.cycle_7));
                hasEdits = true;
            }
        });

        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(EditVideoActivity.this, R.anim.cycle_7));
                savedCropRect = null;
                // Clearing the saved selection first makes the re-extracted frame at the current
                // seek position come back uncropped and fully selected.
                extractFrame(cachedPath, seekBar.getProgress());
            }
        });

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user extract a new frame, and the progress value is used
                // directly as the percentage.
                if (b) {
                    try {
                        extractFrame(cachedPath, i);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Intent intent = getIntent();
        if(intent!=null)
        {
            Bundle b = intent.getExtras();
            if(b!=null)
            {
                // ID and URL are read only when extras exist; without an intent or without extras
                // the screen closes.
                videoId = b.getInt("ID");
                videoUrl = b.getString("URL");
                loadVideo(videoUrl);
            }
            else finish();
        }
        else finish();
    }
}
