/*
 * Shows a paged grid of one user's posts, either the ones they created (mode 0) or liked (mode 1),
 * loaded from the server as JSON arrays and appended as the user scrolls. loadPosts builds each
 * request from userId, mode, filterState, the content filter mask and an offset. Its Ion callback
 * passes each page to appendPosts, which drops entries with id 0 and duplicates but counts them in
 * skippedCount, so the next offset still moves past them. The loading flag, hasMore and loadGen
 * together stop overlapping page requests, stop paging after an empty page and discard replies to
 * loads superseded by a refresh. In liked mode two tab buttons switch filterState and refresh the
 * list; tapping a tile opens ImagesActivity, and long-pressing one calls into ProfileActivity.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPostsFragment extends Fragment {

    /**
     * Built once in onCreateView and returned on later calls, so the list, its adapter and scroll
     * listener persist when the view is requested again.
     */
    View        rootView = null;

    RecyclerView    recyclerView;
    PostsAdapter    adapter;
    GridLayoutManager layoutManager;

    /**
     * Written by the scroll listener on every scroll and read only by its load-more check.
     */
    int     lastVisible;
    int     itemCount;
    ProgressBar progressBar;

    public int  userId; //user to show posts for
    public int  mode = 0; //0 - user created, 1 - liked post
    /**
     * Set when loadPosts is called before the view exists; onCreateView then runs a full refresh.
     */
    boolean     pendingRefresh = false;

    /**
     * Index of the last tapped tile; every loadPosts call resets it to 0, so the restore scroll in
     * the callback only runs when a tile was tapped while that page was loading.
     */
    int         scrollPosition = 0;
    Button      leftButton;
    Button      rightButton;

    /**
     * Starts empty rather than null, so the adapter renders tiles only and loading is signalled
     * through progressBar.
     */
    JSONArray   posts = new JSONArray();

    boolean     loading = false;
    int         loadGen = 0; //bumped on refresh so callbacks of older loads are ignored
    boolean     hasMore = true;
    /**
     * Prefetch distance: a new page is requested once the last visible tile is within this many
     * items of the end.
     */
    int         loadThreshold = AppUtils.pageSize;
    /**
     * Received entries that were not added (id 0 or already listed); added to posts.length() in
     * the offset so the server skips them too, e.g. 20 listed and 2 skipped gives offset=22.
     */
    int         skippedCount;

    int         filterState = 1; //selected tab in liked mode: 1 - left, 2 - right


    String      url;

    SharedPreferences prefs;

    /**
     * Overwritten with 3 in onCreate, before onCreateView builds the layout manager with it.
     */
    int         spanCount = 2;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        spanCount = 3;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null){
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_user_posts, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_user);

        layoutManager = new GridLayoutManager(getContext(), spanCount);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostsAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView,dx,dy);


                // Loads the next page when no load is running, no empty page has arrived, and the
                // end is near: with 60 items, last visible 45 and a threshold of 20, 60 <= 65
                // triggers a load.
                itemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                if (!loading && (itemCount <= (lastVisible+loadThreshold)) && hasMore)
                {
                    loadPosts(false);
                }


            }
        });



        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_view_user);
        progressBar.setVisibility(View.INVISIBLE);


        leftButton = (Button) rootView.findViewById(R.id.btLeft);
        leftButton.setText(R.string.approved);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects the left tab and restarts the list from offset 0 with state=1 in the
                // URL.
                filterState = 1;
                loadPosts(true);
            }
        });

        rightButton = (Button) rootView.findViewById(R.id.btRight);
        rightButton.setText(R.string.rejected);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterState = 2;
                loadPosts(true);
            }
        });

        // The tabs are used only for liked posts; in created mode they are hidden, and filterState
        // is never put in the URL.
        if (mode != 1){
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }


        // Runs a refresh deferred by a loadPosts call made before the view existed.
        if (pendingRefresh) loadPosts(true);


        return rootView;
    }

    public class PostsAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        PostsAdapter (Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount(){
            // posts is never null in the shown code, so this returns the post count and every view
            // type is 0; an empty list shows no rows.
            if ((posts == null)) return 1;
            return posts.length();
        }

        @Override
        public int getItemViewType(int position) {
            return (posts == null) ? 1 : 0;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.tile_layout, parent, false);
                return new PostViewHolder(view);
            }
            else {
                View view = inflater.inflate(R.layout.progress_layout, parent, false);
                return new PostsLoadingHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof PostViewHolder) {
                PostViewHolder postHolder = (PostViewHolder) holder;

                try {
                    // A missing key (post_id, state, type, post_content) or an invalid state_color
                    // throws, skips the rest of this bind, and is only logged.
                    JSONObject post = posts.getJSONObject(position);

                    int post_id = post.getInt("post_id");
                    final int state = post.getInt("state");

                    AppUtils.loadThumbnail(postHolder.thumbnail, post_id);

                    // post_type overrides type when present; a video gets the play icon, otherwise
                    // a post_content ending in .gif gets the GIF label, else the icon is hidden so
                    // a recycled tile does not keep an old one.
                    String post_type = post.getString("type");
                    if (post.has("post_type")) post_type = post.getString("post_type");
                    if ("video".equals(post_type)) {
                        postHolder.stateIcon.setVisibility(View.VISIBLE);
                        postHolder.stateIcon.setImageResource(R.drawable.play_icon_trans);
                    }
                    else if (post.getString("post_content").endsWith(".gif")) {
                        postHolder.stateIcon.setVisibility(View.VISIBLE);
                        postHolder.stateIcon.setImageResource(R.drawable.gif_label);
                    }
                    else {
                        postHolder.stateIcon.setVisibility(View.INVISIBLE);
                    }

                    // Except in debug builds, state 2 tiles open the purchase link page instead of
                    // the viewer.
                    if (state == 2 && !AppUtils.debug) {
                        postHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.openLinkPage(getContext(), getString(R.string.purchase_url));
                            }
                        });
                    }
                    else {
                        final int post_pos = position;
                        postHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                scrollPosition = post_pos;

                                Intent intent = new Intent(getContext(), ImagesActivity.class);
                                if (mode == 1){
                                    intent.putExtra("TITLE", getString(R.string.liked_post_screen));
                                }
                                else {
                                    intent.putExtra("TITLE", getString(R.string.created_post_screen));
                                }

                                Log.i("***CLICK POST","SP:"+post_pos+" ID:"+ post_id);


                                // The full list goes in the intent only below 500 entries; the
                                // relative URL, e.g. user_liked.php?uid=7&state=1, and the post id
                                // go in every case.
                                if (posts.length() < 500 ) {
                                    intent.putExtra("JSON", posts.toString());
                                }

                                intent.putExtra("URL", url);

                                intent.putExtra("POS", post_pos);
                                intent.putExtra("POSTID", post_id);


                                startActivity(intent);
                            }
                        });
                    }

                    final TextView stateText = (TextView) postHolder.itemView.findViewById(R.id.state_txt);

                    // Hidden first so a recycled tile without state_name shows no old text.
                    stateText.setVisibility(View.INVISIBLE);

                    if (post.has("state_name")) {
                        stateText.setVisibility(View.VISIBLE);
                        stateText.setText(post.getString("state_name"));
                        // state_color, when given, is parsed with Color.parseColor, e.g. #ff0000;
                        // otherwise state 2 gets the pending colour and all other states the
                        // normal text colour.
                        if (post.has("state_color")){
                            stateText.setTextColor(Color.parseColor(post.getString("state_color")));
                        }
                        else {
                            if (state == 2)
                                stateText.setTextColor(getResources().getColor(R.color.POST_PENDING));
                            else
                                stateText.setTextColor(getResources().getColor(R.color.TEXT_COLOR));
                        }
                    }

                    final int post_id2 = post_id;
                    final int status2 = state;
                    // Created posts long-press to ProfileActivity.confirmDevSet with id and state;
                    // liked posts on the right tab call confirmLogout with the id, and on the left
                    // tab the listener is cleared so a recycled tile loses any old one. A host
                    // that is not ProfileActivity makes the cast throw, which is caught and
                    // logged.
                    if (mode != 1) {
                        postHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                try {
                                    ((ProfileActivity) getActivity()).confirmDevSet(post_id2, status2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        });
                    }
                    else {
                        if (filterState == 1)
                            postHolder.itemView.setOnLongClickListener(null);
                        else {
                            postHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    try {
                                        ((ProfileActivity) getActivity()).confirmLogout(post_id2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (holder instanceof PostsLoadingHolder) {
                PostsLoadingHolder loadingHolder = (PostsLoadingHolder) holder;
                loadingHolder.progressBar.setIndeterminate(true);
            }

        }

        public class PostsLoadingHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            PostsLoadingHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            }
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {
            ImageView   thumbnail;
            View        itemView;
            ImageView   stateIcon;


            PostViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                thumbnail = (ImageView) itemView.findViewById(R.id.post_thumbnail);
                stateIcon = (ImageView) itemView.findViewById(R.id.type_label);

                // Clips the tile's content to the outline of its background, e.g. rounded corners.
                itemView.setClipToOutline(true);



            }
        }
    }


    /**
     * Appends each entry of a page whose post_id is non-zero and not already listed, notifying one
     * insert per added row; an id of 0 or a duplicate only increments skippedCount. The duplicate
     * check scans the whole list for each entry, so a page costs listed times received
     * comparisons. A missing post_id throws JSONException part way, keeping the rows already
     * added.
     */
    void    appendPosts(JSONArray new_posts) throws JSONException
    {
        for (int i = 0; i < new_posts.length(); i++) {
            JSONObject post = new_posts.getJSONObject(i);

            if (post.getInt("post_id") == 0) {
                skippedCount++;
                continue;
            }


            boolean found = false;
            for (int k = 0; k < posts.length(); k++) {
                JSONObject post2 = posts.getJSONObject(k);
                if (post.getInt("post_id") == post2.getInt("post_id")) {
                    skippedCount++;
                    found = true;
                    break;
                }
            }

            if (!found) {
                posts.put(post);
                adapter.notifyItemInserted(posts.length()-1);
            }
        }
        if (AppUtils.debug && (new_posts.length() > 0)) Log.i("***IMAGES LIST ","RES:"+new_posts.getJSONObject(0));

    }



    /**
     * Requests one page: refresh=true discards the list and starts again, false continues after
     * the last post. Returns at once when userId is 0, and defers to onCreateView when the view is
     * not built yet.
     */
    public void loadPosts(boolean refresh){
        if (userId == 0) return;
        if (recyclerView == null) {
            pendingRefresh = true;
            return;
        }

        // Highlights the selected tab by giving both buttons the panel colour, then the chosen one
        // the normal text colour.
        if (mode == 1) {
            leftButton.setTextColor(getResources().getColor(R.color.TEXT_PANEL));
            rightButton.setTextColor(getResources().getColor(R.color.TEXT_PANEL));

            if (filterState == 1) {
                leftButton.setTextColor(getResources().getColor(R.color.TEXT_COLOR));
            } else {
                rightButton.setTextColor(getResources().getColor(R.color.TEXT_COLOR));
            }
        }


        // Tab colours above are updated even when a load is already running, so a tab tap always
        // shows its selection; a refresh still runs and supersedes the running load.
        if (loading && !refresh) return;

        setLoading(true);
        scrollPosition = 0;
        if (refresh){
            // Bumping loadGen makes callbacks of loads started before this refresh return early,
            // skipping their setLoading(false), so the spinner stays on for the new load.
            loadGen++;
            skippedCount = 0;
            hasMore = true;
            posts = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        if (mode == 1){
            url = "user_liked.php?uid="+userId;
        }
        else {
            url = "user_created.php?uid="+userId;
        }

        if (mode == 1) {
            url +="&state="+filterState;
        }

        // The last listed post's post_date is sent as dt; it stays 0 on the first page or when
        // that post lacks post_date.
        int pl_dt = 0;
        if (posts.length() > 0) {
            try {
                JSONObject post = posts.getJSONObject(posts.length() - 1);
                pl_dt = post.getInt("post_date");
            }
            catch (Exception ee){ee.printStackTrace();}

        }


        int settings = AppUtils.getContentTypeMask(prefs);

        // The offset counts listed plus skipped entries so skipped ones are not fetched again,
        // e.g. mode 1, filterState 2, with 20 listed and 2 skipped the URL carries state=2 and
        // offset=22.
        String requestUrl =  AppUtils.baseUrl + "/"+url+"&filter="+settings+"&cnt="+AppUtils.minCacheSpaceMb+"&offset="+(posts.length()+skippedCount)+"&dt="+pl_dt;
        final int gen = loadGen;
        if (AppUtils.debug) Log.i("***USER IMAGES", "MISSED:"+skippedCount+" TYPE:"+mode+" URL:"+requestUrl);

        Ion.with(getContext())
                .load(requestUrl)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (gen != loadGen) return;
                        // A failed request gives a null result and just ends loading; hasMore
                        // stays true, so the next scroll retries.
                        if (result != null) {
                            try {
                                JSONArray new_posts = new JSONArray(result);

                                // An empty page ends paging until a refresh resets hasMore; a page
                                // whose entries are all skipped adds nothing but keeps hasMore
                                // true.
                                if (new_posts.length() > 0){
                                    appendPosts(new_posts);

                                    if (scrollPosition != 0){
                                        recyclerView.scrollToPosition(scrollPosition);
                                    }
                                }
                                else {
                                    hasMore = false;
                                }
                            }
                            catch (Exception ee){ee.printStackTrace();}
                        }
                        setLoading(false);

                    }
                });
    }

    /**
     * Keeps the loading flag and spinner in step; progressBar is set in onCreateView together with
     * recyclerView, which loadPosts checks before calling this.
     */
    void setLoading(boolean state){
        loading = state;
        progressBar.setVisibility((loading) ? View.VISIBLE : View.INVISIBLE);

    }



}
