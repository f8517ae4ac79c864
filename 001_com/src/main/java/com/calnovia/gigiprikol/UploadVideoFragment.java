/*
 * Previews a picked video in an ExoPlayer, lets the user edit tags, and uploads the file through
 * the hosting CreateActivity. fname must be set before onCreateView runs. onCreateView builds the
 * player, starts playback, binds a TagsAdapter to the tags array, and wires a mute button found
 * inside the player view. onDestroy releases the player. askUpload first checks the video's
 * duration and offers the upload button only for clips of at most five minutes. uploadVideo then
 * passes a progress dialog, the file and the tag string to the activity.
 */
package com.calnovia.gigiprikol;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadVideoFragment extends Fragment implements TagsAdapter.TagListener, AddTagsDialog.OnUseTagListener {
    CreateActivity act;
    Uri fname;
    RecyclerView tagsBar;
    TagsAdapter tagsAdapter;
    boolean fg_cancel;
    JSONArray tags=new JSONArray();
    /**
     * Created in onCreateView and released in onDestroy. It stays null if setup fails before
     * assignment.
     */
    ExoPlayer player;
    /**
     * Toggled by the mute button. The player's volume is untouched until the first tap, so
     * playback starts at the player's default volume.
     */
    boolean fg_mute = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        act=(CreateActivity) getActivity();
    }

    @Override
    @UnstableApi
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.upload_video_fragment, container, false);
        try
        {

            // Media is read through DefaultDataSource, which handles local file and content URIs
            // as well as network ones.
            DefaultMediaSourceFactory msFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(act));

            player = new ExoPlayer.Builder(act).setMediaSourceFactory(msFactory).build();

            PlayerView playerView = (PlayerView) rootView.findViewById(R.id.videoView);
            playerView.setPlayer(player);
            playerView.setControllerShowTimeoutMs(2500);
            playerView.setControllerAutoShow(true);
            MediaItem mediaItem = MediaItem.fromUri(fname);
            player.setMediaItem(mediaItem);

            // When playback ends, the player seeks to 1 ms and pauses. The preview then rests near
            // the start instead of on the last frame, and the next play restarts it.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        player.seekTo(1);
                        player.setPlayWhenReady(false);
                    }
                }
            });

            // prepare loads the media item set above. play only sets playWhenReady, so playback
            // begins once enough is buffered.
            player.prepare();
            player.play();


            tagsBar=(RecyclerView)rootView.findViewById(R.id.tagsBar);
            // Unlike the image upload, the limit stays at the adapter default: 4 tags, or 20 when
            // AppUtils.debug is set.
            tagsAdapter=new TagsAdapter(tagsBar, 0);
            tagsAdapter.setOnLoadList(this);
            tagsAdapter.setData(tags, true);

            // The mute and fullscreen buttons are looked up among the player view's descendants,
            // that is, inside its controller layout.
            View btnMute=playerView.findViewById(R.id.btn_mute);
            btnMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fg_mute =!fg_mute;
                    setVolume(player, view);
                }
            });

            View fullScreenBtn =  playerView.findViewById(R.id.btn_fullscreen);
            fullScreenBtn.setVisibility(View.GONE);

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
            // New tags carry id 0 and are appended to the same array the adapter holds, so
            // notifyDataSetChanged is enough to show them. Repeated names are not filtered.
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
        // A too-long video overrides both the error prompt and the normal prompt. For example,
        // fgError true with a six-minute clip shows str_upload_error4 and only the cancel button.
        int id_str=fgError? R.string.str_upload_error1 : R.string.str_upload_video_title;
        boolean fgLengthOk=checkVideoLength();
        if(!fgLengthOk)
            id_str=R.string.str_upload_error4;

        MaterialAlertDialogBuilder d=new MaterialAlertDialogBuilder(getContext());
        d.setMessage(id_str);
        // Without a positive button the dialog can only be dismissed, so an over-long video cannot
        // be uploaded from here.
        if(fgLengthOk) {
            d.setPositiveButton(R.string.str_upload_do, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    uploadVideo();
                    dialog.dismiss();
                }
            });
        }
        d.setNegativeButton(R.string.str_upload_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert=d.create();
        alert.show();
    }

    // videos longer than 5 minutes are rejected
    boolean checkVideoLength(){
        try
        {
            // The duration is read in milliseconds from the Uri's path. 300 * 1000 is 300000, so a
            // clip of 300000 ms passes and one of 300001 ms fails. Any failure, such as a missing
            // duration or an unreadable path, is logged and treated as an acceptable length.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(fname.getPath());
            String time = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int mSecs = Integer.parseInt(time);
            Log.i("***VIDEO LEN", "LEN:"+mSecs);
            if(mSecs>300*1000)
                return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    void uploadVideo(){
        fg_cancel=false;
        // The dialog is configured but not shown here. It is handed over together with the file
        // and the current tag string.
        MyProgressDialog progressDialog=new MyProgressDialog(act);
        // horizontal progress bar
        progressDialog.setProgressStyle(1);
        progressDialog.setTitle(R.string.str_download_file);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        act.uploadVideo(progressDialog, fname, tagsAdapter.getTagString());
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

    @Override
    public void onDestroy() {
        try
        {

            // Releasing frees the player's resources. super.onDestroy still runs afterwards even
            // if release throws, because the exception is caught.
            if(player!=null) {
                player.release();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
    /**
     * Volume is 0 when muted and 0.3 otherwise, never the full 1.0. The view must be the tapped
     * ImageView, whose icon is swapped to match the new state.
     */
    void setVolume(ExoPlayer _player, View view){
        float vol=0.3f;
        if(fg_mute)
            vol=0;
        _player.setVolume(vol);
        ImageView b=(ImageView) view;
        if(fg_mute)
            b.setImageResource(R.drawable.jz_close_volume);
        else
            b.setImageResource(R.drawable.jz_add_volume);
    }


}
