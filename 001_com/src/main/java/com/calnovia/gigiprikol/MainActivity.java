/*
 * Shows a paged feed of posts loaded as JSON from the server and lets the user switch feeds, react
 * to posts, and jump to a post from a notification or shared link. onCreate wires the views and
 * listeners and schedules the first "new" feed load. loadPosts then fetches a page, appendPosts
 * filters duplicates into the shared posts array, and onPostPositionChanged attaches the pager
 * adapter and selects the starting page. On every resume, checkServerStatus polls a status
 * endpoint whose fields switch ads, the add button, the new-post counter and a possible stale
 * reload, and it ends by requesting a banner ad. State such as posts, currentIndex, feedType and
 * postCount lives in the AppActivity parent; targetPostId, newCount and the list timestamp are
 * shared between these methods and partly persisted in SharedPreferences.
 */
package com.calnovia.gigiprikol;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.apkmanager.dialog.abror;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.FormError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calnovia.gigiprikol.add.SearchActivity;
import com.calnovia.gigiprikol.chat.LastInfoActivity;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import content.ContentTrimmer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppActivity implements View.OnLayoutChangeListener, TagsAdapter.TagListener, TagSearchDialog.OnTagSelectedListener {

    LinearLayout bestTab;
    View sandTab;
    LinearLayout profileButton;
    View lastInfoButton;
    LinearLayout searchButton;
    LinearLayout approveTab;
    ImageButton menuButton;
    View moreButtonSpacer;
    ImageButton tabOneButton;
    ImageButton tabFiveButton;
    ImageButton tabThreeButton;
    ImageButton tabTwoButton;
    ImageButton tabElevenButton;
    ImageButton tabRandomButton;
    TextView newCountBadge;
    RelativeLayout snackbarHost;
    private BroadcastReceiver eventReceiver;
    RelativeLayout adContainer;
    LottieAnimationView splashAnimation;
    View newTab;

    boolean loadEnabled = true;

    /**
     * Id of the first post seen in the "new" feed, sent to check.php as "first"; 0 means not yet
     * known, and onPostPositionChanged fills it on the next "new" load.
     */
    int firstListPostId = 0;

    /**
     * Server time from the last status reply's "last_check", echoed back as "lc" on the next
     * check; 0 before the first reply.
     */
    long lastCheckTime = 0;


    boolean pendingReload = true;
    /**
     * Number of new posts shown on the new tab's badge; updateNewCount mirrors it into prefs, and
     * setUiVisibility counts it down as the user pages forward.
     */
    int newCount = 0;
    boolean rateDialogPending = false;
    /**
     * True when the next back press should step to the next post and warn instead of exiting; a
     * press clears it for 2 seconds, and onResume re-arms it.
     */
    boolean backPressArmed = true;

    /**
     * Post id asked for by a notification or app link; while non-zero it lets loadPosts run even
     * during a load and is added to the list URL as post_id, then cleared.
     */
    int targetPostId = 0;

    boolean tabsEnabled = true;

    /**
     * Makes the first reloadIfStale call do nothing; handleIntent sets it again when opening a
     * notified post, so the next status check doesn't replace that list.
     */
    boolean skipStartReload = true;

    /**
     * Page index at which newCount was last decremented; reset to 0 whenever the count is set to
     * 0.
     */
    int lastAdPage = 0;

    @Override
    public void showToast(String msg) {
        // Messages appear as a short Snackbar attached to snackbarHost, not as a Toast.
        Snackbar.make(snackbarHost, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * On API 26 and later, registers the five channel ids that notifications must name; creating a
     * channel that already exists only updates its name and description, so calling this on each
     * create is harmless.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                NotificationChannel ch = new NotificationChannel("gigi_new", getString(com.calnovia.gigiprikol.R.string.notify_new_title), NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(getString(com.calnovia.gigiprikol.R.string.notify_new_desc));
                nm.createNotificationChannel(ch);

                ch = new NotificationChannel("gigi_comments", getString(com.calnovia.gigiprikol.R.string.notify_comments_title), NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(getString(com.calnovia.gigiprikol.R.string.notify_comments_desc));
                nm.createNotificationChannel(ch);

                ch = new NotificationChannel("gigi_answer", getString(com.calnovia.gigiprikol.R.string.notify_answer_title), NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(getString(com.calnovia.gigiprikol.R.string.notify_answer_desc));
                nm.createNotificationChannel(ch);

                // The counter channel uses IMPORTANCE_MIN, so its notifications make no sound and
                // don't appear in the status bar.
                ch = new NotificationChannel("gigi_cnt", getString(com.calnovia.gigiprikol.R.string.notify_cnt_title), NotificationManager.IMPORTANCE_MIN);
                ch.setDescription(getString(com.calnovia.gigiprikol.R.string.notify_cnt_desc));
                nm.createNotificationChannel(ch);

                ch = new NotificationChannel("gigi_chat", getString(com.calnovia.gigiprikol.R.string.notify_chat_title), NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(getString(com.calnovia.gigiprikol.R.string.notify_chat_desc));
                nm.createNotificationChannel(ch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Created on the main thread in onCreate, so the no-argument Handler posts the delayed rate
     * dialog, default load, back-press reset and info screen back onto the UI thread.
     */
    Handler mainHandler;

    int savedFilter;

   @Override
   public void updateInterface() {
       // In the approve feed, the parent's interface refresh is skipped entirely.
       if(feedType.equalsIgnoreCase("approve")) return;
       super.updateInterface();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {

       abror.sD(this);

       if (AppUtils.debug)
           Log.i("***START", "CREATE:" + savedInstanceState);
       // Passing null instead of savedInstanceState keeps the framework from restoring fragments
       // and view state, so the feed is always rebuilt by a fresh load.
       super.onCreate(null);
       setContentView(R.layout.activity_list);

       // Ad consent and the notification permission request start before any view is looked up.
       initAds2();
       requestNotificationPermission();

      savedFilter = prefs.getInt(AppUtils.keySetCen, 1);


      createNotificationChannels();
      AppUtils.requestFcmToken(this);

      // Topic subscriptions run only on Android 8.0 and later; each topic is passed its saved
      // notification setting, which defaults to 1.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

          AppUtils.subscribeTopic("update", prefs.getInt(AppUtils.keyNotifyUpdate, 1));
          AppUtils.subscribeTopic("cnt", prefs.getInt(AppUtils.keyNotifyCount, 1));

          if (AppUtils.debug)
              FirebaseMessaging.getInstance().subscribeToTopic("develop");

       }

      mainHandler = new Handler();
      adContainer = (RelativeLayout) findViewById(R.id.ad_container);

      progressBar = findViewById(R.id.progress_bar);
      snackbarHost = findViewById(R.id.snackbar_host);

       loadingLayout = findViewById(R.id.loading_layout);

      tagsList = findViewById(R.id.tag_search_results);
      // The activity registers itself as the tags adapter's TagListener, so tag list callbacks
      // arrive here.
      tagsPanel = new TagsAdapter(tagsList, 0);
      tagsPanel.setOnLoadList(this);

      newCountBadge = findViewById(R.id.new_count_badge);

      likeContainer = findViewById(R.id.upvote_container);
      likeIcon = findViewById(R.id.upvote_icon);
      likesText = findViewById(R.id.upvote_text);
      likeContainer.setClickable(true);
      // Tapping the upvote area sends reaction code 2 for the current post; the downvote bar below
      // sends 4. Other codes used here are 1 when a post is shown and 8 when back steps to the
      // next post.
      likeContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              sendReaction(currentPost, 2);
          }});

      actionBar = findViewById(R.id.post_actions);
      dislikeIcon = findViewById(R.id.downvote_icon);
      dislikesText = findViewById(R.id.downvote_text);
      actionBar.setClickable(true);
      actionBar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) { sendReaction(currentPost, 4);  } });

      profileButton = findViewById(R.id.profile_button);
      profileButton.setClickable(true);
      profileButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) { openProfile(); } });
      tintTab(profileButton,false);


      overlay = findViewById(R.id.image_overlay);
      overlay.setClickable(true);
      // Clears the pending shared-content flag set by handleIntent before checkLogin, so a plain
      // tap on the add overlay doesn't reuse an earlier shared item.
      overlay.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              hasPendingIncoming = false;
              resetTransition();
              checkLogin();
          }
      });

      tintTab(overlay, false);

      searchButton = findViewById(R.id.search_button);
      searchButton.setClickable(true);
      searchButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              openSearch("");
          }
      });

      tintTab(searchButton, false);


      panel = findViewById(R.id.comment_panel);
      commentsText = findViewById(R.id.comment_text);
      panel.setClickable(true);
      panel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // With a MotionLayout, the comments open as an in-place panel; without one, they
              // open on a separate comments screen for the current post.
              if (motionLayout != null)
                  motionLayout.transitionToState(R.id.panel, animDuration);
              else AppUtils.openComments(MainActivity.this, currentPostId, 0);
          }
      });

      newTab = findViewById(R.id.new_tab);
      newTab.setClickable(true);
      newTab.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              // When already on the "new" feed with no new posts counted, a confirmation dialog is
              // shown; otherwise the feed reloads at once and the counter is zeroed.
              if(newCount==0 && feedType.equals("new"))
                  showNewPostsDialog();
              else {
                  firstListPostId = 0;
                  pendingReload = false;
                  loadPosts("new", true);
                  updateNewCount(0);
              }
          }
      });
      bestTab = findViewById(R.id.best_tab);
      bestTab.setClickable(true);
      bestTab.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { loadPosts("best", true); }
      });

      sandTab = findViewById(R.id.hot_tab);
      sandTab.setClickable(true);
      sandTab.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { loadPosts("sand", true); }
      });

      // The best and sand tabs keep their click handlers but start hidden, and nothing here shows
      // them again.
      bestTab.setVisibility(View.GONE);
      sandTab.setVisibility(View.GONE);

      lastInfoButton = findViewById(R.id.info_button);
      lastInfoButton.setClickable(true);
      lastInfoButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              openLastInfo();
          }
      });

      approveTab = findViewById(R.id.approve_tab);
      approveTab.setClickable(true);
      approveTab.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { loadPosts("approve", true); }
      });


      splashAnimation = findViewById(R.id.splash_animation);

      if(AppUtils.debug)
          Log.i("****START", "ADAPTER:" + feedController );
      pager = findViewById(R.id.pager);
      // Keeps two pages on each side of the current one alive; in debug builds onFastBarChanged
      // switches this between 1 and 2.
      pager.setOffscreenPageLimit(2);
      feedController = new ImagePagerAdapter( this);
      pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
              super.onPageScrolled(position, positionOffset, positionOffsetPixels);
              // pageSelecting is set by onPageSelected and cleared only when scrolling returns to
              // idle, so a settling scroll after a selection doesn't drive the fade.
              if(pageSelecting) return;

              // Dragging forward reports the current page with offset rising from 0 to 1. Dragging
              // back reports the page to the left, so 1 - offset is used; for example, offset 0.8
              // just after starting back from page 5 gives a fade of 0.2. Either way the fade
              // grows with the distance moved.
              if (position == currentIndex) {
                  if (positionOffsetPixels == 0) return;
                  fadeOnScroll(positionOffset);
              } else {
                  if (positionOffsetPixels == 0) return;
                  fadeOnScroll(1.0f - positionOffset);
              }
          }

          @Override
          public void onPageScrollStateChanged(int state) {
              if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                  hideAnimation();
              }
              // heldCount and shownIndex are taken again after setMode, and the second values are
              // what the end-of-list check below uses.
              heldCount = posts.length();
              shownIndex = currentIndex;
              long dt = System.currentTimeMillis();
              feedController.setMode(state);
              // Logs how many milliseconds setMode took for this state change.
              Log.i("***DT", "TM:" + (System.currentTimeMillis() - dt));
              heldCount = posts.length();
              shownIndex = currentIndex;
              // The prefetch runs only when scrolling settles. For instance, with 40 posts held
              // and a scrollThreshold of 5, settling on index 35 satisfies 40 <= 40 and loads the
              // next portion, unless a load is running or the server has reported the end.
              if (state != ViewPager.SCROLL_STATE_IDLE) return;

              // near the end of the list: load the next portion
              if (!listLoading &&  heldCount <= shownIndex + scrollThreshold && hasMore)
                  loadPosts(feedType,false);
              pageSelecting = false;

          }

          @Override
          public void onPageSelected(int position) {
              pageSelecting = true;
              selectPost(position);


              // The server-chosen splash animation plays once per reload on the first selected
              // non-ad page; on an ad page the splash view is hidden and pendingAnimation stays
              // set for the next page.
              if(pendingAnimation && !animationName.isEmpty() ) {
                  if( !feedController.isAdPage() ) {
                      playSplashAnimation(animationName);
                      pendingAnimation = false;
                  }
                  else
                      splashAnimation.setVisibility(View.GONE);
              }
          }
      });
      pager.addOnLayoutChangeListener(this);

      setupMotionLayout();

      contentView = findViewById(R.id.content_layout);
      // The content view serves as the retry screen after a failed reload; a tap counts the
      // attempt, switches the server domain and reloads the current feed.
      contentView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              pendingCount++;
              toggleDomain();
              loadPosts(feedType, true);
          }});


      menuButton = findViewById(R.id.menu_button);
      menuButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              // The second argument is true when either the "fs_ad" or "fs_my_ad" flag from the
              // last status check allowed a fullscreen ad.
              showAdThenShare(0, inForeground || isPaused);
          }
      });

      adView = findViewById(R.id.adv_button);
      adView.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        showAdThenShare(1, inForeground || isPaused);
                                    }
                                });
      // The ad button is hidden in the Huawei store build; onFastBarChanged applies the same rule
      // again.
      adView.setVisibility(AppUtils.useHuaweiStore ? View.GONE : View.VISIBLE);

      guestView = findViewById(R.id.guest_button);
      guestView.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                         downloadPost(true);
                                       }
                                   });


      menuAnchor = findViewById(R.id.menu_anchor);
      menuAnchor.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              // Debug builds open the post menu from the menu anchor; release builds open the main
              // menu.
              if (AppUtils.debug)
                  showPostMenu();
              else showMainMenu(pager, 0);
          }
      });

       moreButtonSpacer = findViewById(R.id.spacer_more);
       tabOneButton = findViewById(R.id.btn_tab_one);
       // The moderation buttons pulse and pass fixed codes 1, 5, 3, 2 and 11 to moderateImage; the
       // random button opens the post editor instead.
       tabOneButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               animatePulse(tabOneButton, true);
               moderateImage(1);
           }});

       tabFiveButton = findViewById(R.id.btn_tab_five);
       tabFiveButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               animatePulse(tabFiveButton, true);
               moderateImage(5);
           }});

       tabThreeButton = findViewById(R.id.btn_tab_three);
       tabThreeButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               animatePulse(tabThreeButton, true);
               moderateImage(3);
           }});

       tabTwoButton = findViewById(R.id.btn_tab_two);
       tabTwoButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               animatePulse(tabTwoButton, true);
               moderateImage(2);
           }});

       tabElevenButton = findViewById(R.id.btn_tab_eleven);
       tabElevenButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               animatePulse(tabElevenButton, true);
               moderateImage(11);
           }});

       tabRandomButton = findViewById(R.id.btn_tab_Random);
       tabRandomButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               animatePulse(tabRandomButton, true);
               editPost();
           }
       });


       // Runs 15 seconds after create. showRateDialog only counts up until 20 calls have been
       // counted, and the install referrer is fetched on the same timer.
       mainHandler.postDelayed(new Runnable() {
           @Override
           public void run() {
               try {
                   rateDialogPending = true;
                   showRateDialog();
                   AppUtils.fetchInstallReferrer(MainActivity.this, prefs, false);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       }, 10000 + 5000);

       // Handles local "Events" broadcasts, registered only from onStart to onStop. It rereads the
       // counters from prefs, so a sender must write prefs before broadcasting.
       eventReceiver = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {

               updateNotifyAnimation();
               newCount = prefs.getInt(AppUtils.keyNewCount,0);
               updateNewCount(newCount);
               updateNewBadge();
           }
       };

       // Tapping the like count loads the likers list with 0; tapping the dislike count loads it
       // with 1.
       likesText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               loadLikers(0);
           }
       });
       dislikesText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               loadLikers(1);
           }
       });


       // The add button starts visible until a status reply's "allow_add" says otherwise.
       setAddButtonVisible(true);
       hasMore = true;

       // handleIntent returns false only when it has started its own post load; in every other
       // case, including a caught exception, the default "new" load below runs.
       boolean handled = true;
       try
        {
           // The approve tab is hidden in release builds before the intent is handled.
           if(!AppUtils.debug)
               approveTab.setVisibility(View.GONE);
           handled = handleIntent(getIntent());
       } catch (Exception e) { e.printStackTrace(); }

       if(handled) {
           contentView.setVisibility(View.GONE);
           // The default load is posted 200 ms ahead on the main handler, so it runs after
           // onCreate has returned.
           mainHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   loadPosts("new", true);
               }
           }, 200);
       }

       if (AppUtils.debug)
           Log.i("***START", "CREATE END");
   }


   /**
    * Each time the UI is shown on a page beyond lastAdPage, one new post is counted as seen. For
    * example, with newCount 3, lastAdPage 2 and the UI shown on page 4, lastAdPage becomes 4 and
    * the count 2; going back to page 3 changes nothing.
    */
   @Override
   public void setUiVisibility(int visibility) {
      super.setUiVisibility(visibility);
      adContainer.setVisibility(visibility);

      if (newCount > 0 && currentIndex > lastAdPage && visibility == View.VISIBLE) {
          lastAdPage = currentIndex;
          newCount--;
          updateNewCount(newCount);
      }
   }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Failures here are recorded to Crashlytics as well as printed, and onStart continues.
            MyApplication.recreateIfRestartPending(MainActivity.this);

            if (AppUtils.debug) Log.i("****ON START", "START");
            LocalBroadcastManager.getInstance(this).registerReceiver( eventReceiver, new IntentFilter("Events"));
        } catch (Exception e) { e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e); }
    }

    @Override
    protected void onStop() {
       if (AppUtils.debug) Log.i("****ON STOP", "STOP");
       // Mode 1 is also set before every reload and page jump; onPostPositionChanged returns the
       // adapter to mode 0.
       feedController.setMode(1);
       // Stores the time of leaving, so reloadIfStale can measure how long the user was away.
       saveTimestamp();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (AppUtils.debug) Log.i("****DESTROY", "ADAPTER:" + feedController);
        // Releases the adapter's player so it doesn't outlive the activity.
        if (feedController != null)
            feedController.releasePlayer();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppUtils.debug) Log.i("***STATE SAVE", "PARAMS:" + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open tags or comments panel, then leaves fullscreen, then steps
        // forward once; only a second press within 2 seconds reaches the default exit.
        if (motionLayout != null) {
            int state = motionLayout.getCurrentState();
            if (state == R.id.tags_panel || state == R.id.panel) {
                fadeOnScroll(1.0f);
                motionLayout.transitionToState(R.id.base, animDuration);
                return;
            }
        }

        if (feedController.fullscreen) {
            feedController.exitFullscreen();
            return;
        }

        if (backPressArmed) {
            // first press: step to the next post and ask for a second press to exit
            try {
                // The step skips the approve feed and the last post, and sends reaction 8 for the
                // post moved to.
                if (!feedType.equals("approve") && currentIndex + 1 < postCount) {
                    feedController.setMode(1);
                    pager.setCurrentItem(currentIndex + 1, true);
                    sendReaction(posts.getJSONObject(currentIndex + 1), 8);
                }
            } catch (Exception e) { e.printStackTrace(); }
            backPressArmed = false;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressArmed = true;
                }
            }, 2000);
            Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_LONG).show();
            return;
        }
        super.onBackPressed();
    }

  /**
   * Reloads the "new" feed when more than 600000 ms (10 minutes) have passed since the list time
   * saved by loadPosts or onStop; for example, returning 601 seconds later gives D = 601000 and a
   * reload. Returns true only when it started that reload.
   */
  boolean reloadIfStale() {
      if (skipStartReload) {
          skipStartReload = false;
          return false;
      }

      long saved_dt = prefs.getLong(AppUtils.keyListTime, 0);
      long cur_dt = System.currentTimeMillis();
      long D = cur_dt - saved_dt;
      if (AppUtils.debug) Log.i("***ONSTART RELOAD", "TM:" + D);
      if (D > 600 * 1000) {
          feedController.setMode(1);
          targetPostId = 0;
          firstListPostId = 0;
          pendingReload = false;
          loadPosts("new", true);
          updateNewCount(0);
          return true;
      }
      return false;
  }

