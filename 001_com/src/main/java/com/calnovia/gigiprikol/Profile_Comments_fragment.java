/*
 * Shows one user's comments as a paged list and lets them be deleted, one at a time from a
 * long-press menu or, in debug mode, several at once via checkboxes. loadData asks the server for
 * the next page, using the number of loaded items as the offset and the last item's date.
 * addNewPosts appends only comment ids not already present, and a scroll listener requests more
 * pages near the end until an empty page clears hasMore. The JSONArray posts backs the adapter and
 * is shared with the row click handlers, while isLoading stops requests from overlapping and
 * drives the progress bar. loadData needs onCreateView to have run first; before that it only sets
 * need_load.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile_Comments_fragment extends Fragment {
    /**
     * User whose comments are listed; while it is 0, loadData returns at once.
     */
    public int UID;

    RecyclerView recyclerView;
    LinearLayoutManager mLayoutManager;
    CommentsViewAdapter adapter;

    /**
     * Adapter data in server order; a fresh load replaces it with a new empty array, and
     * addNewPosts appends to it.
     */
    JSONArray posts = new JSONArray();
    /**
     * Set when loadData is called before the view exists, so that onCreateView starts the first
     * load.
     */
    boolean need_load = false;
    /**
     * Row last tapped; after a page arrives the list scrolls back to it unless it is 0, and
     * loadData resets it before each request.
     */
    int last_click_pos = 0;

    boolean isLoading = false;
    boolean hasMore = true;
    /**
     * With a page size of 20, the threshold is 40, so 100 loaded rows with row 60 last visible
     * trigger a load because 100 <= 60 + 40.
     */
    int visibleThreshold = AppUtils.pageSize* 2;

    ProgressBar pbLoading;
    int totalItemCount;
    int lastVisibleItem;

    /**
     * Relative path with the uid query, kept so the images screen gets the same source as the
     * list.
     */
    String url_use;

    /**
     * Debug multi-select holding the same JSONObject instances as posts; JSONObject does not
     * override equals, so contains and remove match by identity.
     */
    ArrayList<JSONObject> selected_items = new ArrayList<JSONObject>();
    View selected_menu;

    View rootView;

    public Profile_Comments_fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void showText(String text)
    {
        try {
            ((ProfileActivity)getActivity()).showToast(text);
        }
        catch(Exception e) { e.printStackTrace(); }
    }

       @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view inflated earlier, so the list, adapter and loaded data stay in place
        // when the fragment's view is rebuilt.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.profile_comments_list_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.rv);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new CommentsViewAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // Loads the next page once the end comes within visibleThreshold rows, but never
                // while a request is running or after an empty page.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && hasMore) {
                    loadData(false);
                }
            }
        });

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.INVISIBLE);

        // Runs the load that an earlier loadData call deferred because the RecyclerView did not
        // exist yet.
        if (need_load) {
            loadData(true);
        }

        selected_menu = rootView.findViewById(R.id.LL_menu);
        // The bulk-selection bar is used only in debug mode; otherwise GONE makes it take no
        // space.
        selected_menu.setVisibility(AppUtils.debug ? View.INVISIBLE : View.GONE);

        rootView.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selected_menu.setVisibility(View.INVISIBLE);
                selected_items.clear();
                // Rebinding every row makes each checkbox read the now empty selection and show
                // unchecked.
                adapter.notifyDataSetChanged();
            }
        });

        rootView.findViewById(R.id.btnDeleteAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IconPopupMenu popup = new IconPopupMenu(getContext());
                // Id 4 is the delete choice the listener acts on; the -1 cancel entry does
                // nothing.
                popup.addItem(new IconPopupMenu.IconPopupMenuItem(4,R.string.str_reply_delete, 0));
                popup.addItem(new IconPopupMenu.IconPopupMenuItem(-1,R.string.str_cancel, 0));
                popup.setListener(new IconPopupMenu.OnClickMenuListener() {
                    @Override
                    public void OnCLick(int item) {
                        Log.i("***DELET COMMENTS", "CNT:"+selected_items.size());
                        if(item == 4) {
                            Log.i("***DELET COMMENTS", "DO CNT:"+selected_items.size());
                            deleteSelectedComments();
                            selected_menu.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                popup.show(recyclerView);
            }
        });

        return rootView;
    }

    /**
     * Keeps isLoading and the progress bar in step; code that tests isLoading depends on this.
     */
    void setLoading(boolean fl)
    {
        isLoading = fl;
        pbLoading.setVisibility(isLoading?View.VISIBLE:View.INVISIBLE);
    }

    public class CommentsViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater mInflater;
        Context context;

        CommentsViewAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // A null posts shows one loading row; otherwise there is one row per comment.
            return posts == null ? 1 : posts.length();
        }

        @Override
        public int getItemViewType(int position) {
            return (posts == null) ? 1 : 0;
        }

        @Override
        // binds the data to the TextView in each row
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CommentsViewHolder) {
                CommentsViewHolder vh = (CommentsViewHolder) holder;
                try {
                    final JSONObject comment = posts.getJSONObject(position);

                    // Debug mode marks comments whose state is above 1 in red, and clearing the
                    // colour otherwise matters because recycled holders keep the old background.
                    if (AppUtils.debug) {
                        if (comment.getInt("state") > 1)
                            vh.txtContent.setBackgroundColor(getResources().getColor(R.color.colorRedSelected));
                        else
                            vh.txtContent.setBackgroundColor(0);
                    }

                    final int postId = comment.getInt("post_id");
                    final int commentId = comment.getInt("comment_id");

                    AppUtils.loadThumbnail(vh.imgView, postId);

                    String comment_text = comment.getString("comment");
                    vh.txtContent.setText(comment_text);
                    vh.txtDate.setText(comment.getString("comment_date"));

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("GMT"));

                    // Epoch seconds now minus the comment's epoch seconds gives its age, e.g. 1000
                    // - 400 = 600, and the formatted age replaces the raw date text set above.
                    long unix_seconds =cal.getTime().getTime()/1000;
                    long post_date = comment.getLong("comment_date");
                    long dt = unix_seconds-post_date;
                    vh.txtDate.setText(AppUtils.formatElapsedTime(context, dt));

                    vh.rootV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            last_click_pos = position;
                            Intent intent = new Intent(getActivity(), com.calnovia.gigiprikol.motion.FragmentCommentsActivity.class);
                            intent.putExtra("postID", postId);
                            startActivity(intent);
                        }
                    });

                    vh.imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            last_click_pos = position;
                            Intent intent = new Intent(getContext(), ImagesActivity.class);
                            intent.putExtra("TITLE", getString(R.string.str_title_comments));
                            // The images screen receives the whole list as JSON, its source path
                            // and the tapped index.
                            intent.putExtra("JSON", posts.toString());
                            intent.putExtra("URL", url_use);
                            intent.putExtra("POS", position);
                            intent.putExtra("POSTID", postId);
                            startActivity(intent);
                        }
                    });

                    // A long press gives CommentLongClickListener this fragment, the row position
                    // and the comment id, and DeleteMenuListener reads those fields to call
                    // deleteComment.
                    vh.rootV.setOnLongClickListener(new CommentLongClickListener(Profile_Comments_fragment.this, position, commentId));

                    if (AppUtils.debug) {
                        vh.cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                                // Removing before adding keeps each comment in the selection at
                                // most once.
                                selected_items.remove(comment);
                                if (check)
                                    selected_items.add(comment);
                                Log.i("***SEELCTED","POS:"+position+"  CNT:"+selected_items.size());
                                selected_menu.setVisibility(selected_items.size()==0?View.INVISIBLE:View.VISIBLE);
                            }
                        });
                        // Restores the box from the selection, since a recycled holder may have
                        // shown another row; this calls the listener above, which stores the same
                        // state again.
                        vh.cbSelected.setChecked(selected_items.contains(comment));
                    }
                    else
                        vh.cbSelected.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 0 is a comment row; any other type gets the loading row.
            if (viewType == 0) {
                View view = mInflater.inflate(R.layout.item_comment, parent, false);
                return new CommentsViewHolder(view);
            }else {
                View view = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        // stores and recycles views as they are scrolled off screen
        public class CommentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView imgView;
            TextView txtDate;
            TextView txtContent;
            View rootV;
            CheckBox cbSelected;

            CommentsViewHolder(View itemView) {
                super(itemView);
                rootV = itemView;
                imgView = itemView.findViewById(R.id.img_item);
                txtDate = itemView.findViewById(R.id.txt_comment_date);
                txtContent = itemView.findViewById(R.id.txt_comment_content);
                cbSelected =itemView.findViewById(R.id.itemCheck);
            }

            @Override
            public void onClick(View view) {
                Log.i("***CLICK","POS:");
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

             LoadingViewHolder (View view) {
                 super(view);
                 progressBar = (ProgressBar) ((ProgressBar) view.findViewById(R.id.progressBar1));
             }
        }

    }

    /**
     * For each item in turn, the whole posts array is searched for the same comment_id, and each
     * added item raises its own insert notification at the end of the list.
     */
    void addNewPosts(JSONArray new_posts) throws Exception {
        for (int i = 0; i < new_posts.length(); i++) {
            JSONObject item = new_posts.getJSONObject(i);

            // entries with comment_id 0 are skipped
            if(item.getInt("comment_id") == 0 ) {
                continue;
            }

            boolean add_flag = true;
            for (int j = 0; j < posts.length(); j++) {
                JSONObject ex_item = posts.getJSONObject(j);
                // Duplicates are matched by comment_id, so a comment returned again on a later
                // page is not shown twice.
                if (item.getInt("comment_id") == ex_item.getInt("comment_id")) {
                    add_flag = false;
                    break;
                }
            }
            if (add_flag) {
                posts.put(item);
                adapter.notifyItemInserted(posts.length() - 1);
            }
        }

        if(AppUtils.debug) {
            if(new_posts.length()>0)
                Log.i("***COMMENTS LIST ", "RES:" + new_posts.getJSONObject(0));
        }
    }

    /**
     * With fl_start true the list is rebuilt from empty; with false the next page is fetched after
     * the rows already loaded.
     */
    public void loadData(boolean fl_start) {
        if (UID == 0){
            return;
        }

        // Before onCreateView there is no adapter to fill, so the request is postponed.
        if (recyclerView == null) {
            need_load = true;
            return;
        }

        // Only one request runs at a time; further calls return until setLoading(false).
        if(isLoading) return;
        setLoading(true);

        last_click_pos = 0;
        // A fresh load resets paging, empties the list and clears the selection, whose objects
        // belonged to the old array.
        if(fl_start) {
            hasMore = true;
            posts = new JSONArray();
            adapter.notifyDataSetChanged();
            selected_items.clear();
        }

        url_use = "user_comments.php?uid=" + UID;

        // Paging cursor: the date of the last loaded comment, or 0 when nothing is loaded, sent
        // along with the offset.
        int last_date = 0;
        if(posts.length()>0 ) {
            try {
                last_date = posts.getJSONObject(posts.length() - 1).getInt("comment_date");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The offset equals the number of loaded rows, so with 40 rows loaded the server is asked
        // for rows from 40 on.
        int offset = posts.length();
        String url = AppUtils.baseUrl + "/" + url_use + "&cnt=" + AppUtils.minCacheSpaceMb + "&offset="+offset+"&dt="+last_date;
        if (AppUtils.debug) {
            Log.i("***USER COMMENTS", "URL:" + url);
        }

        Builders.Any.B p = Ion.with(getContext())
                .load(url);

        // Skips Ion's cache so each page shows the server's current data.
        p.noCache();

        p.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // A null result leaves posts and hasMore unchanged, so a failed page is asked for
                // again on the next scroll.
                if(result != null) {
                    try {
                        JSONArray new_posts = new JSONArray(result);

                        if (new_posts.length() > 0) {
                            addNewPosts(new_posts);
                            if (last_click_pos != 0)
                                recyclerView.scrollToPosition(last_click_pos);
                        } else {
                            // Only an empty page ends paging, because the scroll listener stops
                            // once hasMore is false.
                            hasMore = false;
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                // Runs on success and on failure alike, so a failed request cannot leave loading
                // stuck on.
                setLoading(false);
            }
        });
    }

    /**
     * Deletes the selection one comment per request: it sends the first selected id to
     * del_comment.php and, on a DONE reply, calls itself for the next one. Once the selection is
     * empty, it reloads the list from the start.
     */
    void deleteSelectedComments()
    {
        if(selected_items.size() == 0){
            // Loading must be cleared first, because loadData returns early while isLoading is
            // set.
            setLoading(false);
            loadData(true);
            return;
        }

        setLoading(true);

        int comment_id = 0;
        try {
            comment_id = selected_items.get(0).getInt("comment_id");
            // Taking the item off the selection before the request lets each recursive call move
            // on to the next one.
            selected_items.remove(0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        Builders.Any.U p = Ion.with(this)
                .load(AppUtils.baseUrl+"/del_comment.php")
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("comment_id", "" + comment_id);

         p.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL","RES: "+result);
                // Cleared before the next step so that the recursive call or the final reload can
                // start; a null or non-DONE reply ends the chain with the rest still selected.
                setLoading(false);
                if (result != null) {
                    try {
                        if(AppUtils.debug) Log.i("***DELETE COMMENT","RES:"+result);
                        if(result.contains("DONE")){
                            deleteSelectedComments();
                        }
                        else
                            showText(getString(R.string.str_comments_deleted_error));
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Deletes one comment chosen from the long-press menu; on a DONE reply it removes that row
     * locally instead of reloading.
     */
    final void deleteComment(final int position, final int comment_id)
    {
        if (AppUtils.debug) {
            Log.i("***DELETE COMMENT", "ID:" + comment_id);
        }

        // Shows the progress bar without setting isLoading, so scroll paging is not blocked while
        // the delete runs.
        pbLoading.setVisibility(View.VISIBLE);

        Builders.Any.U p = Ion.with(this)
                .load(AppUtils.baseUrl+"/del_comment.php")
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("comment_id", "" + comment_id);

        p.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL","RES: "+result);
                if (result != null) {
                    try {
                        if(AppUtils.debug) {
                            Log.i("***DELETE COMMENT", "RES:" + result);
                        }
                        if(result.contains("DONE")){
                            showText(getString(R.string.str_comments_deleted));
                            // Removing shifts later items down by one, so the whole list is
                            // rebound to give each row's click handlers its new position.
                            posts.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                        else
                            showText(getString(R.string.str_comments_deleted_error));
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                // Hides the progress bar whatever the reply, including a null result.
                setLoading(false);
            }
        });

    }

}
