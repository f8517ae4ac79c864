/*
 * Shows a feed of short posts in a RecyclerView that pages one item at a time, horizontally by
 * default. loadPosts fetches a page of JSON from the server, appendPosts drops duplicates and
 * inserts the rest, and the scroll listener tracks which item is mostly on screen, tells the
 * adapter, and asks for the next page when the last loaded item is reached. posts, postCount,
 * unusedIndex, currentIndex and currentPost are shared by these paths. A reload always ends in
 * onPostPositionChanged(0), which rebinds the list from the start. An optional timed nudge scrolls
 * the list until the user drags it.
 */
package com.calnovia.gigiprikol.shorts;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;

import com.calnovia.gigiprikol.AppActivity;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.R;

import content.ContentTrimmer;

import java.util.Objects;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortsActivity extends AppActivity
{
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ShortsAdapter adapter;

    /**
     * postCount is the paging threshold used in onScrolled, so it is updated only after posts
     * change.
     */
    void setPostCount(int cnt)
    {
        postCount=cnt;
    }

    /**
     * Called when a reload finishes. It records the post count, clears the loading flag and sets
     * the adapter again so every item rebinds before the list scrolls to newPos.
     */
    @Override
    public void onPostPositionChanged(int newPos)
    {
        setPostCount(posts.length());
        setLoading(false);
        recyclerView.setAdapter(adapter);
        if(AppUtils.debug)
            Log.i("***MAKE PAGES","STARTPOS:"+newPos+"  CURRENT_PAGE:"+currentIndex);
        currentIndex = newPos;
        layoutManager.scrollToPosition(newPos);
        currentPost = null;
        // If newPos is past the end of posts, getJSONObject throws, currentPost stays null and the
        // exception is only printed.
        try {
            this.currentPost = posts.getJSONObject(currentIndex);
            currentPostId = currentPost.getInt("post_id");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        adapter.flagPlayOnBind();
    }


    /**
     * Parses one server page and appends each post that is not a duplicate, notifying the adapter
     * per insert. An empty page means the feed is exhausted, so hasMore is cleared and nothing
     * else changes.
     */
    void appendPosts(@NonNull String str) throws JSONException {
        JSONArray res = new JSONArray(str);
        if(res.length()==0)
        {
            this.hasMore = false;
            return;
        }
        // Only the last 100 stored posts are checked for duplicates. With 250 posts, p is 150 and
        // indices 150 to 249 are compared. The clamp to 0 covers lists shorter than 100.
        int p = posts.length()-100;
        if(p<0) p = 0;
        if(AppUtils.debug && res.length()>0)
            Log.i("***MAIN LIST ", "START POS:"+p+" RES:"+res.getJSONObject(0));
        for(int i=0;i<res.length();i++)
        {
            JSONObject pst = res.getJSONObject(i);
            int pid = pst.getInt("post_id");
            boolean f_dup = false;
            // A post_id of 0 is skipped like a duplicate.
            if(pid == 0)
            {
                f_dup = true;
                // unusedIndex counts every skipped post, so the next request's offset
                // (posts.length() plus unusedIndex) steps past them on the server.
                unusedIndex++;
            }
            else
            {
                // a post counts as a duplicate when a recent one has the same id or its content ends with that one's trimmed content
                for(int j=p;j<posts.length();j++)
                {
                    JSONObject xop = posts.getJSONObject(j);
                    if(pid == xop.getInt("post_id"))
                    {
                        f_dup = true;
                        unusedIndex++;
                        break;
                    }
                    // A post missing post_id or post_content throws JSONException, which ends the
                    // loop and leaves the earlier posts of the page appended.
                    String xtxt = ContentTrimmer.trim(xop.getString("post_content"));
                    if(!pst.getString("post_content").endsWith(xtxt)) continue;
                    f_dup = true;
                    unusedIndex++;
                    break;
                }
            }
            if(f_dup) continue;
            posts.put(pst);
            adapter.notifyItemInserted(posts.length()-1);
        }
    }

    @Override
    public void setLoading(boolean val)
    {
        // loadPosts returns early while listLoading is set, so this must be cleared before another
        // request can start.
        listLoading = val;
        swipeRefresh.setRefreshing(val);
    }

    /**
     * autoScrolling stays true until a drag or a disabled preference stops it. vertical picks the
     * axis for the layout, the auto scroll and the visibility checks.
     */
    boolean autoScrolling = true;
    boolean vertical = false;
    final int scrollDelayMs = 2000;
    Handler handler = new Handler();


    /**
     * Nudges the list 150 pixels along its axis and reschedules itself every 2000 ms while
     * autoScrolling is true. If the swipe animation preference is off, it stops at once by
     * clearing autoScrolling. The check inside the Runnable ends the loop on the next tick after a
     * drag.
     */
    void autoScroll()
    {
        boolean scrollAnim = AppUtils.getBooleanPref(prefs, AppUtils.keySetSwipeAnim2);
        if(scrollAnim){
            if(autoScrolling) {
                recyclerView.smoothScrollBy(vertical ? 0 : 150, vertical ? 150 : 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(autoScrolling) autoScroll();
                    }
                }, scrollDelayMs);
            }
        }
        else
            autoScrolling = false;
    }

    ImageView prevArrow,nextArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shorts);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView)findViewById(R.id.titleView)).setText(R.string.menuShorts);
        View bt = findViewById(R.id.btnMenu);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        prevArrow = findViewById(R.id.navPrev);
        nextArrow = findViewById(R.id.navNext);

        contentView = findViewById(R.id.contentView);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The content view is shown when a reload fails, so tapping it retries with a full
                // reload.
                loadPosts(feedType, true);
            }
        });

        overlay = findViewById(R.id.pendingOverlay);
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasPendingIncoming = false;
                checkLogin();
            }
        });

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setEnabled(true);
        // The pull must travel 300 pixels before a refresh fires, and the refresh reloads the
        // current feed from the start.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(){
                loadPosts(feedType, true);
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        menuAnchor = bt;

        // Snaps the list so a single item settles in view after each fling.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);

        adapter = new ShortsAdapter(this);

        // Lays out 800 extra pixels before and after the visible area, so neighbouring items are
        // bound before they scroll in.
        layoutManager = new PreCachingLayoutManager(this,800);
        layoutManager.setOrientation(vertical?LinearLayoutManager.VERTICAL:LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            int visibleIndex;
            int firstIndex;
            int lastIndex;
            boolean scrollSettling = false;


            // Picks the item that counts as on screen for a scroll of dx. A forward scroll (dx >
            // 0) prefers the last fully visible item, and any other scroll prefers the first. If
            // no item is fully visible, it compares how much of the first and last partly visible
            // items shows. With 30 and 70 percent it returns lastIndex, and a tie also goes to
            // lastIndex.
            int findCenteredPosition(int dx)
            {
                if(dx>0)
                    this.visibleIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                else
                    this.visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

                if (this.visibleIndex != RecyclerView.NO_POSITION) {
                    return(this.visibleIndex);
                }

                firstIndex = layoutManager.findFirstVisibleItemPosition();
                lastIndex = layoutManager.findLastVisibleItemPosition();
                // Nothing is laid out, as with an empty list.
                if (firstIndex == RecyclerView.NO_POSITION || lastIndex == RecyclerView.NO_POSITION)
                    return RecyclerView.NO_POSITION;

                View first = layoutManager.findViewByPosition(firstIndex);
                Objects.requireNonNull(first);
                int firstPercent = visiblePercent(first);

                View last = layoutManager.findViewByPosition(lastIndex);
                Objects.requireNonNull(last);
                int lastPercent = visiblePercent(last);

                if (firstPercent > lastPercent)
                    return (firstIndex);
                else
                    return (lastIndex);
            }

            // Returns how much of a view shows along the scroll axis as a truncated whole percent.
            // A view 1080 pixels wide with 540 visible gives 50, and a view with no visible part
            // gives 0.
            int visiblePercent(@NonNull View rv)
            {
                Rect rect = new Rect();
                boolean visible = rv.getLocalVisibleRect(rect);
                float percent = vertical ? (float)rect.height()/rv.getMeasuredHeight() * 100 : (float)rect.width()/rv.getMeasuredWidth() * 100 ;
                int val = (int)percent;
                return(visible ? val : 0);
            }


            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // The first drag during auto scroll stops it and saves false to the preference, so
                // autoScroll also stays off on later starts.
                if(autoScrolling)
                {
                    if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    {
                        autoScrolling = false;
                        AppUtils.setBooleanPref(prefs, AppUtils.keySetSwipeAnim2, autoScrolling);
                    }
                }

                // currentIndex is updated only when an idle state follows a settling state, and it
                // uses the visiblePosition that onScrolled keeps current.
                if(newState == RecyclerView.SCROLL_STATE_SETTLING)
                    scrollSettling = true;

                if(newState == RecyclerView.SCROLL_STATE_IDLE && scrollSettling)
                {
                    scrollSettling = false;
                    if(AppUtils.debug)
                        Log.i("*****NEED SEt POS","POS:"+visiblePosition);
                    currentIndex = visiblePosition;
                    currentPost = null;
                    try {
                        currentPost = posts.getJSONObject(currentIndex);
                        currentPostId = currentPost.getInt("post_id");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Passes the delta on the active axis so findCenteredPosition knows the scroll
                // direction.
                int pos = findCenteredPosition(vertical ? dy : dx);
                // The adapter is told only when the chosen position changes, not on every scroll
                // frame.
                if(visiblePosition!=pos)
                {
                    visiblePosition = pos;
                    long t_start = System.currentTimeMillis();
                    adapter.setItemState(0, visiblePosition);
                    if(AppUtils.debug)
                        Log.i("******TIME","DT:"+(System.currentTimeMillis() - t_start) + " POS:" + pos);
                }
                // Asks for the next page once the last loaded item is reached, so with postCount
                // 20 this happens at position 19. loadPosts returns at once while a request is
                // running, so repeated scroll events do not stack requests.
                if(hasMore && visiblePosition >= postCount-1)
                    loadPosts(feedType, false);
            }
        });

        loadPosts("shorts", true);
        autoScroll();
    }


    @Override
    protected void onPause() {
        // State 1 with position -1 is sent before super.onPause. onResume sends state 0 with the
        // adapter's primaryPosition.
        adapter.setItemState(1, -1);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.setItemState(0, adapter.primaryPosition);
    }

    @Override
    protected void onDestroy() {
        // Drops pending autoScroll runnables so the loop stops once the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Requests one page of posts for feed. With reload true, it first clears the list, the skip
     * count and the position, and cancels Ion requests tied to this activity. Without reload, it
     * fetches the page after the posts already held. While another request is in flight it
     * returns, though feedType is still updated.
     */
    void loadPosts(String feed, final boolean reload)
    {
        this.feedType = feed;
        if(listLoading) return;

        setLoading(true);

        // The adapter's state and primary item are reset before every request, whether it is a
        // reload or a next page.
        adapter.setItemState(1, -1);
        adapter.primaryPosition = -1;
        adapter.primaryId=0;

        if(posts == null)
            posts = new JSONArray();

        if(reload)
        {
            hasMore = true;
            unusedIndex = 0;
            posts = new JSONArray();
            Ion.getDefault(this).cancelAll(this);
            this.feedType = feed;
            currentIndex = 0;
        }

        String url;
        int dt = 0;
        if(posts.length()>0)
        {
            try {
                // dt is the post_date of the last stored post. It stays 0 when the list is empty
                // or that field cannot be read.
                dt = posts.getJSONObject(posts.length() - 1).getInt("post_date");
            }
            catch(Exception e)
            { e.printStackTrace(); }
        }
        // The offset counts both kept and skipped posts, so 40 stored and 3 skipped gives 43.
        int offset = posts.length()+unusedIndex;
        int filter = AppUtils.getContentTypeMask(prefs);
        url = AppUtils.baseUrl + "/" + feed + ".php?filter="+filter+"&cnt=" + pageSize + "&offset="+offset+"&dt=" + dt;

        if(AppUtils.debug)
            Log.i("***LOAD LIST", "RELOAG:" + reload + " CURRENT_PAGE:" + currentIndex + "  URL:" + url);
        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String s)
                    {
                        // Loading is cleared first, so a failed parse neither leaves the spinner
                        // on nor blocks later requests.
                        setLoading(false);
                        if(s!=null)
                        {
                            try {
                                appendPosts(s);
                                // A reload jumps back to position 0 through onPostPositionChanged,
                                // while a next page only updates postCount.
                                if(reload)
                                    onPostPositionChanged(0);
                                else
                                    setPostCount(posts.length());
                                contentView.setVisibility(View.INVISIBLE);
                                return;
                            }
                            catch (Exception ee)
                            {
                                if(AppUtils.debug)
                                    ee.printStackTrace();
                            }
                        }
                        // Only a failed reload shows the retry content view. A failed next page
                        // leaves the list as it is.
                        if(reload)
                        {
                            contentView.setVisibility(View.VISIBLE);
                            if(e!=null && AppUtils.debug)
                                e.printStackTrace();
                        }
                    }
                });
    }
}
