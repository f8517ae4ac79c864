/*
 * Pages through moderation entries from the user_moderation.php endpoint and shows them in a
 * three-column grid, collecting them in the items JSONArray. A reset load, started by the filter
 * or moderator popups or by a deferred refresh, clears the list and starts again from offset 0.
 * Scrolling near the end appends the next page. The request offset counts both shown and skipped
 * entries, and a generation counter drops results from superseded requests. Loads need
 * onCreateView to have run; earlier calls are deferred through pendingRefresh, and no call does
 * anything while userId is 0.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserModerationFragment extends Fragment
{
    View rootView;

    SharedPreferences  prefs;
    RecyclerView recyclerView;
    ModerationAdapter adapter;

    GridLayoutManager layoutManager;
    ProgressBar progressBar;

    /**
     * Stays null until the first reset load; while null the adapter shows a single progress cell.
     */
    JSONArray items;

    /**
     * Set from outside; while it is 0 loadPosts returns at once.
     */
    public int userId;

    int lastVisiblePosition;
    int totalItemCount;

    /**
     * Counts received entries that were not shown, so the next offset still advances past them.
     */
    int missedCount;
    boolean pendingRefresh = false;

    /**
     * Set by an item click and cleared at the start of each load, so the post-load scroll happens
     * only if a click came while that request was in flight.
     */
    int pendingScrollPosition = 0;
    String apiPath;

    boolean loading = false;
    int loadGen = 0; //bumped on reset so callbacks of older loads are ignored
    /**
     * Cleared when a page comes back empty, which stops scroll-driven paging until the next reset.
     */
    boolean hasMore = true;

    /**
     * Paging starts when the last visible cell is within this many cells of the end.
     */
    int prefetchThreshold = AppUtils.pageSize;

    /**
     * Sent as the type parameter; set from the filter popup's action ids 1 to 5.
     */
    int filterType    = 1;
    /**
     * Sent as the uid parameter; set from the moderator popup's action ids.
     */
    int moderatorUid = 1;

    // Duplicates and entries without a post are counted as missed so the request offset stays correct
    void appendItems(JSONArray src)
            throws JSONException
    {
        int i,k;
        // Each entry is checked against every stored act_id, so a page of m entries costs m times
        // the list length. For example, a page of 30 with 2 repeats and 1 entry whose post_id is 0
        // adds 27 items and 3 to missedCount, so the next offset still grows by 30.
        for(i=0;i<src.length();i++)
        {
            JSONObject obj = src.getJSONObject(i);
            boolean skip_post = true;
            // Entries with post_id 0 are skipped without the duplicate check.
            if(obj.getInt("post_id")!=0)
            {
                skip_post = false;
                int current_id = obj.getInt("act_id");
                for(k=0;k<items.length();k++)
                {
                    int id = items.getJSONObject(k).getInt("act_id");
                    if(current_id == id)
                    {
                        skip_post = true;
                        break;
                    }
                }
            }
            if(!skip_post)
            {
                items.put(obj);
                // Each entry is announced separately, so existing cells keep their place while new
                // ones are added at the end.
                adapter.notifyItemInserted(items.length() - 1);
            }
            else
                missedCount++;
        }
        if (AppUtils.debug && src.length()>0)
        {
            Log.i("***MODERATION LIST ", "RES:" + src.getJSONObject(0));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read on every load to build the content-type mask.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    void showFilterMenu()
    {
        ActionPopup actionPopup = new ActionPopup(getContext())
                .addItem(new ActionPopup.ActionItem(1,R.string.moder_state_1,0))
                .addItem(new ActionPopup.ActionItem(2,R.string.moder_state_2,0))
                .addItem(new ActionPopup.ActionItem(3,R.string.moder_state_3,0))
                .addItem(new ActionPopup.ActionItem(4,R.string.moder_state_4,0))
                .addItem(new ActionPopup.ActionItem(5,R.string.moder_state_5,0));
        
        actionPopup.setOnItemClickListener(new ActionPopup.ItemClickListener()
        {
            @Override
            public void onItemClick(int action_id)
            {
                // Changing the filter restarts the list from offset 0.
                filterType = action_id;
                Log.i("***MENU FILTER", "TYPE:" + action_id);
                loadPosts(true);
            }
        });
        actionPopup.show(recyclerView);
    }

    void showModeratorMenu()
    {
        ActionPopup actionPopup = new ActionPopup(getContext())
                .addItem(new ActionPopup.ActionItem(1,R.string.modr_name_1,0))
                .addItem(new ActionPopup.ActionItem(4722,R.string.modr_name_4722,0))
                .addItem(new ActionPopup.ActionItem(298662,R.string.modr_name_298662,0))
                .addItem(new ActionPopup.ActionItem(2467026,R.string.modr_name_2467026,0))
                .addItem(new ActionPopup.ActionItem(854521,R.string.modr_name_854521,0))
                .addItem(new ActionPopup.ActionItem(2093019,R.string.modr_name_2093019,0))
                .addItem(new ActionPopup.ActionItem(2386882,R.string.modr_name_2386882,0))
                .addItem(new ActionPopup.ActionItem(3030284,R.string.modr_name_3030284,0));

        actionPopup.setOnItemClickListener(new ActionPopup.ItemClickListener()
        {
            @Override
            public void onItemClick(int action_id)
            {
                // The chosen action id is the uid sent with each request, and the list restarts
                // from offset 0.
                moderatorUid = action_id;
                Log.i("***MENU MODERATOR", "UID:" + action_id);
                loadPosts(true);
            }
        });
        actionPopup.show(recyclerView);
    }
    /**
     * With fromReset true the list is cleared and paging starts from offset 0, superseding a
     * request in flight. Otherwise the next page is appended. Page calls made while a request is
     * in flight, or any call when userId is 0, do nothing.
     */
    public void loadPosts(boolean fromReset)
    {
        if(userId==0)return;
        if(recyclerView==null)
        {
            // The view does not exist yet, so onCreateView will start a reset load when it runs.
            pendingRefresh = true;
            return;
        }
        // A reset goes ahead even while a page is loading; the older result is later dropped by
        // the gen check.
        if(loading && !fromReset)return;
        setLoading(true);

        pendingScrollPosition = 0;
        if(fromReset)
        {
            // Bumping the generation before clearing makes any in-flight callback return without
            // touching the new list.
            loadGen++;
            items = new JSONArray();
            adapter.notifyDataSetChanged();
            missedCount = 0;
            hasMore = true;
        }
        int settingsBits = AppUtils.getContentTypeMask(prefs);
        // Skipped entries are included so the server does not send the same range again.
        int offset = items.length() + missedCount;
        // Kept without filter or offset so an item click can pass it to ImagesActivity as URL.
        apiPath   = "user_moderation.php?type=" + filterType + "&uid=" + moderatorUid;
        String url = AppUtils.baseUrl + "/" + apiPath + "&filter="+ settingsBits + "&cnt=" + AppUtils.minCacheSpaceMb*5+"&offset="+offset;

        final int gen = loadGen;
        if (AppUtils.debug) Log.i("***USER MODERATION", "MISSED:" + missedCount + " URL:" + url);
        Ion.with(getContext()).load(url).noCache().asString().setCallback(new FutureCallback()
        {
            public void handleResult(Exception ex, String res)
            {
                // A superseded result returns before setLoading(false), so the newer request still
                // owns the loading flag and progress bar.
                if (gen != loadGen) return;
                // A null result, as on a network error, only clears loading; hasMore is unchanged,
                // so further scrolling retries the same offset.
                if (res != null)
                {
                    try
                    {
                        if (AppUtils.debug)
                        {
                            Log.i("***USER_MODERATON", "RES:" + res);
                        }

                        JSONArray json_array = new JSONArray(res);
                        if (json_array.length()>0)
                        {
                            appendItems(json_array);
                            if(pendingScrollPosition!=0)
                            {
                                recyclerView.scrollToPosition(pendingScrollPosition);
                            }
                        }
                        else hasMore = false;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                setLoading(false);
            }

            @Override
            public void onCompleted(Exception ex, Object result)
            {
                // The callback is raw, so the result is cast to String here.
                handleResult(ex, (String) result);
            }
        });
    }

    void setLoading(boolean value)
    {
        loading = value;
        if(loading)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // A recreated view returns the same root, keeping list, adapter and scroll state without a
        // new load.
        if(rootView!=null)return rootView;

        rootView = inflater.inflate(R.layout.fragment_user_moderation, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.listView);
        layoutManager = new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ModerationAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(0xFF353535);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // If the threshold were 20, with 60 cells a page load starts once cell 40 is the
                // last visible one.
                if(!loading && totalItemCount <= (lastVisiblePosition+prefetchThreshold))
                {
                    if(hasMore)
                        loadPosts(false);
                }
            }

        });
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showFilterMenu();
            }
        });

        rootView.findViewById(R.id.btn_bottom).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Jumps to the last loaded entry.
                recyclerView.scrollToPosition(items.length()-1);
            }
        });
        rootView.findViewById(R.id.btn_moderator).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showModeratorMenu();
            }
        });
        if(pendingRefresh)
        {
            // Runs the reset load that was requested before the view existed.
            loadPosts(true);
        }
        return rootView;
    }

    public class ModerationAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;
        ModerationAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);
        }

        public int getItemViewType(int pos)
        {
            // Type 1 is the progress cell, shown only before the first reset load; an empty list
            // shows no cells.
            if(items==null) return 1;
            return 0;
        }

        @Override
        public int getItemCount()
        {
            if(items==null) return 1;
            return items.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType==0)
            {
                View view = inflater.inflate(R.layout.view_moderation_item, parent, false);
                return new PostViewHolder(view);
            }
            else
            {
                View view = inflater.inflate(R.layout.view_progress, parent, false);
                return new ProgressViewHolder(view);
            }
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if(holder instanceof PostViewHolder)
            {
                PostViewHolder ph = (PostViewHolder) holder;
                try
                {
                    JSONObject obj =  items.getJSONObject(position);

                    int post_id = obj.getInt("post_id");
                    AppUtils.loadThumbnail(ph.thumbnail,post_id);

                    String content_type = obj.getString("type");
                    // post_type, when present, overrides type.
                    if(obj.has("post_type"))
                    {
                        content_type = obj.getString("post_type");
                    }
                    if("video".equals(content_type))
                    {
                        ph.typeIcon.setVisibility(View.VISIBLE);
                        ph.typeIcon.setImageResource(R.drawable.video_mark_ic);

                    }
                    else if(obj.getString("post_content").endsWith(".gif"))
                    {
                        ph.typeIcon.setVisibility(View.VISIBLE);
                        ph.typeIcon.setImageResource(R.drawable.ic_gif);
                    }
                    else
                        ph.typeIcon.setVisibility(View.INVISIBLE);

                    // These fixed labels are replaced below when the entry carries a state_name.
                    int state = obj.getInt("state");
                    if(state == 2)
                    {
                        ph.stateText.setText("ЗАБЛОКИРОВАННО");
                        ph.stateText.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                    else if( state == 5)
                    {
                        ph.stateText.setText("СКРЫТО");
                        ph.stateText.setTextColor(getResources().getColor(R.color.colorGray));
                    }
                    else
                    if( state == 1)
                    {
                        ph.stateText.setText("ГОТОВИТЬСЯ В ЛЕНТУ");
                        ph.stateText.setTextColor(getResources().getColor(R.color.colorNavy));
                    }
                    else
                    {
                        ph.stateText.setText("В ЛЕНТЕ");
                        ph.stateText.setTextColor(getResources().getColor(R.color.colorNavy));
                    }

                    if(obj.has("state_name"))
                    {
                        String s = obj.getString("state_name");
                        // In debug builds, entries with role 10 also show aprv and aprv_name on
                        // extra lines.
                        if(AppUtils.debug && obj.getInt("role")==10)
                        {
                            s+="\n"+obj.getInt("aprv");
                            if(obj.has("aprv_name"))
                            {
                                s+="\n"+obj.getString("aprv_name");
                            }
                        }
                        ph.stateText.setVisibility(View.VISIBLE);
                        ph.stateText.setText(s);
                        if(state == 2)
                            ph.stateText.setTextColor(getResources().getColor(R.color.colorRed));
                        else if (state == 5 || state == 6)
                            ph.stateText.setTextColor(getResources().getColor(R.color.colorStateHidden));
                        else
                            ph.stateText.setTextColor(getResources().getColor(R.color.colorNavy));
                    }

                    ph.itemView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Remembered so that a load finishing after this click scrolls back to
                            // the item.
                            pendingScrollPosition = position;
                            Intent intent = new Intent(getContext(), ImagesActivity.class);
                            // With 500 or more items the list is not passed; only URL, title,
                            // position and post id go along.
                            if(items.length()<500)
                                intent.putExtra("JSON",items.toString());
                            intent.putExtra("TITLE",getString(R.string.menu_moderation));
                            intent.putExtra("URL", apiPath);
                            intent.putExtra("POS", position);
                            intent.putExtra("POSTID",post_id);
                            intent.putExtra("POS",position);
                            startActivity(intent);
                        }
                    });

                }
                catch(Exception ex)
                {
                    // A missing key or a failed bind leaves the holder's views as a previous
                    // binding set them.
                    ex.printStackTrace();
                }
            }
            else if(holder instanceof ProgressViewHolder)
            {
                ProgressViewHolder vh = (ProgressViewHolder)holder;
                // The progress cell has no data to bind, so it only spins.
                vh.progressBar.setIndeterminate(true);
            }
        }

        public class PostViewHolder extends RecyclerView.ViewHolder
        {
            public View itemView;
            public ImageView thumbnail;
            public ImageView typeIcon;
            public TextView stateText;

            PostViewHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                typeIcon = (ImageView)itemView.findViewById(R.id.type_icon);
                stateText = (TextView)itemView.findViewById(R.id.state_text);
                // Clips the cell's content to the outline of its background.
                itemView.setClipToOutline(true);
            }
        }
        public class ProgressViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressBar progressBar;
            ProgressViewHolder(View v)
            {
                super(v);
                progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
            }
        }
    }
}