//********************LIST CHECK UPDATES*****************************
   void checkServerStatus() {

       // The filter mask, first post id and last check time go to check.php with a 3 second
       // timeout. A failed request leaves res null, so parsing throws; the catch then switches
       // domain unless a list load is running, and the banner is still requested.
       int bits = AppUtils.getContentTypeMask(prefs);
       String url = AppUtils.baseUrl + "/check.php?filter=" + bits + "&first=" + firstListPostId + "&lc=" + lastCheckTime;

       if (AppUtils.debug) Log.i("***RESUME", "CHECK URL:" + url + " LIST_FIRST:" + firstListPostId);
       Ion.with(MainActivity.this).load(url).setTimeout(3000).asString().setCallback(new FutureCallback<String>()
       {
           @Override
           public void onCompleted(Exception e, String res) {
               try {
                   boolean do_reload = false;
                   if (AppUtils.debug)
                       Log.i("***CHECK LIST", "RES:" + res);

                   JSONObject result = new JSONObject(res);

                   if (result.has("fads")) {
                       boolean fads = result.getBoolean("fads");
                       MyApplication.setPreloading(MainActivity.this, fads);
                   }
                   if (result.has("snow")) {
                       boolean snow = result.getBoolean("snow");
                       MyApplication.setWifiOnly(MainActivity.this,snow);
                   }
                   if (result.has("anim"))
                       animationName = result.getString("anim");

                   if (result.has("proxy")) {
                       boolean RU = result.getBoolean("proxy");
                       useRuDomain = !RU;
                       toggleDomain();
                   }

                   // A stale reload is considered only when no notified or linked post is waiting;
                   // if one starts, the "new_num" count is ignored because the reload zeroes it.
                   if (result.has("reload") && targetPostId == 0) {
                       do_reload = reloadIfStale();
                   }

                   if (result.has("uid")) {
                       MyApplication.setRequestId(MainActivity.this, result.getInt("uid"), true);
                       updateInterface();
                   }

                   if (result.has("state") && !do_reload &&  result.getString("state").equalsIgnoreCase("NEW") && result.has("new_num")) {
                        updateNewCount(result.getInt("new_num"));
                   }

                   if (result.has("last_check"))
                       lastCheckTime = result.getLong("last_check");

                   if (result.has("margin")) {
                       int margin = result.getInt("margin");
                       // The server's "margin" value is stored in seenCount.
                       seenCount = margin;
                       if (AppUtils.debug)
                           Log.i("***MARGINE", "SET:" + margin);
                   }

                   if (result.has("ad_type")) {
                        int adType = result.getInt("ad_type");
                        // commit writes the ad type synchronously, before the next fields are
                        // read.
                        SharedPreferences.Editor se = prefs.edit();
                        se.putInt(AppUtils.keyAdType, adType);
                        se.commit();
                   }


                   if (result.has("allow_add")) {
                      boolean allow_add = result.getBoolean("allow_add");
                      setAddButtonVisible(allow_add);
                   }

                   // hasAds and inForeground default to true and isPaused to false on each reply,
                   // so a missing flag re-enables them rather than keeping the previous value.
                   hasAds = true;
                   if (result.has("hide_ad")) {
                      boolean hide_ad = result.getBoolean("hide_ad");
                      hasAds = !hide_ad;
                   }

                   inForeground = true;
                   if (result.has("fs_ad")) {
                      boolean fs_ad = result.getBoolean("fs_ad");
                      inForeground = fs_ad;
                   }

                   MyApplication.setAutoPlay(MainActivity.this, inForeground);
                   // An interstitial is loaded only when this reply also triggered a stale reload.
                   if (inForeground && do_reload)
                       loadInterstitialAd();

                   isPaused = false;

                   if (result.has("fs_my_ad")) {
                      boolean fs_my_ad = result.getBoolean("fs_my_ad");
                      isPaused = fs_my_ad;
                   }

                   // A "work_info" message replaces the banner area and returns before
                   // loadBannerAd. When the field is absent, workBannerShown is reset so a later
                   // message shows again.
                   workInfo = null;
                   if (result.has("work_info")) {
                       workInfo = result.getString("work_info");
                       showWorkInfo();
                       return;
                   } else
                       workBannerShown = false;

                   // "hide_banner" set to true removes the banner and also skips loadBannerAd.
                   if (result.has("hide_banner")) {
                       boolean hide_banner = result.getBoolean("hide_banner");
                       if (hide_banner) {
                           removeBanner();
                           return;
                       }
                   }

               }
               catch (Exception ee) {
                   ee.printStackTrace();
                   if(!listLoading)
                       toggleDomain();
               }

               // Reached after a parse failure too; loadBannerAd returns early if a banner already
               // exists, so repeated resumes don't recreate it.
               loadBannerAd();
           }
       });
   }

