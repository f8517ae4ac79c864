/*
 * Hosts a CaptionView inside CreateActivity. The image, caption id and text given before the view
 * exists are stored and applied in onCreateView. The slider must be set before that, since it is
 * passed on there. getCaptionImage and hideCaptionIfShown use captionView, so they work only after
 * the view is created.
 */
package com.calnovia.gigiprikol;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

public class CaptionFragment extends Fragment {

    CreateActivity activity;
    CaptionView captionView;

    Bitmap pendingImage;
    String captionText;
    int captionId;

    public SeekBar   slider;

    public Bitmap getCaptionImage(){
        return captionView.getImage();
    }

    /**
     * Returns true only when the keyboard was open and has now been closed.
     */
    boolean hideCaptionIfShown(){
        if(captionView.keyboardOpen) {
            captionView.toggleKeyboard(false);
            return true;
        }
        return false;
    }

    void setBitmap(Bitmap bmp){
        pendingImage = bmp;
    }

    public void setCaption(int id, String txt){
        captionId = id;
        captionText = txt;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity is not a CreateActivity.
        activity = (CreateActivity)getActivity();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflating with a null root means the layout parameters of the XML root are ignored.
        View view = inflater.inflate(R.layout.fragment_caption, null);


        captionView = (CaptionView)view.findViewById(R.id.caption_view);
        captionView.setSlider(slider);

        EditText captionText_1 = (EditText)view.findViewById(R.id.caption_text_1);;
        captionView.setupEditText(captionText_1, 1);

        EditText captionText_2 = (EditText)view.findViewById(R.id.caption_text_2);
        captionView.setupEditText(captionText_2, 2);


        // Applies the stored values. The bitmap is null if setBitmap was never called.
        captionView.setBitmap(pendingImage);


        captionView.setMode(captionId, captionText);

        captionView.loadTypeface();
        return view;
    }


}
