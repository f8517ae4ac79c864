/*
 * Runs a ViewPager over the feed posts held as JSON in the activity's posts_id array. Each
 * position becomes an image, web, video or native-ad page, and the page view is kept in
 * registeredFragments until destroyItem removes it. When a page becomes primary, setPrimaryItem
 * hides the bar for ads and web pages, starts GIF animation, or for ExoPlayer pages moves the one
 * shared PlayerView and ExoPlayer into that page and starts playback. setState(1) pauses GIFs and
 * both players, and setState(0) clears last_primary so the next setPrimaryItem call runs again.
 * releaseAll frees the player and every stored AdMob ad.
 */
package com.calnovia.gigiprikol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import androidx.annotation.OptIn;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.PagerAdapter;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdMgr;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ImageViewFuture;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EndLessAdapter extends PagerAdapter implements View.OnTouchListener {

    /**
     * Starts as the image_min_width dimension; setImgView overwrites it with the width of the last
     * image view it measured, so later scaling in loadImage uses that width.
     */
    float minWidth; //min width to zoom
    SharedPreferences mPreferences;
    /**
     * Last value passed to setState: 1 after pausing, 0 after resuming.
     */
    int scroll_state = 0;
    /**
     * AdMob ads currently shown, keyed by the page position as a decimal string, so destroyItem
     * and releaseAll can destroy them.
     */
    Map<String, NativeAd> adsMap = new HashMap<>();
    /**
     * Page views keyed by adapter position; instantiateItem returns a stored view instead of
     * building it again.
     */
    SparseArray<Object> registeredFragments = new SparseArray<>();
    /**
     * Position last handled by setPrimaryItem; -1 makes the next call run even for the same
     * position.
     */
    int last_primary = -1;
    /**
     * True when muted; kept in the KEY_SET_START_MUTE preference by setVolume.
     */
    boolean fg_mute = false;
    /**
     * Playback speed factor, cycled through 1, 2 and 3 by setVideoPlayerSpeed.
     */
    int video_speed = 1;
    TextView btnSpeed;
    ImageView btnMute;

    boolean fg_fullscreen = false;
    View BtnReload;
    /**
     * Error from the last onPlayerError that had a reload button to show; the reload click appends
     * it to the report and clears it.
     */
    PlaybackException last_player_error;

    /**
     * Page layout the PlayerView was taken from on entering fullscreen, where exitFullScreen puts
     * it back.
     */
    ViewGroup parent_fullscreen;
    ImageView btn_fullscreen;
    PlayerView last_playerView;
    /**
     * Spinner of the ExoPlayer page that currently holds the player, driven by animateBuffering.
     */
    ImageView mediaLoaging;
    /**
     * Preview image of the ExoPlayer page that currently holds the player; hidden on STATE_READY
     * and shown again when the surface leaves the page.
     */
    ImageView mediaCoverImage;
    /**
     * Single ExoPlayer shared by every ExoPlayer page; only its media item changes between posts.
     */
    ExoPlayer player;
    RelativeLayout mediaContainer;   //notused!
    /**
     * Single PlayerView moved between pages by removeVideoView and addVideoView.
     */
    PlayerView videoSurfaceView;
    String playUri;


    /**
     * Shared cache from MyApplication, used by the CacheDataSource in initPlayer when caching is
     * on.
     */
    SimpleCache cache;

    ExecutorService executor;
    /**
     * True while videoSurfaceView sits inside a page layout.
     */
    boolean isAtached=false;
    /**
     * post_id of the media loaded into the player; setPrimaryItem reloads only when the primary
     * post differs.
     */
    int play_id = -1;


    /**
     * Loaded AdMob ad waiting for an ad slot; makeAdmobAdsItem moves it to adsMap and clears this
     * field, so each ad fills one page.
     */
    NativeAd nativeAdmobAd;
    AdLoader adLoader;

    NativeAdLoader yandex_loader;
    /**
     * Loaded Yandex ad waiting for an ad slot; makeYandexAdsItem clears it after binding, so each
     * ad fills one page.
     */
    com.yandex.mobile.ads.nativeads.NativeAd nativeYandexAd;


    GestureDetector gestureDetector;
    AppActivity act;

    /**
     * Counts every instantiateItem call, cached returns included; sent with player error reports.
     */
    int slide=0;
    /**
     * Count of ExoPlayer reload clicks across all pages; it is never reset here, and at 5 caching
     * is turned off.
     */
    int exo_errors_cnt = 0;

    /**
     * Chosen from the KEY_SET_PLAYER preference: 1 builds Jzvd video pages, any other value builds
     * ExoPlayer pages.
     */
    boolean isSystemPlayer = true;
    boolean isUseYandex = true;
    /**
     * Guards loadNativeYandexAD; the Yandex failure callback clears it.
     */
    boolean isYandexLoading = false;
    boolean canCache = true;

    /**
     * Turns a double tap on a page into likeProc on the current post with code 2. onDown returns
     * true so GestureDetector keeps receiving the gesture and can recognize the second tap.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            act.likeProc(act.current_post, 2);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * Reads the preferences, builds both ad loaders, then creates the shared player and PlayerView
     * once for the whole adapter. mPreferences and cache must be set before initPlayer, which
     * reads both.
     */
    @UnstableApi
    public EndLessAdapter(AppActivity act) {
        this.act = act;
        minWidth = act.getResources().getDimension(R.dimen.image_min_width);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(act);

        gestureDetector = new GestureDetector(act, new GestureListener());

        // Read only here, so a change of the player preference takes effect only in a new adapter.
        isSystemPlayer = (mPreferences.getInt(util.KEY_SET_PLAYER, 0)==1);

        yandex_loader =new NativeAdLoader(act);
        NativeAdLoadListener nativeAdLoadListener = new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull com.yandex.mobile.ads.nativeads.NativeAd yandexnativeAd) {
            }

            // On failure the loading flag is cleared so a later loadNativeYandexAD call can start
            // again, and AdMob is tried instead.
            @Override
            public void onAdFailedToLoad(@NonNull final AdRequestError adRequestError) {
                if (util.FG_DEVELOP) Log.i("***YANDEX", "ERROR:"+adRequestError.getDescription());
                isYandexLoading = false;
                loadNativeAdmobAD();
            }
        };

        String ad_id = util.getAdmobID(mPreferences, "native");
        // The loaded ad waits in nativeAdmobAd for the next ad slot; on failure the field is
        // cleared, so instantiateItem falls back to Yandex or to normal content.
        adLoader = new AdLoader.Builder(act, ad_id)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nAd) {
                        nativeAdmobAd = nAd;
                        if (util.FG_DEVELOP) Log.i("***ADMOB", "NATIVE LOADED");
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        nativeAdmobAd = null;
                        if (util.FG_DEVELOP) Log.i("***ADMOB", "NATIVE FAILD");
                    }
                })
                .build();

        executor = Executors.newSingleThreadExecutor();
        cache = MyApplication.getSimpleCacheInstance(act);

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; addVideoView attaches it to a page later.
        videoSurfaceView = (PlayerView) inflater.inflate(R.layout.player_view_surface, null, false);

        player = initPlayer();

        videoSurfaceView.setControllerShowTimeoutMs(2*1000);
        videoSurfaceView.setControllerAutoShow(true);
        videoSurfaceView.setKeepContentOnPlayerReset(true);
        videoSurfaceView.setPlayer(player);
        videoSurfaceView.setBackgroundColor(act.getResources().getColor(R.color.colorBlack));
        // This overrides the setControllerAutoShow(true) above, so controls appear only on touch
        // or through the explicit showController at playback end.
        videoSurfaceView.setControllerAutoShow(false);

        // The speed button exists only in develop builds; elsewhere btnSpeed stays null,
        // setVideoPlayerSpeed returns early and playback stays at 1x. Passing true here sets 1.0x.
        if(util.FG_DEVELOP) {
            btnSpeed = videoSurfaceView.findViewById(R.id.btn_speed);
            btnSpeed.setVisibility(View.VISIBLE);
            btnSpeed.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    setVideoPlayerSpeed(false);
                }
            });
            setVideoPlayerSpeed(true);
        }

        btnMute = videoSurfaceView.findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setVolume(!fg_mute);
            }
        });

        // The stored mute flag is applied to the new player; setVolume writes the same value back
        // to the preferences.
        fg_mute = mPreferences.getBoolean(util.KEY_SET_START_MUTE, false);
        setVolume(fg_mute);
        videoSurfaceView.findViewById(R.id.btn_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {enterFullScreen(videoSurfaceView);}
        });

    }

    /**
     * Adds the shared PlayerView to fill the given page layout and shows it. A view can have only
     * one parent, so the caller first detaches it with removeVideoView, as setPrimaryItem does.
     */
    private void addVideoView(RelativeLayout rl)
    {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);

      rl.addView(videoSurfaceView, params);
      isAtached = true;
      videoSurfaceView.requestFocus();
      videoSurfaceView.setVisibility(View.VISIBLE);
      videoSurfaceView.setAlpha(1);
    }


    /**
     * Detaches the shared PlayerView from whichever page holds it and stores the player position
     * in that page's tag. Returns at once when it has no parent. It runs before setPrimaryItem
     * reassigns mediaCoverImage, so the cover shown again belongs to the page being left.
     */
    private void removeVideoView(PlayerView videoView)
    {
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (parent == null) {
            return;
        }
        int vido_index = parent.indexOfChild(videoView);
        if (vido_index >= 0) {
            parent.removeViewAt(vido_index);
            isAtached = false;
            if(player!=null)
              parent.setTag(player.getCurrentPosition());
        }

      if(mediaCoverImage!=null)
          mediaCoverImage.setVisibility(View.VISIBLE);

    }


    /**
     * Covers a page with the blur overlay while app.global_nsfw is on; if the page already has the
     * overlay it is just made visible again. A new overlay pauses playback with setState(1). Show
     * removes it, resumes with setState(0), turns the global flag off and reports code 10. Cancel
     * removes it, calls cleanPostList(0), keeps the flag on and reports code 11. The item must be
     * a ViewGroup.
     */
    void addNSFW(View item)
    {
        final View blurView;
        final MyApplication app = (MyApplication) act.getApplicationContext();
        if (!app.global_nsfw) return;
        View itnb = item.findViewById(R.id.itemNSFW);
        if (itnb != null) {
            itnb.setVisibility(View.VISIBLE);
            return;
        }

        blurView = LayoutInflater.from(act).inflate(R.layout.item_blur, null);
        ((ViewGroup) item).addView(blurView);

        blurView.findViewById(R.id.btnShow).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                removeFromParent(blurView);
                setState(0);
                app.global_nsfw = false;
                act.likeProc(act.current_post, 10);
            }
        });
        blurView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                removeFromParent(blurView);
                act.cleanPostList(0);
                app.global_nsfw = true;
                act.likeProc(act.current_post, 11);
            }
        });
        setState(1);
    }

    /**
     * Does nothing until setPrimaryItem has picked the spinner of an ExoPlayer page.
     */
    void animateBuffering(boolean isBuffering)
    {
        if(mediaLoaging==null) return;
        if(isBuffering)
        {
            mediaLoaging.setVisibility(View.VISIBLE);
            mediaLoaging.startAnimation(AnimationUtils.loadAnimation(act,  R.anim.loading_rotate));
        }
        else
        {
            mediaLoaging.setVisibility(View.GONE);
            mediaLoaging.setAnimation(null);
        }
    }


    /**
     * True only when the page has the overlay and it is visible, so setPrimaryItem can keep the
     * player from starting behind it.
     */
    Boolean checkNSFWshown(View item)
    {
        View itnb = item.findViewById(R.id.itemNSFW);
        if (itnb != null)
        { //STOP PLAYER
            if(util.FG_DEVELOP) Log.i("***NSFW","STOP PLAYER");
            if(itnb.getVisibility()==View.VISIBLE)
                return true;
        }
        return false;
    }

    /**
     * Frees what a leaving page holds. For an AdMob page, the ad stored under the position key is
     * destroyed and removed. For a video page, play_id is cleared when it matches this post and
     * the background cache task for its URL is cancelled with code 0. The view leaves
     * registeredFragments, so a later instantiateItem builds it fresh. Errors are logged and
     * swallowed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
   {
        try {
            if (util.FG_DEVELOP) Log.i("***DESTROY FRAGMENT", "POS:" + position);
            if (object == null) return;
            int post_id = 0;

            // Only AdMob pages keep an entry in adsMap, so only they are looked up there.
            if (((View) object).findViewById(R.id.ad_view) instanceof NativeAdView) {
                //destroy ADS
                NativeAd ads = adsMap.get("" + position);
                if (ads != null) ads.destroy();
                adsMap.remove("" + position);
                if (util.FG_DEVELOP) Log.i("***DESTROY ADS", "POS:" + position + " ADS:" + ads);
            }

            View videoView = ((View) object).findViewById(R.id.videoView);
            //destroy video
            if (videoView != null)
            {
                if (videoView instanceof PlayerView) {
                     PlayerView videoPlayerView = (PlayerView) videoView;
                     videoPlayerView.setPlayer(null);
                     ExoPlayer pp = (ExoPlayer)videoPlayerView.getPlayer();
                     if (pp != null) pp.release();
                }


                try {
                    JSONObject item = act.posts_id.getJSONObject(position);
                    post_id = item.getInt("post_id");
                    // Clearing play_id means a later setPrimaryItem for this post no longer
                    // matches and loads the media again.
                    if (play_id == post_id) play_id = 0;

                    String url = item.getString("post_content");
                    if (util.FG_DEVELOP) Log.i("***DESTROY VIDEO", "POS:" + position + " URL:" + url);
                    MyApplication.cancelTask(act, url, 0);

                } catch (Exception e) {
                        e.printStackTrace();
                        }
                }
            registeredFragments.remove(position);
            container.removeView((View) object);
        } catch (Exception e) {
            if (util.FG_DEVELOP) Log.i("***DESTROY FRAGMENT", "ERROR:" + position);
            e.printStackTrace();
        }
    }

    /**
     * Moves the given PlayerView out of its page into the activity's content frame at full size,
     * after hiding the system bars with toggleHideyBar. A call while already fullscreen first
     * exits, so the view is returned before it is taken again. The button switches to the shrink
     * icon and now calls exitFullScreen, and parent_fullscreen and last_playerView record where
     * the view goes back.
     */
    @UnstableApi
    void enterFullScreen(PlayerView playerView)
    {
        if(fg_fullscreen) exitFullScreen();

        toggleHideyBar();
        fg_fullscreen = true;
        last_playerView = playerView;

        playerView.hideController();
        btn_fullscreen = playerView.findViewById(R.id.btn_fullscreen);
        btn_fullscreen.setImageResource(R.drawable.jz_shrink);
        btn_fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exitFullScreen();
            }
        });
        parent_fullscreen = (ViewGroup) playerView.getParent();
        parent_fullscreen.removeView(playerView);

        ViewGroup content = act.findViewById(android.R.id.content);
        content.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Undoes enterFullScreen: toggles the bars back, restores the enlarge icon and its handler,
     * and moves last_playerView from the content frame back into parent_fullscreen. toggleHideyBar
     * flips flags instead of setting them, so enter and exit must stay paired.
     */
    @UnstableApi
    void exitFullScreen()
    {
        toggleHideyBar();
            btn_fullscreen = last_playerView.findViewById(R.id.btn_fullscreen);
            btn_fullscreen.setImageResource(R.drawable.jz_enlarge);
            btn_fullscreen.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    enterFullScreen(last_playerView);
                }
            });

            ViewGroup content = (ViewGroup)last_playerView.getParent();
            content.removeView(last_playerView);

            parent_fullscreen.addView(last_playerView);
            fg_fullscreen = false;
    }

    /**
     * Page count comes from the activity's posts_max, not from the length of posts_id.
     */
    @Override
    public int getCount() {
        return act.posts_max;
    }

    /**
     * Cached page view for the position, or null when none is stored.
     */
    public Object getFragment(int position)
    {
        try {
            return  registeredFragments.get(position);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the shared ExoPlayer. With the caching preference at 1 (the default), reads go
     * through CacheDataSource over OkHttp and skip the cache when a cache read fails; otherwise
     * they go straight to OkHttp. The load control starts playback once 1.5 s is buffered (1 s
     * after a rebuffer) and keeps between 2 s and 15 s buffered. Decoder fallback lets playback
     * try another decoder when the first fails to start.
     */
    @OptIn(markerClass = UnstableApi.class)
    ExoPlayer initPlayer()
    {

        String ua = util.USER_AGENT;

        DataSource.Factory  dataSourceFactory;

        int useCache = mPreferences.getInt(util.KEY_SET_CACHE, 1);

        if(useCache==1)
          dataSourceFactory = new  CacheDataSource.Factory().setCache(cache).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR).setUpstreamDataSourceFactory(new OkHttpDataSource.Factory(MyApplication.getOkHttpClient(act)).setUserAgent(ua));
        else
          dataSourceFactory = new  OkHttpDataSource.Factory(MyApplication.getOkHttpClient(act)).setUserAgent(ua);

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().
                setBufferDurationsMs(2*1000,15*1000,1500,1000).
                                 setPrioritizeTimeOverSizeThresholds(true).
                                 build();

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(act).setEnableDecoderFallback(true);

        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

        ExoPlayer exoPlayer = new ExoPlayer.Builder(act).
                setMediaSourceFactory(mediaSourceFactory).
                setLoadControl(loadControl).
                setUseLazyPreparation(true).
                setRenderersFactory(renderersFactory).
                build();


        // Ties the screen, the buffering spinner and the end-of-video behaviour to player state
        // changes.
        exoPlayer.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                // The screen stays on only while buffering or ready with playWhenReady set; idle,
                // ended or paused lets it sleep.
                if ((playbackState != ExoPlayer.STATE_IDLE) && (playbackState != ExoPlayer.STATE_ENDED)&&(exoPlayer.getPlayWhenReady())) {
                    videoSurfaceView.setKeepScreenOn(true);
                } else {    // player paused in any state
                    videoSurfaceView.setKeepScreenOn(false);
                }

                // At the end the player leaves fullscreen, rewinds to 1 ms and pauses with the
                // controller shown instead of looping, and tells the activity through wasReplay.
                if(playbackState == ExoPlayer.STATE_ENDED) {
                    if(fg_fullscreen) exitFullScreen();
                    exoPlayer.seekTo(1);
                    exoPlayer.setPlayWhenReady(false);
                    videoSurfaceView.showController();
                    act.wasReplay = true;
                }

                if(playbackState == ExoPlayer.STATE_READY) {
                    if(mediaCoverImage!=null) mediaCoverImage.setVisibility(View.GONE);
                    animateBuffering(false);
                }

                if(playbackState == ExoPlayer.STATE_BUFFERING)
                {
                    animateBuffering(true);
                }
            }

            // Stops the spinner and shows the reload button of the current ExoPlayer page; the
            // error is kept only when such a button exists, for the report sent by that button.
            @Override
            public void  onPlayerError(PlaybackException error)
            {
                if(util.FG_DEVELOP) Log.i("***PLAYER ERROR", error.toString());
                //reload with nocache view
                try {
                    if(mediaLoaging != null) {
                                    mediaLoaging.setAnimation(null);
                                    mediaLoaging.setVisibility(View.GONE);
                    }
                    if(BtnReload != null) {
                                    BtnReload.setVisibility(View.VISIBLE);
                                    last_player_error = error;
                    }
                }catch (Exception e) { e.printStackTrace();}
                }
        @Override
        public  void onPlayerErrorChanged(PlaybackException error)
        {
          Log.i("***PLAYER ERROR CH", error!=null? error.toString():"NULL");
        }

        });
        return exoPlayer;
    }

    /**
     * Builds or reuses the page for a position. A stored view is returned with its tag refreshed.
     * An ad slot gets a ready Yandex ad, else a ready AdMob ad. Otherwise the post is built by its
     * type and, when the post asks for it, covered by the NSFW overlay. Its author row is set up,
     * and it is registered and reported with likeProc code 0. Any exception is logged and the
     * method returns whatever item was built, possibly null.
     */
    @Override @NonNull @UnstableApi
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        View item=null;
        slide++;

        try {
            JSONObject obj = act.posts_id.getJSONObject(position);
            int post_id = obj.getInt("post_id");

            // Reused views skip the ad check, the NSFW overlay and likeProc; only their post_id
            // tag is set again.
            item = (View) registeredFragments.get(position);
            if (item != null) {
                if (util.FG_DEVELOP)
                    Log.i("***FRAGMENT HAS", "TYPE:" + item.toString());
                item.setTag(post_id);
                return item;
            }

            boolean is_ads = false;

            if (obj.has("ads")) {
                is_ads = obj.getBoolean("ads");
            }

            // Ads are shown only when the post is flagged and the activity allows ads. Yandex is
            // preferred; when neither network has an ad ready a Yandex load is requested and the
            // slot falls through to be drawn as the post's normal content.
            if ((is_ads) && (act.fg_ads)) {
                if(nativeYandexAd != null) {
                    if (util.FG_DEVELOP)
                        Log.i("***NATIVE AD", "YANDEX");
                    item = makeYandexAdsItem(obj, position);
                    container.addView(item);
                    registeredFragments.put(position, item);
                    return item;
                }
                else if(nativeAdmobAd != null) {
                    if (util.FG_DEVELOP)
                        Log.i("***NATIVE AD", "ADMOB");
                    item = makeAdmobAdsItem(obj, position);
                    container.addView(item);
                    registeredFragments.put(position, item);
                    return item;
                }
                else
                {
                    loadNativeYandexAD();
                }
            }

            // post_type, when present, overrides type.
            String type = obj.getString("type");
            if (obj.has("post_type")) {
                type = obj.getString("post_type");
            }

            // "web" builds a WebView page, "video" a Jzvd or ExoPlayer page depending on
            // isSystemPlayer, and any other type an image page.
            if (type.contentEquals("web")) {
                item = makeWebItem(obj, position);
            } else if (type.contentEquals("video")) {
                if(isSystemPlayer)
                        item = makeVideoItem(obj, position);
                else
                    item = makeExoItem(obj, position);
            } else {
                item = makeImageItem(obj, position);
            }

            if (item != null) {
                item.setTag(post_id);

                boolean is_nsfw = false;
                if (obj.has("nsfw")) {
                    is_nsfw = obj.getBoolean("nsfw");
                }

                if (is_nsfw) addNSFW(item);

                // Three author formats are read in turn, and each later one that matches overrides
                // the earlier: author plus author_name, then author_id with author as the name,
                // then a nested post_autor object with user_id and name. With none present the id
                // stays 0 and the name empty.
                int author_id = 0;
                String author_name = "";
                if (obj.has("author") && obj.has("author_name")) {
                    author_id = obj.getInt("author");
                    author_name = obj.getString("author_name");
                }

                if (obj.has("author_id") && obj.has("author")) {
                    author_id = obj.getInt("author_id");
                    author_name = obj.getString("author");
                }

                if(obj.has("post_autor")){
                    JSONObject author = obj.getJSONObject("post_autor");
                    author_id = author.getInt("user_id");
                    author_name = author.getString("name");
                }
                long ava_time=0;

                View authorLL = item.findViewById(R.id.authorLL);
                // The author row is shown only when MyApplication allows adding content; otherwise
                // it is hidden and its click handler removed.
                if (MyApplication.isAllowAddContent(act)) {
                    authorLL.setVisibility(View.VISIBLE);

                    final int a_id = author_id;
                    final String a_name = author_name;

                    authorLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProfile(a_id);
                        }
                    });

                    if (obj.has("ava_tm")) {
                        ava_time = obj.getLong("ava_tm");
                    }

                    CircularImageView daAva = (CircularImageView) item.findViewById(R.id.author_avatar);
                    util.loadAVA(daAva, a_id, false, ava_time);  //ava_time here is time tag!!!!

                    TextView author_title = (TextView) item.findViewById(R.id.author_tittle);
                    author_title.setText(a_name);
                    // Develop builds also show the view count and state name under the author.
                    if (util.FG_DEVELOP) {
                        ((RelativeLayout.LayoutParams) author_title.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);

                        String stat_name = "";
                        int stat_views = 0;

                        if(obj.has("state_name"))
                          stat_name = obj.getString("state_name");

                        if(obj.has("views"))
                          stat_views = obj.getInt("views");

                        TextView txt_cat = item.findViewById(R.id.txt_cat);
                        txt_cat.setVisibility(View.VISIBLE);
                        txt_cat.setText(""+stat_views+" "+stat_name);
                    }
                    final int a_ava = (int) ava_time;
                    ImageView btn_follow = (ImageView) item.findViewById(R.id.btn_follow);
                    // is_followed is read from obj at click time, and obj is the same JSONObject
                    // that setPostsFollowing updates in posts_id, so the menu shows the current
                    // follow state without rebuilding the page.
                    btn_follow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                boolean is_foolowed = false;
                                if(obj.has("is_followed"))
                                    is_foolowed = obj.getBoolean("is_followed");

                                final boolean followed = is_foolowed;
                                IconPopupMenu popupMenu = new IconPopupMenu(act);
                                popupMenu.addItem(new IconPopupMenu.IconPopupMenuItem(1, followed?R.string.str_btn_unfollow:R.string.str_btn_follow, 0));
                                popupMenu.addItem(new IconPopupMenu.IconPopupMenuItem(2, R.string.chat_str_menu_write, 0))
                                        .addItem(new IconPopupMenu.IconPopupMenuItem(12, R.string.str_post_menu_block_user, 0))
                                        .addItem(new IconPopupMenu.IconPopupMenuItem(15, R.string.str_post_menu_report_user, 0))
                                        .addItem(new IconPopupMenu.IconPopupMenuItem())
                                        .addItem(new IconPopupMenu.IconPopupMenuItem(-1, R.string.str_menu_cancel, 0));

                                popupMenu.setListener(new IconPopupMenu.OnClickMenuListener() {
                                    @Override
                                    public void OnCLick(int menu_id) {
                                        // Item 1 follows or unfollows, 2 opens a chat unless
                                        // messages are disabled in the preferences, 12 pauses
                                        // playback and blocks the author, 15 opens the report
                                        // menu; the empty item and cancel (-1) do nothing.
                                        if (menu_id == 1)
                                            setFollowUser(a_id, followed);

                                        if (menu_id == 2) {
                                            if (mPreferences.getInt(util.KEY_SET_ALLOW_MESSAGES, 1) == 0) {
                                                act.showTextSnackbar(act.getString(R.string.chat_str_do_allow_messages));
                                            } else {
                                                util.getChatID(act, a_id, a_name, a_ava, new util.VoidStringFunc() {
                                                    @Override
                                                    public void onDone(String error_message) {act.showTextSnackbar(error_message);}
                                                });
                                            }
                                        }
                                        if (menu_id == 12) {
                                            setState(1);
                                            act.BlockUser(obj);
                                        }
                                        if (menu_id == 15)
                                            act.askReportMenu(v, a_id);
                                    }
                                });
                                popupMenu.show(((AppActivity) act).mPager);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    authorLL.setVisibility(View.GONE);
                    authorLL.setOnClickListener(null);
                }
        }
            // Every content page feeds its touches to the gesture detector, which turns double
            // taps into likes.
            item.setOnTouchListener(this);
            container.addView(item);

            registeredFragments.put(position, item);
            // Code 0 is reported once per newly built content page; cached returns and ad pages
            // skip it.
            act.likeProc(obj, 0);
        }
            catch (Exception e) {
                e.printStackTrace();
                }
        return item;
    }

    /**
     * True when the current page's view contains the LL_ads layout; false when that page is not
     * cached or on any error.
     */
    boolean isShownADS()
    {
        try {
            View view = (View) registeredFragments.get(act.current_page);
            if (view!=null)
                if (view.findViewById(R.id.LL_ads) != null)
                return true;
        }
        catch (Exception e)
        {e.printStackTrace();}
        return false;
    }

    /**
     * Each page view is its own key object, as returned by instantiateItem.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == (View) object);
    }

    /**
     * Loads the image with Ion (10 s timeout, no fade) behind a placeholder made from post_id. On
     * failure the error drawable is shown with a reload button. On success a TouchImageView gets
     * its zoom limits from setImgView, and any other ImageView is scaled up when narrower than
     * minWidth or shorter than the view. The button is hidden first, so each new attempt starts
     * without it.
     */
    ImageViewFuture loadImage(final int post_id, final String url, final ImageView imageView, final View reloadButton, boolean canReload)
    {
        reloadButton.setVisibility(View.GONE);
        final Drawable placeHolder = util.makeLoadingPlaceholder(post_id);
        imageView.setImageDrawable(placeHolder);

        ImageViewFuture future = Ion.with(act)
                .load(url)
                .setTimeout(10000)
                .withBitmap()
                .fadeIn(false)
                .placeholder(placeHolder)
                .intoImageView(imageView);


        future.setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView imgView) {
                if(e!=null)
                {

                    if(util.FG_DEVELOP) e.printStackTrace();
                    //show reload button

                    reloadButton.setVisibility(View.VISIBLE);
                    // The reload click drops the cached copy, reports the error, retries this
                    // image and then clicks every other visible reload button in the cached pages.
                    // Each clicked handler hides its own button through loadImage before looping,
                    // so buttons already retried are skipped and the chain ends.
                    reloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            util.deleteCache(act, url);
                            util.postError(act, e, url, post_id);
                            loadImage(post_id, url, imageView, reloadButton,true);
                            //reload all images in memory with errors
                                try {
                                    for (int j = 0; j < registeredFragments.size(); j++) {
                                        View frag = (View) registeredFragments.valueAt(j);
                                        View btnFV = frag.findViewById(R.id.btn_reload);
                                        if (btnFV != reloadButton)
                                            if (btnFV.getVisibility() == View.VISIBLE) {
                                                if (util.FG_DEVELOP)
                                                    Log.i("***ENUM RELOAD", "BTN:" + btnFV + " VIS:" + btnFV.getVisibility());
                                                btnFV.performClick();
                                            }
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                                }
                    });

                    try {
                        imageView.setImageResource(R.drawable.error_drawable);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                }

                if(imgView!=null)
                {
                    if(imgView instanceof TouchImageView)
                    {
                            setImgView((TouchImageView) imgView);
                    }
                    else {

                        float rw = imgView.getDrawable().getIntrinsicWidth();
                        float rh = imgView.getDrawable().getIntrinsicHeight();
                        float vh = imgView.getHeight();

                        // Scale is the smaller of the width and height ratios but never below 1.
                        // With minWidth 600, a 300x400 image in a 1000 px tall view gets min(2,
                        // 2.5) = 2. An 800x200 image gives min(0.75, 5) = 0.75, clamped to 1.
                        if ((rw < minWidth) || (rh < vh)) {
                            float zoom = Math.min(minWidth / rw, vh / rh);
                            if (zoom < 1) zoom = 1;
                            imgView.setScaleX(zoom);
                            imgView.setScaleY(zoom);
                        }
                    }
                }
                }

    });
        return future;
    }


    void loadNativeAdmobAD()
    {
        final Bundle extras = new Bundle();
        // The MA content rating goes in the AdMob network extras of the request.
        extras.putString("max_ad_content_rating", "MA");

        AdRequest.Builder request = new AdRequest.Builder();
        request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest ar = request.build();
    }

    /**
     * A call while a load is in progress only clears the flag and returns, so back-to-back calls
     * alternate between starting and resetting. The ad unit reference differs for Huawei builds.
     */
    void loadNativeYandexAD()
    {
        if(isYandexLoading)
        {
            isYandexLoading = false;
            return;
        }

        isYandexLoading = true;

        String rARef;
        if(util.FG_HUAWEI) rARef = "YANDEX_NATIVE_AD_UNIT_ID_HUAWEI";
        else rARef = "YANDEX_NATIVE_AD_UNIT_ID";

        NativeAdRequestConfiguration yaLRequest = new NativeAdRequestConfiguration.Builder(rARef)
                .build();

    }

    /**
     * Builds an AdMob page from nativeAdmobAd, which must be non-null here; instantiateItem checks
     * this first. Each asset view is registered with the NativeAdView, horizontal margins come
     * from native_margin in dp, and the ad moves into adsMap under the position so destroyItem can
     * free it. Errors are logged and the unfilled layout is still returned.
     */
    public View makeAdmobAdsItem(JSONObject post, final int position) {

        LayoutInflater inflater = (LayoutInflater) this.act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.ad_unified, null, false);
        try {
            if (util.FG_DEVELOP)
                Log.i("***ADS", "AD TYPE:" + nativeAdmobAd.getAdChoicesInfo());

            // Get the ad view.
            NativeAdView adView = (NativeAdView) item.findViewById(R.id.ad_view);

            if(act.native_margin>0) {
                int m = (int) util.convertDpToPixel(act, act.native_margin);
                util.setMargins(adView, m, 0, m, 0);
            }

            // The MediaView will display a video asset if one is present in the ad, and the
            // first image asset otherwise.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            // Populate the ad view with the ad assets.
            NativeAdmobAdBuilder.populateNativeAdView(nativeAdmobAd, adView);

            adsMap.put("" + position, nativeAdmobAd);
            nativeAdmobAd = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Builds an ExoPlayer page that holds only a preview and a reload button; setPrimaryItem later
     * moves the shared PlayerView into it. With caching on, the video is pre-cached for every
     * position except 0.
     */
    @UnstableApi
    public View  makeExoItem(JSONObject post, int position) throws Exception
    {
        String url = post.getString("post_content");
        if(util.FG_DEVELOP) Log.i("***ITEM CONTENT VIDEO", "URL: "+url);
        int post_id = post.getInt("post_id");

        RelativeLayout item = (RelativeLayout)((LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.post_fragment_exo, null, false);

        ImageView imageView = (ImageView) item.findViewById(R.id.imgPreview);

        util.LoadPreview(imageView, post_id);
        imageView.setVisibility(View.VISIBLE);
        int useCache = mPreferences.getInt(util.KEY_SET_CACHE, 1);

        if((useCache == 1)&&(position!=0))
           MyApplication.cacheVideo(act, url, position);

        // The reload click counts the failure (the fifth disables caching app-wide), then reports
        // the device, last_list, slide, count and any stored player error. It then plays the same
        // path from util.HOST_NAME with a plain DefaultHttpDataSource that bypasses OkHttp and the
        // cache and follows cross-protocol redirects. A URL with path /v/1.mp4 becomes HOST_NAME
        // followed by /v/1.mp4, with the original host and query dropped.
        View btnReload = item.findViewById(R.id.btn_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                btnReload.setVisibility(View.GONE);
                try {
                    exo_errors_cnt++;
                    if (exo_errors_cnt >= 5)
                        MyApplication.setUseCache(act, false);

                    String err = "######" +Build.MANUFACTURER+" "+Build.MODEL;
                             err+="##"+act.last_list;
                             err+="##"+slide;
                             err+="##"+exo_errors_cnt;

                    if(last_player_error!=null) {
                        err += "##" + last_player_error.toString();
                        last_player_error = null;
                    }

                    util.postErrorText(act, err, url, play_id);

                    DefaultHttpDataSource.Factory dhp = new DefaultHttpDataSource.Factory().
                            setUserAgent(util.USER_AGENT).
                            setAllowCrossProtocolRedirects(true);

                    String urlt = util.HOST_NAME + Uri.parse(url).getPath();

                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(urlt));
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dhp).createMediaSource(mediaItem);

                    player.setMediaSource(mediaSource);
                    player.prepare();
                    player.play();
                }
                catch(Exception e) {e.printStackTrace();}
                }
        });
        return (View) item;
    }

    /**
     * Image pages show the picture centered without cropping, and the image view also feeds the
     * gesture detector so double taps reach it. The reload button starts hidden until loadImage
     * fails.
     */
    public View makeImageItem(JSONObject post, int position) throws Exception
    {
        final int post_id = post.getInt("post_id");
        final String url = post.getString("post_content");

        RelativeLayout item = (RelativeLayout)((LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.post_fragment, null, false);

        ImageView imageView = (ImageView) item.findViewById(R.id.imgPost);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        imageView.setOnTouchListener(this);

        View btnReload = item.findViewById(R.id.btn_reload);
        btnReload.setVisibility(View.GONE);

        loadImage(post_id, url, imageView, btnReload, false);
        return (View) item;
    }

    /**
     * Jzvd page with the preview as thumbnail; playback starts only when setPrimaryItem clicks its
     * start button.
     */
    public View makeVideoItem(JSONObject post, int position) throws Exception
    {
        String url = post.getString("post_content");
        RelativeLayout item = (RelativeLayout)((LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.post_fragment_video, null, false);

        JzvdStd videoView = (JzvdStd) item.findViewById(R.id.videoView);
        videoView.positionInList = position;

        int pid = post.getInt("post_id");

        util.LoadPreview(videoView.thumbImageView, pid);
        videoView.thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        videoView.setUp(url, 1);
        videoView.positionInList = position;
        return (View) item;
    }



    /**
     * WebView page with JavaScript on. Every navigation is intercepted: Play store and t.me links
     * go to util.openAppLink, and anything else is loaded in the same WebView with custom headers
     * while the spinner shows. Both overloads of shouldOverrideUrlLoading are overridden because
     * older Android versions call only the String one.
     */
    public View makeWebItem(JSONObject post, int position) throws Exception
    {
        String url = post.getString("post_content");

        RelativeLayout item = (RelativeLayout)((LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.post_fragment_web, null, false);

        WebView webView = (WebView) item.findViewById(R.id.webPost);
        ProgressBar pb = (ProgressBar) item.findViewById(R.id.pbLoading);

        webView.getSettings().setJavaScriptEnabled(true);
//load external links
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                openUrl(request.getUrl().toString());
                return true;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openUrl(url);
                return true;
            }

            private void openUrl(String url)
            {
                //to jump to Google Play store for instance
                if (url.contains("https://play.google.com/")) {
                    util.openAppLink(act, url);
                    return;
                }
                //to jump to Telegram
                if (url.contains("https://t.me/")) {
                    util.openAppLink(act, url);
                    return;
                }
                //otherwise open in WebView
                pb.setVisibility(View.VISIBLE);
                webView.loadUrl(url, util.getCustomHeaders(act));
            }

            // After loading, the spinner hides and the page's own onPageFinished JavaScript
            // function is invoked.
            @Override
            public void onPageFinished(WebView v, String url)
            {
                super.onPageFinished(v, url);
                pb.setVisibility(View.INVISIBLE);
                v.loadUrl("javascript:onPageFinished();");
            }
        });
        webView.loadUrl(url, util.getCustomHeaders(act));

        return (View) item;
    }


    /**
     * Builds a Yandex page from nativeYandexAd, which must be non-null here, by binding every
     * asset view and applying native_margin in dp. A binding failure is reported under YANDEX_ADS.
     * The ad is cleared in both cases, so it is never bound twice.
     */
    public View makeYandexAdsItem(JSONObject post, final int position) {

        LayoutInflater inflater = (LayoutInflater) this.act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.ad_yandex, null, false);

        com.yandex.mobile.ads.nativeads.NativeAdView adView = item.findViewById(R.id.ad_view);

        if(act.native_margin>0) {
            int m = (int) util.convertDpToPixel(act, act.native_margin);
            util.setMargins(adView, m, 0, m, 0);
        }

        try {
            NativeAdViewBinder ab = new NativeAdViewBinder.Builder(adView)
                    .setMediaView((com.yandex.mobile.ads.nativeads.MediaView) item.findViewById(R.id.ad_media))
                    .setTitleView((TextView) item.findViewById(R.id.ad_headline))
                    .setBodyView((TextView) item.findViewById(R.id.ad_body))
                    .setCallToActionView((TextView) item.findViewById(R.id.ad_call_to_action))
                    .setIconView((ImageView) item.findViewById(R.id.ad_icon))
                    .setPriceView((TextView) item.findViewById(R.id.ad_price))
                    .setRatingView(item.findViewById(R.id.ad_stars))
                    .setSponsoredView((TextView) item.findViewById(R.id.sponsored))
                    .setAgeView((TextView) item.findViewById(R.id.age))
                    .setWarningView((TextView) item.findViewById(R.id.warning))
                    .setFeedbackView((ImageView) item.findViewById(R.id.feedback))
                    .setDomainView((TextView) item.findViewById(R.id.ad_advertiser))
                    .build();

            nativeYandexAd.bindNativeAd(ab);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            util.postError(this.act, e, "YANDEX_ADS", 0);
        }

        nativeYandexAd = null;
        return  (View) item;
    }

    /**
     * Every touch goes to the gesture detector; because onDown returns true, the touched view
     * consumes the whole gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        return gestureDetector.onTouchEvent(motionEvent);
    }


    /**
     * Opens the profile screen with the user id in the UID extra.
     */
    void openProfile(int uid)
    {
        Intent i = new Intent(act, ProfileActivity.class);
        i.putExtra("UID", uid);
        act.startActivity(i);
    }

    /**
     * Starting at index 3, pre-caches the next two video posts when caching is on and stops at the
     * third. With videos at 4, 6 and 9, only 4 and 6 are cached. With caching off the loop runs to
     * the end without caching anything.
     */
    void preloadPosts()
    {
        try {
            int cnt=0;
            for (int i = 3; i < act.posts_max; i++) {

                JSONObject item = act.posts_id.getJSONObject(i);
                String url;

                String ptype = item.getString("type");
                if (item.has("post_type")) ptype = item.getString("post_type");

                if (ptype.contentEquals("video")) {
                    url = item.getString("post_content");
                    int useCache = mPreferences.getInt(util.KEY_SET_CACHE, 1);
                    if (useCache == 1) {
                        cnt++;
                        if (cnt < 3)
                            MyApplication.cacheVideo(act, url, i);
                        else
                            return;
                    }
                }
            }
           }
        catch (Exception e)
             {e.printStackTrace();}
    }

    /**
     * Develop builds call the Yandex loader every time; other builds only when no Yandex ad is
     * waiting.
     */
    public void prepearAD()
    {
        //Try native load ADS
        if(util.FG_DEVELOP)
        {
            loadNativeYandexAD();
        }
        else
        if(nativeYandexAd == null)
           loadNativeYandexAD();

    }

    /**
     * Releases all Jzvd players, then the shared ExoPlayer, which becomes null, then destroys
     * every AdMob ad in adsMap and clears it. Each step has its own try block, so a failure in one
     * does not skip the others.
     */
    void releaseAll()
    {
       Jzvd.releaseAllVideos();

        if(util.FG_DEVELOP) Log.i("***RLEASE", "SZ:"+registeredFragments.size());
        try {
            if(player!=null) player.release();
            player=null;
        }
        catch(Exception e)
        {e.printStackTrace();}

        try {
            Collection<NativeAd> ads = adsMap.values();
            for (NativeAd ad : ads)
            {
                if(ad!=null) ad.destroy();
                if (util.FG_DEVELOP) Log.i("***DESTROY ADS", "ADS:" + ad);
            }
            adsMap.clear();
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * No-op when the view has no ViewGroup parent.
     */
    void removeFromParent(View v) {
        ViewParent vg = v.getParent();
        if(vg instanceof ViewGroup)
           ((ViewGroup) vg).removeView(v);
    }

    /**
     * Returning null keeps no pager state across recreation; pages are rebuilt from posts_id.
     */
    @Override
    public Parcelable saveState() {return null;}

     /**
      * Sends action 2 when the user is followed (unfollow) and 1 otherwise. State 1 or 2 in the
      * JSON reply shows a message and updates every post by uid; isUser false opens login;
      * anything else, including unparsable JSON, shows the server error. When the request fails,
      * result is null and nothing is shown.
      */
     void setFollowUser(final int uid, final boolean followed)
    {
        int action = followed? 2:1;
        String doFollow = util.HOST_NAME + "/dofollow.php?uid="+uid+"&act="+action;

        if (util.FG_DEVELOP) Log.i("***FOLLOW USER", "url:"+doFollow);

        Ion.with(this.act)
                .load(doFollow)
                .asString()
                .setCallback(new FutureCallback<String>() {
                                 @Override
                                 public void onCompleted(Exception e, String result) {
                                     if(result!=null) {
                                         if (util.FG_DEVELOP)
                                             Log.i("***FOLLOW", "RES:" + result);
                                         try {
                                             JSONObject obj = new JSONObject(result);
                                             int res = obj.getInt("state");

                                             if(res==1) {
                                                 act.showTextSnackbar(act.getString(R.string.str_follow_done));
                                                 setPostsFollowing(uid, true);
                                                 return;
                                             }
                                             else if(res==2) {
                                                 act.showTextSnackbar(act.getString(R.string.str_follow_delete));
                                                 setPostsFollowing(uid, false);
                                                 return;
                                             }
                                             else if(obj.has("isUser"))
                                             {
                                                 if (obj.getBoolean("isUser") == false) {
                                                     util.openLogin(act);
                                                     return;
                                                 }
                                             }
                                         } catch (Exception ee) {
                                             ee.printStackTrace();
                                         }
                                         act.showTextSnackbar(act.getString(R.string.str_error_server));
                                     }
                                 }
                             }
                );
     }

    /**
     * Sets minWidth to the view's width (the dimension when the view has no width yet) and zooms
     * images narrower than that or shorter than the view. A TouchImageView gets the zoom as
     * minimum, three times it as maximum, and starts there. In a 1080x1920 view a 540x720 image
     * gets min(2, 2.67) = 2, zoom range 2 to 6.
     */
    void setImgView(ImageView imgView)
    {
        float rw = imgView.getDrawable().getIntrinsicWidth();
        float rh = imgView.getDrawable().getIntrinsicHeight();
        float vh = imgView.getHeight();
        minWidth = imgView.getWidth();
        if(minWidth==0)
            minWidth = act.getResources().getDimension(R.dimen.image_min_width);

        if ((rw < minWidth) || (rh < vh))
        {
            float zoom = Math.min(minWidth / rw, vh / rh);
            if (zoom < 1) zoom = 1;
            if(imgView instanceof TouchImageView) {
                ((TouchImageView)imgView).setMinZoom(zoom);
                ((TouchImageView)imgView).setMaxZoom(zoom*3);
                ((TouchImageView)imgView).setZoom(zoom);
            }
            else
            {
                imgView.setScaleX(zoom);
                imgView.setScaleY(zoom);
            }
        }
    }

    /**
     * Marks every post by uid with the new follow state and refreshes the pager. The author id is
     * read by AppUtils.parseAuthorId, from the same fields as in instantiateItem.
     */
    void setPostsFollowing(final int uid, final boolean followed)
    {
        try {
            for (int i = 0; i < act.posts_max; i++) {
                int ch_uid = AppUtils.parseAuthorId(act.posts_id.getJSONObject(i));
                if(ch_uid == uid)
                {
                    act.posts_id.getJSONObject(i).put("is_followed", followed);
                    if(util.FG_DEVELOP) Log.i("***SET FOLLOWING", "ITEM:"+act.posts_id.getJSONObject(i).toString());
                }

            }
            // The follow state lives in the shared JSONObjects that the follow menu reads on
            // click, so visible pages show it without being rebuilt.
            notifyDataSetChanged();
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Runs on each pager update but acts only when the primary position changes or last_primary
     * was reset. Ad and web pages hide the bar and pause all playback. Image pages start GIF
     * animation. Jzvd pages are started. ExoPlayer pages get the shared surface and player; a new
     * post is loaded, and an already loaded one resumes, unless the NSFW overlay is visible.
     */
    @UnstableApi
   @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        if(object==null) return;
         try
         {
            if (act.posts_id.length() == 0) return;
            if (last_primary == position) return;
            last_primary = position;

            WebView webView = ((View) object).findViewById(R.id.webPost);

            // Ads and web pages carry no playable media, so the method pauses everything and stops
            // here.
            if((((View)object).findViewById(R.id.LL_ads)!=null) || (webView!=null))
            {
                act.showBar(View.INVISIBLE);
                setState(1);
                return;
            }
            else
                act.showBar(View.VISIBLE);

            ImageView imgView = ((View) object).findViewById(R.id.imgPost);
            if (imgView != null) {
                util.setGifAnimate(imgView, true);
            }
// Video view
            View videoView = ((View) object).findViewById(R.id.videoView);
            if(videoView!=null){
                 if(videoView instanceof JzvdStd)
                 {
                    JzvdStd jzPlayer = (JzvdStd)videoView;
                    // start playback unless already playing
                    if(jzPlayer.currentState != 3)
                    jzPlayer.startButton.performClick();
                }
                 else if(videoView instanceof RelativeLayout)
                  {
                      JSONObject item = act.posts_id.getJSONObject(position);
                      int pid = item.getInt("post_id");
                      playUri = item.getString("post_content");
                      // A new post moves the surface, takes this page's cover, spinner and reload
                      // button, and loads the URI. Playback starts and the background cache task
                      // for the URL is cancelled with code 1 only when no NSFW overlay is showing;
                      // otherwise the player stays prepared and paused.
                      if(play_id!=pid)
                      {
                          play_id = pid;
                          removeVideoView(videoSurfaceView);
                          addVideoView((RelativeLayout) videoView);
                          mediaCoverImage= ((View) object).findViewById(R.id.imgPreview);
                          mediaLoaging = ((View) object).findViewById(R.id.imgLoading);
                          animateBuffering(true);
                          BtnReload = ((View) object).findViewById(R.id.btn_reload);
                          videoSurfaceView.setPlayer(player);

                          MediaItem mediaItem = MediaItem.fromUri(Uri.parse(playUri));
                          player.setMediaItem(mediaItem);
                          player.prepare();
                          if(checkNSFWshown((View) object)==false) {
                              player.play();
                              videoSurfaceView.hideController();
                              MyApplication.cancelTask(act, playUri, 1);
                          }
                      }
                      else
                      {
                          if(checkNSFWshown((View) object)) return;
                          player.setPlayWhenReady(true);
                      }
                  }
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    /**
     * State 1 stops GIF animation on every cached page, pauses the shared ExoPlayer and pauses a
     * playing Jzvd by clicking its start button. State 0 only resets last_primary, so the next
     * setPrimaryItem call runs again and resumes the current page. Other values are only stored.
     */
    public void setState(int state)
    {
        int i;
        try {
            scroll_state = state;

            if (state == 1) {
                for (i = 0; i < registeredFragments.size(); i++) {
                    View v = (View)registeredFragments.valueAt(i);
                    ImageView imgView = v.findViewById(R.id.imgPost);
                    if (imgView != null) {
                        util.setGifAnimate(imgView, false);
                    }
                }
                if(player!=null) player.setPlayWhenReady(false);  //Pause playing

                if(JzvdMgr.getCurrentJzvd()!=null)
                {
                    // pause the system player if it is playing
                    if(JzvdMgr.getCurrentJzvd().currentState==3)
                        JzvdMgr.getCurrentJzvd().startButton.performClick();
                }
            }

           if(state == 0) {
               last_primary = -1;
           }
        }
        catch(Exception e)
          {e.printStackTrace();}
    }

    /**
     * Steps the speed 1, 2, 3 and back to 1; force_current always sets 1. From 2 a normal click
     * gives 3, and from 3 gives 1.
     */
    void setVideoPlayerSpeed(boolean force_current)
    {
        if(btnSpeed==null) return;

        if((video_speed<3)&&(!force_current)) video_speed++;
        else video_speed = 1;

        player.setPlaybackSpeed(video_speed);
        btnSpeed.setText(video_speed+".0x");
    }


    /**
     * The argument means muted: true sets volume 0, false sets 0.5. The state is written with
     * commit, which stores the preference before returning.
     */
    void setVolume(boolean on)
    {
        fg_mute = on;
        player.setVolume(fg_mute?0:0.5f);
        btnMute.setImageResource(fg_mute?R.drawable.jz_close_volume:R.drawable.jz_add_volume);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(util.KEY_SET_START_MUTE, fg_mute);
        editor.commit();
    }

    /**
     * XORs the hide-navigation, fullscreen and sticky-immersive flags, so each call inverts the
     * current bar state rather than setting a fixed one.
     */
    public void toggleHideyBar() {
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = act.getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // Navigation bar hiding
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Status bar hiding
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Sticky immersive mode, toggled together with the two flags above
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        act.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    /**
     * Reapplies the zoom and GIF animation on an image page and reloads the mute preference into
     * the player.
     */
    void updateItem(View item)
    {
        try {
            ImageView imgView = item.findViewById(R.id.imgPost);
            if (imgView != null) {
                setImgView(imgView);
                util.setGifAnimate(imgView, true);
            }

            fg_mute = mPreferences.getBoolean(util.KEY_SET_START_MUTE, false);
            setVolume(fg_mute);
        } catch (Exception e){
                e.printStackTrace();
                }
    }

    /**
     * Finds the first cached page whose tag equals the post id (the Integer set in
     * instantiateItem) and adds the NSFW overlay to it. Errors are logged and swallowed.
     */
    public void updateNSFW(int post_id){
        try {
            for (int i = 0; i < registeredFragments.size(); i++) {
                View v = (View) registeredFragments.valueAt(i);
                if (v.getTag().equals(post_id)) {
                    addNSFW(v);
                    return;
                }
            }
        }
        catch(Exception e)
        { e.printStackTrace();}
    }
}
