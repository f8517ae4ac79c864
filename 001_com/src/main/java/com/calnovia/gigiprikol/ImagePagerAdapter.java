/*
 * Builds one ViewPager page per post in activity.posts: image, web, video (a Jzvd player or the
 * shared ExoPlayer) or native ad pages, kept by position in pageViews. A single ExoPlayer and
 * PlayerView made in the constructor are moved into whichever ExoPlayer video page becomes primary
 * in setPrimaryItem. The player listener then drives that page's loader, thumbnail and error
 * views. setMode(1) pauses every kind of media while overlays, menus, ad or web pages are in
 * front, and setMode(0) clears primaryPosition so the next setPrimaryItem reapplies playback.
 * Reactions, follows, profiles and the NSFW overlay go through the activity, AppUtils and
 * MyApplication.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.PagerAdapter;

import androidx.media3.exoplayer.DefaultRenderersFactory;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import cn.jzvd.JzvdMgr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ImageViewFuture;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.PlaybackException;

import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;

import androidx.media3.datasource.okhttp.OkHttpDataSource;

import androidx.media3.exoplayer.source.ProgressiveMediaSource;


public class ImagePagerAdapter extends PagerAdapter implements View.OnTouchListener {
    static final String AD_UNIT_ID=  "YOUR_AD_UNIT_ID";
    AppActivity activity;
    /**
     * Only 1 has an effect in setMode, where it pauses media; any other value is just stored.
     */
    int pageMode=0;
    /**
     * Maps pager position to page view. Filled in instantiateItem and emptied per position in
     * destroyItem. setMode, showOverlayForPost, isAdPage and RetryClickListener scan it, so it
     * only ever holds pages the pager currently keeps.
     */
    SparseArray pageViews;
    /**
     * -1 means no page has been handled yet. setPrimaryItem ignores repeat calls for this
     * position, and setMode(0) sets it back to -1 to force a rerun.
     */
    int primaryPosition=-1;

    /**
     * Starts as the viewWidth dimension and is overwritten with the measured width on each
     * fitImageZoom call. ImageLoadCallback reads it for views that are not TouchImageViews.
     */
    float viewWidth=0;

    SharedPreferences prefs;
    GestureDetector gestureDetector;

    ExecutorService executor;

    SimpleCache cacheFactory;

    /**
     * The one PlayerView shared by every ExoPlayer video page; detachPlayer and attachPlayerTo
     * move it, and the fullscreen methods move it into the activity content view.
     */
    PlayerView playerView;
    PlayerView fullscreenPlayerView;
    ImageView fullscreenButton;
    boolean fullscreen = false;
    // The parent ViewGroup which normally hosts the PlayerView
    ViewGroup originalParent;

    ImageView muteButton;
    TextView speedLabel;
    ExoPlayer player;

    /**
     * loadingView, errorView and thumbnailView belong to the page the player is currently attached
     * to; setPrimaryItem replaces them on each new attach.
     */
    ImageView loadingView;
    View errorView;

    String currentUrl;
    boolean playerAttached=false;
    /**
     * Post whose media is loaded into player. It starts at -1, and destroyItem sets it to 0 when
     * that post's page goes, so the next attach for the post reloads the media.
     */
    int currentPostId=-1;

    /**
     * itemsInstantiated and adClickCount are only read when a diagnostic report is built in
     * createLegacyVideoItem.
     */
    int itemsInstantiated=0;
    int adClickCount=0;
    boolean useExoPlayerVideo=true;
    /**
     * Last player error seen by the listener; the next play tap in a legacy video page adds it to
     * its report once and then clears it.
     */
    PlaybackException playbackError;


    NativeAdLoader adLoader;
    /**
     * A loaded ad waiting for the next ad page. createNativeAdItem uses it once and then sets it
     * to null.
     */
    NativeAd nativeAd;
    boolean autoPlay =true;
    boolean nativeAdLoading=false;

    boolean muted=false;
    boolean showControls=true;
    /**
     * Playback speed factor, cycled through 1, 2 and 3 by cycleSpeed.
     */
    int speedIndex=1;

    /**
     * True only while an ExoPlayer video page is primary; resumePlayback restarts the player only
     * in that case.
     */
    boolean playOnResume=false;

    /**
     * The constructor must run before any page is built, as it makes the shared player, the
     * PlayerView and its control wiring that setPrimaryItem and the listeners rely on.
     */
    public ImagePagerAdapter(AppActivity activity) {
        this.activity = activity;

        this.viewWidth=this.activity.getResources().getDimension(R.dimen.viewWidth);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

        pageViews=new SparseArray();

        gestureDetector = new GestureDetector(this.activity, new DoubleTapListener());


        // When the setting is 1, video posts are built by createExoVideoItem (a Jzvd page); with
        // any other value they use createLegacyVideoItem.
        useExoPlayerVideo = prefs.getInt(AppUtils.keySetPlayer, 0) == 1;

        //YANDEX NATIVE ADS
        adLoader = new NativeAdLoader(this.activity);
        NativeAdLoadListener listener = new NativeAdLoadListener() {
            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                if (AppUtils.debug)
                    Log.i("***NATIVE", "YANDEX ERROR:" + adRequestError.getDescription());
                // Clearing the flag here lets the next loadNativeAd call make a new request.
                nativeAdLoading = false;
            }

            @Override
            public void onAdLoaded(@NonNull NativeAd ad) {
            }
        };

        this.executor = Executors.newSingleThreadExecutor();
        this.cacheFactory = MyApplication.getMediaCache(this.activity);

        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // API levels below 24 get the layout with the controls at the top.
        if (Build.VERSION.SDK_INT<24)
            playerView = (PlayerView) layoutInflater.inflate(R.layout.player_top_controls, null, false);
        else
            playerView = (PlayerView) layoutInflater.inflate(R.layout.player_controls, null, false);




        player=createPlayer();



        // setControllerAutoShow is called twice and the later false wins. The controller then
        // appears on a tap, or when the end-of-playback handler calls showController.
        playerView.setControllerShowTimeoutMs(2000);
        playerView.setControllerAutoShow(true);
        playerView.setKeepContentOnPlayerReset(true);

        playerView.setPlayer(player);
        playerView.setBackgroundColor(this.activity.getResources().getColor(R.color.black));
        playerView.setControllerAutoShow(false);

        // The speed control is shown only in debug builds, where cycleSpeed(true) starts it at 1x;
        // elsewhere speedLabel stays null and cycleSpeed does nothing.
        if (AppUtils.debug) {
            speedLabel = playerView.findViewById(R.id.exo_speed_btn);
            speedLabel.setVisibility(View.VISIBLE);
            speedLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cycleSpeed(false);
                }
            });

            cycleSpeed(true);
        }


        muteButton = playerView.findViewById(R.id.exo_mute_btn);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMuted(!muted);
            }
        });

        // The mute state is read from preferences and reapplied so the icon and volume match from
        // the start.
        muted = prefs.getBoolean(AppUtils.keySetStartMute, false);
        setMuted(muted);


        playerView.findViewById(R.id.btn_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterFullscreen(playerView);
            }
        });

    }

    /**
     * The PlayerView must have no parent when this runs, because ViewGroup.addView throws for a
     * view that already has one; setPrimaryItem calls detachPlayer first.
     */
    private void attachPlayerTo(RelativeLayout layout)
    {
        layout.addView(playerView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        playerAttached=true;
        playerView.requestFocus();
        playerView.setVisibility(View.VISIBLE);
        playerView.setAlpha(1);
    }

    /**
     * Removes the PlayerView from its current parent and leaves the player position, as a Long, in
     * that parent's tag. thumbnailView still points at the old page at this moment, so that page
     * shows its thumbnail again.
     */
    private void detachPlayer(PlayerView pw){
        ViewGroup cl=(ViewGroup) pw.getParent();
        if(cl==null)return;
        int idx=cl.indexOfChild(pw);
        if(idx>=0){
            cl.removeViewAt(idx);
            playerAttached=false;
            if(player!=null)
                cl.setTag(player.getCurrentPosition());
        }
        if(thumbnailView!=null)
            thumbnailView.setVisibility(View.VISIBLE);
    }

    /**
     * Mode 1 stops GIFs on all cached pages, pauses the ExoPlayer and toggles a playing Jzvd off,
     * without releasing anything. Mode 0 only resets primaryPosition, so playback comes back with
     * the pager's next setPrimaryItem call.
     */
    public void setMode(int mode){
        try {
            pageMode=mode;
            if(pageMode==1){
                for(int i=0;i<pageViews.size(); i++){
                    View v=(View) pageViews.valueAt(i);
                    ImageView iv=v.findViewById(R.id.cp_image);
                    if(iv!=null)
                        AppUtils.setGifAnimating(iv,false);
                }
                if(player!=null) player.setPlayWhenReady(false);
                if(JzvdMgr.getCurrentJzvd()!=null){
                    // State 3 of the current Jzvd player is treated as playing, and its startButton is
                    // clicked to toggle it off.
                    if(JzvdMgr.getCurrentJzvd().currentState== 3){
                        JzvdMgr.getCurrentJzvd().startButton.performClick();
                    }
                }
            }
            if(mode==0){
                primaryPosition=-1;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Without init the speed steps 1 to 2 to 3 and back to 1. With init it is set to 1, whatever
     * its value.
     */
    void cycleSpeed(boolean init){
        if(speedLabel==null)return;
        if(speedIndex<3 && !init){
            speedIndex++;
        }
        else
        speedIndex=1;

        player.setPlaybackSpeed(speedIndex);
        speedLabel.setText(String.valueOf(speedIndex)+".0x");
    }

    void setMuted(boolean flg){
        muted=flg;
        // The unmuted volume is 0.5, not full. The choice is saved with commit, which writes at
        // once, so new pages read it back in resetItemView.
        player.setVolume(muted?0:0.5f);
        muteButton.setImageResource(muted?R.drawable.exo_ic_vol_off:R.drawable.exo_ic_vol_up);
        SharedPreferences.Editor ed=prefs.edit();
        ed.putBoolean(AppUtils.keySetStartMute,muted);
        ed.commit();
    }


    public void toggleSystemUi(){
        int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // XOR flips the three flags as a group, so each call reverses the last one;
        // enterFullscreen and exitFullscreen rely on being called in pairs.
        int flg=uiVisibility ^ (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        activity.getWindow().getDecorView().setSystemUiVisibility(flg);
    }

    /**
     * Restores a page when it comes back: refits the image zoom, restarts GIF animation and
     * reapplies the saved mute choice. Failures are caught and only printed.
     */
    void resetItemView(View layout)
    {
        try {
            ImageView iv = layout.findViewById(R.id.cp_image);
            if (iv != null) {
                fitImageZoom(iv);
                AppUtils.setGifAnimating(iv, true);
            }
            muted = prefs.getBoolean(AppUtils.keySetStartMute, false);
            setMuted(muted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page tags hold boxed post ids from instantiateItem, so equals matches on value. Only the
     * first matching page gets the overlay; a page with a null tag throws, and the exception is
     * caught.
     */
    public void showOverlayForPost(int postId){
        try {
            for (int i = 0; i < pageViews.size(); i++) {
                View layout = (View) pageViews.valueAt(i);
                if (layout.getTag().equals(postId)) {
                    showNsfwOverlay(layout);
                    return;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Does nothing unless the application's adsEnabled flag is set. An existing nsfw_block view is
     * just shown again. Otherwise an overlay popup is inflated onto the page and media is paused
     * with setMode(1). Its hide button sets mode 0 and clears adsEnabled; its show button removes
     * the post at index 0 and sets adsEnabled. Each button sends its own reaction code for
     * activity.currentPost.
     */
    void showNsfwOverlay(View layout)
    {
        MyApplication app=(MyApplication)activity.getApplicationContext();
        if(!app.adsEnabled)return;
        View nsfw=layout.findViewById(R.id.nsfw_block);
        if(nsfw!=null){
            nsfw.setVisibility(View.VISIBLE);
        }
        else {
            View sv = LayoutInflater.from(activity).inflate(R.layout.overlay_popup_new, null);

            ((ViewGroup) layout).addView(sv);

            sv.findViewById(R.id.btn_hide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromParent(sv);
                    setMode(0);
                    app.adsEnabled = false;
                    activity.sendReaction(activity.currentPost, 10);
                }
            });

            sv.findViewById(R.id.btn_show).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromParent(sv);
                    activity.removePostAt(0);
                    app.adsEnabled = true;
                    activity.sendReaction(activity.currentPost, 11);
                }
            });

            setMode(1);
        }
    }

    /**
     * Turning the loader on starts the rotation animation; turning it off hides it and clears the
     * animation.
     */
    void setLoadingVisible(boolean flg){
        if(loadingView==null)return;
        if(flg){
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(AnimationUtils.loadAnimation( activity, R.anim.loader_rotation_anim));
        }
        else{
            loadingView.setVisibility(View.GONE);
            loadingView.setAnimation(null);
        }
    }

    /**
     * onDown must return true, or GestureDetector never reports the later double tap. A double tap
     * sends reaction 2 for activity.currentPost.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            activity.sendReaction(activity.currentPost, 2);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

    }

    /**
     * Returns true only when the page has an nsfw_block view that is visible.
     */
    Boolean isNsfwBlocked(View layout) {
        View nsfw=layout.findViewById(R.id.nsfw_block);
        if(nsfw!=null){
            if(AppUtils.debug) Log.i("***NSFW","STOP PLAYER");
            if(nsfw.getVisibility()==View.VISIBLE)
                return true;
        }
        return false;
    }

    /**
     * Drops a page the pager no longer keeps. For video pages it also clears currentPostId when it
     * matches the post and cancels any preload of its URL. The post is looked up by position, so
     * activity.posts must still be aligned with the pager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        try {

            if(AppUtils.debug) Log.i("***DESTROY FRAGMENT", "POS:"+position);
            if(obj==null)return;

            View item = (View)obj;
//****NATIVE AD
            item.findViewById(R.id.video_polygon);
//*****VIDEO
            View ev=item.findViewById(R.id.exo_player);
            if(ev!=null){
                if(ev instanceof PlayerView){
                    PlayerView pv=(PlayerView)ev;
                    pv.setPlayer(null);
                    ExoPlayer p=(ExoPlayer)pv.getPlayer();
                    if(p!=null)p.release();
                }
                try {
                    JSONObject post = activity.posts.getJSONObject(position);
                    int postId=post.getInt("post_id");
                    if(currentPostId ==postId) currentPostId=0;
                    String mediaUrl = post.getString("post_content");
                    if(AppUtils.debug)Log.i("***DESTROY VIDEO", "POS:"+position +" URL:"+mediaUrl);
                    MyApplication.cancelPreload(activity,mediaUrl,0);
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }

            // The entry leaves pageViews before the view leaves the container, so later scans of
            // pageViews never see a detached page.
            pageViews.remove(position);
            container.removeView(item);
        }
        catch (Exception e){
            if(AppUtils.debug)Log.i("***DESTROY FRAGMENT", "ERROR:"+position);
            e.printStackTrace();
        }
    }

    /**
     * The speed goes to 2.5x only while the player is playing; otherwise it returns to 1x.
     */
    public void setFastForward(boolean flg)
    {
        if(player!=null) {
            if (flg && player.isPlaying())
                player.setPlaybackSpeed((float) 2.5);
            else
                player.setPlaybackSpeed(1);
       }
    }
    // ***********************  FULLSCREEN SUPPORT

    void enterFullscreen(PlayerView playerView)
    {
        // Moves the given PlayerView into the activity's content view at full size. It first
        // remembers the current parent in originalParent and swaps the button to an exit action.
        // If already fullscreen, exitFullscreen runs first, so the system UI toggles stay paired.
        if (fullscreen) {
            exitFullscreen();
        }
        toggleSystemUi();
        fullscreen=true;
        this.fullscreenPlayerView =playerView;
        playerView.hideController();

        fullscreenButton = playerView.findViewById(R.id.btn_fullscreen);
        fullscreenButton.setImageResource(R.drawable.exo_ic_fullscreen_exit);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFullscreen();
            }
        });

        // Keep the original parent so the PlayerView can be put back on exit.
        originalParent = (ViewGroup) playerView.getParent();

        // Remove the PlayerView from the original parent.
        originalParent.removeView(playerView);

        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * This only works after enterFullscreen, since it needs fullscreenPlayerView and
     * originalParent from that call. It toggles the system UI back, restores the enter action and
     * puts the view back into the remembered parent.
     */
    void exitFullscreen()
    {
        toggleSystemUi();
        fullscreenButton = fullscreenPlayerView.findViewById(R.id.btn_fullscreen);
        fullscreenButton.setImageResource(R.drawable.exo_ic_fullscreen_enter);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                enterFullscreen(fullscreenPlayerView);
            }
        });

        ViewGroup cp=(ViewGroup) fullscreenPlayerView.getParent();
        cp.removeView(fullscreenPlayerView);


        // Re-added without layout params, so it keeps the MATCH_PARENT ones from enterFullscreen.
        originalParent.addView(fullscreenPlayerView);
        fullscreen=false;


    }


    /**
     * Page count comes from activity.postCount, not from the length of activity.posts.
     */
    @Override
    public int getCount() {return activity.postCount;}

    /**
     * Builds the shared ExoPlayer. It reads over OkHttp with the app user agent, through the media
     * cache when the cache setting is 1 (the default). It has custom buffering and a listener that
     * ties playback state to the attached page's views.
     */
    ExoPlayer createPlayer()
    {
        DataSource.Factory dataSourceFactory;
        if (prefs.getInt(AppUtils.keySetCache, 1) == 1)
        {
            dataSourceFactory = new CacheDataSource.Factory()
                    .setCache(cacheFactory)
                    .setFlags(2)
                    .setUpstreamDataSourceFactory(new OkHttpDataSource.Factory(MyApplication.getHttpClient(activity))
                            .setUserAgent(AppUtils.appTag));
        }
        else
        {
            dataSourceFactory = new OkHttpDataSource.Factory(MyApplication.getHttpClient(activity))
                    .setUserAgent(AppUtils.appTag);
        }

        // In order these are the minimum buffer, maximum buffer, buffer needed to start and buffer
        // needed to resume after a stall, in milliseconds; time is ranked above size when deciding
        // to keep loading.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(3000, 30000,
                        2000,
                        1500)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();


        boolean preferExtensionDecoders = true;
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(activity)
                        .setEnableDecoderFallback(preferExtensionDecoders);

        // The player checks whether to keep loading after every 131072 bytes read.
        ProgressiveMediaSource.Factory fsf = new ProgressiveMediaSource.Factory(dataSourceFactory).setContinueLoadingCheckIntervalBytes(131072);

        ExoPlayer withBandwidthMeter=new ExoPlayer.Builder(activity)
                    .setMediaSourceFactory(fsf)
                    .setLoadControl(loadControl)
                    .setUseLazyPreparation(true)
                    .setRenderersFactory(renderersFactory)
                .build();



        withBandwidthMeter.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState)
            {
                // The screen stays on only while the player is buffering or ready and is set to
                // play.
                if(playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !withBandwidthMeter.getPlayWhenReady())
                    playerView.setKeepScreenOn(false);
                else
                    playerView.setKeepScreenOn(true);

                // At the end it leaves fullscreen, seeks to 1 ms and pauses, so the video stays on
                // its first frame with controls shown; activity.videoCompleted is then set.
                if(playbackState==Player.STATE_ENDED)
                {
                    if(fullscreen) exitFullscreen();

                    withBandwidthMeter.seekTo(1);
                    withBandwidthMeter.setPlayWhenReady(false);
                    playerView.showController();
                    activity.videoCompleted=true;
                }
                // READY hides the thumbnail and the loader, and BUFFERING shows the loader again,
                // so it follows stalls as well as the first load.
                if(playbackState==Player.STATE_READY)
                {
                    if(thumbnailView!=null)thumbnailView.setVisibility(View.GONE);
                    setLoadingVisible(false);

                }
                if(playbackState==Player.STATE_BUFFERING)
                   setLoadingVisible(true);
           }

            // On error the loader stops and the page's error view appears. The error is kept for
            // the next legacy play report only when an error view exists.
            @Override
            public void onPlayerError(PlaybackException error)
            {
                if(AppUtils.debug)Log.i("***PLAYER ERROR", error.toString());

                try {
                    if (loadingView != null) {
                        loadingView.setAnimation(null);
                        loadingView.setVisibility(View.GONE);
                    }
                    if (errorView != null) {
                        errorView.setVisibility(View.VISIBLE);
                        playbackError=error;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPlayerErrorChanged(@Nullable PlaybackException error) {
                Log.i("***PLAYER ERROR CH",error!=null?error.toString():"NULL");
            }
        });
        return withBandwidthMeter;
    }

    ImageView thumbnailView=null;

    /**
     * True when the cached page at activity.currentIndex has a native_ad_root view; a missing page
     * or any exception gives false.
     */
    boolean isAdPage()
    {
        try {
            View layout = (View) pageViews.get(activity.currentIndex);
            if (layout != null && layout.findViewById(R.id.native_ad_root) != null)
                return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the cached view for a position if there is one. Otherwise it builds the page by
     * type, tags it with the post id, adds the overlay and author controls, and registers it. A
     * reused page only gets its tag refreshed and is not added to the container again. Exceptions
     * are caught, so the return value can be whatever layout existed when one was thrown.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, int position)
    {
        itemsInstantiated++;
        View layout = null;

        try {
            JSONObject post = activity.posts.getJSONObject(position);
            int postId = post.getInt("post_id");
            layout = (View) pageViews.get(position);
            if (layout != null) //already have this element
            {
                if (AppUtils.debug)
                    Log.i("***FRAGMENT HAS", "TYPE:"+layout.toString());
                layout.setTag(postId);
            }
            else
            {
                boolean isAd=false;
                if(post.has("ads"))
                    isAd=post.getBoolean("ads");
                // An ad post becomes an ad page only when an ad is already loaded. Otherwise a
                // load is started and the post falls through to be built as a normal page.
                if(isAd && activity.hasAds)
                {
                    if(nativeAd!=null)
                    {
                        if(AppUtils.debug)
                            Log.i("***NATIVE AD","YANDEX");
                        layout=createNativeAdItem(post,position);
                        container.addView(layout);
                        pageViews.put(position, layout);
                        return layout;
                    }
                    else {
                        loadNativeAd();
                    }
                }


                // post_type, when present, overrides type. Types other than web and video become
                // image pages.
                String type=post.getString("type");
                if(post.has("post_type"))
                   type=post.getString("post_type");

                if(type.contentEquals("web"))
                    layout=createWebItem(post,position);
                else if (type.contentEquals("video"))
                {
                    if(useExoPlayerVideo)
                        layout=createExoVideoItem(post,position);
                    else
                        layout=createLegacyVideoItem(post,position);
                }
                else {
                    layout=createImageItem(post,position);
                }


                if(layout!=null) {
                    layout.setTag(postId);
                    boolean nsfw=false;
                    if(post.has("nsfw"))nsfw=post.getBoolean("nsfw");
                    if (nsfw)
                        showNsfwOverlay(layout);

                    int authorId=0;
                    String authorName="";

                    // Three author formats are checked in turn, and each later match overrides the
                    // earlier ones. So with both author_id and author present, author_id is the id
                    // and author is the name, and a post_autor object beats both.
                    if(post.has("author") && post.has("author_name"))
                    {
                        authorId=post.getInt("author");
                        authorName=post.getString("author_name");
                    }
                    if(post.has("author_id") && post.has("author"))
                    {
                        authorId=post.getInt("author_id");
                        authorName=post.getString("author");
                    }
                    if(post.has("post_autor"))
                    {
                        JSONObject autor=post.getJSONObject("post_autor");
                        authorId=autor.getInt("user_id");
                        authorName=autor.getString("name");
                    }

                    View op = layout.findViewById(R.id.user_on_post);
                    // The author bar and post menu are shown only when MyApplication.isActive is
                    // true; otherwise the bar is hidden and its click handler removed.
                    if(MyApplication.isActive(activity))
                    {
                        op.setVisibility(View.VISIBLE);
                        final int authorIdCopy=authorId;
                        op.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openProfile(authorIdCopy);
                            }
                        });
                        long ts=0;
                        if(post.has("ava_tm"))
                            ts=post.getLong("ava_tm");
                        AppUtils.loadAvatar((CircularImageView) layout.findViewById(R.id.user_pic), authorId,false,ts);
                        TextView tv=layout.findViewById(R.id.post_author);
                        tv.setText(authorName);
                        // In debug builds the author name is no longer vertically centred, and the
                        // view count and state name are shown.
                        if(AppUtils.debug) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                            String stateName="";
                            if(post.has("state_name"))
                                stateName=post.getString("state_name");
                            int postViews=0;
                            if(post.has("views"))
                                postViews=post.getInt("views");
                            TextView tvPostViews= layout.findViewById(R.id.post_views);
                            tvPostViews.setVisibility(View.VISIBLE);
                            tvPostViews.setText(String.valueOf(postViews)+" "+stateName);

                        }

                        ImageView b = layout.findViewById(R.id.btn_menu);
                        final int authId = authorId;
                        // The avatar timestamp is cut from long to int for the menu listener.
                        final int ts2=(int)ts;
                        b.setOnClickListener(new PostMenuClickListener(this, post, authId, authorName, ts2));
                    }
                    else
                    {
                        op.setVisibility(View.GONE);
                        op.setOnClickListener(null);
                    }
                }

                // All touches go to onTouch, which feeds the double-tap detector.
                layout.setOnTouchListener(this);
                container.addView(layout);
                pageViews.put(position, layout);

                // Reaction 0 is sent only when a page is newly built, not when a cached page is
                // reused.
                activity.sendReaction(post, 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Pages are the views themselves, so identity is the test.
        return view == (View)object;
    }

    /**
     * Hides the retry view and shows a placeholder built from the post id. It then loads the
     * bitmap with Ion under a 10 second timeout and hands the result to ImageLoadCallback. The
     * reload argument is not read here.
     */
    ImageViewFuture loadImage(int postId,String src, final ImageView target, View errView,boolean reload)
    {
        errView.setVisibility(View.GONE);

        Drawable ph = AppUtils.createPlaceholder(postId);
        target.setImageDrawable(ph);

        ImageViewFuture future = Ion.with(activity)
                .load(src)
                .setTimeout(10000)
                .withBitmap()
                .fadeIn(false)
                .placeholder(ph)
                .intoImageView(target);
        future.setCallback(new ImageLoadCallback(this, errView, src, postId, target));
        return future;
    }

    void loadNativeAd()
    {
        // A call made while a load is pending clears the flag and returns, so the call after that
        // starts a new request.
        if(nativeAdLoading)
        {
            if(AppUtils.debug)
                Log.i("***NATIVE AD", "LOADING");
            nativeAdLoading=false;
            return;
        }
        nativeAdLoading=true;

        String adsId=AD_UNIT_ID;

        // The ad unit id comes from AppUtils.getAdUnitId("native") when AppUtils.useHuaweiStore is
        // set, and from AD_UNIT_ID otherwise.
        if(AppUtils.useHuaweiStore){
            adsId=AppUtils.getAdUnitId("native");
        }

        if(AppUtils.debug) Log.i("***NATIVE AD","LOAD YANDEX:"+adsId);
        NativeAdRequestConfiguration requestConfiguration = new NativeAdRequestConfiguration.Builder(adsId).build();
        try {
            final NativeAdLoader loader=adLoader;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    //VIDEO
    public View createLegacyVideoItem(JSONObject data, int position) throws JSONException
    {
        // Builds a video page that shows the post thumbnail and a play button. The shared player
        // is given the video only when that button is tapped.
        final String mediaUrl = data.getString("post_content");
        if(AppUtils.debug)
        {
            Log.i("***ITEM CONTENT VIDEO", "URL: " + mediaUrl);
        }

        int postId = data.getInt("post_id");

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout v_layout = (RelativeLayout)layoutInflater.inflate(R.layout.container_video,null, false);

        ImageView bg = v_layout.findViewById(R.id.post_thumbnail);
        AppUtils.loadThumbnail(bg, postId);
        bg.setVisibility(View.VISIBLE);

        int cacheMode = prefs.getInt(AppUtils.keySetCache, 1);

        // Posts after the first are preloaded when caching is on.
        if(cacheMode==1) {
            if (position != 0)
            {
                MyApplication.preloadUrl(activity, mediaUrl, position);
            }
        }


        final View playButton = v_layout.findViewById(R.id.btnVideoPlay);

        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.GONE);

                try {
                    // From the fifth play tap on, the media cache is turned off for the app.
                    adClickCount++;
                    if(adClickCount>=5)
                        MyApplication.setCacheEnabled(activity,false);

                    // The report holds the device maker and model, the feed type, the count of
                    // built pages, the tap count and any pending player error, separated by ##
                    // markers.
                    String errCmt="######"+ Build.MANUFACTURER+" "+Build.MODEL+"##";
                    errCmt+=activity.feedType+"##"+String.valueOf(itemsInstantiated);
                    errCmt+="##"+String.valueOf(adClickCount);
                    if(playbackError!=null)
                    {
                        errCmt += "##"+playbackError.toString();
                        playbackError=null;
                    }
                    AppUtils.reportPostErrorText(activity,errCmt,mediaUrl, currentPostId);

                    DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                            .setUserAgent(AppUtils.appTag)
                            .setAllowCrossProtocolRedirects(true);

                    // Only the path of the post URL is kept and appended to AppUtils.baseUrl, so
                    // playback uses the base host whatever host the post names. Here data is read
                    // without the cache.
                    MediaItem mi= MediaItem.fromUri(Uri.parse(AppUtils.baseUrl+Uri.parse(mediaUrl).getPath()));

                    ProgressiveMediaSource source=new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mi);

                    player.setMediaSource(source);
                    player.prepare();
                    player.play();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        return v_layout;
    }

    /**
     * Builds an image page around a TouchImageView. Its btnVideoPlay view acts as the retry button
     * for loadImage and ImageLoadCallback.
     */
    public View createImageItem(JSONObject data, int position) throws JSONException
    {
        final int postId = data.getInt("post_id");
        final String mediaUrl = data.getString("post_content");

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout)layoutInflater.inflate(R.layout.container_image,null,false);
        TouchImageView target = ((TouchImageView)view.findViewById(R.id.cp_image));
        target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        final View errView = view.findViewById(R.id.btnVideoPlay);
        errView.setVisibility(View.GONE);

        loadImage(postId,mediaUrl, target,errView,false);

        return view;
    }

    /**
     * Builds a Jzvd player page whose view has the exo_player id. setPrimaryItem starts it through
     * its start button when it is not in state 3.
     */
    public View createExoVideoItem(JSONObject data, int position) throws JSONException
    {
        final String mediaUrl = data.getString("post_content");

        int postId = data.getInt("post_id");

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout v_layout = (RelativeLayout)layoutInflater.inflate(R.layout.container_exo_video,null, false);


        final JzvdStd jzVideoPlayer = v_layout.findViewById(R.id.exo_player);

        // The position is set both before and after setUp, as setUp may reset it.
        jzVideoPlayer.positionInList=position;
        AppUtils.loadThumbnail(jzVideoPlayer.thumbImageView, postId);
        jzVideoPlayer.thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        jzVideoPlayer.setUp(mediaUrl, "", 1);
        jzVideoPlayer.positionInList=position;

        return v_layout;
    }


    /**
     * Builds a page with a JavaScript-enabled WebView. It keeps every link tap inside the app and
     * shows a progress bar while a page loads.
     */
    public View createWebItem(JSONObject data, int position) throws JSONException
    {
        final String url = data.getString("post_content");

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout v_layout = (RelativeLayout)layoutInflater.inflate(R.layout.web_page_view,null, false);

        final WebView webView = v_layout.findViewById(R.id.webView);

        final ProgressBar progress=v_layout.findViewById(R.id.progress_bar);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // Both overrides are kept because older Android versions call only the String form;
            // each returns true so the WebView never navigates by itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                handleUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                return true;
            }

            private void handleUrl(String url) {
                // Play store and t.me links both go to AppUtils.openPlayStore; any other URL loads
                // in this WebView with the progress bar shown.
                if(url.contains("https://play.google.com/"))
                    AppUtils.openPlayStore(activity,url);
                else if(url.contains("https://t.me/"))
                    AppUtils.openPlayStore(activity,url);
                else {
                    progress.setVisibility(View.VISIBLE);
                    loadWebUrl(webView, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.INVISIBLE);
                // After each load the page's own onPageFinished JavaScript function is called.
                view.loadUrl("javascript:onPageFinished();");
            }
        });
        loadWebUrl(webView, url);

       return v_layout;
    }

    /**
     * The headers from AppUtils.buildHeaders are sent only when the URL's host equals the base
     * host, ignoring case, and its scheme is the base scheme or https. Example: with an https
     * base, an http link to the same host gets no headers.
     */
    private void loadWebUrl(WebView webView, String url)
    {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppUtils.baseUrl);
        String host = target.getHost();
        String scheme = target.getScheme();
        boolean ownHost = host != null && base.getHost() != null && host.equalsIgnoreCase(base.getHost())
                && scheme != null && (scheme.equalsIgnoreCase(base.getScheme()) || scheme.equalsIgnoreCase("https"));
        if (ownHost)
            webView.loadUrl(url, AppUtils.buildHeaders(activity));
        else
            webView.loadUrl(url);
    }


    /**
     * The detector's result is returned, and onDown always returns true, so the page consumes
     * every touch that starts on it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {


        return gestureDetector.onTouchEvent(event);
    }


    //NATIVE ADS
    public View createNativeAdItem(JSONObject data, int position)
    {
        // Builds an ad page and binds the currently loaded nativeAd to its views. It must only be
        // called while nativeAd is non-null, as instantiateItem ensures.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout ad_layout = (RelativeLayout)layoutInflater.inflate(R.layout.container_native_ad,null, false);
        NativeAdView adView = ad_layout.findViewById(R.id.video_polygon);


        // A positive activity.seenCount sets the left and right margins of the ad, as that many
        // dp.
        if(activity.seenCount>0){
            int margins=(int)AppUtils.dpToPx(activity,activity.seenCount);
            AppUtils.setMargins2(adView,margins,0,margins,0);
        }


        try {

            NativeAdViewBinder binder = new NativeAdViewBinder.Builder(adView)
                .setMediaView(ad_layout.findViewById(R.id.ad_media))
                .setTitleView(ad_layout.findViewById(R.id.title))
                .setBodyView(ad_layout.findViewById(R.id.text))
                .setCallToActionView(ad_layout.findViewById(R.id.call_to_action))
                .setIconView(ad_layout.findViewById(R.id.icon))
                .setPriceView(ad_layout.findViewById(R.id.price))
                .setRatingView(ad_layout.findViewById(R.id.rating))
                .setSponsoredView(ad_layout.findViewById(R.id.sponsored))
                .setAgeView(ad_layout.findViewById(R.id.age))
                    .setWarningView(ad_layout.findViewById(R.id.warning))
                .setFeedbackView(ad_layout.findViewById(R.id.feedback))
                .setDomainView(ad_layout.findViewById(R.id.domain))

                .build();

            nativeAd.bindNativeAd(binder);

            nativeAd.setNativeAdEventListener(new NativeAdEventListener() {
                                                  @Override
                                                  public void onAdClicked() {
                                                  }

                                                  @Override
                                                  public void onImpression(@Nullable ImpressionData impressionData) {
                                                      // Only impressions are forwarded, to
                                                      // AppUtils.sendAdImpression; the other ad events are
                                                      // ignored.
                                                      AppUtils.sendAdImpression(activity,impressionData);
                                                  }


                                                  @Override
                                                  public void onLeftApplication() {
                                                  }

                                                  @Override
                                                  public void onReturnedToApplication() {
                                                  }
                                              }
            );
        }
        catch (Exception e){
            // Bind failures are recorded in Crashlytics and reported with the post item height,
            // and the unbound layout is still returned.
            int item_height=(int)activity.getResources().getDimension(R.dimen.postItemHeight);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            AppUtils.reportPostError(activity,e,"YANDEX_ADS", item_height);
        }

        // The ad is used once; the next ad post starts a new load in instantiateItem.
        nativeAd=null;
        return ad_layout;
    }

    /**
     * Playback restarts only when an ExoPlayer video page was the last primary page and the player
     * has not been released.
     */
    public void resumePlayback() {

        if(playOnResume && player!=null) player.setPlayWhenReady(true);

    }

    void openProfile(int uid)
    {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("UID", uid);
        activity.startActivity(intent);
    }

    /**
     * Returning null means the pager restores no adapter state, so pages are rebuilt from
     * activity.posts.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Scans posts from index 3 on and preloads video URLs when caching is on. The counter is
     * raised before the limit check, so with max_preloads 3 only two URLs are preloaded: the third
     * match returns first.
     */
    void preloadVideos(){
        try{
            int loaded=0;
            int max_preloads=3;
            for(int i=3;i<activity.postCount;i++){
                JSONObject post=activity.posts.getJSONObject(i);
                String type=post.getString("type");
                if(post.has("post_type"))
                    type=post.getString("post_type");
                if(type.contentEquals("video"))
                {
                    final String videoUrl=post.getString("post_content");

                    if(prefs.getInt(AppUtils.keySetCache, 1)==1)
                    {
                        loaded++;
                        if(loaded>=max_preloads)
                            return;
                        MyApplication.preloadUrl(activity,videoUrl, i);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // Runs each time the pager settles on a page. It hides the app UI and pauses media on ad
        // and web pages, and restarts GIFs on image pages. Jzvd pages are started through their
        // button. For ExoPlayer pages the shared player is moved in and loaded unless it already
        // holds that post.
        if(object==null)return;
        try {
            if (activity.posts.length()==0)
                return;

            // Repeat calls for the same position return at once, so the player is not reloaded on
            // every layout pass.
            if(primaryPosition==position){
                return;
            }

            if(AppUtils.debug)Log.i("***SET PRIMARY ITEM","POS:"+position+"  VIEW:"+object+ " LP:"+String.valueOf(primaryPosition)+ " PID:"+String.valueOf(currentPostId));

            primaryPosition=position;

            WebView v=((View)object).findViewById(R.id.webView);
            // Ad and web pages hide the app UI and pause all media. Setting needsRestore tells the
            // activity to bring the UI back later.
            if(((View)object).findViewById(R.id.native_ad_root)!=null || v!=null){
                activity.needsRestore=true;
                activity.setUiVisibility(View.INVISIBLE);
                setMode(1);
                playOnResume=false;
                return;
            }
            else {
                activity.needsRestore=false;
                activity.setUiVisibility(View.VISIBLE);
            }


            ImageView iv=(((View)object).findViewById(R.id.cp_image));
            if(iv!=null) {
                AppUtils.setGifAnimating(iv,true);
                playOnResume=false;
            }
//******** EXO PLAYER VIDEO EXISTS
            View vc=((View)object).findViewById(R.id.exo_player);
            if(vc!=null){
                if(vc instanceof JzvdStd){
                    Jzvd pv=(JzvdStd)vc;
                    if(pv.currentState!=3)pv.startButton.performClick();
                }
                else if(vc instanceof RelativeLayout)
                {
                    // A RelativeLayout under the exo_player id is the host for the shared
                    // PlayerView.
                    playOnResume=true;

                        JSONObject post = activity.posts.getJSONObject(position);
                        int postId = post.getInt("post_id");

                        currentUrl=post.getString("post_content");
                // When the player already holds this post it only resumes, unless the NSFW overlay
                // is visible.
                if(currentPostId == postId){ if(isNsfwBlocked((View)object))return; player.setPlayWhenReady(true); return;}
                else {
                    currentPostId=postId;
                    // The player is detached before thumbnailView and the other page views are
                    // replaced, so the old page gets its thumbnail back.
                    detachPlayer(playerView);
                    attachPlayerTo((RelativeLayout) vc);
                    thumbnailView = (ImageView) ((View)object).findViewById(R.id.post_thumbnail);
                    loadingView = (ImageView) ((View)object).findViewById(R.id.loader);
                    setLoadingVisible(true);
                    errorView = ((View)object).findViewById(R.id.btnVideoPlay);

                    // The player is set on the view again because destroyItem can clear a
                    // PlayerView's player.
                    playerView.setPlayer(player);

                    MediaItem mi = MediaItem.fromUri(Uri.parse(currentUrl));
                    player.setMediaItem(mi);
                    player.prepare();

                    // The media is prepared even behind a visible NSFW overlay, so it is buffered
                    // but does not play until the overlay is gone.
                    if(isNsfwBlocked((View) object))return;
                    player.play();
                    playerView.hideController();



                    // The preload for this URL is cancelled once the player itself loads it.
                    MyApplication.cancelPreload(activity,currentUrl,1);
                }
                }

            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Starts a load only when no ad is waiting.
     */
    public void ensureNativeAd()
    {
        if(nativeAd==null)
           loadNativeAd();
    }

    /**
     * Releases all Jzvd players and the shared ExoPlayer and sets player to null. After this,
     * setMode, setFastForward and resumePlayback skip the player.
     */
    void releasePlayer(){
        Jzvd.releaseAllVideos();
        if(AppUtils.debug)Log.i("***RLEASE", "SZ:"+pageViews.size());
        try {
            if (player != null) player.release();
            player=null;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Detaches the view only when its parent is a ViewGroup; views with no parent are left alone.
     */
    void removeFromParent(View view){
        ViewParent parent=view.getParent();
        if(parent instanceof ViewGroup){
            ((ViewGroup)parent).removeView(view);
        }
    }

    /**
     * Sends act=2 when flg is true (the user already follows) and act=1 otherwise.
     */
    void followUser(final int autorId, boolean flg)
    {
        int action=1;
        if(flg)action=2;
            String url = AppUtils.baseUrl + "/dofollow.php?uid=" + autorId+"&act="+action;
        if(AppUtils.debug)Log.i("***FOLLOW USER","url:"+url);
        Ion.with(activity)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String s) {
                        // A null response, as on a network failure, shows nothing.
                        if (s != null)
                        {
                            if (AppUtils.debug) Log.i("***FOLLOW", "RES:" + s);
                            try {
                                JSONObject responce = new JSONObject(s);
                                int state = responce.getInt("state");
                                // State 1 means followed and state 2 unfollowed. Each updates
                                // every post by that author, then returns before the error toast.
                                if (state == 1)
                                {
                                    activity.showToast(activity.getString(R.string.userFollowed));
                                    updateFollowState(autorId, true);
                                    return;
                                }
                                if (state == 2)
                                {
                                    activity.showToast(activity.getString(R.string.userUnfollowed));
                                    updateFollowState(autorId, false);
                                    return;
                                }
                                // An isUser of false opens the login screen instead of the error
                                // toast. Any other reply, or a parse failure, ends at the error
                                // toast.
                                if(responce.has("isUser"))
                                {
                                    boolean isUser = responce.getBoolean("isUser");
                                    if (!isUser)
                                    {
                                        AppUtils.openLogin(activity);
                                        return;
                                    }
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();

                            }
                            activity.showToast(activity.getString(R.string.msgFollowError));
                        }
                    }
                });
    }

    /**
     * Sets is_followed on every post whose parsed author id matches, so the next menu opened for
     * any of them offers the right follow or unfollow item. getItemPosition is not overridden, so
     * notifyDataSetChanged keeps the existing pages.
     */
    void updateFollowState(int authorId,boolean flg)
    {
        try
        {
            for (int i = 0; i < activity.postCount; i++)
            {
                if (AppUtils.parseAuthorId(activity.posts.getJSONObject(i)) == authorId)
                {
                    activity.posts.getJSONObject(i).put("is_followed", flg);
                    if(AppUtils.debug)Log.i("***SET FOLLOWING","ITEM:"+activity.posts.getJSONObject(i).toString());
                }
            }
            notifyDataSetChanged();
         }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    void fitImageZoom(ImageView img)
    {
        float w1 = img.getDrawable().getIntrinsicWidth();
        float h1 = img.getDrawable().getIntrinsicHeight();


        float h2=img.getHeight();
        // The measured width replaces viewWidth. A view that is not laid out yet measures 0, and
        // then the dimension value is used.
        viewWidth=img.getWidth();
        if(viewWidth==0)viewWidth=activity.getResources().getDimension(R.dimen.viewWidth);


        // Example: a 400x300 drawable in a 1080x1920 view gives scaleX 2.7 and scaleY 6.4, so dx
        // is 2.7. The zoom range is then 2.7 to 8.1, starting at 2.7. A drawable already wider and
        // taller than the view is left alone, and dx is never below 1.
        if(w1<viewWidth || h1<h2)
        {
            float scaleX = (float) viewWidth  / w1;
            float scaleY = h2 / h1;

            float dx = (scaleX < scaleY) ? scaleX : scaleY;
            if (dx < 1) dx = 1;
            if(img instanceof TouchImageView)
            {
                ((TouchImageView) img).setMinZoom(dx);
                ((TouchImageView) img).setMaxZoom(dx * 3);
                ((TouchImageView) img).setZoom(dx);
            }
            else {
                img.setScaleX(dx);
                img.setScaleY(dx);
            }
        }


    }
}
