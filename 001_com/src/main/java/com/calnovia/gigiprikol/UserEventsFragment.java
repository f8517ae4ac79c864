/*
 * Shows a user's activity events in a paged RecyclerView, fetching pages with Ion into one shared
 * JSONArray that the inner adapter reads by index. loadEvents is called from outside or from
 * onCreateView, and the scroll listener calls it as the end of the list nears, one request at a
 * time under the loading flag. Rows differ by event type: type 1 shows a subscription and opens
 * the author's profile, and other types show a comment with the post thumbnail and open the post's
 * comments. missedCount tracks server items that were not shown, so that the next page's offset
 * still moves past them.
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

import java.util.Calendar;
import java.util.TimeZone;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEventsFragment extends Fragment
{
    View rootView;

    RecyclerView recyclerView;
    EventsAdapter adapter;
    LinearLayoutManager layoutManager;

    ProgressBar progressBar;

    /**
     * Written by the scroll listener on each scroll and read only there.
     */
    int lastVisible, totalItems;

    /**
     * Read by the adapter on every bind. A clearing load replaces the array, and the adapter picks
     * the new one up through this field.
     */
    JSONArray events = new JSONArray();
    /**
     * Counts page items that were not appended, either because their id is 0 or because they were
     * already present. It is added to the offset, so 30 shown plus 2 skipped gives offset=32. A
     * clearing load resets it to 0.
     */
    int missedCount;
    /**
     * Set when loadEvents runs before onCreateView has created the list. onCreateView then starts
     * a clearing load.
     */
    boolean pendingLoad = false;
    /**
     * Set to the tapped row's bound position. loadEvents resets it to 0, and its callback scrolls
     * only when it is nonzero.
     */
    int pendingScrollPos = 0;

    /**
     * True while a page request is running. loadEvents and the scroll listener do nothing while it
     * is set.
     */
    boolean loading = false;
    boolean hasMore = true;
    /**
     * Rows of look-ahead before the end at which the scroll listener asks for another page.
     */
    int prefetchDistance= 2*AppUtils.pageSize;

    /**
     * While this is 0, loadEvents returns at once.
     */
    public int userId;
    /**
     * Request path without paging parameters, passed to ImagesActivity as "URL".
     */
    String url;


    public UserEventsFragment() {
        // Required empty public constructor
    }

    /**
     * Appends each event whose id is nonzero and not already loaded, and counts every skipped item
     * in missedCount. Example: loaded ids 3 and 4 and a page of 4, 0 and 8 append only 8 and raise
     * missedCount by 2. A JSONException stops the rest of the page, and items already handled keep
     * their effect.
     */
    void addEvents(JSONArray newdata) throws JSONException
    {
        for(int i=0;i<newdata.length();i++)
        {
            JSONObject event = newdata.getJSONObject(i);
            if(event.getInt("id")!=0)
                 {
                boolean exists = false;

                for(int k=0;k<events.length();k++)
                    {
                    JSONObject cur_event = events.getJSONObject(k);
                    if(event.getInt("id") == cur_event.getInt("id"))
                        {
                        exists = true;
                        missedCount ++;
                        break;
                    }
                }

                if(!exists)
                {
                    events.put(event);
                    adapter.notifyItemInserted(events.length()-1);
                }
            }
            else missedCount ++;
        }
        if(AppUtils.debug && newdata.length()>0) Log.i("***EVENTS LIST ","RES:"+newdata.getJSONObject(0));
    }

    /**
     * Requests the next page for userId. With clear, it first resets missedCount and hasMore and
     * replaces the list. dt is the last event's "date", or 0 for an empty list or an unreadable
     * value.
     */
    public void loadEvents(boolean clear)
    {
        if(userId==0) return;

        // No view yet, so the load is deferred to onCreateView through pendingLoad.
        if(recyclerView== null)
        {
            pendingLoad = true;
            return;
        }
        // A call made while a request is running is dropped, not queued.
        if(loading) return;
        setLoading(true);

        pendingScrollPos = 0;

        if(clear)
        {
            missedCount = 0;
            hasMore = true;
            events = new JSONArray();
            adapter.notifyDataSetChanged();
        }


        url = "user_events.php?uid="+userId;

        int lastdt = 0;
        if(events.length()>0)
        {
            try {
                lastdt = events.getJSONObject(events.length()-1).getInt("date");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Counting skipped items keeps the offset at the number of server rows already consumed,
        // not just the number shown.
        int cnt = events.length() + missedCount;
        String requestUrl = AppUtils.baseUrl+"/"+url+"&cnt="+AppUtils.pageSize+"&offset="+cnt+"&dt="+lastdt;

        if(AppUtils.debug) Log.i("***USER EVENTS", "MISSED:"+missedCount+" URL:" + requestUrl);

        Ion.with(this.getContext())
                .load(requestUrl)
                .noCache()
                .asString().setCallback(
                new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result != null)
                        {
                            try
                            {
                                JSONArray newdata = new JSONArray(result);
                                // An empty array ends paging. A body that does not parse is only
                                // printed, and hasMore stays set.
                                if (newdata.length() > 0)
                                {
                                    addEvents(newdata);
                                    if(pendingScrollPos!=0) recyclerView.scrollToPosition(pendingScrollPos);
                                }
                                else
                                {
                                    hasMore = false;
                                }
                            } catch (Exception E) {
                                E.printStackTrace();
                            }
                        }
                        // Runs on every outcome, so later loads are not blocked.
                        setLoading(false);
                    }
                });
    }

    /**
     * Opens ProfileActivity for the given user id, passed as "UID".
     */
    void openProfile(int _userId)
    {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("UID", _userId);
        startActivity(intent);
    }


    /**
     * Keeps the loading flag and the progress bar in step. It needs progressBar, which
     * onCreateView sets.
     */
    void setLoading(boolean newstatus)
    {
        loading = newstatus;
        progressBar.setVisibility(loading?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds rows straight from the fragment's events array. View type 1, a loading row, is used
     * only when events is null.
     */
    public class EventsAdapter extends RecyclerView.Adapter {


        private LayoutInflater inflater;
        Context context;

        EventsAdapter(Context _context)
        {
            context = _context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount()
        {
            if(events==null) return 1;

            return events.length();
        }

        @Override
        public int getItemViewType(int position)
        {
            if(events==null) return 1;

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType == 0)
            {
                View view = inflater.inflate(R.layout.event_rc, parent, false);
                return new EventHolder(view);
            }
            else
            {
                View view = inflater.inflate(R.layout.loading_rc, parent, false);
                return new EventLoadingHolder(view);
            }
        }


        /**
         * Fills an event row with the author's avatar and name, the elapsed time, and the text and
         * click handlers for its type. Any JSON error is printed and leaves the recycled row
         * partly stale.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            if(holder instanceof EventHolder)
            {
                EventHolder eholder = (EventHolder) holder;

                try
                {
                    final JSONObject event = events.getJSONObject(position);

                    int eventType = event.getInt("type");

                    Calendar c = Calendar.getInstance();
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Current epoch seconds minus the event's "date", so an event dated 300
                    // seconds ago passes 300 to formatElapsedTime.
                    long ctm = c.getTime().getTime()/1000;
                    long pasttm = event.getLong("date");

                    eholder.dateText.setText(AppUtils.formatElapsedTime(context, ctm - pasttm));

                    JSONObject event_data = event.getJSONObject("event_data");

                    final int author_id = event_data.getInt("author_id");
                    // ava_tm is optional and defaults to 0 when absent.
                    long ava_tm = event_data.has("ava_tm")?event_data.getLong("ava_tm"):0;

                    AppUtils.loadAvatar(eholder.avatar, author_id,false,ava_tm);
                    eholder.authorName.setText(event_data.getString("author_name"));

                    View.OnClickListener open_profile = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pendingScrollPos = position;
                            openProfile(author_id);
                        }
                    };

                    // Recycled holders may carry handlers from another event type, so all three
                    // are cleared before this type sets its own.
                    eholder.rowView.setOnClickListener(null);
                    eholder.avatar.setOnClickListener(null);
                    eholder.postThumb.setOnClickListener(null);


                    // Type 1 has no post, so the thumbnail is hidden and both the row and the
                    // avatar open the author's profile.
                    if(eventType == 1)
                    {
                        eholder.postThumb.setVisibility(View.GONE);
                        eholder.messageText.setText(R.string.str_has_subscribed);
                        eholder.rowView.setOnClickListener(open_profile);
                        eholder.avatar.setOnClickListener(open_profile);
                    }
                    else
                    {
                        // Every type other than 1 must carry post_id and comment_id, or the row
                        // stops here with an exception.
                        final int post_id = event_data.getInt("post_id");
                        final int comment_id = event_data.getInt("comment_id");

                        eholder.avatar.setOnClickListener(open_profile);
                        eholder.postThumb.setVisibility(View.VISIBLE);
                        AppUtils.loadThumbnail(eholder.postThumb, post_id);

                        // Type 2 shows a prefixed comment. Any other type must also have a parent
                        // object, whose comment is quoted before this one.
                        if(eventType == 2)
                        {
                            String txt = getString(R.string.str_in_answer) + event_data.getString("comment");
                            eholder.messageText.setText(txt);
                        }
                        else
                        {
                            JSONObject parent = event_data.getJSONObject("parent");
                            String txt = getString(R.string.str_comment_quote_0)+parent.getString("comment")+getString(R.string.str_comment_quote_1)+event_data.getString("comment");
                            eholder.messageText.setText(txt);
                        }

                        View.OnClickListener open_comments = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pendingScrollPos = position;
                                AppUtils.openComments(UserEventsFragment.this.getActivity(), post_id, comment_id);
                            }
                        };
                        // For comment events the row opens the post's comments at comment_id, and
                        // the avatar still opens the profile.
                        eholder.rowView.setOnClickListener(open_comments);

                        eholder.postThumb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                pendingScrollPos = position;

                                Intent intent = new Intent(UserEventsFragment.this.getContext(), ImagesActivity.class);
                                // The whole list is sent as JSON only while it has fewer than 500
                                // events.
                                if(events.length()<500)
                                    intent.putExtra("JSON", events.toString());
                                intent.putExtra("TITLE", getString(R.string.str_last_events));
                                intent.putExtra("URL", url);
                                intent.putExtra("POS", position);
                                intent.putExtra("POSTID", post_id);
                                startActivity(intent);
                            }
                        });
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(holder instanceof EventLoadingHolder)
            {
                EventLoadingHolder cholder = (EventLoadingHolder)holder;
                cholder.loadingBar.setIndeterminate(true);
            }
        }

        /**
         * Looks up the row's child views once so that binds on recycled rows reuse them.
         */
        public class EventHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View rowView;

            ImageView avatar, postThumb;
            TextView  authorName, dateText, messageText;

            EventHolder(View _rowView) {
                super(_rowView);

                rowView = _rowView;

                avatar = (ImageView) rowView.findViewById(R.id.comment_author_ava);
                postThumb = (ImageView) rowView.findViewById(R.id.thumbnail);
                authorName = (TextView) rowView.findViewById(R.id.comment_author_name);
                dateText = (TextView) rowView.findViewById(R.id.par_date);
                messageText = (TextView) rowView.findViewById(R.id.comments);
            }
            @Override
            public void onClick(View v) {
                Log.i("***CLICK","POS:");
            }
        }

        /**
         * Holder for the loading row used when events is null.
         */
        public class EventLoadingHolder extends RecyclerView.ViewHolder {

            public ProgressBar loadingBar;

            EventLoadingHolder(View _rowView) {
                super(_rowView);

                loadingBar = (ProgressBar)_rowView.findViewById(R.id.progress_bar);
            }
        }
    }


    /**
     * Builds the view only once and returns the kept rootView on later calls. It wires the list,
     * the scroll-driven paging and the progress bar, and it runs any deferred load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        if(rootView !=null) return rootView;

        rootView =  inflater.inflate(R.layout.fragment_user_events, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EventsAdapter(this.getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // The next page is requested once the item count is no more than the last visible
                // position plus prefetchDistance, provided no request is running and hasMore is
                // set.
                if (!loading && (totalItems <= (lastVisible + prefetchDistance)))
                {
                    if(hasMore)
                        loadEvents(false);
                }
            }
        });

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // This comes after progressBar is set because loadEvents calls setLoading, which uses it.
        if(pendingLoad)
        {
            loadEvents(true);
        }


        return rootView;
    }
}
