/*
 * Shows a swipeable pager of posts held in a JSON array, which is either passed in through the
 * launching intent or fetched page by page from the server, and lets the user react to, comment
 * on, share, download or open a menu for the current post. onCreate wires the views and reads the
 * extras. appendPosts merges each server batch into posts, drops duplicates and counts them in
 * unusedIndex, and fetchPosts uses that state to build the next request's offset and date. Swipes
 * reach selectPost through the pager listener, and settling near the end of the list fetches the
 * next page. onPostPositionChanged reattaches the adapter and sends reaction code 1 for the post
 * at the new index.
 */
package com.calnovia.gigiprikol;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import content.ContentTrimmer;

public class ImagesActivity extends AppActivity implements View.OnLayoutChangeListener, View.OnTouchListener
{

    /**
     * Fed by onTouch. Its listener turns a double tap anywhere on the touched view into the same
     * reaction as the like button.
     */
    GestureDetector gestureDetector;

    /**
     * Index to open at, from the POS extra. appendPosts may remap it to the merged list, and
     * fetchPosts moves it into unusedIndex and zeroes it.
     */
    int startPosition=0;
    /**
     * Post to open, from the POSTID extra. When nonzero, its index found by findPostIndex wins
     * over startPosition on both the JSON and reload paths.
     */
    int postId=0;
    /**
     * From the LASTDATE extra. It is sent as the dt parameter only while no held post supplies a
     * nonzero post_date.
     */
    int lastDate =0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);

        analytics = FirebaseAnalytics.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        gestureDetector = new GestureDetector(this, new DoubleTapListener());

        progressBar=findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        loadingLayout=findViewById(R.id.top_rel_layout);

        tagsList = findViewById(R.id.tags_view);
        tagsPanel = new TagsAdapter(tagsList, RecyclerView.HORIZONTAL);
        tagsPanel.setOnLoadList(this);

        likeContainer=findViewById(R.id.actionLike);
        likeIcon=findViewById(R.id.like);
        likesText=findViewById(R.id.likes);
        likeContainer.setClickable(true);
        // Like and double tap both send reaction code 2 for the current post. The dislike handler
        // below sends code 4.
        likeContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Log.i("dd","LIKE BTN");
                sendReaction(currentPost, 2);
            }

        });

        actionBar=findViewById(R.id.actionDislike);
        dislikeIcon=findViewById(R.id.dislike);
        dislikesText=findViewById(R.id.dislikes);
        actionBar.setClickable(true);
        actionBar.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Log.i("dd","disLIKE BTN");
                sendReaction(currentPost, 4);
            }

        });

        panel=findViewById(R.id.actionComments);
        commentsText=findViewById(R.id.comments);
        panel.setClickable(true);
        panel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a motion layout the comments open inside this screen as a transition.
                // Without one, a separate comments screen is opened for currentPostId.
                if(motionLayout!=null)
                    motionLayout.transitionToState(R.id.comments_layout, animDuration);
                else
                    AppUtils.openComments(ImagesActivity.this, currentPostId, 0);
            }
        });

        pager=findViewById(R.id.view_pager);
        pager.setOffscreenPageLimit(1);

        feedController=new ImagePagerAdapter(this);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // Fading is skipped while a selection is being handled. position is the left page
                // of the pair being scrolled. If it equals currentIndex the user is moving forward
                // and the offset grows from 0 to 1. Otherwise they are moving back, so 1 - offset
                // is used. For example, with currentIndex 4, dragging back to 3 at 30% gives
                // position 3 and offset 0.7, which fades by 0.3.
                if(!pageSelecting)
                {
                    if(position==currentIndex)
                    {
                        // Zero pixels means the pager rests exactly on a page, so there is nothing
                        // to fade.
                        if(positionOffsetPixels==0) return;
                        fadeOnScroll(positionOffset);
                    }
                    else
                    {
                        if(positionOffsetPixels==0) return;
                        fadeOnScroll((float)1.0-positionOffset);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // pageSelecting is set while a page change is being handled and cleared when scrolling
                // goes idle. While it is set, onPageScrolled does no fading.
                pageSelecting=true;
                selectPost(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                if(state==ViewPager.SCROLL_STATE_DRAGGING)
                {
                    hideAnimation();
                }

                // The adapter receives every raw scroll state: 0 idle, 1 dragging, 2 settling.
                feedController.setMode(state);

                if(state==ViewPager.SCROLL_STATE_IDLE)
                {
                    // Near the end of the list, another page is loaded. With 20 posts and
                    // scrollThreshold 3, for example, the fetch starts once currentIndex reaches
                    // 17. It needs hasMore, the flag cleared when the server returns nothing or a
                    // fixed JSON list was passed in.
                    heldCount = posts.length();
                    shownIndex = currentIndex;
                    if(!listLoading && heldCount<=shownIndex+ scrollThreshold && hasMore)
                        fetchPosts(feedType, false);
                    pageSelecting=false;
                }
            }
        });

        pager.addOnLayoutChangeListener(this);

        setupMotionLayout();

        ImageButton btn = findViewById(R.id.share);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both share controls call showAdThenShare and differ only in the first argument,
                // 0 here and 1 for the ad layout.
                showAdThenShare(0, inForeground);
            }
        });

        adView = findViewById(R.id.share_ad_layout);
        adView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAdThenShare(1, inForeground);
            }
        });

        guestView=findViewById(R.id.download);
        guestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                downloadPost(true);
            }
        });

        menuAnchor=findViewById(R.id.pin_view);
        menuAnchor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showMainMenu(pager, 1);
            }
        });

        contentView=findViewById(R.id.error_view);
        contentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the error view retries the feed as a full reload.
                fetchPosts(feedType, true);
            }
        });

        commentsText.setTextColor(getResources().getColor(R.color.colorPrimary));

        String title = "";

        // Any exception while reading extras is only printed, so the rest of onCreate still runs
        // with whatever state was set before it.
        try
        {
            Intent i = getIntent();
            if (i != null)
            {
                Bundle b = i.getExtras();
                if (b != null)
                {
                    if (b.containsKey("ADS"))
                    {
                        hasAds = b.getBoolean("ADS");
                    }

                    if (b.containsKey("TITLE"))
                        title = b.getString("TITLE");

                    // A LINK extra is only logged. When it is present, POS, LASTDATE, POSTID, JSON
                    // and URL are all ignored.
                    if (b.containsKey("LINK"))
                    {
                        String data = b.getString("LINK");
                        Log.i("***IMAGES ACT","LINK:"+data);
                    }
                    else
                    {
                        if(b.containsKey("POS"))
                            startPosition=b.getInt("POS");

                        if(b.containsKey("LASTDATE"))
                            lastDate= b.getInt("LASTDATE");

                        if(b.containsKey("POSTID"))
                            postId=b.getInt("POSTID");

                        // A JSON list passed in turns off paging (hasMore false). It can be turned
                        // back on only when a URL extra is also given, which comes after this
                        // block.
                        if (b.containsKey("JSON"))
                        {
                            hasMore = false;
                            contentView.setVisibility(View.GONE);
                            appendPosts(b.getString("JSON"));
                            if(postId!=0)
                            {
                                startPosition = findPostIndex(postId);
                                if(AppUtils.debug)
                                    Log.i("***IMAGE ACTIVITY","PID:"+postId+" POS:"+startPosition);
                            }

                            // Attaches the adapter to the passed list and selects startPosition,
                            // or the POSTID match.
                            onPostPositionChanged(startPosition);

                            if(posts==null)
                                finish();

                            if(posts.length()==0)
                                finish();
                        }
                        if (b.containsKey("URL"))
                        {
                            hasMore = true;
                            feedType = b.getString("URL");
                            // With both JSON and URL given, a fetch happens only if the JSON list
                            // turned out empty.
                            if (posts == null || posts.length() == 0)
                                fetchPosts(feedType, true);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        likesText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadLikers(0);
            }
        });
        dislikesText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadLikers(1);
            }
        });

        // Runs whether or not extras were read, with title left as an empty string when TITLE is
        // absent.
        updateInterface();
        if(AppUtils.debug)
            Log.i("***IMAGES ACTIVITY","ADS:"+hasAds+" FADS:"+inForeground);
    }

    @Override
    public void showToast(String msg)
    {
        AppUtils.showSnackbar(loadingLayout, msg);
    }

    /**
     * Parses one server response and appends its new entries to posts, which must already exist. A
     * response that is not a JSON array, or an entry without post_id, throws JSONException, and
     * entries appended before that point remain.
     */
    void appendPosts(String responseString) throws JSONException
    {
        JSONArray batch = new JSONArray(responseString);
        // An empty batch marks the feed as exhausted (hasMore false). After that, the idle-scroll
        // check in onCreate stops requesting more pages until a reload sets hasMore again.
        if (batch.length() == 0)
        {
            hasMore = false;
            return;
        }

        if (AppUtils.debug)
        {
            if (batch.length() > 0)
                Log.i("***IMAGES LIST ", "RES:" + batch.getJSONObject(0));
        }

        int actID = 0;

        // skip entries that are already in the list (same act, same post or same content tail)
        nextobj:
        for(int i=0;i<batch.length();i++)
        {
            JSONObject entry =batch.getJSONObject(i);
            int postID=entry.getInt("post_id");

            // Entries with post_id 0 are never shown but still counted, so the next request's
            // offset moves past them on the server.
            if(postID==0)
            {
                unusedIndex++;
                continue;
            }

            // actID is reset for each entry, so an entry without act_id is compared as 0.
            actID=0;
            if(entry.has("act_id"))
                actID=entry.getInt("act_id");

            // Each held entry is checked in only one way. If it has act_id, only act_ids are
            // compared, so a matching post_id is not checked. Without act_id, post_ids are
            // compared, and if those differ the content is. For example, held content trimming to
            // "abc" rejects a new entry whose content ends in "xyzabc". For a batch of 20 with 2
            // duplicates, posts grows by 18 and unusedIndex by 2.
            for(int j=0;j<posts.length();j++)
            {
                JSONObject held=posts.getJSONObject(j);
                if(held.has("act_id"))
                {
                    if(actID==held.getInt("act_id"))
                    {
                        unusedIndex++;
                        continue nextobj;
                    }
                }
                else if(postID==held.getInt("post_id"))
                {
                    unusedIndex++;
                    continue nextobj;
                }
                else
                {
                    String postContent = held.getString("post_content");
                    String trimmedContent= ContentTrimmer.trim(postContent);
                    String newContent = entry.getString("post_content");

                    if (!trimmedContent.isEmpty() && newContent.endsWith(trimmedContent))
                    {
                        unusedIndex++;
                        continue nextobj;
                    }
                }
            }
            posts.put(entry);
        }

        // startPosition is an index into the server batch. It is remapped to the index of the
        // same post_id in the merged posts array, because duplicates skipped above shift the
        // positions. If the index is past the batch, the last entry is used. For example,
        // startPosition 5 with a 3-item batch takes batch[2].
        if(postId==0 && startPosition!=0)
        {
            JSONObject startPost = null;
            if(startPosition<batch.length())
                startPost = batch.getJSONObject(startPosition);
            else
                startPost = batch.getJSONObject(batch.length()-1);

            for (int k = 0; k < posts.length(); k++)
            {
                JSONObject held = posts.getJSONObject(k);
                if(startPost.getInt("post_id")==held.getInt("post_id"))
                {
                    startPosition = k;
                    break;
                }
            }
        }
    }

    /**
     * Resets the view of the visible page, found by its tag, for example "page_3" for item 3. If
     * no view with that tag is attached, nothing happens.
     */
    void refreshCurrentPage()
    {
        View v = pager.findViewWithTag("page_" + pager.getCurrentItem());
        if(v!=null)
            feedController.resetItemView(v);
    }

    /**
     * Stores the count in postCount, which onResume also checks, then tells the adapter to rebuild
     * its pages.
     */
    void setItemCount(int newCnt)
    {
        postCount = newCnt;
        feedController.notifyDataSetChanged();
    }

    @Override
    void animatePulse(View v, boolean loop)
    {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_pulse);
        v.startAnimation(anim);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Compares the new size with the old one, so only a real resize such as a rotation resets
        // the page, not a mere move.
        if (v.getWidth() != oldRight - oldLeft || v.getHeight() != oldBottom - oldTop)
            refreshCurrentPage();
    }

    /**
     * Called both when a list is first shown and after a reload. Setting the adapter again
     * rebuilds every page before jumping to newPos.
     */
    @Override
    public void onPostPositionChanged(int newPos)
    {
        currentIndex = newPos;
        setItemCount(posts.length());
        pager.setAdapter(feedController);
        pager.setCurrentItem(currentIndex);

        // 1 is the value of ViewPager.SCROLL_STATE_DRAGGING, the same mode the scroll listener
        // passes while the user drags.
        if(currentIndex!=0)
            feedController.setMode(1);

        // An index past the end, for example after an empty response, only shows the no-content
        // message and leaves currentPost unchanged.
        if (posts.length() > currentIndex)
        {
            try
            {
                currentPost = posts.getJSONObject(currentIndex);
                currentPostId = currentPost.getInt("post_id");
                sendReaction(currentPost, 1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            showToast(getString(R.string.err_no_content));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The postCount guard stops a reaction from being sent before any content has been
        // counted, for example while the first fetch is still running.
        if (postCount != 0) {
            sendReaction(currentPost, 1);
            refreshCurrentPage();
        }
    }

    @Override
    public void onPause() {
        // Puts the adapter in the dragging mode before the activity leaves the foreground.
        feedController.setMode(1);
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        // The first back press only leaves fullscreen. A later one releases the player before the
        // activity closes.
        if (feedController.fullscreen)
            feedController.exitFullscreen();
        else {
            feedController.releasePlayer();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests one page of feed _feed. While listLoading is set, further calls are ignored, and
     * reload clears paging state and detaches the adapter first.
     */
    void fetchPosts(String _feed, boolean reload)
    {
        if (listLoading)
            return;

        setLoading(true);

        if (posts == null)
            posts = new JSONArray();

        int posLastDate =0;

        if (reload)
        {
            hasMore = true;
            unusedIndex=0;
            tagsPanel.setData(null, false);
            contentView.setVisibility(View.GONE);
            feedType = _feed;
            currentIndex = 0;
            pager.setAdapter(null);
        }

        int filter= AppUtils.getContentTypeMask(prefs);

        // Adds the content filter mask unless the feed path already carries one. For feed "top"
        // and mask 5 this gives baseUrl/top?filter=5, then &cnt, &offset and &dt are appended.
        String url = AppUtils.baseUrl + "/" + _feed;
        if(!url.contains("filter="))
        {
            if(url.contains("?"))
                url+="&filter="+filter;
            else
                url+="?filter="+filter;
        }

        url+="&cnt="+pageSize;
        // The start index is consumed here. It becomes the number of server entries to skip and is
        // zeroed, so only the first request starts there.
        if(startPosition!=0)
        {
            unusedIndex=startPosition;
            startPosition=0;
        }

        if(posts.length()>0)
        {
            try{
                posLastDate = posts.getJSONObject(posts.length()-1).getInt("post_date");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(posLastDate ==0)
            posLastDate =lastDate;

        // The offset counts both held and skipped entries. With 20 posts held and 3 skipped,
        // offset is 23, and dt is the post_date of the last held post.
        url+="&offset="+(posts.length()+unusedIndex) +"&dt="+posLastDate;

        if(AppUtils.debug)
            Log.i("***LOAD LIST", "MISSED:" + unusedIndex+"URL:" + url);

        Ion
                .with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        setLoading(false);
                        if(result!=null)
                        {
                            try
                            {
                                // On success a reload selects the POSTID match, or index 0, while
                                // paging only grows the item count, keeping the current page.
                                appendPosts(result);

                                if(reload)
                                {
                                    int pos = 0;
                                    if(postId!=0)
                                        pos = findPostIndex(postId);
                                    onPostPositionChanged(pos);
                                }
                                else
                                {
                                    setItemCount(posts.length());
                                }
                                contentView.setVisibility(View.GONE);
                                return;
                            }
                            catch (Exception ex)
                            {
                                if(AppUtils.debug)
                                    ex.printStackTrace();
                            }
                        }
                        // A failure, either no result or a bad response, shows the error view only
                        // on reload. A failed page fetch stays silent, hasMore is unchanged, and
                        // the next idle scroll near the end tries again.
                        if (reload)
                        {
                            contentView.setVisibility(View.VISIBLE);
                            if (e != null)
                            {
                                if(AppUtils.debug)
                                    e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        //our implementation custom gesture (double tap)
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            sendReaction(currentPost, 2);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return true;
        }

        /**
         * Returning true from onDown keeps the detector receiving the rest of the gesture, which
         * it needs to recognise the second tap.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }
    }

    /**
     * Returns whether the detector consumed the event. Because onDown always returns true, every
     * touch on a view using this listener is consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
