/*
 * Downloads one record's image from the server, lets the user crop it or blur a selected
 * rectangle, and uploads the result after the user confirms. sourceBitmap is the shared working
 * image: loadImage fetches it into a temporary file and loadBitmap decodes it, the crop and blur
 * handlers replace it, and saveEdited writes it to a JPEG that uploadImage posts. hasEdits records
 * whether the shown image differs from the server copy, and that decides whether Cancel reloads or
 * leaves. The screen closes when the server reply contains "DONE" or when the intent carries no
 * extras.
 */
package com.calnovia.gigiprikol;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class EditActivity extends BaseActivity {
    CropImageView cropView;

    Button saveButton;
    Button cancelButton;
    ImageView cropButton;
    ImageView blurButton;
    ImageView resetButton;

    /**
     * Server id read from the "ID" extra; both the download URL and the upload URL are built from
     * it.
     */
    int recordId;

    /**
     * Set by the crop and blur buttons and cleared by each reload, so the first press of Cancel
     * discards edits and a second press leaves.
     */
    boolean hasEdits = false;

    /**
     * Current working image; each edit replaces it, and it is the bitmap that gets saved and
     * uploaded.
     */
    Bitmap sourceBitmap = null;
    
    /**
     * Yes starts the save and upload; No only closes the dialog and keeps the edits.
     */
    void showConfirmDialog()
    {
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this);
        dlg.setMessage(R.string.are_you_shure).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveEdited();
                dialogInterface.dismiss();
            }
        })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
        .create().show();
    }

    /**
     * Blurs only the area under the crop rectangle. That area is copied into its own bitmap,
     * blurred with radius 8 through RenderScript, then drawn back at the same offset over a
     * full-size copy of the source. For a crop rect of (10,20)-(110,70) the blurred piece is
     * 100x50 and lands at x=10, y=20.
     */
    void applyBlur()
    {
        try
        {
            Rect cropRect = cropView.getCropRect();
            int w = cropRect.right-cropRect.left;
            int h = cropRect.bottom - cropRect.top;
            Bitmap blurBitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(blurBitmap);
            // Shifting the canvas by the rect's top-left means drawing the whole source at 0,0
            // leaves exactly the selected area inside the small bitmap.
            canvas.translate(-cropRect.left,-cropRect.top);
            canvas.drawBitmap(sourceBitmap,0,0,null);
            RenderScript rs = RenderScript.create(this);
            Allocation tmpIn = Allocation.createFromBitmap(rs, blurBitmap);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, tmpIn.getElement());
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.setRadius(8);
            theIntrinsic.forEach(tmpIn);
            // The blur writes its output into the allocation, so the pixels must be copied back
            // before blurBitmap is drawn.
            tmpIn.copyTo(blurBitmap);

            Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
            canvas.drawBitmap(blurBitmap, cropRect.left, cropRect.top, null);

            cropView.setImageBitmap(resultBitmap);
            // Setting a new image resets the selection, so the previous rectangle is restored to
            // let the user blur the same area again.
            cropView.setCropRect(cropRect);
            // The old bitmap is recycled only after the new one is composed and shown. If any
            // earlier step throws, for example createBitmap on a zero-width rect, the catch leaves
            // sourceBitmap and the view unchanged.
            sourceBitmap.recycle();
            sourceBitmap = resultBitmap;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadImage()
    {
        // A reload replaces any edits with the server copy, so the edit flag starts over.
        hasEdits = false;
        String url = AppUtils.baseUrl+"/edit.php?id="+recordId;

        // The timestamp name gives each download its own file; it is registered for later deletion
        // rather than removed here.
        final File tmp_file = new File(getFilesDir(), System.currentTimeMillis()+".tmp");
        MyApplication.deleteFileLater(this, tmp_file);
        final MyProgressDialog loading = new MyProgressDialog(this);
        loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loading.setIndeterminate(true);
        // The user cannot dismiss the dialog, so the screen stays blocked until the download
        // callback dismisses it.
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);
        loading.show();

        Ion.with(this)
        .load(url)
        .noCache()
        .uploadProgressHandler(loading)
        .write(tmp_file)
        .setCallback(new FutureCallback<File>() {
          @Override
          public void onCompleted(Exception e, File result) {
              loading.dismiss();
              // On failure only a toast is shown, and the image already in the view, if any,
              // stays.
              if(e!=null)
              {
                  e.printStackTrace();
                  Toast.makeText(EditActivity.this, R.string.loading_error, Toast.LENGTH_LONG).show();
                  return;
              }
              loadBitmap(Uri.fromFile(tmp_file));
          }
        });
    }

    void loadBitmap(Uri uri)
    {
        cropView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        try
        {
            // The previous bitmap is recycled only after a successful decode, so if decoding fails
            // sourceBitmap stays as it was.
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();

            if(decoded!=null) {
                cropView.setImageBitmap(decoded);
                cropView.setCropRect(cropView.getWholeImageRect());
                if(sourceBitmap!=null) sourceBitmap.recycle();
                sourceBitmap = decoded;
            }
            else {
                Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a timestamp-named file in app storage and
     * returns its file URI, or null if writing fails. The file is scheduled for later deletion
     * only after it has been written.
     */
    Uri saveBitmapToFile(Bitmap img)
    {
        try  {
            File localFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
            if(localFile.exists())
            {
                localFile.delete();
                Log.i("***SAVE BMP", "DELETE");
            }
            FileOutputStream out = new FileOutputStream(localFile);
            img.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            MyApplication.deleteFileLater(this, localFile);
            return Uri.fromFile(localFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    void showToast(String st)
    {
        Toast.makeText(this, st, Toast.LENGTH_SHORT).show();
    }

    void saveEdited()
    {
        Uri image_uri = saveBitmapToFile(sourceBitmap);
        final MyProgressDialog loading = new MyProgressDialog(this);
        loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is determinate because uploadImage hands it to Ion as the upload progress
        // handler; it is dismissed in the upload callback or when building the request throws.
        loading.setIndeterminate(false);
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        uploadImage(loading, image_uri);
    }

    void uploadImage(final MyProgressDialog loading, final Uri image_uri)
    {
        String url = String.format(AppUtils.baseUrl+"/edit.php?id="+recordId+"&set=1");

        Log.i("***UPLOAD", "URL:"+url);
        Log.i("***UPLOAD", "FILE:"+image_uri);

        try
        {
            // Any exception from converting the URI or building the request is caught below, and
            // the catch dismisses the dialog so the screen is not left blocked.
            File request_file = new File(AppUtils.cacheUriToFile(this, image_uri));

            Ion.with(this)
                    .load(url)
                    .uploadProgressHandler(loading)
                    .setMultipartFile("filename", "image/*", request_file)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if(loading!=null) loading.dismiss();
                            // A network error is only logged; the dialog is already closed and the
                            // user stays on the screen with the edits kept.
                            if(e!=null)
                            {
                                e.printStackTrace();
                            }
                            else {
                                Log.i("***DONE", "RESULT:" + result);
                                // The reply counts as success when it contains "DONE" anywhere;
                                // the screen then closes, and any other reply shows an upload
                                // error.
                                if(result.contains("DONE")) finish();
                                else
                                {
                                    showToast(getString(R.string.upload_error));
                                }
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            loading.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_edit);

        cropView = findViewById(R.id.crop_view);

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With edits present, Cancel reloads the original image from the server instead of
                // leaving.
                if(hasEdits)
                    loadImage();
                else
                    onBackPressed();
            }
        });
        cancelButton.setText(R.string.cancel);
        saveButton.setText("Перезалить");

        cropButton = findViewById(R.id.cropButton);
        cropButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   view.startAnimation(AnimationUtils.loadAnimation(EditActivity.this, R.anim.cycle_7));
                   hasEdits = true;
                   // The cropped region becomes the new working image, and the selection is
                   // widened to cover all of it.
                   sourceBitmap  = cropView.getCroppedImage();
                   cropView.setImageBitmap(sourceBitmap);
                   cropView.setCropRect(cropView.getWholeImageRect());
               }
           });

        blurButton = findViewById(R.id.editButton);
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(EditActivity.this, R.anim.cycle_7));
                hasEdits = true;
                applyBlur();
            }
        });

        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(EditActivity.this, R.anim.cycle_7));
                // Only the selection is reset to the whole image; the pixels, including earlier
                // crops and blurs, are kept.
                cropView.setCropRect(cropView.getWholeImageRect());
            }
        });

        Intent intent = getIntent();
        if(intent!=null)
        {
            Bundle b = intent.getExtras();
            if(b!=null)
            {
                recordId = b.getInt("ID");
                loadImage();
                // The return skips the finish below, which closes the screen when the intent or
                // its extras are missing.
                return;
            }
        }
        finish();
    }
}
