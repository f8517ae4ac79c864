/*
 * Shows a moderator's view of posts as a paged three-column grid, fetched from the server's
 * user_moderation endpoint and labelled with each post's moderation state. loadData builds the
 * request from the current post filter (type), moderator id and content mask, and addNewPosts
 * appends the returned posts while skipping ones without a post id or already held. The scroll
 * listener asks for the next page near the end of the list, and both popup menus change a query
 * field and force a full reload. Tapping a cell hands the whole loaded list, the query path and
 * the tapped position to ImagesActivity.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile_moderation_fragment extends Fragment
{
    /**
     * Layout manager kept as a field so the scroll listener can read the item count and the last
     * visible position from it.
     */
    GridLayoutManager mLayoutManager;
    /**
     * Must be set to a non-zero value before loadData does anything; it is not itself sent in the
     * request.
     */
    public int UID;
    RecyclerView recyclerView;
    View rootView;
    LikedViewAdapter adapter;
    SharedPreferences mPreferences;
    /**
     * Loaded posts in server order, replaced with a new array on every reload; the adapter reads
     * it directly.
     */
    JSONArray posts;
    /**
     * Set when a load is asked for before the view exists, so onCreateView can run the first
     * reload once the list and adapter are ready.
     */
    boolean need_load=false;
    String jsonStr;
    /**
     * Grid position of the last tapped cell; loadData resets it to 0, so a load only scrolls back
     * to it if a tap happened while that request was in flight.
     */
    int last_click_pos=0;

    int totalItemCount;
    int lastVisibleItem;
    boolean isLoading = false;
    boolean hasMore=true;
    /**
     * Number of items from the end at which the next page is fetched.
     */
    int visibleThreshold = AppUtils.pageSize;

    ProgressBar pbLoading;
    /**
     * Count of server rows dropped because they had no post id or repeated an act_id; added to the
     * offset so the server is not asked for rows it has already sent.
     */
    int missed_cnt;

    /**
     * Post filter sent as the type parameter, taken from the id of the chosen filter menu item (1
     * to 5).
     */
    int type=1;

    String url_use;
    /**
     * Moderator whose actions are listed, sent as the uid parameter; set from the id of the chosen
     * moderator menu item.
     */
    int moderator_id=1;

    /**
     * Merges one page into posts. Duplicates are found by act_id with a linear scan of everything
     * already loaded, so the cost grows with list size times page size. Each post that is kept is
     * announced to the adapter with its own insert notification, and each one that is dropped
     * raises missed_cnt.
     */
    void addNewPosts(JSONArray ttop) throws Exception
    {
        for(int i=0;i<ttop.length();i++)
        {
            JSONObject post = ttop.getJSONObject(i);
            // A post_id of 0 marks a row with no post to show; it is counted but not displayed.
            if(post.getInt("post_id")==0)
            {
                missed_cnt++;
                continue;
            }

            int act_id = post.getInt("act_id");

            boolean need_add = true;
            for(int j=0; j<posts.length();j++)
            {
                if(act_id == posts.getJSONObject(j).getInt("act_id"))
                {
                    need_add=false;
                    missed_cnt++;
                    break;
                }
            }
            if(need_add)
            {
                posts.put(post);
                adapter.notifyItemInserted(posts.length() - 1);
            }
        }
        if(AppUtils.debug && ttop.length()>0)
        {
            Log.i("***MODERATION LIST ", "RES:" + ttop.getJSONObject(0));
        }
    }

    void askFilterMenu()
    {
        // The ids of these items become the type query value when chosen.
        IconPopupMenu menu = new IconPopupMenu(getContext())
                .addItem(new IconPopupMenu.IconPopupMenuItem(1,R.string.str_post_filter1,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(2,R.string.str_post_filter2,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(3,R.string.str_post_filter3,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(4,R.string.str_post_filter4,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(5,R.string.str_post_filter5,0))
                ;

        menu.setListener(new IconPopupMenu.OnClickMenuListener() {
            @Override
            public void OnCLick(int action)
            {
                // Changing the filter invalidates the loaded pages, so a full reload follows.
                type = action;
                Log.i("***MENU FILTER","TYPE:"+action);
                loadData(true);
            }
        });
        menu.show(recyclerView);
    }

    void askModeratorMenu()
    {
        // Each item's id is used as the moderator id in the request, so choosing one shows that
        // moderator's actions.
        IconPopupMenu menu = new IconPopupMenu(getContext())
                .addItem(new IconPopupMenu.IconPopupMenuItem(1,R.string.str_dev_filter0,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(4722,R.string.str_dev_filter1,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(298662,R.string.str_dev_filter2,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(0x25A4d2,R.string.str_dev_filter3,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(854521,R.string.str_dev_filter4,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(2093019,R.string.str_dev_filter5,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(2386882,R.string.str_dev_filter6,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(3030284,R.string.str_dev_filter7,0))
                ;
        menu.setListener(new IconPopupMenu.OnClickMenuListener() {
            @Override
            public void OnCLick(int action)
            {
                moderator_id = action;
                Log.i("***MENU MODERATOR", "UID:" + action);
                loadData(true);
            }
        });
        menu.show(recyclerView);
    }

    /**
     * Requests the next page, or the first page again when fg_reload is true. Requests never
     * overlap: isLoading stays true from the start of the request until its callback runs, and a
     * call made meanwhile is dropped, not queued. A paging call (fg_reload false) expects posts to
     * have been created by an earlier reload.
     */
    public void loadData(boolean fg_reload)
    {
        if(UID==0)return;

        // Before onCreateView the adapter and progress bar do not exist yet, so the request is
        // deferred.
        if(recyclerView==null)
        {
            need_load = true;
            return;
        }

        if(isLoading)return;

        setLoading(true);

        last_click_pos = 0;
        // A reload empties the grid at once and resets paging state, so old items are gone before
        // the new page arrives.
        if(fg_reload)
        {
            missed_cnt=0;
            hasMore = true;
            posts = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        int content = AppUtils.getContentTypeMask(mPreferences);

        // The offset counts every row already received from the server, shown or not. Example: 30
        // posts held and 3 skipped give offset 33.
        int offset = posts.length() + missed_cnt ;
        // The path without filter, count and offset is kept in url_use so the same query can be
        // passed on to ImagesActivity.
        url_use  = "user_moderation.php?type="+type+"&uid="+moderator_id;

        String url = AppUtils.baseUrl+"/"+url_use+"&filter="+content+"&cnt=" + (AppUtils.minCacheSpaceMb*5) +"&offset="+offset;

        if(AppUtils.debug) Log.i("***USER MODERATION","MISSED:"+missed_cnt+" URL:"+url);

        // noCache makes every page come from the server rather than a cached response, so state
        // changes made by moderation show up.
        Ion.with(getContext())
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        // A null result means the request failed; the only effect is clearing the
                        // loading flag so a later scroll can try again.
                        if(result!=null)
                        {
                            try
                            {
                                if(AppUtils.debug) Log.i("***USER_MODERATON","RES:"+result);

                                JSONArray ttop = new JSONArray(result);
                                // An empty page means the list is exhausted, and hasMore stops the
                                // scroll listener from asking again until the next reload.
                                if(ttop.length()>0)
                                {
                                    addNewPosts(ttop);
                                    if(last_click_pos!=0)
                                    {
                                        recyclerView.scrollToPosition(last_click_pos);
                                    }
                                }
                                else
                                    hasMore = false;
                            }
                            catch(Exception e1)
                            {
                                e1.printStackTrace();
                            }
                        }
                        // Runs on every outcome so the isLoading guard in loadData is always
                        // released.
                        setLoading(false);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
    {
        // The inflated view is kept and returned again when the view is recreated, so listeners
        // and the adapter are only set up once per fragment instance.
        if(rootView!=null)return rootView;
        rootView = inflater.inflate(R.layout.user_moderation_fragment, container, false);

        recyclerView =  rootView.findViewById(R.id.rv);

        mLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new LikedViewAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(0xFF353535);

        // Fires on every scroll step; isLoading keeps this from sending a second request while one
        // is pending.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // Example: with 30 items, the last visible at position 10 and a threshold of 20,
                // 30 <= 30 holds and the next page is requested.
                if (!isLoading && ( totalItemCount <= (lastVisibleItem + visibleThreshold)) && hasMore)
                {
                    loadData(false);
                }
            }
        });

        pbLoading=rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.btnFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { askFilterMenu(); }
        });

        rootView.findViewById(R.id.btnTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                recyclerView.scrollToPosition(posts.length()-1);
            }
        });

        rootView.findViewById(R.id.btnDevFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { askModeratorMenu(); }
        });

        // Runs the load deferred by loadData when it was called before the view existed.
        if(need_load)
        {
            loadData(true);
        }

        return rootView;
    }

    /**
     * Needs pbLoading, which exists only after onCreateView; loadData reaches it only once
     * recyclerView is set in that same method.
     */
    void setLoading(boolean fLoading)
    {
        isLoading = fLoading;
        pbLoading.setVisibility(isLoading?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Renders posts as grid cells; before the first reload creates posts it shows a single loading
     * cell instead.
     */
    public  class LikedViewAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private LayoutInflater mInflater;

        LikedViewAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount()
        {
            // One item while posts is null, so the grid has a place for the loading cell.
            return posts==null?1:posts.length();
        }

        @Override
        public int getItemViewType(int position)
        {
            // View type 1 (loading cell) only while posts is null; otherwise every row is type 0
            // (post cell).
            return posts==null?1:0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof ImageViewHolder)
            {
                ImageViewHolder tHolder = (ImageViewHolder) holder;
                try
                {
                    JSONObject item = posts.getJSONObject(position);
                    final int post_id = item.getInt("post_id");

                    AppUtils.loadThumbnail(tHolder.imgView, post_id);
                    // The post_type field, when present, takes precedence over type in deciding
                    // which overlay icon is shown.
                    String content_type = item.getString("type");
                    if(item.has("post_type"))
                        content_type = item.getString("post_type");

                    // Video gets the play icon; other posts whose content path ends in .gif get
                    // the gif icon; the rest hide the overlay.
                    if("video".equals(content_type))
                    {
                        tHolder.imgPlay.setVisibility(View.VISIBLE);
                        tHolder.imgPlay.setImageResource(R.drawable.jz_click_play_selector);
                    }
                    else
                    if(item.getString("post_content").endsWith(".gif"))
                    {
                        tHolder.imgPlay.setVisibility(View.VISIBLE);
                        tHolder.imgPlay.setImageResource(R.drawable.ic_gif_item);
                    }
                    else
                        tHolder.imgPlay.setVisibility(View.INVISIBLE);

                    // Fixed label and colour per state: 2, 5 and 1 each have their own, and any
                    // other value gets the same green as 1.
                    int state = item.getInt("state");
                    if(state==2)
                    {
                        tHolder.txtModeration.setText("ЗАБЛОКИРОВАННО");
                        tHolder.txtModeration.setTextColor(getResources().getColor(R.color.colorRedSelected));
                    }
                    else
                    if(state == 5)
                    {
                        tHolder.txtModeration.setText("СКРЫТО");
                        tHolder.txtModeration.setTextColor(getResources().getColor(R.color.colorBlue));
                    }
                    else
                    if(state == 1)
                    {
                        tHolder.txtModeration.setText("ГОТОВИТЬСЯ В ЛЕНТУ");
                        tHolder.txtModeration.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                    }
                    else
                    {
                        tHolder.txtModeration.setText("В ЛЕНТЕ");
                        tHolder.txtModeration.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                    }

                    // A server-supplied state_name replaces the fixed label text, and the colour
                    // is chosen again, with 6 now sharing the yellow used for 5.
                    if(item.has("state_name"))
                    {
                        String sSTate = item.getString("state_name");

                        if(AppUtils.debug)
                        {
                            // In debug builds, rows with role 10 also show the aprv value and,
                            // when present, aprv_name on extra lines.
                            if(item.getInt("role") == 10)
                            {
                                sSTate += ("\n"+item.getInt("aprv"));
                                if(item.has("aprv_name"))
                                    sSTate += ("\n"+item.getString("aprv_name"));
                            }
                        }

                        tHolder.txtModeration.setVisibility(View.VISIBLE);
                        tHolder.txtModeration.setText(sSTate);

                        if(state==2)
                            tHolder.txtModeration.setTextColor(getResources().getColor(R.color.colorRedSelected));
                        else
                        if(state == 5 || state == 6)
                            tHolder.txtModeration.setTextColor(getResources().getColor(R.color.colorYellowSelected));
                        else
                            tHolder.txtModeration.setTextColor(getResources().getColor(R.color.colorGreenSelected));

                    }


                    // The listener captures this binding's position and post id; the viewer
                    // receives the whole loaded list plus the tapped position, so it can page
                    // through neighbours.
                    tHolder.rootV.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Remembered so a load that finishes before the viewer closes can
                            // scroll the grid back to this cell.
                            last_click_pos = position;
                            Intent intent = new Intent(getContext(), ImagesActivity.class);
                            intent.putExtra("JSON",posts.toString());

                            intent.putExtra("TITLE",getString(R.string.str_title_moderation));
                            intent.putExtra("URL", url_use);

                            intent.putExtra("POS",position);
                            intent.putExtra("POSTID",post_id);
                            intent.putExtra("POS",position);
                            startActivity(intent);
                        }
                    });
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            else
            if(holder instanceof LoadingViewHolder)
            {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Type 0 is a post cell; any other type gets the loading layout.
            if(viewType == 0)
            {
                View view = mInflater.inflate(R.layout.item_moderation, parent, false);
                return new ImageViewHolder(view);
            }
            else
            {
                View view = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        public class ImageViewHolder extends  RecyclerView.ViewHolder
        {
            ImageView imgView;
            View rootV;
            ImageView imgPlay;
            TextView txtModeration;

            ImageViewHolder(View itemView)
            {
                super(itemView);
                rootV=itemView;

                imgView = itemView.findViewById(R.id.itemIMG);
                imgPlay = itemView.findViewById(R.id.img_play);
                txtModeration = itemView.findViewById(R.id.txtModeration);

                // Clips the cell's content to its background outline, so thumbnails follow the
                // shape of the cell background.
                itemView.setClipToOutline(true);
            }

        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressBar progressBar;

            LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            }
        }
    }
}
