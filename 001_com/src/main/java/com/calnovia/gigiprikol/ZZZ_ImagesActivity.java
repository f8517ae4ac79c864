/*
 * Shows a swipeable pager of posts and sends the user's actions on the shown post (votes, tags,
 * reports, liker lists, comments, share and save) to the server through asynchronous Ion string
 * requests. onCreate builds the views and the adapter, then reads the intent extras: a "URL" extra
 * starts paged loading through fetchPosts, and a "JSON" extra is parsed in place. Paged results
 * collect in the inherited items JSONArray, which decides the current post. The adapter is built
 * on the separate posts list that loadPosts fills. Drag gestures near the end of items fetch the
 * next page, and the loading flag keeps requests for the list from overlapping.
 */
package com.calnovia.gigiprikol;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.PostPagerAdapter;
import async.FutureCallback;
import ion.Ion;
import models.PostItem;
import request.RequestOptions;

/**
 * Touch events are forwarded to a gesture detector, layout changes look up the current page view,
 * and tag bar and tag dialog callbacks arrive here through the two listener interfaces.
 */
public class ZZZ_ImagesActivity extends BasePostActivity
        implements View.OnLayoutChangeListener,
        View.OnTouchListener, TagsBarController.TagListener, TagDialogs.TagInputListener {

    /**
     * Anchor view for every Snackbar shown by showMessage.
     */
    RelativeLayout statsBar;
    /**
     * Hidden when a list load starts, made invisible after a successful load, and shown only when
     * the first page fails.
     */
    Button reloadButton;
    GestureDetector gestureDetector;
    RecyclerView tagsBar;

    ViewPager2 pager;
    private PostPagerAdapter adapter;

    /**
     * Index into items of the page on screen, set by onPageSelected and selectPosition and reset
     * to 0 by a first fetch.
     */
    int currentPosition = 0;
    /**
     * Starting index from the "POS" extra; fetchPosts moves it into missed, and parsePosts may
     * replace it with an index into items.
     */
    int startPosition = 0;
    /**
     * Post id from the "POSTID" extra; when non-zero the first page opens at that post and
     * parsePosts does not remap startPosition.
     */
    int postId = 0;

    /**
     * Lets only one addTag or loadLikers request run at a time; it is cleared in their completion
     * callbacks.
     */
    boolean busy = false;

    AlertDialog tagDialog = null;

    /**
     * Backing list for the pager adapter, filled only by loadPosts.
     */
    private ArrayList<PostItem> posts = new ArrayList<>();


    /**
     * Gives the adapter a Glide request manager bound to this activity's lifecycle, with default
     * request options applied.
     */
    private RequestManager buildGlideOptions() {
        RequestOptions options = new RequestOptions();
        return Glide.with(this).applyDefaultRequestOptions(options);
    }

    /**
     * Fetches a JSON array from a fixed endpoint and turns each element into a PostItem appended
     * to posts. Any exception while parsing is caught and printed, and items added before it stay
     * in the list.
     */
    private void loadPosts() {
        String url="http://media-host.example/zzz_vid.php";

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            JSONArray jResults = new JSONArray(result);
                            // For an element with post_id 42 the item gets the title "POST_ID =
                            // 42" and a thumbnail URL ending in "id=42"; post_content is stored
                            // unchanged.
                            for (int i = 0; i < jResults.length(); i++) {
                                JSONObject jObj = jResults.getJSONObject(i);
                                int id = jObj.getInt("post_id");
                                String src = jObj.getString("post_content");
                                PostItem newItem = new PostItem();
                                newItem.setPostId(id);
                                newItem.setTitle("POST_ID = " + id);
                                newItem.setThumbUrl("http://media-host.example/thumb.php?id="+id);
                                newItem.setContent(src);

                                posts.add(newItem);

                            }
                            // Re-attaching the adapter rebinds the pager after the list grows, and
                            // the notify call refreshes pages already bound.
                            pager.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    @Override
    void showMessage(String msg) {
        Snackbar.make(statsBar, msg, Snackbar.LENGTH_SHORT).show();
    }


    /**
     * Builds the overflow menu; the numeric ids passed here are the same values matched in
     * onItemSelected below.
     */
    void showPostMenu() {
        PostMenu mn = new PostMenu(this);
        if(AppConfig.DEBUG)
            mn.add(new PostMenu.PostMenuItem(10, R.string.str_post_menu_approve,R.drawable.mn_repeat))
                    .add(new PostMenu.PostMenuItem());

        mn.add(new PostMenu.PostMenuItem(9,R.string.str_post_menu_add_favorite,R.drawable.mn_favorite));
        mn.add(new PostMenu.PostMenuItem());

        mn.add(new PostMenu.PostMenuItem(3,R.string.str_post_menu_report,R.drawable.mn_report));

        mn.add(new PostMenu.PostMenuItem(5,R.string.str_post_menu_share,R.drawable.mn_share))
                    .add(new PostMenu.PostMenuItem(6,R.string.str_post_menu_download,R.drawable.mn_download))
                    .add(new PostMenu.PostMenuItem());

        mn.add(new PostMenu.PostMenuItem(7,R.string.str_post_menu_settings,R.drawable.btn_settings))
                    .add(new PostMenu.PostMenuItem(8,R.string.str_post_menu_help,R.drawable.mn_help));
        // On API 22 and lower an explicit cancel entry with id -1 is added; no branch in
        // onItemSelected matches -1, so choosing it only logs.
        if(Build.VERSION.SDK_INT<=22)
        {
            mn.add(new PostMenu.PostMenuItem(-1,R.string.str_cancel,R.drawable.btn_close));
        }

        mn.setListener(new PostMenu.PostMenuListener(){

            @Override
            public void onItemSelected(int ident)
            {
                Log.i("***MENU","CLICK:"+ident);
                // Id 9 adds a favorite, 10 approves (debug builds only), 3 opens the report menu
                // anchored on the menu button, 5 shares, 6 saves, 7 opens settings and 8 opens
                // help.
                if(ident == 9)
                    addFavorite(5);
                else if(ident == 10)
                    approvePost();
                else if(ident == 3)
                    showReportMenu(menuButton);
                else if(ident == 5)
                    sharePost(0);
                else if(ident == 6)
                    savePost(true);
                else if(ident == 7)
                    AppConfig.openSettings(ZZZ_ImagesActivity.this,1);
                else if(ident == 8)
                    AppConfig.openHelp(ZZZ_ImagesActivity.this);
            }
        });

        mn.show(pager);

    }

    /**
     * Requests one page of posts for base_url. A call made while loading is true returns at once.
     * With first set, paging state is reset and baseUrl is stored for later pages and the reload
     * button; items itself is not cleared, so the offset still counts posts already held.
     */
    void fetchPosts(String base_url, boolean first)
    {
        if(loading) return;

        setLoading(true);

        if(items==null) items = new JSONArray();

        String url;
        if(first)
        {
            hasMore = true;
            missed = 0;
            tagsController.setTags(null,false);
            reloadButton.setVisibility(View.GONE);

            baseUrl = base_url;
            currentPosition = 0;
        }

        int filter = AppConfig.getFilter(prefs);

        // The filter is appended with "?" or "&" depending on whether base_url already has a query
        // string, so tag searches such as "find.php?tag_id=7" keep their parameter.
        url = AppConfig.BASE_URL+"/"+base_url;

        if(url.contains("?"))
            url += "&filter="+filter;
        else
            url += "?filter="+filter;

        url += "&cnt="+pageSize;

        // A start position from the intent is turned into skipped posts, so the server offset
        // starts that far in; startPosition is then 0 when parsePosts runs.
        if(startPosition!=0)
        {
            missed = startPosition;
            startPosition = 0;
        }

        // dt is the post_date of the last post held, or 0 when items is empty or the field can't
        // be read.
        int last_dt = 0;
        try {
            if(items.length()>0)
            {
                JSONObject obj = items.getJSONObject(items.length()-1);
                last_dt = obj.getInt("post_date");
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
        // Example: 40 posts held, 3 missed, pageSize 20 and filter 1 give
        // "...&filter=1&cnt=20&offset=43&dt=<last post_date>".
        url += "&offset=" +(items.length()+missed)+"&dt="+ last_dt;
       if(AppConfig.DEBUG) Log.i("***LOAD LIST","MISSED:"+missed+"URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Loading is cleared before parsing so the next scroll can start another
                        // fetch even if this result fails.
                        setLoading(false);
                        if(result!=null)
                        {
                            try {
                                parsePosts(result);
                                // Resets any index that parsePosts remapped, so it does not carry
                                // into the next page's request.
                                startPosition = 0;
                                // A first page selects either the position of postId or 0, which
                                // re-attaches the adapter; later pages only refresh the count.
                                if (first)
                                {
                                    int pos = 0;
                                    if (postId != 0)
                                        pos = findPosition(postId);
                                    selectPosition(pos);
                                }
                                else
                                {
                                    setItemCount(items.length());
                                }
                                reloadButton.setVisibility(View.INVISIBLE);
                                // Returning here keeps a successful load away from the failure
                                // handling below.
                                return;
                            } catch (Exception ex) {
                                if(AppConfig.DEBUG) ex.printStackTrace();
                            }
                        }
                        // A null result or a parse failure shows the reload button only for a
                        // first page; later page failures leave the screen unchanged.
                        if(first)
                        {
                            reloadButton.setVisibility(View.VISIBLE);
                            if(e!=null)
                            {
                                if(AppConfig.DEBUG) e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Appends the posts in a server JSON array to items and skips any post already held. An empty
     * array sets hasMore to false and changes nothing else. Each skipped entry, including any with
     * post_id 0, increments missed, so the next request's offset still moves past it on the
     * server.
     */
    void parsePosts(String result) throws JSONException {

        JSONArray jArray = new JSONArray(result);
        if(jArray.length()==0)
        {
            hasMore = false;

            return;
        }

        if(AppConfig.DEBUG)
        {
            if(jArray.length()>0)
                Log.i("***IMAGES LIST ","RES:"+jArray.getJSONObject(0));
        }

        // the last seen act_id carries over to entries that have none
        int cur_act_id = 0;
        for(int i=0;i<jArray.length();i++)
        {
            JSONObject jObj = jArray.getJSONObject(i);
            int new_id = jObj.getInt("post_id");
            if(new_id!=0)
            {

                int act_id = 0;
                if(jObj.has("act_id"))
                {
                    act_id = jObj.getInt("act_id");
                    cur_act_id = act_id;
                }
                boolean fl = true;
                // Each new entry is checked against every held item: held items with act_id
                // compare that id, and the others compare post_id first and then whether the new
                // content ends with the held item's sanitized content.
                for(int idx =0;idx<items.length();idx++)
                {
                    JSONObject itemData = items.getJSONObject(idx);

                    if(itemData.has("act_id"))
                    {
                        if(cur_act_id==itemData.getInt("act_id"))
                        {
                            fl = false;
                            break;
                        }
                    }
                    else
                    {
                        if(new_id==itemData.getInt("post_id"))
                        {
                            fl = false;
                            break;
                        }
                        else
                        {
                            // Example: held content "abc" and new content "xyzabc" count as the
                            // same post, and the new entry is skipped.
                            String content = util.ContentSanitizer.sanitize(itemData.getString("post_content"));
                            String new_content = jObj.getString("post_content");
                            if(new_content.endsWith(content))
                            {
                                fl = false;
                                break;
                            }
                        }

                    }
                }
                if(fl)
                    items.put(jObj);
                else
                    missed++;
            }
            else
                missed++;
        }

        // Without a target post id, the entry at startPosition in this batch, clamped to the last
        // index, is looked up in items by post_id. Example: POS 2 and a batch [A, A-again, B]
        // leave items as [A, B], so startPosition becomes 1; if no match is found startPosition
        // stays unchanged.
        if(postId==0)
        {
            JSONObject search = jArray.getJSONObject(startPosition < jArray.length() ? startPosition : jArray.length() - 1);
            for (int a = 0; a < items.length(); a++) {
                JSONObject jObj = items.getJSONObject(a);
                if (search.getInt("post_id") == jObj.getInt("post_id")) {
                    startPosition = a;
                    break;
                }
            }
        }


    }

    /**
     * Opens the comments screen for the current post id, passed as the "postID" extra.
     */
    void openComments()
    {
        Log.i("COMMENTS","OPEN");
        Intent intent = new Intent(this, com.calnovia.gigiprikol.motion.FragmentCommentsActivity.class);
        intent.putExtra("postID", currentPostId);
        startActivity(intent);
    }


    /**
     * Searches the pager for the view tagged with the current index, for example "page_3" for
     * index 3.
     */
    void findCurrentPageView() {
        pager.findViewWithTag("page_" + pager.getCurrentItem());
    }


    /**
     * The loading flag is what fetchPosts and the scroll callback check before starting a list
     * request.
     */
    void setLoading(boolean state)
    {
        loading = state;
        progressBar.setVisibility(state?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * itemCount is also the check onResume uses to tell whether any posts have been loaded.
     */
    void setItemCount(int count)
    {
        itemCount = count;
        adapter.notifyDataSetChanged();
    }

    /**
     * The tag text is URL-encoded into the request. The busy check comes after the URL is logged,
     * so a call made while busy only logs. On completion, whatever the outcome, the progress bar
     * is hidden, any tag dialog is dismissed and sendVote runs with type 1, the same call made
     * when a post is selected.
     */
    @Override
    public void addTag(int pos, String txt)
    {
        String url = AppConfig.BASE_URL+"/add_tag.php?post_id="+currentPostId+"&tag="+Uri.encode(txt);
        Log.i("***ADD TAG","URL: "+url);

        if(busy) return;
        busy = true;

        progressBar.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        Log.i("***TAGS LIST","LIST: "+result);
                        progressBar.setVisibility(View.GONE);
                        busy = false;
                        if(tagDialog!=null) tagDialog.dismiss();
                        sendVote(currentPost,1);

                    }
                });
    }



    /**
     * The like flag does not change the animation; like_anim plays on the given view for both
     * values.
     */
    @Override
    void playLikeAnimation(View currentView, boolean like) {
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.like_anim);
        currentView.startAnimation(myAnim);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Views, listeners and the adapter are all created before the intent extras are read, because
     * fetchPosts and selectPosition use reloadButton, tagsController, pager and adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zzz_images_activity);

        analytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Receives events through onTouch; a double tap votes on the current post.
        gestureDetector =new GestureDetector(this, new GestureListener());
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.GONE);
        statsBar = findViewById(R.id.statsBar);

        tagsBar = findViewById(R.id.tagsBar);
        tagsController = new TagsBarController(tagsBar);
        tagsController.setListener(this);

        likeButton = findViewById(R.id.btn_like);
        likeIcon = findViewById(R.id.img_like);
        likeText = findViewById(R.id.txt_like);
        likeButton.setClickable(true);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("dd","LIKE BTN");
                // The like button sends vote type 2 and the dislike button type 4, the same codes
                // the double tap and menu use.
                sendVote(currentPost,2);
            }
        });

        dislikeButton = findViewById(R.id.btn_dislike);
        dislikeIcon = findViewById(R.id.img_dislike);
        dislikeText = findViewById(R.id.txt_dislike);
        dislikeButton.setClickable(true);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("dd","disLIKE BTN");
                sendVote(currentPost,4 );
            }
        });

        commentButton = findViewById(R.id.btn_comment);
        commentText = findViewById(R.id.txt_comment);
        commentButton.setClickable(true);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openComments();
            }
        });

        pager = (ViewPager2)findViewById(R.id.pager);

        // Keeps three pages on each side of the current one bound, so nearby images stay loaded
        // while swiping.
        pager.setOffscreenPageLimit(3);
        adapter = new PostPagerAdapter(this,posts,buildGlideOptions());


        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                try {
                    currentPost = items.getJSONObject(position);
                    currentPostId = currentPost.getInt("post_id");
                    Log.i("***PAGE SELECTED:", "POS:" + position + " DATA:" + currentPost.toString());
                    markPostViewed(currentPost, 1);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Prefetch runs when a drag starts. Example: 20 posts held, position 16 and
                // prefetchDistance 5 give 20 <= 21, so the next page is requested if hasMore is
                // still true.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    loadedCount = items.length();

                    lastPosition = currentPosition;
                    if (!loading && (loadedCount <= (lastPosition + prefetchDistance)) && hasMore) {
                        fetchPosts(baseUrl, false);
                    }
                }
            }
        });

        pager.addOnLayoutChangeListener(this);


        ImageButton shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                sharePost(0);
            }
        });

        ImageButton whatsButton = findViewById(R.id.btn_whatsap);
        whatsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                sharePost(1);
            }
        });

        ImageButton saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                savePost(true);
            }
        });
        menuButton = findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                showPostMenu();
            }
        });

        reloadButton = findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                fetchPosts(baseUrl,true);
            }
        });

        String mTitle = "";

        // The "URL" extra takes precedence over "JSON". A JSON payload is parsed in place with
        // paging turned off, and the activity finishes if that leaves no posts. Any exception here
        // is caught and printed, and the activity stays open.
        try {
            Intent intent = getIntent();
            if(intent!=null)
            {

                Bundle b = intent.getExtras();

                if(b!=null)
                    {
                    if(b.containsKey("ADS"))
                        showAds = b.getBoolean("ADS");

                    if(b.containsKey("TITLE"))
                        mTitle = b.getString("TITLE");
                    if(b.containsKey("POS"))
                        startPosition = b.getInt("POS");
                    if(b.containsKey("POSTID"))
                        postId = b.getInt("POSTID");

                    if(b.containsKey("URL"))
                    {
                        baseUrl = b.getString("URL");
                        fetchPosts(baseUrl,true);
                    }
                    else if(b.containsKey("JSON"))
                    {
                        hasMore = false;
                        reloadButton.setVisibility(View.GONE);

                        parsePosts(b.getString("JSON"));
                        selectPosition(startPosition);

                        if(items == null) finish();
                        if(items.length()==0) finish();
                    }
                }

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Up navigation from the action bar arrives in onOptionsItemSelected, which routes it to
        // onBackPressed.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
        {
            actionBar.setTitle(mTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Tapping the like count lists likers with type 0 and the dislike count with type 1; these
        // are different codes from the vote types.
        likeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLikers(0);
            }
        });

        dislikeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLikers(1);
            }
        });

        commentText.setTextColor(getResources().getColor(R.color.colorGrey));
        // loadPosts runs on every create, whatever extras were given.
        loadPosts();
    }

    /**
     * Compares the view's current size with its old bounds. Example: a width change from 1080 to
     * 1920 after rotation sets r_change, and the current page view is looked up again.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        boolean r_change = view.getWidth() != (oldRight-oldLeft);
        boolean b_change = view.getHeight() != (oldBottom-oldTop);

        if (r_change || b_change)
        {
            findCurrentPageView();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    /**
     * Request code 102 retries savePost once the first permission in the request is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i("***onPermission","CODE:"+requestCode);

        switch (requestCode) {
            case 102: {
                Log.v("***SAVE", "Permission: " + permissions[0] + "was " + grantResults[0]);
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePost(true);
                }
                break;
            }
        }
    }



    /**
     * The current post is re-sent with vote type 1 and its page looked up again only when posts
     * have been loaded, so a resume before any data arrives does nothing.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(itemCount!=0)
        {
            sendVote(currentPost,1);
            findCurrentPageView();
        }

    }



    /**
     * Returning the detector's result lets it consume the touches it recognizes.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returns early while another request is busy or when likers is already set. The app's
     * versionCode is appended as "ver", and the request goes out without it if the lookup fails.
     * noCache forces a fresh list. The parsed array goes to showLikers with the same type that was
     * requested.
     */
    @Override
    void loadLikers(int vote)
    {
        if(busy) return;
        if(likers!=null)return;

            busy = true;

            progressBar.setVisibility(View.VISIBLE);
            String url = AppConfig.BASE_URL+"/get_likers.php?post_id="+currentPostId+"&type="+vote;
            try
            {
                int apk = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                url += "&ver="+apk;
            }
            catch (android.content.pm.PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            Log.i("***LOAD LIKERS","URL:"+url);

            Ion.with(this)
                    .load(url)
                    .noCache()
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            progressBar.setVisibility(View.GONE);
                            busy = false;
                            if(result!=null)
                            {
                                try
                                {
                                    JSONArray jArray = new JSONArray(result);
                                    Log.i("***TODAY LIST","LIST: "+result);

                                    showLikers(jArray,vote);
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                        }
                    });
    }




    /**
     * Opens a new instance of this screen on the tag's search URL, so it loads through the paged
     * fetchPosts path. Example: id 7 and name "cats" give the title "#cats" and
     * "find.php?tag_id=7".
     */
    @Override
    public void openTagSearch(int id,String name)
    {
        Intent intent = new Intent(this, ZZZ_ImagesActivity.class);
        intent.putExtra("TITLE", "#"+name);
        intent.putExtra("URL","find.php?tag_id="+id);
        intent.putExtra("POS", 0);
        startActivity(intent);
    }


    /**
     * The delete request has no callback, so sendVote runs at once without waiting for the server
     * to answer.
     */
    @Override
    public void deleteTag(int id,String name)
    {
        String url = AppConfig.BASE_URL+"/del_tag.php?post_id="+currentPostId+"&tag_id="+id;
        Log.i("***DELETE TAG","URL:"+url);

        Ion.with(this)
                .load(url)
                .noCache()
                .asString();
        sendVote(currentPost,1);

    }



    /**
     * Shows the tag input dialog and passes this activity as its TagInputListener.
     */
    @Override
    public void askAddTag() {
        Log.i("***ASK ADD TAG","POST ID:"+currentPostId);

        TagDialogs.show(this,getString(R.string.str_add_tag_hint),this);
    }

    /**
     * Refreshes the count and re-attaches the adapter before jumping, so the pager rebinds to the
     * current data. When pos is past the end of items, only a no-posts message is shown and
     * currentPost is left as it was.
     */
    @Override
    public void selectPosition(int pos)
    {
        currentPosition = pos;

        setItemCount(items.length());

        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPosition);
        if(items.length()>currentPosition)
        {
            try
            {
                currentPost = items.getJSONObject(currentPosition);
                currentPostId = currentPost.getInt("post_id");
                sendVote(currentPost,1 );
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }
        else
        {
            showMessage(getString(R.string.str_error_no_posts));
        }
    }

    /**
     * Does nothing when no post is selected. A network error shows the server-error message;
     * otherwise report type 1 and type 0 each show their own confirmation, and other types show
     * nothing.
     */
    @Override
    void sendReport(int type,int reason)
    {
        if(currentPostId ==0) return;
        String url = AppConfig.BASE_URL+"/doreport.php?id="+currentPostId+"&act="+type+"&type="+reason;
        Log.i("***REPORT PROC","URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(e!=null)
                        {
                            showMessage(getString(R.string.str_error_server));
                            e.printStackTrace();
                            return;
                        }

                        Log.i("***doReport","RESULT:"+result);
                        if(type==1)
                            showMessage(getString(R.string.str_report_done));
                        if(type==0)
                            showMessage(getString(R.string.str_report_again_done));

                    }
                });


    }

    /**
     * onDown returns true so the detector keeps tracking the gesture and can report a double tap,
     * which votes with type 2 like the like button.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            sendVote(currentPost, 2);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }

}
