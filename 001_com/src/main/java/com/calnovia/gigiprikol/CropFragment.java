/*
 * Shows the image at the Uri in fname in a CropImageView with the whole picture selected, and lets
 * the hosting CreateActivity rotate it and take the cropped, scaled result. fname must be set
 * before the view is created, because onCreateView opens it through the ContentResolver
 * immediately.
 */
package com.calnovia.gigiprikol;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileDescriptor;

public class CropFragment extends Fragment
{
    /**
     * Set in onCreate by casting the host, so attaching this fragment to any other activity throws
     * a ClassCastException.
     */
    CreateActivity act;
    CropImageView imgV;
    Uri fname;


    /**
     * Works only after onCreateView has run, since imgV is assigned there.
     */
    public Bitmap cropImage()
    {
        // The crop result is passed to AppUtils.scaleBitmap with 4000000 and 160000 as its size
        // arguments.
        return AppUtils.scaleBitmap(imgV.getCroppedImage(),4000000,160000);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        act = (CreateActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.crop_fragment, null);
        imgV = view.findViewById(R.id.imgView);
        imgV.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        try
        {
            Bitmap bmp = null;
            ContentResolver res = getContext().getContentResolver();
            // Opened read-only; if decoding yields null, or any step throws (no permission,
            // missing file), the same toast appears and an empty cropper is returned.
            ParcelFileDescriptor parcelFD = res.openFileDescriptor(fname, "r");
            FileDescriptor imageSource = parcelFD.getFileDescriptor();
            bmp = BitmapFactory.decodeFileDescriptor(imageSource);
            parcelFD.close();

            if (bmp != null)
            {
                imgV.setImageBitmap(bmp);
                // Selecting the whole image means cropping without adjusting it returns the full
                // picture.
                imgV.setCropRect(imgV.getWholeImageRect());
            } else
                Toast.makeText(getContext(),R.string.crop_image_activity_no_permissions,Toast.LENGTH_LONG).show();

        } catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getContext(),R.string.crop_image_activity_no_permissions,Toast.LENGTH_LONG).show();
        }

        return view;
    }

    public void rotateImage()
    {
        // Turns the image a quarter turn per call, so four calls restore the original orientation.
        imgV.rotateImage(-90);
    }
}
