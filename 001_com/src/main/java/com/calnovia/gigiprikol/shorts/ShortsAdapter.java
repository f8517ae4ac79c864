/*
 * Turns the activity's JSON post array into RecyclerView items: images, videos and native ads. One
 * shared ExoPlayer plays whichever video item is made primary. getItemViewType picks the holder
 * kind for each post. Binding records each holder in holders under its adapter position, and
 * setItemState later looks the holder up there to start or stop playback. On Android Q and later
 * the player draws into one SurfaceControl, which bindSurface moves under the active holder's
 * SurfaceView; older versions hand the player the SurfaceView itself. Likes, dislikes and follows
 * go to server scripts through Ion, and their JSON replies are written back into the shared post
 * array before the views are refreshed.
 */
package com.calnovia.gigiprikol.shorts;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ImageViewFuture;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.MyApplication;
import com.calnovia.gigiprikol.TagsAdapter;
import com.calnovia.gigiprikol.R;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortsAdapter extends RecyclerView.Adapter {

    /**
     * Owner of posts and postCount; every position used in this adapter indexes that array.
     */
    ShortsActivity activity;
    /**
     * The single player shared by every video holder; only the primary video item feeds it.
     */
    ExoPlayer player;

    /**
     * Taken from activity.prevArrow in initPlayer; it shows the mute state and flashes when mute
     * is toggled.
     */
    ImageView volumeIcon;
    /**
     * Image view of the video holder now playing. The player listener hides it once playback is
     * READY, and setItemState makes it visible again when another video takes over.
     */
    ImageView thumbnailIcon;
    /**
     * Pause icon of the video holder now playing. The player listener reuses it as the buffering
     * spinner.
     */
    ImageView loadingIcon;

    /**
     * Set by setItemState just before startPlayback is posted. startPlayback reads it when it
     * runs, not when it is posted.
     */
    String currentUrl;

    SimpleCache cache;

    NativeAdLoader adLoader;

    boolean autoPlayEnabled = true;

    /**
     * Maps adapter position to bound holder. bind and bindAd fill it, and release removes the
     * entry.
     */
    SparseArray holders;
    /**
     * Keys are adapter positions and values are NativeAd objects; a slot keeps its ad until its
     * holder is released.
     */
    HashMap adsByPosition= new HashMap(); //store ads

    /**
     * Position last started through setItemState; -1 until the first start.
     */
    int primaryPosition;
    /**
     * post_id of the video item last started; -1 before any.
     */
    int primaryId;

    /**
     * One-shot flag: the next image or video bind clears it and starts the item at position 0.
     */
    boolean playOnBind;
    boolean muted=false;

    SharedPreferences prefs;

    Handler handler;

    /**
     * An ad not yet placed. getItemViewType gives it to the first ad slot that has none and then
     * clears it.
     */
    NativeAd pendingAd;

    /**
     * View the player output was last attached to; the surface callback and the keep-screen-on
     * logic check against it.
     */
    SurfaceView       videoSurfaceView;
    /**
     * surfaceControl and surface are only created on Android Q and later, by initSurfaceControl.
     */
    SurfaceControl surfaceControl;
    Surface  surface;
    float iconSize;

    public ShortsAdapter(ShortsActivity a) {
        super();
        handler = new Handler();
        holders = new SparseArray();
        playOnBind = false;
        primaryPosition = -1;
        primaryId = -1;
        activity = a;
        iconSize = activity.getResources().getDimension(R.dimen.widget_size);


        // prefs must exist before setMuted, which writes the mute flag back to it.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        muted =  prefs.getBoolean(AppUtils.keySetStartMute,false);
        // Here player and volumeIcon are still null, so this call only stores the flag; initPlayer
        // repeats it once both exist.
        setMuted(muted, false); //initial mute setup

        initPlayer();
        // Must follow initPlayer because it calls player.setVideoSurface.
        initSurfaceControl();

        adLoader = new NativeAdLoader(activity);
        // the listener is created but never attached to the loader
        NativeAdLoadListener adLoaderListener = new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd nativeAd) {
            }

            @Override
            public void onAdFailedToLoad(@NonNull final AdRequestError error) {
                if(AppUtils.debug)
                    Log.i("***ADS","YANDEX ERROR:"+error.getDescription());
            }
        };
        requestAd();
    }

    //================== Surface Management ===================
    private void addSurfaceCallback(SurfaceView surfaceView) {
        // Covers a view that was bound before its surface existed: the binding is repeated once
        // the surface is created.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Only the view most recently passed to bindSurface rebinds, so surfaces of other
                // holders being created do not take the video.
                if(surfaceView == videoSurfaceView) {
                    bindSurface(surfaceView);
                }
            }
            @Override
            public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                // Not used
            }
            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
                // Not used
            }
        });
    }


    /**
     * Attaches player output to the given SurfaceView and records it as the current one.
     */
    private void bindSurface(SurfaceView s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SurfaceControl videoSurfaceControl = s.getSurfaceControl();
            // Reparents the one shared SurfaceControl under this view's surface and sizes its
            // buffer to the view. The player keeps writing to the same Surface, so switching items
            // does not replace the player's output surface.
            new SurfaceControl.Transaction().reparent(surfaceControl, videoSurfaceControl).setBufferSize(surfaceControl, s.getWidth(), s.getHeight()).setVisibility(surfaceControl, true).apply();
        } else {
            // Before Android Q the player is pointed at the SurfaceView directly.
            player.setVideoSurfaceView(s);
        }
        videoSurfaceView = s;
    }


    /**
     * Builds the player: network or cached data source, buffer sizes, renderers and a state
     * listener that drives the current holder's thumbnail and spinner.
     */
    void initPlayer() {
        DataSource.Factory  dataSourceFactory;


        // cache is read before the branch even when caching is off; it is kept in the field either
        // way.
        cache = MyApplication.getMediaCache(activity);

        // A missing preference counts as 1, so caching is on by default. Both branches fetch with
        // the app's shared OkHttp client and user agent.
        if(prefs.getInt(AppUtils.keySetCache,1)== 1)
            dataSourceFactory  = new CacheDataSource.Factory().setCache(cache).setFlags(2)
                    .setUpstreamDataSourceFactory(new OkHttpDataSource.Factory(MyApplication.getHttpClient(activity)).setUserAgent(AppUtils.appTag));
        else
            dataSourceFactory  = new OkHttpDataSource.Factory(MyApplication.getHttpClient(activity)).setUserAgent(AppUtils.appTag);

        //Setup buffer -> minimize play stop
        int MIN_BUFFER=2000;//2 sec
        int MAX_BUFFER=15000; //15 sec
        int BUFF_PLAYBACK_TIMEOUT=1500; //1.5sec
        int BUFF_REBUFFER_TIMEOUT=1000;  //1sec

        // Playback starts once 1.5 s is buffered and resumes after a stall once 1 s is buffered.
        // Loading continues until 15 s is held and restarts when the buffer falls under 2 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(MIN_BUFFER, MAX_BUFFER,BUFF_PLAYBACK_TIMEOUT,
                                    BUFF_REBUFFER_TIMEOUT).build();

        // Decoder fallback lets the renderer try another decoder when the preferred one fails to
        // start.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity).setEnableDecoderFallback(true); //allow audio in silent mode
        ProgressiveMediaSource.Factory sourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

        // With lazy preparation, media sources are only prepared when the player actually needs
        // them.
        player = new ExoPlayer.Builder(activity)
                    .setMediaSourceFactory(sourceFactory)
                    .setLoadControl(loadControl)
                    .setUseLazyPreparation(true)
                    .setRenderersFactory(renderersFactory)
                    .build();
        player.setRepeatMode(1); // repeat the current item

        // Most callbacks here are left empty; only onPlayerError and onPlaybackStateChanged act.
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {

            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {

            }

            @Override
            public void onRenderedFirstFrame() {

            }

            @Override
            public void onCues(CueGroup cueGroup) {

            }

            @Override
            public void onCues(List cues) {

            }

            @Override
            public void onMetadata(Metadata metadata) {

            }

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {

            }

            @Override
            public void onVolumeChanged(float volume) {

            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

            }

            @Override
            public void onDeviceVolumeChanged(int volume, boolean muted) {

            }

            @Override
            public void onTracksChanged(Tracks tracks) {

            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {

            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {

            }

            @Override
            public void onEvents(Player player, Player.Events events) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {

            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if(AppUtils.debug) {
                    Log.i("***PLAYER ERROR", "ERR:" + error);
                }
                try {
                    // Hides the spinner so a failed item does not keep spinning; loadingIcon is
                    // null until a video has been made primary.
                    if(loadingIcon!=null) {
                        loadingIcon.setAnimation(null);
                        loadingIcon.setVisibility(View.GONE);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            // states: 1 idle, 2 buffering, 3 ready, 4 ended
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The screen is kept on only while buffering or ready with playWhenReady set;
                // idle, ended or paused lets it sleep.
                if(videoSurfaceView!=null) {
                    if (playbackState == 1 || playbackState == 4 || !player.getPlayWhenReady()) {
                        videoSurfaceView.setKeepScreenOn(false);
                    } else {
                        videoSurfaceView.setKeepScreenOn(true);
                    }
                }
                // On end the player seeks to 1 ms and pauses.
                if (playbackState == 4) {
                    ///Try to keep the current frame on screen
                    player.seekTo(1);
                    player.setPlayWhenReady(false);

                }
                // The first playable state hides the cover image so the video surface shows
                // through, and stops the spinner.
                if (playbackState == 3) {
                    if(thumbnailIcon!=null)
                        thumbnailIcon.setVisibility(View.INVISIBLE);
                    if(loadingIcon!=null) {
                        loadingIcon.setAnimation(null);
                        loadingIcon.setVisibility(View.GONE);
                    }
                }
                // Each entry into buffering shows the spinner and restarts its rotation.
                if (playbackState == 2) {
                    if(loadingIcon!=null) {
                        loadingIcon.setVisibility(View.VISIBLE);
                        loadingIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_slow));
                    }
                }

            }
        });


        // volumeIcon is assigned before setMuted so this second call updates the icon as well as
        // the player volume.
        volumeIcon = activity.prevArrow;
        muted =  prefs.getBoolean(AppUtils.keySetStartMute,false);
        setMuted(muted, false); //initial mute setup
    }

    /**
     * Creates the SurfaceControl with a 0x0 buffer; bindSurface later sets the real size from the
     * view. The Surface wrapping it is given to the player once, so every later move only
     * reparents this control.
     */
    void initSurfaceControl() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            surfaceControl = new SurfaceControl.Builder()
                    .setName("SURFACE_CONTROL_NAME")
                    .setBufferSize(0, 0).build();
            // An unidentified R8 outline call (sg.b_2.a(), result unused) stood here.
            surface = new Surface(surfaceControl);
            player.setVideoSurface(surface);
        }
    }

    /**
     * Shows a placeholder from postId, then loads url into iv with Ion. A failure goes to
     * ImageLoadCallback, which can show progress as a retry button.
     */
    ImageViewFuture loadThumbnail(int postId, String url, ImageView iv,View progress, boolean isRetry)
    {
        // The retry view is hidden at the start of each attempt, including attempts started from
        // it.
        if(progress != null)
            progress.setVisibility( View.GONE );

        Drawable placeholder = AppUtils.createPlaceholder(postId);

        iv.setImageDrawable(placeholder);
        ImageViewFuture f0=null;


        // Loads as a bitmap with a 10 s timeout and no fade. The same placeholder stays until the
        // bitmap arrives.
        f0 = Ion.with(activity)
                                .load( url )
                                .setTimeout(10000)
                                .withBitmap()
                                .fadeIn(false)
                                .placeholder( placeholder )
                                .intoImageView(iv);

        // The callback keeps these same arguments so a retry can repeat this call.
        f0.setCallback(new ImageLoadCallback(this, progress, url, postId, iv));
        return f0;
    }


    @Override
    public int getItemCount() {
        // The item count comes from activity.postCount, not from the array length.
        return activity.postCount;
    }

    /**
     * Returns 102 for a placed ad, 3 for web, 2 for video, 1 for image and 0 for anything else.
     * For example, a post with type "image", post_type "video" and no ads key gives 2, because
     * post_type overrides type.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            JSONObject itm = activity.posts.getJSONObject(position);
            String type = itm.getString("type");
            if (itm.has("post_type")) {
                type = itm.getString("post_type");
            }

            boolean isAds = false;
            // A missing ads key means the post is content.
            if (itm.has("ads")) {

                isAds = itm.getBoolean("ads");
            }
            activity.hasAds = true;
            if (isAds) {
                // An ad already placed at this position keeps the slot as an ad on every later
                // call.
                if( adsByPosition.get(position) instanceof NativeAd) { //yandex ad cached
                    return 102;
                }
                else
                if(pendingAd!=null) {
                    // Assigning here means an ad slot only gets its ad when RecyclerView asks for
                    // the view type.
                    adsByPosition.put(position, pendingAd);
                    if(AppUtils.debug) {
                        Log.i("****ADS", "GET TYPE YANDEX POS:" + position + " ADS:" + pendingAd);
                    }
                    pendingAd = null;
                    requestAd();
                    return 102; //yandex ads
                }
                else
                {
                    requestAd();  //---> we lose this ad !
                    // The flag is written back into the shared array so later calls for this
                    // position skip the ad branch and return the content type.
                    itm.put("ads", false);
                    activity.posts.put(position, itm);
                    //--- not ready ? -> do not show !
                }
            }

            if (type.contentEquals("web")) {
                return 3;
            } else if (type.contentEquals("video")) {
                return 2;
            } else if (type.contentEquals("image")) {
                return 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A post that cannot be read falls to type 0, which onCreateViewHolder builds as a
            // VideoViewHolder.
            return 0;
        }
        return 0;
    }

    //-------------------------------------------
    /// Yandex Ads
    void requestAd() {
        // Create ad request configuration.
        NativeAdRequestConfiguration mNativeAdRequestConfiguration;
        // The ad unit is chosen by AppUtils.useHuaweiStore.
        if(AppUtils.useHuaweiStore)
            mNativeAdRequestConfiguration = new NativeAdRequestConfiguration
                    .Builder("YOUR_HUAWEI_AD_UNIT_ID").build(); //Huawei store ads
        else
            mNativeAdRequestConfiguration = new NativeAdRequestConfiguration
                    .Builder("YOUR_AD_UNIT_ID").build();  //Google store ads

            NativeAdLoader  l2 = adLoader;
    }

    /**
     * The flag is consumed by the next bind of an image or video holder, which then calls
     * setItemState(0,0).
     */
    void flagPlayOnBind()
    {
        playOnBind = true;
    }

    /**
     * Ad holders with an ad placed at this position are bound through bindAd; every other holder
     * is bound from the post JSON. Exceptions are only printed, leaving the holder as it was.
     */
    public void bindItem(BaseViewHolder  holder, final int position)
    {
        try {
            Object item = adsByPosition.get(position);
            if( holder instanceof AdViewHolder && item instanceof NativeAd) { //yandex
                AdViewHolder h = (AdViewHolder)holder;
                h.bindAd((NativeAd)item, position);
                return;
            }
            JSONObject data = activity.posts.getJSONObject(position);
            holder.bind(data, position);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // Type 102 gets the native-ad layout. Types 2, 3 and any unknown type all build a
       // VideoViewHolder on the same layout as images.
       if(viewType == 102)  {
           View v = LayoutInflater.from(activity).inflate(R.layout.item_native_ads, parent, false);
           return new AdViewHolder(v);
       }
       if (viewType == 1 )
        {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_short_image, parent, false);
            return new ImageViewHolder(v);
        }
        else
        if (viewType == 2 )
        {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_short_image, parent, false);
            return new VideoViewHolder(v);
        }
        else
        if (viewType == 3 )
        {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_short_image, parent, false);
            return new VideoViewHolder(v);
        }

        View v = LayoutInflater.from(activity).inflate(R.layout.item_short_image, parent, false);
        return new VideoViewHolder(v);

    }

    public void recycleItem( BaseViewHolder h) {

        // Releasing frees the position's holder entry and its cached ad.
        h.release();

}

    /**
     * Sends a follow or unfollow request for userid and updates the button and every post by that
     * author from the reply.
     */
    void toggleFollow(Button btn, int userid, final boolean isFollowing)
    {
        // Action 1 asks to follow and 2 to unfollow, based on the state the caller read from the
        // post.
        int action=1;

        if(isFollowing)
            action=2;

        // For example, userid 42 while following gives "/dofollow.php?uid=42&act=2" on baseUrl.
        String url = AppUtils.baseUrl + "/dofollow.php?uid="+userid+"&act="+action;

        if(AppUtils.debug)
            Log.i("***FOLLOW USER","url:"+url );

        Ion.with(activity)
                .load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void onLoadResult(Exception e, String result) {
                        // A null result means the request failed; nothing is shown in that case.
                        if (result != null) {
                            if (AppUtils.debug)
                                Log.i("***FOLLOW", "RES:" + result);
                            try {
                                JSONObject obj = new JSONObject(result);
                                int state = obj.getInt("state");
                                // The reply state decides the outcome: 1 means now following, 2
                                // means no longer following.
                                if(state==1) //subscribed
                                {
                                    activity.showToast(activity.getString(R.string.user_added));
                                    updateFollowState(btn,userid,true);
                                    return;
                                }
                                else if(state==2) //unsubs
                                {
                                    activity.showToast(activity.getString(R.string.user_removed));
                                    updateFollowState(btn, userid, false);
                                    return;
                                }
                                else if (obj.has("isUser")) {
                                    if (obj.getBoolean("isUser") == false) {
                                        AppUtils.openLogin(activity);
                                        return;
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            // Reached when the state is neither 1 nor 2 and no login is required,
                            // or when the reply cannot be parsed.
                            activity.showToast(activity.getString(R.string.operation_not_allowed));
                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        onLoadResult(e, (String) result);
                    }
                });
    }

    //sets follow = true || false // for all items in feed
    void updateFollowState(Button btn, int userid, boolean isFollowed)
    {

        try {
            for(int i=0;i<activity.postCount;i++) {
                // AppUtils.parseAuthorId reads the author id from each post; a post that fails to
                // parse aborts the loop through the catch below.
                if (AppUtils.parseAuthorId(activity.posts.getJSONObject(i)) == userid) {
                    activity.posts.getJSONObject(i).put("is_followed",isFollowed);
                    if (AppUtils.debug) {
                        Log.i("***SET FOLLOWING","ITEM:"+(activity.posts.getJSONObject(i).toString()));
                    }
                }
            }
            btn.setText( isFollowed ? R.string.action_unsubscribe : R.string.action_subscribe);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //------------



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // All holders here extend BaseViewHolder, so the cast always holds for views built by
        // onCreateViewHolder.
        bindItem((BaseViewHolder)holder,position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((BaseViewHolder)holder);
    }

    /**
     * The first argument is a command (0 starts, 1 stops), not a position. The second is the
     * adapter position used to find the holder in holders.
     */
    public void setItemState(int position, int pos_id)
    {
        try {

            Log.i("*****SET STATE", "STATE:" + position + " POS:" + pos_id);

            // Stopping pauses the shared player whatever item it plays, and freezes GIF animation
            // on an image holder.
            if (position == 1) { //stop player
                //stop
                if(player != null)
                    player.setPlayWhenReady(false);

                BaseViewHolder h1 = (BaseViewHolder)holders.get(pos_id);
                if(h1 instanceof ImageViewHolder) {
                    AppUtils.setGifAnimating(h1.imageView, false);
                }
                return;
            }

            if (position == 0) {
                //start
                if(AppUtils.debug) {
                    Log.i("***SET PRIMARY ITEM", "SZ:" + holders.size() + " POS:" + pos_id+"  LP:"+primaryPosition+" PID:"+primaryId);
                }

                final BaseViewHolder holder = (BaseViewHolder)holders.get(pos_id);
                // A position not yet bound does nothing; flagPlayOnBind covers the first item in
                // that case.
                if(holder == null)
                    return;

                // An empty post array means there is nothing to start.
                if(activity.posts.length() == 0)
                  return;

                primaryPosition = pos_id;

                // Ad holders pause the player. They also fall through to the final pause below,
                // since they are neither image nor video.
                if(holder instanceof AdViewHolder) { //stop player
                    if(player != null)
                        player.setPlayWhenReady(false);
                }

                // Image holders only start their GIF animation.
                if(holder instanceof ImageViewHolder) {

                    final ImageViewHolder h1 = (ImageViewHolder)holder;
                    AppUtils.setGifAnimating(h1.imageView, true);
                    return;
                }

                if(holder instanceof VideoViewHolder) {

                    final VideoViewHolder h1 = (VideoViewHolder)holder;

                    int nextId = h1.postId;
                    String url = h1.content;

                    currentUrl = url;
                    primaryId = nextId;
                    // The old video's cover is shown again before the icon fields move to the new
                    // holder, so the previous item does not show a stale frame.
                    if(thumbnailIcon!=null)
                        thumbnailIcon.setVisibility(View.VISIBLE);
                    thumbnailIcon = h1.imageView;
                    loadingIcon = h1.pauseIcon;

                    //START PLAYBACK on  Surface configuration (RE)Set
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            h1.startPlayback();
                        }
                    },50);

                    if(AppUtils.debug) {
                        Log.i("***PLAY", "ID:" + primaryId + " URL:" + currentUrl);
                    }

                    // The current URL no longer needs preloading, because the player now fetches
                    // it.
                    MyApplication.cancelPreload(activity, currentUrl, 1); //cancel preload current
                    return;
                }
                // Any other holder type leaves the player paused.
                if(player != null)
                    player.setPlayWhenReady(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Applies, stores and optionally flashes the mute state. Unmuted volume is 0.5, not full.
     */
    void setMuted(boolean m, boolean animate)
    {
        muted = m;
        if(player!=null) {
            player.setVolume(muted ? 0.0f : 0.5f);
        }
        if(volumeIcon!=null)
            volumeIcon.setImageResource( muted ? R.drawable.ic_volume_mute_24 : R.drawable.ic_volume_up_24 );

        // commit writes synchronously, so the next ShortsAdapter constructed reads the stored
        // value.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppUtils.keySetStartMute, muted);
        editor.commit();

        // Without animation, or before volumeIcon exists, only the volume, the icon and the stored
        // flag change.
        if(!animate || volumeIcon==null ) return;

        // The animation is loaded fresh on each toggle so it always starts from its first frame.
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fading); //need all time start
        volumeIcon.startAnimation(anim);
        // The icon is visible only while the fade runs, then hidden until the next toggle.
        anim.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                volumeIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                volumeIcon.setVisibility( View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );
    }

    /**
     * Holder for video posts. Each one owns its own SurfaceView, but only the holder passed to
     * startPlayback gets the player's output.
     */
    public class VideoViewHolder extends ShortsAdapter.BaseViewHolder {

        ImageView pauseIcon;

        boolean seeking = false;
        RelativeLayout overlayLayout;
        GestureDetector gestureDetector;

        RelativeLayout surfaceContainer;
        SurfaceView surfaceView;

        SeekBar seekBar;

        View progressView;


        /**
         * The layout's surface container is emptied and given a new full-size SurfaceView. The
         * surface callback is registered at once so a later bind can follow surface creation.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);

            overlayLayout = (RelativeLayout)itemView.findViewById(R.id.item_layout);
            surfaceContainer = (RelativeLayout)itemView.findViewById(R.id.item_surface_container);

            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            pauseIcon = (ImageView) itemView.findViewById(R.id.item_icon);
            seekBar = itemView.findViewById(R.id.item_seek_bar);

            progressView = (View)itemView.findViewById(R.id.item_progress_layout);

            pauseIcon.setVisibility(View.GONE);
            pauseIcon.setAnimation(null);

            // The cover image starts visible; the player listener hides it once this item is
            // playing.
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);

            surfaceContainer.removeAllViews();
            surfaceView = new SurfaceView(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );

            // Добавляем SurfaceView
            surfaceContainer.addView(surfaceView, layoutParams);
            addSurfaceCallback(surfaceView);
        }

        private boolean handleTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * Converts position and duration in ms to a 0–100 bar value. For example, 3000 of 12000
         * gives 25. The bar is left alone while the user is dragging it.
         */
        private void updateProgress(long prog, long dur) {
            if (!seeking && seekBar != null) {
                int progress = (int) ((prog * 100) / dur);
                seekBar.setProgress(progress);
            }
        }

        /**
         * Each bind replaces the gesture detector and touch listener, starts a preload when
         * caching is on, and loads the cover.
         */
        public void bind(JSONObject data, int position) throws JSONException {
            super.bind(data, position);

            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

                // Returning true on down makes the item consume the gesture, so taps and double
                // taps reach the detector.
                @Override
                public boolean onDown(MotionEvent e) {

                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Обработка одного нажатия
                    setMuted(!muted, true);
                    if (AppUtils.debug) {
                        Log.i("***CLICK", "MUTE");
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // double tap -> like
                    sendReaction(2);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result is returned, so touches it handles are not passed on.
                    return VideoViewHolder.this.handleTouch(v, event);
                }
            });

            // Preloading follows the same cache preference as initPlayer; a missing key counts as
            // enabled.
            if(prefs.getInt(AppUtils.keySetCache,1)== 1)
                MyApplication.preloadUrl(activity, content, position);

            // The cover comes from AppUtils.loadThumbnail by postId, not through the adapter's Ion
            // loader.
            AppUtils.loadThumbnail(imageView, postId);

            // Only the first bind after flagPlayOnBind starts playback, and it always starts
            // position 0.
            if(playOnBind) {
                playOnBind = false;
                setItemState(0,0);
            }

        }

        /**
         * Moves the player output to this holder's view, loads currentUrl, and plays. It then
         * starts the progress poll and the seek handling.
         */
        void startPlayback()
        {
            bindSurface(surfaceView);

            // currentUrl, set by setItemState, is used rather than this holder's content.
            MediaItem item = MediaItem.fromUri(currentUrl);
            player.setMediaItem(item);
            player.prepare();
            player.setPlayWhenReady(true);

            if(seekBar!=null) {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setThumbOffset(5);

                // Clears every pending task on the shared handler, including earlier progress
                // loops and delayed starts, so only one poll runs.
                handler.removeCallbacksAndMessages(null);
                // Polls every 500 ms and reposts itself for as long as player is not null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(player!=null) {
                            long curr = player.getCurrentPosition();
                            long dur = player.getDuration();
                            updateProgress(curr, dur);
                            handler.postDelayed(this, 500);
                        }
                    }
                });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        long duration = player.getDuration();
                        // Maps the bar back to ms. For example, 40 on a 20000 ms video seeks to
                        // 8000 ms.
                        long newPosition = (progress * duration) / 100;
                        player.seekTo(newPosition);
                        if(AppUtils.debug) {
                            Log.i("***SEEK", "SEEK");
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // seeking blocks updateProgress while the thumb is dragged, so the poll does
                    // not move it back.
                    seeking = true;
                    if(AppUtils.debug) {
                        Log.i("***SEEK", "SEEK");
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                    if(AppUtils.debug) {
                        Log.i("***SEEK", "SEEK");
                    }
                }
            });
            }
        }

    }

    /**
     * Holder for image posts. The image is fitted inside the view, and a double tap through
     * imageZoom sends a like.
     */
    public class ImageViewHolder extends ShortsAdapter.BaseViewHolder {

        ImageView overlayIcon;
        View progressView;

        g5.j_2.a_2 imageZoom;

        public ImageViewHolder(View itemView) {
            super(itemView);
            overlayIcon = (ImageView) itemView.findViewById(R.id.item_icon);

            overlayIcon.setVisibility(View.GONE);
            overlayIcon.setAnimation(null);

            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            progressView = (View)itemView.findViewById(R.id.item_progress_layout);

            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The callback given here sends reaction 2, the same code as the like button.
            imageZoom = new g5.j_2.a_2(activity).d(imageView).b( new g5.b_2() {
                @Override
                public void a(View v) {
                    sendReaction(2); // like
                }
        }) ;
            imageZoom.c();
        }

        /**
         * The URL and id come from post_content and post_id, the same keys the base bind reads.
         */
        public void bind(JSONObject data, int position) throws JSONException {
            super.bind(data, position);
            String url = data.getString("post_content");
            int postId = data.getInt("post_id");
            // No retry view is passed, so a failed image only shows the broken icon.
            loadThumbnail(postId, url, imageView,null,false);

            // As in the video holder, the first bind after flagPlayOnBind starts position 0.
            if(playOnBind) {
                playOnBind = false;
                setItemState(0,0);
            }

        }

        }

    /**
     * Shared holder part: it stores the bound post and wires the like, dislike, comment, menu, tag
     * and follow views found in the item layout.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * The post object from activity.posts; reaction and follow updates read it back through
         * this field.
         */
        JSONObject data;
        ImageView imageView;

        int postId;
        int position;

        String content;

        LinearLayout likeLayout;
        ImageView likeIcon;
        TextView likeCount;

        LinearLayout dislikeLayout;
        ImageView dislikeIcon;
        TextView dislikeCount;

        LinearLayout commentLayout;
        TextView commentCount;

        ImageButton moreButton;
        ImageButton backButton;
        RecyclerView taglist;

        Button followBtn;

        /**
         * TagsAdapter for taglist; a new one is made on each non-ad bind.
         */
        TagsAdapter snapHelper;


        public BaseViewHolder(View itemView) {
            super(itemView);
            postId = 0;
            content = "";

            int type = getItemViewType();

                // The view lookups run for every holder type, including ads. Views a layout lacks
                // come back null, and only the non-ad branch of bind uses them.
                itemView.setBackgroundColor(Color.BLACK);

                likeLayout = (LinearLayout) itemView.findViewById(R.id.item_like_layout);
                likeIcon = (ImageView) itemView.findViewById(R.id.item_like_icon);
                likeCount = (TextView) itemView.findViewById(R.id.item_like_count);

                dislikeLayout = (LinearLayout) itemView.findViewById(R.id.item_dislike_layout);
                dislikeIcon = (ImageView) itemView.findViewById(R.id.item_dislike_icon);
                dislikeCount = (TextView) itemView.findViewById(R.id.item_dislike_count);

                commentLayout = (LinearLayout) itemView.findViewById(R.id.item_comment_layout);
                commentCount = (TextView) itemView.findViewById(R.id.item_comment_count);

                moreButton = (ImageButton) itemView.findViewById(R.id.item_more_button);
                backButton = (ImageButton) itemView.findViewById(R.id.item_back_button);
                taglist = (RecyclerView) itemView.findViewById(R.id.item_tags_recycler);

                followBtn = (Button) itemView.findViewById(R.id.item_follow_button);
        }

        /**
         * Plays the scale animation on the view; state does not change the animation.
         */
        void animateView(View view, boolean state)
        {
            Animation a = AnimationUtils.loadAnimation(activity, R.anim.scale);
            view.startAnimation(a);
        }

        /**
         * Records the post and registers the holder. For non-ad items it also asks the server for
         * current reaction state and wires every action button.
         */
        public void bind(JSONObject data, int position) throws JSONException {
            this.data = data;

            this.position = position;
            // Missing post_id or post_content throws before the holder is registered, so
            // setItemState cannot find it.
            postId = data.getInt("post_id");
            content = data.getString("post_content");

            holders.put(position, this); //save holder  --> setPrimary canot work without is (bindView is slow )
            Log.i("****ADAPTER","BIND:"+position );

            // Ad types are 100 and above; a post type below 100 gets the full content wiring.
            if(getItemViewType() < 100) // not an ad item
            {
                snapHelper = new TagsAdapter(taglist, 1);
                snapHelper.setOnLoadList(activity);

                sendReaction(0); //load reaction


                //--- post navigation
                bindAuthor(itemView);

                //---back button
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.showAdThenShare( 0, false );
                    }
                });

                //---like
                likeLayout.setClickable(true);
                likeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendReaction(2);
                    }
                });

                //---dislike
                dislikeLayout.setClickable(true);
                dislikeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendReaction(4);
                    }
                });

                commentLayout.setClickable(true);
                commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Comments open for activity.currentPostId, not for this holder's postId.
                        AppUtils.openComments(activity, activity.currentPostId, 0);
                    }
                });

                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.showMainMenu(activity.recyclerView, 1);

                    }
                });

            }
        }

        /**
         * Reaction codes used here are 0 to fetch state without acting, 2 to like and 4 to
         * dislike. The reply updates the matching post in the array and then this holder's views.
         */
        void sendReaction(int reaction)
        {
            try {

                int itemID  = data.getInt("post_id");

                // The list parameter is feedType up to its first dot. For example, id 7, act 2 and
                // feedType "top.week" give "/dolike.php?id=7&act=2&list=top".
                String url=AppUtils.baseUrl+"/dolike.php?id="+itemID+"&act="+reaction+"&list="+activity.feedType.split("\\.")[0];

                if(AppUtils.debug) {
                    Log.i("***LIKE PROC", "URL:" + url);
                }

                Ion.with(activity)
                        .load(url)
                        .asString()
                        .setCallback(new FutureCallback() {
                            public void onLoadResult(Exception e, String result) {

                                // A failed request changes nothing.
                                if(e!=null) {
                                    e.printStackTrace();
                                    return;
                                }
                                try {

                                    JSONObject obj = new JSONObject(result);
                                    String status = obj.getString("status");
                                    // Replies whose status is not OK are ignored. An OK reply with
                                    // need_login true opens login, yet the counters are still
                                    // applied.
                                    if (status.equalsIgnoreCase("OK")) {
                                        if( obj.has("need_login"))
                                        if( obj.getBoolean("need_login") )
                                            AppUtils.openLogin(activity);

                                    int id = obj.getInt("post_id");

                                    //find post by ID & update
                                    for(int i=0;i<activity.postCount; i++) {
                                        JSONObject post = activity.posts.getJSONObject(i);
                                        if(post.getInt("post_id") == id) {
                                            post.put("is_liked", obj.getBoolean("is_liked"));
                                            post.put("is_disliked", obj.getBoolean("is_disliked"));
                                            if (obj.has("is_followed"))
                                                post.put("is_followed", obj.getBoolean("is_followed"));
                                            post.put("likes", obj.getInt("likes"));
                                            post.put("dis_likes", obj.getInt("dis_likes"));
                                            post.put("comments", obj.getInt("comments"));

                                            if(obj.has("tags"))
                                                post.put("tags", obj.getJSONArray("tags"));
                                            if(obj.has("fg_add"))
                                                post.put("fg_add", obj.getBoolean("fg_add"));
                                            if(obj.has("views"))
                                                post.put("views", obj.getInt("views"));
                                            activity.posts.put(i,post);
                                            break;
                                        }
                                    }

                                           // The views refreshed are this holder's, with the
                                           // reaction code deciding which icon animates.
                                           updateLikes( obj, reaction);
                                    }
                                    return;

                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onCompleted(Exception e, Object result) {
                                onLoadResult(e, (String) result);
                            }
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Drops the holder and any placed ad at its position. After that, getItemViewType can only
         * make the slot an ad again through a new pendingAd; otherwise it rewrites the post as
         * content.
         */
        public void release() {
            holders.remove(position);
            adsByPosition.remove(position);
            Log.i("****ADAPTER","RELEASE:"+position );

            if (this instanceof AdViewHolder ) {
                AdViewHolder h = (AdViewHolder) this;
                if (h.ad != null) {
                   if(AppUtils.debug) {
                       Log.i("***ADS", "DESTROY POS:" + position + " ADS:" + h.ad);
                   }
                }
            }
        }

        /**
         * Finds the author id and name under one of three key layouts, then binds the avatar, the
         * name, profile clicks and the follow button.
         */
        void bindAuthor(View view) throws JSONException
        {

            int userid=0;
            String userName="";

            String nn = "";
            // Later layouts override earlier ones, so post_autor wins over author_id with author,
            // which wins over author with author_name. For example, author 5 with author_name "x"
            // plus author_id 9 with author "y" ends as id 9 and name "y".
            if (data.has("author") && data.has("author_name")) {
                userid = data.getInt("author");
                nn = data.getString("author_name");
                userName = nn;
            }
            if (data.has("author_id") && data.has("author")) //Вроде как наличие этой пары ключей говорит о том, что самый узкий вариант
            {
                userid = data.getInt("author_id");
                nn = data.getString("author");
                userName = nn;
            }
            if (data.has("post_autor")) {
                JSONObject author = data.getJSONObject("post_autor");
                userid = author.getInt("user_id");
                nn = author.getString("name");
                userName = nn;
            }

            long tmback=0;
            // ava_tm defaults to 0 and is passed to loadAvatar along with the user id.
            if(data.has("ava_tm"))
                tmback=data.getLong("ava_tm");

            CircularImageView avatarPic = (CircularImageView) view.findViewById(R.id.item_avatar_view);
            AppUtils.loadAvatar(avatarPic, userid, false , tmback);

            // Anonymous listeners need an effectively final copy of the id.
            final int userid1 = userid;

            TextView authorView = (TextView) view.findViewById(R.id.item_autor_btn);
            authorView.setText(userName);

            avatarPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openProfile(activity, userid1);
                }
            });

            authorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openProfile(activity, userid1);
                }
            });

            followBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The current follow flag is read from data at click time, so updates from
                    // toggleFollow and sendReaction are seen.
                    try {

                        boolean is_followed = false;
                        if (data.has("is_followed")) {
                            is_followed = data.getBoolean("is_followed");
                        }

                        toggleFollow(followBtn, userid1, is_followed );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } );

            // Followed authors hide the button. Without the key, the button keeps its visibility
            // and only gets the subscribe text.
            if(data.has("is_followed")) {
                boolean isF=data.getBoolean("is_followed");
                followBtn.setVisibility(isF ? View.GONE : View.VISIBLE);
                followBtn.setText(isF ? R.string.action_unsubscribe : R.string.action_subscribe);
            }
            else
                followBtn.setText( R.string.action_subscribe );
        }

        /**
         * Applies a reaction reply to this holder. Like and dislike state and counts come from the
         * reply, while tags, fg_add and the follow state come from the holder's own post object.
         */
        void updateLikes(JSONObject data, int sendLike) throws JSONException
        {

            if(AppUtils.debug) {
                Log.i("***SET POST DATA", "POST:" + this.data.getInt("post_id") + "  DATA:" + data.toString());
            }
            // Missing flags count as false and missing counts show "0".
            boolean isLiked = false;
            boolean isDisliked = false;
            if (data.has("is_liked")) {
                if (data.getBoolean("is_liked"))
                    isLiked = true;
            }
            if (data.has("is_disliked")) {
                if (data.getBoolean("is_disliked"))
                    isDisliked = true;
            }

            // Only an explicit like (2) or dislike (4) animates an icon; the state fetch (0) only
            // recolors.
            if (sendLike == 2) { // like
                animateView(likeIcon, isLiked);
            }
            if (sendLike == 4) { // dislike
                animateView(dislikeIcon, isLiked);
            }

            int likeColor;
            if (isLiked)
                likeColor = activity.getResources().getColor(R.color.likeRed);
            else
                likeColor = activity.getResources().getColor(R.color.likeDefault);

            likeIcon.setColorFilter(likeColor);
            likeCount.setTextColor(likeColor);

            String s0 = "0";
            if (data.has("likes")) {
                s0 = data.getString("likes");
            }
            likeCount.setText(s0);

            int dislikeColor;
            if (isDisliked)
                dislikeColor = activity.getResources().getColor(R.color.disLikeColor);
            else
                dislikeColor = activity.getResources().getColor(R.color.likeDefault);

            dislikeIcon.setColorFilter(dislikeColor);
            dislikeCount.setTextColor(dislikeColor);

            String s1 = "0";
            if (data.has("dis_likes")) {
                s1 = data.getString("dis_likes");
            }
            dislikeCount.setText(s1);

            String s2 = "0";
            if (data.has("comments")) {
                s2 = data.getString("comments");
            }
            commentCount.setText(s2);

            //-------
            JSONArray tagList = null;
            // Tags and the follow flag are read from this.data, which sendReaction has already
            // updated when the post was found in the array.
            if (this.data.has("tags"))
                tagList = this.data.getJSONArray("tags");

            boolean isAdded = false;
            if (this.data.has("fg_add"))
                isAdded = this.data.getBoolean("fg_add");

            snapHelper.setData(tagList, isAdded);

            //follow
            if (this.data.has("is_followed")) {
                boolean is_followed = this.data.getBoolean("is_followed");
                followBtn.setVisibility(is_followed ? View.GONE : View.VISIBLE);
                followBtn.setText(is_followed ? R.string.action_unsubscribe : R.string.action_subscribe);
            } else
                followBtn.setText(R.string.action_subscribe);

        }
    }

    /**
     * Holder for native ads. It is bound through bindAd, not through the JSON bind path.
     */
    public class AdViewHolder  extends BaseViewHolder {
        NativeAd ad;

        public AdViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Stores the ad and registers the holder, so setItemState can pause the player on it. It
         * also insets the ad view and binds the ad's assets to the layout's views.
         */
        public void bindAd(NativeAd decorator, int position) {
            ad = decorator;
            this.position = position;

            if(AppUtils.debug) {
                Log.i("***ADS", " POS:" + position + " ON BIND YANDEX:" + decorator);
            }

            holders.put(position, this); //save holder  --> setPrimary canot work without is (bindView is slow )

            NativeAdView nativeAdView = itemView.findViewById(R.id.native_ad_view);

            // activity.seenCount is read as a margin in dp and applied to the left and right. For
            // example, 8 gives dpToPx(8) pixels on each side; 0 or less leaves the margins
            // unchanged.
            int margin=activity.seenCount;
            if(margin > 0) {
                int pixels0 = (int) AppUtils.dpToPx(activity,margin );
                AppUtils.setMargins2(nativeAdView, pixels0, 0, pixels0, 0);
            }

            try {


                // Each asset is mapped to a view id in item_native_ads; bindNativeAd then fills
                // those views from the ad.
                NativeAdViewBinder binder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setMediaView(itemView.findViewById(R.id.ad_media))
                        .setTitleView(itemView.findViewById(R.id.ad_title))
                        .setBodyView(itemView.findViewById(R.id.ad_text))
                        .setCallToActionView(itemView.findViewById(R.id.ad_cta))
                        .setIconView(itemView.findViewById(R.id.ad_icon))
                        .setPriceView(itemView.findViewById(R.id.ad_price))
                        .setRatingView(itemView.findViewById(R.id.ad_rating))
                        .setSponsoredView(itemView.findViewById(R.id.ad_sponsored))
                        .setAgeView(itemView.findViewById(R.id.ad_age))
                        .setWarningView(itemView.findViewById(R.id.ad_warning))
                        .setFeedbackView(itemView.findViewById(R.id.ad_feedback))
                        .setDomainView(itemView.findViewById(R.id.ad_domain))
                        .build();
                decorator.bindNativeAd(binder);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A binding failure is printed and reported under the tag "YANDEX_ADS" with id 0.
                AppUtils.reportPostError(activity, e,"YANDEX_ADS",0 );
            }
        }
    }
}