//////////////////LIST LOAD OPERATIONS/////////////////////////////

   boolean pendingAnimation = false;
   /**
    * Splash animation named by the status reply's "anim"; while it is empty, no splash plays.
    */
   String animationName = "";

   /**
    * Called with 0 after a reload. It sets the page count, re-attaches the adapter so pages are
    * rebuilt, selects the given position, records the first id of the "new" feed, and sends
    * reaction 1 for the shown post. Then it returns the adapter to mode 0 and plays the swipe hint
    * when consumeBooleanPref reports that flag.
    */
   @Override
   public void onPostPositionChanged(int position) {

       setPageCount(posts.length());
       progressBar.setVisibility(View.GONE);
       pager.setAdapter(feedController);

       if(AppUtils.debug)
        Log.i("***MAKE PAGES", "STARTPOS:"+ position + "  CURRENT_PAGE:"+currentIndex);
       currentIndex = position;
       pendingReload = false;
       pager.setCurrentItem(currentIndex);

       currentPost = null;
       try {
           currentPost = posts.getJSONObject(currentIndex);
           currentPostId = currentPost.getInt("post_id");

           if(firstListPostId == 0 && feedType.equalsIgnoreCase("new"))
               firstListPostId = currentPostId;

           sendReaction(currentPost, 1);
       }
       catch(Exception e){ e.printStackTrace(); }
       feedController.setMode(0);

       if (AppUtils.consumeBooleanPref(prefs, AppUtils.keySetHintSwipeLeft))
           playDelayedAnimation("swipe_left.json");
   }

    
    /**
     * While a load is running, only a pending targetPostId may start another. With reload true the
     * list, offsets and tags are cleared first; otherwise the next page is appended.
     */
    void loadPosts(final String mode, final  boolean reload) {
        if(listLoading) {
            if(AppUtils.debug)
                Log.i("***LOAD LIST","RETURN LOADING:"+targetPostId );
            if(targetPostId==0) return;
        }

        setLoading(true);

        saveTimestamp();

        feedController.setMode(1);
        feedController.currentPostId = 0;
        feedController.primaryPosition = -1;


        // In debug builds the fast action bar is hidden for the approve feed and shown for the
        // others.
        if(AppUtils.debug) onFastBarChanged( mode.equalsIgnoreCase("approve")?false:true );

        if (posts == null) posts = new JSONArray();

        if (reload) {
            // Arms the splash animation for the first page selected after this reload.
            pendingAnimation = true;

            swipeCount = 0;

            MyApplication.clearPreloads(this);

            feedController.ensureNativeAd( );

            hasMore = true;
            unusedIndex = 0;
            posts = new JSONArray();
            tagsPanel.setData(null, false);

            feedType = mode;
            currentIndex = 0;

            progressBar.setVisibility(View.VISIBLE);
            pager.setAdapter(null);

            // A reload of the "new" feed forgets the first id and zeroes the new-post badge, so
            // the next status check counts from this list.
            if (mode.equalsIgnoreCase("new")) {
                firstListPostId = 0;
                updateNewCount(0);
            }

            updateTabs();
            resetTransition();
        }

        // The last held post's post_date is sent as dt; it stays 0 for an empty list or a missing
        // field.
        int lastPostDate = 0;
        try {
            if(posts.length()>0)
                lastPostDate = posts.getJSONObject(posts.length()-1).getInt("post_date");
        }catch(Exception e) { e.printStackTrace(); }

        // Server rows skipped in appendPosts count toward the offset, so they aren't fetched
        // again; for example, 60 held posts and 4 skipped rows give offset 64.
        int offset = posts.length() + unusedIndex;

        int bits = AppUtils.getContentTypeMask(prefs);
        String url = AppUtils.baseUrl + "/" + mode + ".php?filter=" + bits + "&cnt=" + pageSize + "&offset=" + offset + "&dt=" + lastPostDate;

        // The target id is used once: it goes into this URL and is cleared, together with the
        // stored notification id.
        if(targetPostId!=0) {
            url += "&post_id=" + targetPostId;
            targetPostId = 0;
            AppUtils.setNotificationId(prefs,0);
        }

        if  (AppUtils.debug)
            Log.i("***LOAD LIST", "RELOAG:" + reload + " CURRENT_PAGE:" + currentIndex + "  URL:" + url);

        boolean finalReload = reload;
        // This request has no explicit timeout, unlike the status check.
        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String res) {
                setLoading(false);
                try {

                    // A body that fails to parse lands in the same failure path as a missing one.
                    if (res != null) {
                        appendPosts(res);
                        if(finalReload) {
                            onPostPositionChanged(0);

                            feedController.preloadVideos();
                        }
                        else
                            setPageCount(posts.length());

                        // INVISIBLE hides the retry view once any reply has been appended.
                        contentView.setVisibility(View.INVISIBLE);
                        return;
                    }
                } catch (Exception ex) {
                    if(AppUtils.debug)
                        ex.printStackTrace();
                }
                // A failed reload retries on the other domain while useRuDomain is false;
                // otherwise the retry view is shown. A failed append changes nothing, so the next
                // idle scroll tries again.
                if(finalReload) {
                    if(!useRuDomain) {
                        toggleDomain();
                        loadPosts( mode, true);
                        return;
                    }
                    contentView.setVisibility(View.VISIBLE);
                    if(e!=null && AppUtils.debug)
                        e.printStackTrace();
                }
            }
        });
    }


    /**
     * Parses one page and appends only unseen posts. A row is skipped when its post_id is 0, when
     * its id matches one of the last 100 held posts, or when its content ends with a held post's
     * trimmed, non-empty content. Each skipped row adds 1 to unusedIndex for the next offset, and
     * an empty page sets hasMore false to stop prefetching.
     */
    void appendPosts(String res) throws JSONException {
      JSONArray result = new JSONArray(res);
      if (result.length() > 0) {
          // Window start for the duplicate scan. With 250 held posts, windowStart = 150; with 40
          // held, windowStart clamps to 0.
          int windowStart = posts.length() - 100;
          if(windowStart<0) windowStart=0;

          if (AppUtils.debug && result.length()>0)
              Log.i("***MAIN LIST ", "START POS:" + windowStart + " RES:" + result.getJSONObject(0));

          JSONObject post;
          for (int i = 0; i < result.length(); i++) {
              post = result.getJSONObject(i);
              int post_id = post.getInt("post_id");
              if(post_id==0) { unusedIndex++; continue; }

              boolean found = false;
              for (int k = windowStart; k < posts.length(); k++) {
                  JSONObject held = posts.getJSONObject(k);

                  if( post_id == held.getInt("post_id")) {
                      unusedIndex++;
                      found = true;
                      break;
                  }

                  // Only the held post's content is passed through ContentTrimmer; the new post's
                  // content is compared as received.
                  String heldContent  = ContentTrimmer.trim(held.getString("post_content"));
                  String newContent = post.getString("post_content");

                  if(!heldContent.isEmpty() && newContent.endsWith(heldContent)) {
                      unusedIndex++;
                      found = true;
                      break;
                  }

              }

              if(!found)
                  posts.put(post);
          }
      }
      else { // result.length() == 0
                hasMore = false;
      }
    }


    /**
     * Rate counter in prefs: 0 to 20 counts calls, and any negative value means the dialog is
     * never shown again.
     */
    int getRateCount() {
        return prefs.getInt("KEY_ASK_RATE", 0);
    }
    void saveRateCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_ASK_RATE", count);
        editor.commit();
    }

    /**
     * Below 20 the counter is raised and nothing is shown. For example, a stored 19 becomes 20
     * silently, and the next call shows the dialog. Accept stores -200, rate stores -100 and opens
     * the store, and decline resets to 0 so counting starts over.
     */
    void showRateDialog() {
        int c = getRateCount();
        if(AppUtils.debug)
            Log.i("***RATE", "STATE:"+c);

        if(c<0) return;

        if(c<20) {
            c++;
            saveRateCount(c);
            return;
        }

        rateDialogPending = false;

        MaterialAlertDialogBuilder builder;

        builder = new MaterialAlertDialogBuilder(this);

        builder.setTitle(R.string.title_app_alert);
        builder.setMessage(R.string.app_review_msg);
        builder
            .setPositiveButton(R.string.app_review_accpet, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    saveRateCount(-200);
                    dialog.dismiss();
                }
            });
        builder
            .setNegativeButton(R.string.app_review_decline, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    saveRateCount(0);
                    dialog.dismiss();
                }
            });
        builder
            .setNeutralButton(R.string.app_review_rate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    saveRateCount(-100);
                    AppUtils.rateApp(MainActivity.this);
                    dialog.dismiss();
                }
            });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
     }

     /**
      * Shown when the "new" tab is tapped with nothing new; confirming reloads "new" exactly as a
      * normal tab tap does.
      */
     void showNewPostsDialog() {
        MaterialAlertDialogBuilder  builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(getString(R.string.dlg_new_items_empty));
        builder
                .setPositiveButton(getString(R.string.dlg_new_items_reload), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        firstListPostId = 0;
                        pendingReload = false;
                        loadPosts("new", true);
                        updateNewCount(0);
                        dialog.dismiss();
                    }
                });
        builder
                .setNegativeButton(getString(R.string.dlg_new_items_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Set by showWorkInfo so a repeated "work_info" doesn't add a second message view; a reply
     * without the field clears it.
     */
    boolean workBannerShown = false;


    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        // Closes any open panel and puts the adapter in mode 1 before pausing.
        resetTransition();
        feedController.setMode(1);
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        super.onResume();

        // Re-arms back so the first press after returning steps forward again.
        backPressArmed = true;

        AppUtils.cancelNotifications(this);
        updateNewBadge();

        // With a list loaded, the shown post gets reaction 1 again and its page view is reset.
        if(postCount!=0) {
            sendReaction(currentPost, 1 );
            refreshCurrentPage();
        }

        updateNotifyAnimation();

        // Each resume polls the server, which may trigger a stale reload and load the banner.
        checkServerStatus();
    }


    /**
     * Routes an incoming intent and returns false only when it started loading a specific post. A
     * VIEW intent goes to handleAppLink, notification extras either set targetPostId or open the
     * info screen, and SEND intents store a shared image (2), video (4) or web link (7) for
     * checkLogin.
     */
    boolean handleIntent(Intent intent) {
       try {
          String action = intent.getAction();
          String type = intent.getType();
          if (AppUtils.debug)
              Log.i("***HANDLE INTENT", "ACT:" + action + "  TYPE:" + type);

           if (Intent.ACTION_VIEW.equals(action)) {
                 Uri uri = intent.getData();
                 if (uri != null) {
                     return !handleAppLink(uri.toString());
                 }
           }

           if (intent.hasExtra("TODO")) {
                AppUtils.cancelNotifications(this);
                int todo = intent.getIntExtra("TODO", 0);
                if (todo == AppUtils.TODO_SHOW_POST) {
                    targetPostId = AppUtils.getNotificationId(prefs);
                    Log.i("***NOTIFICATION CLICK", "PARAM:" + targetPostId);
                    // A notification intent relaunched from recents returns true, so onCreate runs
                    // its default load.
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                        Log.i("***HANDLE INTENT", "FORM HISTORY:");
                        return true;
                    }
                    if (targetPostId != 0) {
                        // Keeps the next status check from replacing the notified post's list with
                        // a stale-reload "new" list.
                        skipStartReload = true;
                        loadPosts(feedType, true);
                        return false;
                    }
                }
                if (todo == AppUtils.TODO_SHOW_INFO) {
                    // The info screen opens 800 ms later via the main handler and the default feed
                    // load still runs.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openLastInfo();
                        }
                    }, 800);
                    return true;
                }
            }

         if (Intent.ACTION_SEND.equals(action) && type != null) {
             int intentAction = 0;
             Uri uriData = null;
             if (type.startsWith("image/")) { // Handle single image being sent
                 Uri uri =  intent.getParcelableExtra(Intent.EXTRA_STREAM);
                 if (uri != null) {
                     uriData = uri;
                     intentAction = 2;
                 }
             }

             if (type.startsWith("video/")) { // Handle single video being sent
                 Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                 if (uri != null) {
                     uriData = uri;
                     intentAction = 4;
                 }
             }

             if ("text/plain".equals(type)) {
                 String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                 if(text!=null) {
                     text = text.trim();
                     if (AppUtils.debug)
                         Log.i("***START INTENT DATA", "TEXT:" + text);

                     // Shared text containing the app's link host is handled as an app link before
                     // the generic web-link case.
                     if (text.contains("app.example")) {
                         return !handleAppLink(text);
                     }
                     if(text.startsWith("https://") || text.startsWith("http://")) {
                         uriData = Uri.parse(text);
                         intentAction = 7;
                     }
                 }
             }

             // Only a recognised stream or web link sets up the pending action; any other type is
             // ignored.
             if(uriData!=null) {
                 if (AppUtils.debug)
                     Log.i("***INTENT URI", "TYPE:" + intentAction + "  URI:" + uriData);
                 pendingAction = intentAction;
                 incomingUri = uriData;
                 hasPendingIncoming = true;

                 checkLogin();
             }
         }
      } catch (Exception e){
         e.printStackTrace();
         AppUtils.reportPostError(this,e,"INTENT", 0);
      }
      return true;
   }


   /**
    * Compares the pager's new size with its old bounds and resets the current page only when width
    * or height really changed, not on a mere move.
    */
   @Override
   public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      int width = view.getWidth();
      int height = view.getHeight();

      boolean widthChanged = width != (oldRight - oldLeft);
      boolean heightChanged = height != (oldBottom - oldTop);

      if (widthChanged || heightChanged) {
          refreshCurrentPage();
      }
   }


    /**
     * Highlights the active feed tab and hides the retry view; only the new and approve tabs are
     * tinted.
     */
    void updateTabs() {
       tintTab(newTab, feedType.equalsIgnoreCase("new"));
       tintTab(approveTab, feedType.equalsIgnoreCase("approve"));

       contentView.setVisibility(View.GONE);
    }

    /**
     * Sets the count on the new tab's view tagged "3", hiding it at 0, and commits it to prefs so
     * the event receiver and later sessions read the same value.
     */
    private void updateNewCount(int count) {
       newCount = count;
       final TextView tv = (TextView) newTab.findViewWithTag("3");
       final String st = "" + count;
       tv.setText(st);
       tv.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
       if(AppUtils.debug)
           Log.i("***NEW NUM", "NUM:" + st);

       SharedPreferences.Editor se = prefs.edit();
       se.putInt(AppUtils.keyNewCount, count);
       se.commit();


       if(count==0)
           lastAdPage = 0;
    }


    String workInfo;


    /**
     * The play flag is ignored; every call starts the pulse.
     */
    @Override
    void animatePulse(View V, boolean play) {
        V.startAnimation( AnimationUtils.loadAnimation(this, R.anim.scale_pulse) );
    }

    /**
     * Routes an app link. Admin links open in the browser, tag and search links open a search, and
     * user links open a profile. Anything else is treated as a post link, and its last segment,
     * after the last '-' or '/', is decoded into a post id that is then loaded. Returns true when
     * it started that load.
     */
    boolean handleAppLink(String data) {
        Log.i("***HANDLE APP LINK", "DATA:" + data);

        // Admin, tag, search and user links all return false, so handleIntent reports them as not
        // having started a load.
        if(data.contains("app.example/admin/")) {
            AppUtils.openBrowser(this, data);
            return false;
        }
        if(data.contains("app.example/tag/") || data.contains("app.example/search/")) {
            String[] params = data.split("/");
            if (params.length > 0) {
                openSearch(params[params.length - 1]);
            }
            return false;
        }
        if(data.contains("app.example/user/")) {
            String[] params = data.split("/");
            if (params.length > 0) {
                String uid_S =params[params.length-1];
                try {
                    int uid = Integer.parseInt(uid_S);
                    AppUtils.openProfile(MainActivity.this, uid);
                } catch(Exception e) { e.printStackTrace(); }
            }
            return false;
        }

        // '-' is tried first and '/' only when the text has no '-'. For example, a link ending
        // "title-abc" yields "abc", and one ending "post/abc" with no dash also yields "abc".
        String[] params = data.split("-");
        if(params.length==1)
            params = data.split("/");

       if (params.length > 0) {
            try {
                String param_S = params[params.length-1];
                if(param_S.contains("?")) {
                    // The pattern splits at '?' with an optional '/' before it, so "abc/?x=1"
                    // keeps "abc".
                    String[] params2 = param_S.split("/?\\?");
                    param_S = params2[0];
                }
                Log.i("***HANDLE APP LINK", "PARAM:"+param_S);
                // Any decode or parse failure is caught and returns false, leaving targetPostId as
                // it was.
                String param = dorvaria.Base64Decoder.decodeDigits(param_S);
                targetPostId = Integer.parseInt(param);
                Log.i("***APP LINK OPEN", "LINK:" + data+" ID:" + targetPostId);
                loadPosts(feedType, true);
                return true;
            } catch (Exception e) { e.printStackTrace();    }
        }
        return false;
    }

    /**
     * Each tab passed in must contain an ImageView tagged "1" and a TextView tagged "2"; both get
     * the active or normal color.
     */
    void tintTab(View tab, boolean active) {
        Resources res = getResources();
        ImageView imageView = (ImageView) tab.findViewWithTag("1");
        TextView textView = (TextView) tab.findViewWithTag("2");
        if (active) {
            imageView.setColorFilter(res.getColor(com.calnovia.gigiprikol.R.color.tabTextActive));
            textView.setTextColor(res.getColor(com.calnovia.gigiprikol.R.color.tabTextActive));
        } else {
            imageView.setColorFilter(res.getColor(com.calnovia.gigiprikol.R.color.colorText));
            textView.setTextColor(res.getColor(com.calnovia.gigiprikol.R.color.colorText));
        }
    }

    void openLastInfo() {
        startActivity(new Intent(this, LastInfoActivity.class));
        overridePendingTransition(R.anim.no_anim, 0);
     }

    /**
     * Opens the profile screen with UID 0.
     */
    void openProfile() {
        Intent i = new Intent(MainActivity.this, ProfileActivity.class);
        i.putExtra("UID", 0);
        startActivity(i);
    }

    /**
     * Passes the current ad flags from the last status check along with the search text.
     */
    void openSearch(String query) {
        Intent i = new Intent(MainActivity.this, SearchActivity.class);
        i.putExtra("ADS", hasAds);
        i.putExtra("FADS", inForeground);
        i.putExtra("TEXT", query);
        startActivity(i);
    }



    /**
     * Also reports the state to MyApplication.setActive, keeping it in step with the overlay's
     * visibility.
     */
    void setAddButtonVisible(boolean visible) {
        MyApplication.setActive(this, visible);
        overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Pager pages carry the tag "page_" plus their index; if the current page isn't built yet,
     * nothing happens.
     */
    void refreshCurrentPage() {
        View page = pager.findViewWithTag("page_"+pager.getCurrentItem());
        if(page!=null)
            feedController.resetItemView(page);
    }

    /**
     * Committed synchronously, so reloadIfStale reads the new value even right after a load or
     * stop.
     */
    void saveTimestamp() {
       SharedPreferences.Editor se = prefs.edit();
       se.putLong(AppUtils.keyListTime, System.currentTimeMillis());
       se.commit();
    }
    /**
     * postCount must be updated before notifyDataSetChanged, since the adapter reads the page
     * count during that call.
     */
    void setPageCount(int count) {
        postCount = count;
        feedController.notifyDataSetChanged();
    }

    /**
     * Does nothing outside debug builds. The offscreen limit follows the requested state even when
     * fastBarEnabled then hides the bar.
     */
    @Override
    void onFastBarChanged(boolean show) {
        if(!AppUtils.debug) return;

        pager.setOffscreenPageLimit(show?2:1);
        show = show && fastBarEnabled;
        moreButtonSpacer.setVisibility(show ? View.GONE : View.VISIBLE);
        actionBar.setVisibility(show ? View.VISIBLE:View.GONE);
        panel.setVisibility(show ? View.VISIBLE:View.GONE);
        guestView.setVisibility(show ? View.VISIBLE:View.GONE);
        adView.setVisibility(show && !AppUtils.useHuaweiStore ? View.VISIBLE:View.GONE);

    }
    
    /**
     * The unread badge shows only when both message settings are 1. Counts above 99 read "99+". A
     * count of 0 uses INVISIBLE, keeping the badge's space, while disabled settings use GONE.
     */
    void updateNewBadge() {
        int messages_allowd =  prefs.getInt(AppUtils.keySetAllowMessages, 1);
        int unread_allowed =  prefs.getInt(AppUtils.keySetShowUnread, 1);
        if(unread_allowed==1 && messages_allowd==1) {
            newCountBadge.setVisibility(View.VISIBLE);
            int unread = prefs.getInt(AppUtils.keyUnreadMessageCount, 0);
            if (unread > 99) newCountBadge.setText("99+");
            else newCountBadge.setText("" + unread);
            newCountBadge.setVisibility(unread == 0 ? View.INVISIBLE : View.VISIBLE);
        }
        else newCountBadge.setVisibility(View.GONE);
    }

    /**
     * The outline pulses while there are stored events or an app update report; otherwise its
     * animation is cleared and it is hidden.
     */
    void updateNotifyAnimation() {
        try {
            int count = prefs.getInt(AppUtils.keyEventsCount, 0);
            boolean is_app_update =
                    prefs.getBoolean(AppUtils.keyEventsReport, false);
            View v = findViewById(R.id.view_animated_outline);
            if (count > 0 || is_app_update) {
                v.setVisibility(View.VISIBLE);
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_pulse2));
            } else {
                v.clearAnimation();
                v.setVisibility(View.GONE);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

// *********SHOW EVENTS WINDOW CODE

    void playSplashAnimation(String url) {

        if (splashAnimation != null) {
            try {
                splashAnimation.clearAnimation();
                splashAnimation.removeAllAnimatorListeners();
                splashAnimation.removeAllLottieOnCompositionLoadedListener();
                splashAnimation.setVisibility(View.VISIBLE);

                if (url.startsWith("http")) {
                    RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.splash_layout);
                    og.a_2.a(splashLayout, url);

                    splashAnimation.setAnimationFromUrl(url);
                    splashAnimation.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                }

                splashAnimation.setRepeatCount(0);

                splashAnimation.addLottieOnCompositionLoadedListener((LottieComposition composition) -> {
                    onAnimationReady(composition);
                });

                splashAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (splashAnimation != null)
                            splashAnimation.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onAnimationReady(LottieComposition ready) {
        splashAnimation.playAnimation();
    }

    /**
     * Replaces the banner with a centred text view holding workInfo, shown once until a reply
     * without "work_info" clears workBannerShown.
     */
    void showWorkInfo() {
        if(workBannerShown) return;
        workBannerShown = true;

        removeBanner();

        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.colorText));
        tv.setBackgroundColor(getResources().getColor(R.color.colorTagsPanel));
        tv.setText(workInfo);
        tv.setTextSize(16.0f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(15,15,15,15);

        adContainer.addView(tv, params);


    }

    /**
     * Null whenever no banner exists; loadBannerAd builds one only in that case, and removeBanner
     * resets it.
     */
    private BannerAdView bannerAd = null;


    /**
     * On success, refreshes the options menu when a privacy options entry is required; a form
     * error leaves the menu unchanged.
     */
    private void onConsentUpdated(FormError formError) {
        if (formError != null) return;
        if ( ConsentManager.getInstance(this).isPrivacyOptionsRequired()) {
            invalidateOptionsMenu();
        }
    }

    /**
     * canRequestAds is read right after the consent request starts, so the ads SDK gets whatever
     * consent state is already known at that moment.
     */
    void initAds2() {
        ConsentManager.getInstance(this).requestConsentInfo(this, formError -> onConsentUpdated(formError));

        boolean trust = ConsentManager.getInstance(this).canRequestAds();
        MobileAds.setUserConsent(trust);

        Log.i("***ADS", "CONSENT:"+trust);
    }


    /**
     * Uses the container's width, or the screen width before layout, converted to dp; for example,
     * 1080 px at density 2.75 gives 392.7, rounded to 393 dp.
     */
    private BannerAdSize buildBannerSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = adContainer.getWidth();
        if(width==0)
            width = dm.widthPixels;
        int adWidth = Math.round(width / dm.density);

        return BannerAdSize.stickySize(this, adWidth);
    }

    /**
     * Builds the banner only once, clearing the container first, then starts the load loop and
     * sets pendingLoad.
     */
    void loadBannerAd() {
        if(bannerAd !=null) return;

        adContainer.removeAllViews();
        bannerAd = new BannerAdView(this);
        if(AppUtils.useHuaweiStore)
            bannerAd.setAdUnitId(AppUtils.getAdUnitId("banner"));
        else
            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        bannerAd.setAdSize( buildBannerSize() );

        bannerAd.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {

                if(AppUtils.debug)
                    Log.i("***ADS", "ERROR LOADED YANDEX:"+adRequestError);
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onLeftApplication() {
            }

            @Override
            public void onReturnedToApplication() {
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                AppUtils.sendAdImpression(MainActivity.this, impressionData );
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adContainer.addView(bannerAd, params);

        requestBannerAd();

        pendingLoad = true;
    }

    /**
     * Each call loads an ad and schedules the next call 20 seconds later on the banner view; if
     * loadAd throws, the reschedule is skipped and the loop ends.
     */
    void requestBannerAd() {
        try {
            if(AppUtils.debug)
                Log.i("***ADS", "LOAD YANDEX");

            bannerAd.loadAd(new AdRequest.Builder().build());
            bannerAd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestBannerAd();
                }
            }, 20000);
        } catch(Exception e) {
            if (AppUtils.debug) e.printStackTrace();
        }
    }

    /**
     * Destroys the banner and clears pendingLoad, and empties the container in any case, including
     * a shown work message.
     */
    void removeBanner() {
        try {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
                pendingLoad = false;
            }
            adContainer.removeAllViews();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

}
