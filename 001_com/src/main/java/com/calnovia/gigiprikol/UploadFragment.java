/*
 * Shows a picked image with an editable tag strip and uploads the image through the hosting
 * CreateActivity. The caller sets fname before the view is created. onCreateView then loads that
 * image and binds a TagsAdapter to the fragment's tags array. The fragment itself receives the
 * adapter's tag events and the add-tag dialog's result. askUpload asks the user to confirm, and
 * uploadImage then hands the file, a progress dialog and the tags as a query-string fragment to
 * the activity.
 */
package com.calnovia.gigiprikol;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.ion.Ion;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFragment extends Fragment implements TagsAdapter.TagListener, AddTagsDialog.OnUseTagListener {
    CreateActivity act;
    Uri fname;
    RecyclerView tagsBar;
    TagsAdapter tagsAdapter;
    boolean fg_cancel;
    TouchImageView imgV;
    JSONArray tags=new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The host must be a CreateActivity, since any other activity makes this cast throw.
        act=(CreateActivity) getActivity();
    }

    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.upload_fragment, null);
        imgV=rootView.findViewById(R.id.imgView);
        try
        {
            tagsBar=(RecyclerView)rootView.findViewById(R.id.tagsBar);
            tagsAdapter=new TagsAdapter(tagsBar, 0);
            tagsAdapter.setOnLoadList(this);
            // Set after construction, so this limit of 10 also replaces the 20 chosen in debug
            // builds.
            tagsAdapter.max_tags_cnt=10;
            // The adapter keeps this same array object, which is why OnUseTag can append to tags
            // and then call only notifyDataSetChanged.
            tagsAdapter.setData(tags, true);

            // Any failure here, such as an unresolvable path, is only logged; the tag bar is
            // already set.
            File f = new File(AppUtils.cacheUriToFile(act, fname));

            Ion.with(getContext()).load(f).noCache().intoImageView(imgV);
            AppUtils.setGifAnimating(imgV,true);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    return rootView;
    }

    @Override
    public void OnUseTag(int id, String name){
        Log.i("***ADD TAG","ID: "+name);
        try
        {
            JSONObject rec = new JSONObject();
            // New tags get id 0, and repeated names are not checked. Only the name is sent by
            // getTagString.
            rec.put("tag_id", 0);
            rec.put("tag_name", name);
            tags.put(rec);
            tagsAdapter.notifyDataSetChanged();
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void askAddTag(){
        AddTagsDialog.build(getContext(), getString(R.string.str_add_tag_hint), this);
    }

    void askUpload(boolean fgError){
        // fgError switches the prompt to the error text but keeps the same upload and cancel
        // buttons.
        int id_str=fgError? R.string.str_upload_error1 : R.string.str_upload_pic_title;

        MaterialAlertDialogBuilder d=new MaterialAlertDialogBuilder(getContext());
        d.setMessage(id_str);
        d.setPositiveButton(R.string.str_upload_do, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                uploadImage();
                dialog.dismiss();
            }
        });
        d.setNegativeButton(R.string.str_upload_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert=d.create();
        alert.show();
    }


    void uploadImage(){
        fg_cancel=false;
        // The dialog is configured but not shown here. It is handed to the activity along with the
        // file.
        MyProgressDialog progressDialog=new MyProgressDialog(act);
        // horizontal progress bar
        progressDialog.setProgressStyle(1);
        progressDialog.setTitle(R.string.str_download_file);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Tags are read from the adapter at this moment, so later edits to the strip do not change
        // this upload.
        act.uploadImage(progressDialog, fname, 1, tagsAdapter.getTagString());

    }

    @Override
    public void doLoadList(int id, String name){
        try
        {
            JSONArray arr=new JSONArray();
            for(int i=0;i<tags.length();i++){
                JSONObject rec = tags.getJSONObject(i);
                if(!rec.getString("tag_name").equalsIgnoreCase(name)){
                    arr.put(rec);
                }
            }
            tags=arr;
            tagsAdapter.setData(tags,true);
            tagsAdapter.notifyDataSetChanged();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void doLongClick(int id, String name){
    }

}
