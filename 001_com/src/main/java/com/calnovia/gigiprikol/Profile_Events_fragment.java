/*
 * Shows a user's event feed (guest visits, comments on posts and replies) as an endlessly
 * scrolling list, using the org.json JSONArray posts as its only data store. The public field UID
 * picks the user, and loadData fetches pages from the user_events.php endpoint with Ion and
 * appends them through addNewPosts. A scroll listener asks for the next page near the end of the
 * list. The inner adapter binds each stored event to a row, and its click handlers open a profile,
 * a comment thread or an image viewer. The isLoading flag and its progress bar are changed only
 * through setLoading.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile_Events_fragment extends Fragment
{
    View rootView;
    ProgressBar pbLoading;

    RecyclerView recyclerView;
    LinearLayoutManager mLayoutManager;
    EventssViewAdapter  adapter;

    int totalItemCount; //общее кол-во элементов в RecyclervView
    int lastVisibleItem; //позиция последнего просматриваемого элемента
    /**
     * Counts server rows that were fetched but not shown (id 0 or already present), so the next
     * request's offset still moves past them.
     */
    int missed_cnt;

    JSONArray posts;
    String url_use;

    public int UID;
    /**
     * Set when loadData is called before the view exists; onCreateView then performs the deferred
     * full reload.
     */
    boolean need_load;
    /**
     * Row position of the last tapped item, recorded by the click handlers; a load that finishes
     * while it is non-zero scrolls back to it.
     */
    int last_click_pos;


    boolean isLoading;
    boolean hasMore;
    /**
     * With a pageSize of 10, for example, the next page is requested once the last visible row is
     * within 20 rows of the end.
     */
    int visibleThreshold = AppUtils.pageSize*2;

    public Profile_Events_fragment()
    {
        super();
        posts = new JSONArray();
        need_load = false;
        last_click_pos = 0;
        isLoading = false;
        hasMore = true;
    }

    /**
     * Appends each row of a fetched page unless its id is 0 or matches an id already in posts, so
     * overlapping pages add no duplicates. The duplicate check is a linear scan of posts for each
     * incoming row. Each append sends its own insert notification to the adapter. A row missing
     * "id" throws a JSONException, which ends the loop and leaves the rows already added in place.
     */
    void addNewPosts(JSONArray new_posts) throws Exception
    {
        for (int i = 0; i < new_posts.length(); i++)
        {
            JSONObject new_p = new_posts.getJSONObject(i);

            if (new_p.getInt("id")==0)
            {
                missed_cnt++;
                continue;
            }
            boolean fg_new = true;
            for (int j=0;j<posts.length();j++)
            {
                JSONObject p = posts.getJSONObject(j);
                if (new_p.getInt("id") == p.getInt("id"))
                {
                    fg_new = false;
                    missed_cnt++;
                    break;
                }
            }
            if (fg_new)
            {
                posts.put(new_p);
                adapter.notifyItemInserted(posts.length()-1);
            }
        }
        if(AppUtils.debug)
        {
            if(new_posts.length()>0)
                Log.i("***EVENTS LIST ","RES:" + new_posts.getJSONObject(0));
        }
    }

    /**
     * Requests the next page, or the first page when fg_reload is true, which clears posts,
     * missed_cnt and hasMore first. It does nothing when UID is 0 or a load is already running.
     * Before the view is created it only sets need_load. The result is delivered asynchronously to
     * the Ion callback.
     */
    public void  loadData(boolean fg_reload)
    {

        if (UID == 0)
                return;

        if (recyclerView == null)
        {
            need_load = true;
            return;
        }
        if (isLoading)
            return;

        setLoading(true);
        // Clearing this here means the scroll-back in the callback only happens if a row is tapped
        // while this request is still pending.
        last_click_pos = 0;
        int lastDate=0;
        if (fg_reload)
        {
            missed_cnt = 0;
            hasMore = true;
            posts = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        url_use = "user_events.php?uid=" + UID;
        if (posts.length() > 0 )
        {
            try{
                // The newest known event's date is sent as dt together with the offset. It stays 0
                // on an empty list or a missing "date" field.
                lastDate = posts.getJSONObject(posts.length() - 1).getInt("date");
            }catch ( Exception e)
            {
                e.printStackTrace();
            }
        }
        // Skipped rows count toward the offset: 18 shown posts plus 2 missed ones give offset 20,
        // the number of rows the server has already sent.
        int load_offset = posts.length() + missed_cnt;
        String url = AppUtils.baseUrl + "/" + url_use + "&cnt=" + AppUtils.minCacheSpaceMb + "&offset=" + load_offset+"&dt="+lastDate;
        if (AppUtils.debug)
            Log.i("***USER EVENTS", "MISSED:" + missed_cnt+" URL:"+url);

        Builders.Any.B get_posts = Ion.with(getContext()).load(url);
        get_posts.noCache().asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result)
            {
                if(result != null)
                {
                    try
                    {
                        JSONArray res = new JSONArray(result);
                        if (res.length() > 0)
                        {
                            addNewPosts(res);
                            if(last_click_pos != 0)
                            {
                                recyclerView.scrollToPosition(last_click_pos);
                            }
                        }
                        else
                        {
                            // An empty page ends paging, so the scroll listener stops calling
                            // loadData until the next reload resets hasMore.
                            hasMore = false;
                        }
                    } catch (Exception ee)
                    {
                        // A body that is not a JSON array lands here and leaves posts unchanged;
                        // hasMore stays as it was.
                        ee.printStackTrace();
                    }
                }
                // isLoading is reset whether or not a result string arrives, so after a failed
                // request with a null result a further page can still be requested.
                setLoading(false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // The inflated view is kept and reused, so a recreated view keeps its list, adapter and
        // scroll listener instead of building new ones.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.reload_list_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new EventssViewAdapter(getContext());
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The item count comes from the layout manager, which reports the adapter's count,
                // i.e. posts.length().
                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // Loading starts when the last visible row comes within visibleThreshold (twice
                // AppUtils.pageSize) of the end; isLoading keeps a scroll burst from firing
                // several requests.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold)))
                {
                    //Here load data
                    if (hasMore)
                            loadData(false);
                    // A hasMore of false still returns here, so scrolling past the end triggers no
                    // further requests.
                    return;
                }
            }});

        // pbLoading must be found before the deferred loadData below, because setLoading touches
        // it.
        pbLoading = (ProgressBar)rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.INVISIBLE);

        if(need_load)
            loadData(true);

        return rootView;
    }

    /**
     * Reads the fragment's posts array directly, so replacing posts in loadData takes effect on
     * the next bind once notifyDataSetChanged has run.
     */
    public class EventssViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        Context context;
        private LayoutInflater mInflater;

        EventssViewAdapter(Context cont)
        {
            context = cont;
            this.mInflater = LayoutInflater.from(context);
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressBar progressBar;

            LoadingViewHolder(View view)
            {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            }
        }
        public class CommentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView        txtAuthor, txtContent;
            TextView        txtDate;
            ImageView       imgAva;

            ImageView       imgView;
            View            rootV;

            CommentsViewHolder(View itemView)
            {
                super(itemView);
                rootV = itemView;

                imgAva = (ImageView)   itemView.findViewById(R.id.img_avatar);
                imgView = (ImageView)   itemView.findViewById(R.id.img_item);

                txtAuthor = (TextView) itemView.findViewById(R.id.txt_comment_tittle);
                txtDate = (TextView) itemView.findViewById(R.id.txt_comment_date);
                txtContent = (TextView) itemView.findViewById(R.id.txt_comment_content);
            }

            @Override
            public void onClick(View view)
            {
                Log.i("***CLICK","POS:");
            }
        }
        @Override
        public int getItemViewType(int position) {
            // View type 1 (a loading spinner row) is returned only while posts is null; any list,
            // including an empty one, uses type 0 event rows.
            return posts == null ? 1 : 0;
        }

        @Override
        public int getItemCount()
        {
            if (posts == null )
                return 1;
            return posts.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            if (holder instanceof CommentsViewHolder)
            {
                final CommentsViewHolder commentsHolder = (CommentsViewHolder) holder;

                try
                {
                    // Any missing field in the event JSON throws and is caught at the end of this
                    // block, leaving the row with whatever a recycled holder showed before.
                    JSONObject post_event = posts.getJSONObject(position);
                    int type_event = post_event.getInt("type");

                    Calendar gmtCalendar = Calendar.getInstance();
                    gmtCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Date.getTime is epoch milliseconds whatever the calendar's zone, so dividing
                    // by 1000 gives epoch seconds. For example, a current time of 1000600 and an
                    // event date of 1000000 pass 600 seconds to formatElapsedTime.
                    long tm_cur = gmtCalendar.getTime().getTime() / 1000;
                    long tm_diff = tm_cur - post_event.getLong("date");
                    commentsHolder.txtDate.setText(AppUtils.formatElapsedTime(context, tm_diff));

                    JSONObject event_data = post_event.getJSONObject("event_data");
                    final int authorID = event_data.getInt("author_id");
                    long ava_tm = 0L;
                    // The avatar timestamp is optional and defaults to 0 when the event has no
                    // "ava_tm".
                    if (event_data.has("ava_tm"))
                        ava_tm = event_data.getLong("ava_tm");
                    AppUtils.loadAvatar(commentsHolder.imgAva,authorID,false,ava_tm);
                    commentsHolder.txtAuthor.setText(event_data.getString("author_name"));
                    View.OnClickListener profileL = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            last_click_pos = position;
                            openProfile(authorID);
                        }
                    };
                    // Holders are recycled, so the listeners of an earlier binding are cleared
                    // first. Otherwise a guest row could keep the comment or image handlers of a
                    // comment row it was bound to before.
                    commentsHolder.rootV.setOnClickListener(null);
                    commentsHolder.imgAva.setOnClickListener(null);
                    commentsHolder.imgView.setOnClickListener(null);
                    switch (type_event)
                    {
                        // Type 1 hides the thumbnail, and both the row and the avatar open the
                        // author's profile.
                        case 1: //гость
                            commentsHolder.imgView.setVisibility(View.GONE);
                            commentsHolder.txtContent.setText(R.string.str_event_guest);
                            commentsHolder.rootV.setOnClickListener(profileL);
                            commentsHolder.imgAva.setOnClickListener(profileL);
                            break;
                        // Type 2 shows the comment text. Every other type is shown as a reply and
                        // needs event_data.parent.comment. Both need post_id and comment_id.
                        default: //комментарий или ответ
                            final int postID = event_data.getInt("post_id");
                            final int commentID = event_data.getInt("comment_id");

                            commentsHolder.imgAva.setOnClickListener(profileL);

                            commentsHolder.imgView.setVisibility(View.VISIBLE);
                            AppUtils.loadThumbnail(commentsHolder.imgView, postID);
                            if (type_event==2)
                            {
                                String msg = getString(R.string.str_event_comment)+event_data.getString("comment");
                                commentsHolder.txtContent.setText(msg);
                            }
                            else
                            {
                                JSONObject parent = event_data.getJSONObject("parent");
                                String msg = getString(R.string.str_event_reply1)+parent.getString("comment")
                                        + getString(R.string.str_event_reply2) + event_data.getString("comment");

                                commentsHolder.txtContent.setText(msg);
                            }
                            View.OnClickListener commentsL = new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    last_click_pos = position;
                                    openComments(postID, commentID);
                                }
                            };
                            commentsHolder.rootV.setOnClickListener(commentsL);
                            commentsHolder.imgView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    last_click_pos = position;

                                    // The viewer receives the whole loaded list as JSON plus the
                                    // endpoint path in url_use, together with the tapped post's
                                    // id.
                                    Intent intent = new Intent(getContext(), ImagesActivity.class);
                                    intent.putExtra("JSON", posts.toString());
                                    intent.putExtra("TITLE", getString(R.string.str_title_events));
                                    intent.putExtra("URL",url_use);
                                    intent.putExtra("POSTID",postID);
                                    startActivity(intent);
                                }
                            });
                            break;
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
           else if(holder instanceof LoadingViewHolder)
            {
                ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == 0)
            {
                View itemView = mInflater.inflate(R.layout.item_event, parent, false);
                return new CommentsViewHolder(itemView);
            }
            else
            {
                View itemView = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(itemView);
            }
        }
    }
    /**
     * Opens the comment screen for the post, passing the comment id so that screen receives which
     * comment the event refers to.
     */
    void openComments(int PostID,int CommentID)
    {
        Log.i("COMMENTS","OPEN:"+PostID);
        Intent intent = new Intent(getActivity(), com.calnovia.gigiprikol.motion.FragmentCommentsActivity.class);
        intent.putExtra("postID",PostID);
        intent.putExtra("commentID",CommentID);
        startActivity(intent);
    }

    void openProfile(int userID)
    {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("UID",userID);
        startActivity(intent);
    }
    /**
     * Keeps the isLoading flag and the progress bar's visibility in step. It needs pbLoading to be
     * set, which onCreateView does before any load can pass loadData's checks.
     */
    void setLoading(boolean fg_load)
    {
        isLoading = fg_load;
        pbLoading.setVisibility(fg_load?View.VISIBLE:View.INVISIBLE);
    }
}
