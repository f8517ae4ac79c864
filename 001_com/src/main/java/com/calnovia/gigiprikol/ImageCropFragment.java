/*
 * Shows an image from a content Uri in a crop view and hands back the cropped region, scaled
 * through AppUtils.scaleBitmap, to the caller. The caller sets imageUri before the view is
 * created, since onCreateView opens and decodes it once. If the Uri cannot be opened or decoded,
 * the crop view stays empty and a toast reports the error.
 */
package com.calnovia.gigiprikol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileDescriptor;

public class ImageCropFragment extends Fragment
{
    Uri imageUri;
    CropImageView cropView;
    CreateActivity activity;

    public Bitmap getCroppedBitmap()
    {
        Bitmap src = cropView.getCroppedImage();
        // The cropped bitmap goes to AppUtils.scaleBitmap with limits 4000000 and 400*400, which
        // is 160000.
        Bitmap dst = AppUtils.scaleBitmap(src, 4000000, 400*400);
        return dst;
    }

    public void rotateLeft()
    {
        cropView.o(-90);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a CreateActivity.
        activity = (CreateActivity)getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With a null parent, the layout's root parameters are not applied.
        View view = inflater.inflate(R.layout.fragment_create_cropimage,null);

        cropView = (CropImageView)view.findViewById(R.id.cropImageView);
        cropView.setLayerType(View.LAYER_TYPE_HARDWARE,null);

        try
        {
            ParcelFileDescriptor parcelFileDescriptor =
                    getContext().getContentResolver().openFileDescriptor(imageUri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap bmp;
            bmp  = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            if(bmp!= null)
            {
                cropView.setImageBitmap(bmp);
                // The crop window starts out covering the whole image.
                cropView.setCropRect(cropView.getWholeImageRect());
            }
            else
            {
                Toast.makeText(getContext(),R.string.err_loading_file, Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(getContext(),R.string.err_loading_file, Toast.LENGTH_LONG).show();
        }

        return view;
    }
}
