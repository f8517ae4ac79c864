/*
 * A fragment that shows a user's posts as a paged thumbnail grid, loaded as JSON pages from one of
 * two server endpoints. loadData builds the request URL from the mode, the tab, the list offset
 * and the last post's date, then starts an asynchronous Ion request. onUserPostsLoaded parses the
 * reply, and addNewPosts appends only new rows. A scroll listener asks for the next page near the
 * end of the list, with isLoading and hasMore gating repeat requests. A call made before the view
 * exists is deferred through need_load until onCreateView, and the adapter binds each row and
 * opens ImagesActivity on click.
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
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile_Images_fragment extends Fragment
{
    /**
     * Cached so that onCreateView returns the same inflated tree when the fragment's view is
     * requested again, which keeps the list, adapter and scroll listener.
     */
    View rootView;
    RecyclerView recyclerView;
    ProgressBar pbLoading;
    Button btnLikes;
    Button btnFavorite;
    SharedPreferences mPreferences;

    GridLayoutManager mLayoutManager;
    LikedViewAdapter adapter;

    /**
     * Zero means no user is set, and loadData then returns without doing anything.
     */
    public int UID;

    /**
     * The single list behind the adapter, where an adapter position is the array index; a reset
     * replaces it with a new empty array, so it is never null here.
     */
    JSONArray posts = new JSONArray();
    /**
     * A value of 1 selects the liked list with its two tabs, and any other value selects the
     * created list; it must be set before onCreateView, which hides the tabs in the second case.
     */
    public int state = 0;
    /**
     * Counts server rows that were not shown (a zero post_id or a duplicate) so the next offset
     * still skips them; for example, 20 shown plus 3 skipped gives offset 23.
     */
    int missed_cnt;

    boolean need_load = false;
    /**
     * Set by an item click and cleared at the start of every loadData, so onUserPostsLoaded
     * scrolls to it only if a click happens while a page request is pending.
     */
    int last_click_pos  = 0;
    /**
     * The liked-mode tab, 1 or 2, sent as the &state= parameter and used to pick the highlighted
     * button and the long-click action.
     */
    int img_state = 1;
    /**
     * True from request start until the reply is handled; both the scroll listener and loadData
     * check it so that only one request runs at a time.
     */
    boolean isLoading = false;

    private ScaleGestureDetector mScaleGestureDetector;

    int lastVisibleItem, totalItemCount;
    boolean hasMore = true;
    /**
     * The scroll listener requests the next page once the last visible item is within this many
     * rows of the end.
     */
    int visibleThreshold = AppUtils.pageSize;

    int current_span_cnt = 2;

    /**
     * The endpoint path and query without paging parameters; it is also handed to ImagesActivity
     * as the URL extra.
     */
    String url_use;

    /**
     * Appends each row whose post_id is nonzero and not already in posts, using a linear scan per
     * row, and notifies one insertion at the end for each row added. A row that lacks post_id
     * throws, which stops the rest of the page, but rows already added stay; the caller catches
     * the exception.
     */
    void addNewPosts(JSONArray res) throws Exception
    {
        for(int i = 0; i<res.length(); i++)
        {
            JSONObject obj1 = res.getJSONObject(i);
            if(obj1.getInt("post_id") == 0)
            {
                missed_cnt++;
                continue;
            }

            boolean fg_add = true;
            for(int j = 0; j<posts.length(); j++)
            {
                JSONObject obj = posts.getJSONObject(j);
                if(obj1.getInt("post_id") == obj.getInt("post_id"))
                {
                    fg_add = false;
                    missed_cnt++;
                    break;
                }
            }
            if(fg_add)
            {
                posts.put(obj1);
                adapter.notifyItemInserted(posts.length()-1);
            }
        }
        if(AppUtils.debug && res.length()>0)
            Log.i("***IMAGES LIST ", "RES:"+res.getJSONObject(0));
    }

    /**
     * With fg_reset true, clears the list and counters and loads the first page; with false,
     * appends the next page after what is already held.
     */
    public void loadData(boolean fg_reset)
    {
        if(UID == 0) {return;}

        if(recyclerView==null)
        {
            need_load = true;
            return;
        }

        // The tab colors are set before the isLoading check, so a tab click recolors the buttons
        // even when a pending request makes this call return.
        if(state == 1)
        {
            btnLikes.setTextColor(getResources().getColor(R.color.colorGrey));
            btnFavorite.setTextColor(getResources().getColor(R.color.colorGrey));

            if(img_state == 1)
                btnLikes.setTextColor(getResources().getColor(R.color.colorGreenSelected));
            else
                btnFavorite.setTextColor(getResources().getColor(R.color.colorGreenSelected));
        }


            if(isLoading)
                return;

            // Set before the request and always cleared in onUserPostsLoaded, whether the request
            // succeeds, fails or returns bad data.
            setLoading(true);

        last_click_pos = 0;

        // A reset clears hasMore, so scroll paging works again after an earlier empty page had
        // stopped it.
        if(fg_reset)
        {
            missed_cnt = 0;
            hasMore = true;
            posts = new JSONArray();
            adapter.notifyDataSetChanged();
        }

            if(state == 1)
                url_use = "user_liked.php?uid="+UID;
            else
                url_use = "user_created.php?uid="+UID;
            if(state == 1)
                url_use += "&state="+img_state;

            // Sends the post_date of the last held post, or 0 when the list is empty or that field
            // can't be read.
            int dt = 0;
            if(posts.length()>0)
            {
                try
                {
                    JSONObject obj = posts.getJSONObject(posts.length()-1);
                    dt = obj.getInt("post_date");
                }
                catch(Exception ex){ex.printStackTrace();}
            }

        int filter_cnt = AppUtils.getContentTypeMask(mPreferences);
        // The offset counts skipped rows as well as shown ones, so the server's paging stays in
        // step with what it has already sent.
        int pos = posts.length() + missed_cnt;
        // For example, with state 1, img_state 2 and UID 5 this gives baseUrl +
        // "/user_liked.php?uid=5&state=2&filter=…&cnt=…&offset=…&dt=…".
        String url = AppUtils.baseUrl+"/"+url_use+"&filter="+filter_cnt+"&cnt=" + AppUtils.minCacheSpaceMb + "&offset=" + pos+"&dt="+dt;

        if(AppUtils.debug)
            Log.i("***USER IMAGES","MISSED:"+missed_cnt+" TYPE:"+state+" URL:"+url);

        // noCache makes every page come from the network; the callback hands both the error and
        // the body to onUserPostsLoaded.
        Ion.with(getContext())
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        onUserPostsLoaded(e,result);
                    }
                });
    }

    /**
     * A null result leaves the list and hasMore unchanged but still clears isLoading, so a later
     * scroll can retry. An empty array sets hasMore to false, which stops scroll loading until a
     * reset. Parse errors are only logged.
     */
    void onUserPostsLoaded(Exception e, String result)
    {
        if(result!=null)
        {
            try
            {
               JSONArray res = new JSONArray(result);
               if(res.length()>0)
               {
                   addNewPosts(res);

                   if(last_click_pos != 0)
                   {
                       recyclerView.scrollToPosition(last_click_pos);
                   }
               }
               else
               {
                   hasMore = false;
               }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        setLoading(false);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read on each loadData to build the filter mask, so a changed preference applies from the
        // next request on.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Set before onCreateView builds the grid, so the grid has three columns rather than the
        // field's initial two.
        current_span_cnt = 3;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        // Returning the cached view skips re-inflating and re-registering listeners, so all fields
        // keep their state.
        if(rootView!=null)
            return rootView;

        rootView = inflater.inflate(R.layout.user_images_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.rv);

        mLayoutManager = new GridLayoutManager(getContext(), current_span_cnt);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new LikedViewAdapter((getContext()));
        recyclerView.setAdapter(adapter);

        // For example, with a threshold of 20, 40 items and item 25 last visible, 40 <= 45
        // triggers a load unless one is already running or hasMore is false.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if (!isLoading && totalItemCount <= (lastVisibleItem +  visibleThreshold) && hasMore)
                {
                    loadData(false);
                }
            }
        });

        pbLoading = rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.INVISIBLE);

        // The Likes tab uses the layout's btnTags view; a click selects tab 1 and reloads from the
        // first page.
        btnLikes = rootView.findViewById(R.id.btnTags);
        btnLikes.setText(R.string.str_btn_likes);
        btnLikes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                img_state = 1;
                loadData(true);
            }
        });

        // The Favorite tab uses the btnUsers view and selects tab 2 the same way.
        btnFavorite = rootView.findViewById(R.id.btnUsers);
        btnFavorite.setText(R.string.str_btn_favorite);
        btnFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                img_state = 2;
                loadData(true);
            }
        });

        // state is read only here, so the tabs stay hidden if state changes after the view is
        // created.
        if(state != 1)
        {
            btnLikes.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
        }

        // Runs a loadData call that came in before the views existed.
        if(need_load)
        {
            loadData(true);
        }

        return rootView;
    }

    /**
     * Keeps the guard flag and the progress bar's visibility in step.
     */
    void setLoading(boolean fLoading)
    {
        isLoading = fLoading;
        if(isLoading)
            pbLoading.setVisibility(View.VISIBLE);
        else
            pbLoading.setVisibility(View.INVISIBLE);
    }

    //*****************  RecyclerViewAdapter
    public class LikedViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private LayoutInflater mInflater;

        LikedViewAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Returns the loading type (1) only while posts is null; in this fragment posts is always
         * an array, so every row uses the image layout.
         */
        @Override
        public int getItemViewType(int position)
        {
            return posts==null ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            if (viewType == 0)
            {
                View view = mInflater.inflate(R.layout.item_img, parent, false);
                return new ImageViewHolder(view);
            }
            else
            {
                View view = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof ImageViewHolder)
            {
                ImageViewHolder img_holder = ((ImageViewHolder) holder);
                try
                {
                    // The position indexes posts directly, since rows are only ever appended to
                    // posts or the whole list is replaced.
                    JSONObject obj = posts.getJSONObject(position);
                    final int postid = obj.getInt("post_id");
                    final int postState = obj.getInt("state");

                    AppUtils.loadThumbnail(img_holder.imgView,postid);

                    // post_type overrides type when present. Every branch sets imgPlay's
                    // visibility, which matters because holders are recycled: video shows a play
                    // icon, content ending in .gif shows a gif badge, and anything else hides the
                    // icon.
                    String post_type = obj.getString("type");
                    if(obj.has("post_type"))
                        post_type = obj.getString("post_type");


                    if("video".equals(post_type))
                    {
                        img_holder.imgPlay.setVisibility(View.VISIBLE);
                        img_holder.imgPlay.setImageResource(R.drawable.jz_click_play_selector);
                    }
                    else
                    if(obj.getString("post_content").endsWith(".gif"))
                    {
                        img_holder.imgPlay.setVisibility(View.VISIBLE);
                        img_holder.imgPlay.setImageResource(R.drawable.ic_gif_item);
                    }
                    else
                    {
                        img_holder.imgPlay.setVisibility(View.INVISIBLE);
                    }


                    // Outside debug builds, a post with state 2 opens the str_rulles_content link
                    // page instead of the viewer.
                    if(postState == 2  && !AppUtils.debug)
                    {
                        img_holder.rootV.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                AppUtils.openLinkPage(getContext(),getString(R.string.str_rulles_content));
                            }
                        });
                    }
                    else {
                        img_holder.rootV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is captured at bind time; the viewer gets the whole
                                // loaded list as JSON, plus the endpoint, that position and the
                                // post id.
                                last_click_pos = position;
                                Intent intent = new Intent(getContext(), ImagesActivity.class);
                                if (state == 1)
                                    intent.putExtra("TITLE", getString(R.string.str_title_liked));
                                else
                                    intent.putExtra("TITLE", getString(R.string.str_title_memes));

                                Log.i("***CLICK POST","SP:"+position+" ID:"+postid);

                                intent.putExtra("JSON", posts.toString());
                                intent.putExtra("URL", url_use);
                                intent.putExtra("POS", position);
                                intent.putExtra("POSTID", postid);
                                Profile_Images_fragment.this.startActivity(intent);
                            }
                        });
                    }


                    // The label is hidden first so a recycled holder doesn't keep an old label. If
                    // state_color can't be parsed, Color.parseColor throws, and the outer catch
                    // then skips the long-click setup below.
                    TextView txtState = img_holder.rootV.findViewById(R.id.txtState);
                    txtState.setVisibility(View.INVISIBLE);
                    if(obj.has("state_name"))
                    {
                        txtState.setVisibility(View.VISIBLE);
                        txtState.setText(obj.getString("state_name"));
                        if(obj.has("state_color"))
                        {
                            txtState.setTextColor(Color.parseColor(obj.getString("state_color")));
                        }
                        else
                        {
                            if(postState == 2)
                                txtState.setTextColor(getResources().getColor(R.color.colorRedSelected));
                            else
                                txtState.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                        }
                    }

                    // In created mode a long click calls confirmDevSet; in liked mode tab 1 clears
                    // any recycled long-click listener and tab 2 calls confirmLogout. A host that
                    // isn't a ProfileActivity makes the cast throw, which is logged, and the event
                    // is still consumed.
                    if(state !=1)
                    {
                        img_holder.rootV.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View v)
                            {
                                try
                                {
                                    ((ProfileActivity)getActivity()).confirmDevSet(postid,postState);
                                }
                                catch(Exception ex)
                                {
                                   ex.printStackTrace();
                                }
                                return true;
                            }
                        });

                    }
                    else
                    {
                        if(img_state == 1)
                            img_holder.rootV.setOnLongClickListener(null);
                        else
                        {
                            img_holder.rootV.setOnLongClickListener(new View.OnLongClickListener()
                            {
                                @Override
                                public boolean onLongClick(View v)
                                {
                                    try
                                    {
                                        ((ProfileActivity)getActivity()).confirmLogout(postid);
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount()
        {
            return posts==null ? 1 : posts.length();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder
        {
            ImageView imgView;
            ImageView imgPlay;
            View rootV;

            ImageViewHolder(View view)
            {
                super(view);
                rootV  = view;
                imgView = view.findViewById(R.id.itemIMG);
                imgPlay = view.findViewById(R.id.img_play);
                // Clips the item's drawing to its background outline, such as rounded corners.
                view.setClipToOutline(true);
            }
        }


        public class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressBar progressBar;

            LoadingViewHolder(View view)
            {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }

    }

}
