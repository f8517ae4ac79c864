/*
 * Shows a user's comments in a paged RecyclerView, fetching pages with Ion and appending them to
 * one shared JSONArray that the inner adapter reads by index. loadComments is called from outside
 * or from onCreateView, and the scroll listener calls it again as the user nears the end of the
 * list. The loading flag allows only one page request at a time, and hasMore stops paging after an
 * empty page. A comment can be deleted through a long-press popup (deleteComment). When
 * AppUtils.debug is set, several comments can be checked and then deleted one after another by
 * deleteNextComment, which reloads the list when it is done.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCommentsFragment extends Fragment
{

    View rootView;

    RecyclerView recyclerView;
    CommentsAdapter adapter;
    LinearLayoutManager layoutManager;

    ProgressBar progressBar;
    View selectionBar;

    /**
     * Written by the scroll listener on each scroll and read only there.
     */
    int lastVisible, totalItems;

    /**
     * Read by the adapter on every bind and count. A clearing load replaces the array rather than
     * emptying it, and the adapter sees the new array because it reads this field each time.
     */
    JSONArray comments = new JSONArray();
    /**
     * Set when loadComments runs before onCreateView has created the list. onCreateView then
     * starts a clearing load.
     */
    boolean pendingLoad = false;
    /**
     * Set to the tapped row's bound position. loadComments resets it to 0, and its callback
     * scrolls only when it is nonzero.
     */
    int pendingScrollPos = 0;

    /**
     * True while a page request or a bulk deletion is running. loadComments and the scroll
     * listener both do nothing while it is set.
     */
    boolean loading = false;
    /**
     * Cleared by an empty page, which stops scroll-triggered loading until a clearing load sets it
     * again.
     */
    boolean hasMore = true;
    /**
     * Rows of look-ahead for paging. For example, if pageSize were 20 this would be 40, so a
     * 100-row list asks for more once row 60 is the last one visible.
     */
    int prefetchDistance= 2*AppUtils.pageSize;


    /**
     * While this is 0, loadComments returns at once.
     */
    public int userId;
    /**
     * Request path without paging parameters. It is rebuilt on each load and passed to
     * ImagesActivity as "URL".
     */
    String url;
    /**
     * Holds the checked comment objects, which are the same instances as those in comments, so
     * remove and contains find them.
     */
    ArrayList selectedComments = new ArrayList();


    public UserCommentsFragment() {
        // Required empty public constructor
    }


    /**
     * Deletes one comment on the server. If the reply contains "DONE", it removes the entry at
     * commentPos from comments and redraws the list. commentPos is the position captured when the
     * row was bound. The progress bar is shown directly, not through setLoading, and the callback
     * hides it again whatever the outcome.
     */
    final void deleteComment(int commentPos, int commentId)
    {
        if (AppUtils.debug) Log.i("***DELETE COMMENT", "ID:" + commentId);

        progressBar.setVisibility(View.VISIBLE);

        // The comment id goes as a form body parameter next to a fixed code field.
        Ion.with(UserCommentsFragment.this)
                .load(AppUtils.baseUrl + "/del_comment.php")
                .setBodyParameter("code","DELETE_CODE_PLACEHOLDER")
                .setBodyParameter("comment_id", "" + commentId)
                .asString().setCallback(
                new FutureCallback<String>() {
                   @Override
                   public void onCompleted(Exception e, String result)
                    {
                        Log.i("***DELETE RESUL","RES: "+result );
                        // A null result skips straight to hiding the progress bar, with no
                        // message.
                        if (result != null)
                        {
                            try
                            {
                                if(AppUtils.debug) Log.i("***DELETE COMMENT", "RES:" + result);

                                // Success means the substring "DONE" appears anywhere in the
                                // reply. Any other text shows the not-deleted message.
                                if(result.contains("DONE"))
                                {
                                    showToast(getString(R.string.str_deleted));
                                    comments.remove(commentPos);
                                    // Every visible row is rebound, so rows after the removed one
                                    // get their shifted positions for their click and long-press
                                    // listeners.
                                    adapter.notifyDataSetChanged();
                                }
                                else showToast(getString(R.string.str_not_deleted));

                            } catch (Exception E) {
                                E.printStackTrace();
                            }
                        }
                        setLoading(false);
                    }
                });
    }

    /**
     * Appends each comment from a page whose comment_id is nonzero and not already loaded,
     * notifying the adapter of each insertion. The duplicate check scans the whole current list
     * for every new item. A JSONException on an item stops the rest of the page, and items already
     * appended stay. Example: loaded ids 5 and 7 and a page of 7, 0 and 9 append only 9, at index
     * 2.
     */
    void addComments(JSONArray newdata) throws JSONException
    {
        for(int i=0;i<newdata.length();i++)
        {
            JSONObject comment = newdata.getJSONObject(i);
            if(comment.getInt("comment_id")!=0)
            {
                boolean exists = false;

                for(int k=0;k<comments.length();k++)
                {
                    JSONObject cur_comm = comments.getJSONObject(k);
                    if(comment.getInt("comment_id") == cur_comm.getInt("comment_id"))
                    {
                        exists = true;
                        break;
                    }
                }

                if(!exists)
                {
                    comments.put(comment);
                    // Notified after put, so the index is the new last position and the adapter
                    // count already includes it.
                    adapter.notifyItemInserted(comments.length()-1);
                }
            }
        }
        if(AppUtils.debug && newdata.length()>0) Log.i("***COMMENTS LIST ","RES:"+newdata.getJSONObject(0));
    }

    /**
     * Works through selectedComments one request at a time. Each call takes the first entry,
     * removes it from the selection and posts its delete, and the callback calls this method again
     * after a "DONE" reply. When the selection is empty, it clears loading and runs a clearing
     * load so that deleted rows disappear. Any other reply shows the not-deleted message and stops
     * the chain, leaving the remaining selection in place.
     */
    void deleteNextComment()
    {
        if(selectedComments.size()==0)
        {
            // Loading must be cleared first, because loadComments returns early while it is set.
            setLoading(false);
            loadComments(true);
            return;
        }

        setLoading(true);


        // If reading the first entry throws, 0 is sent as the id.
        int comment_id = 0;
        try
        {
            JSONObject comment = (JSONObject)selectedComments.get(0);
            comment_id = comment.getInt("comment_id");
            // Removing the entry before the request makes each call advance, so a fully successful
            // chain ends once the list is empty.
            selectedComments.remove(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Ion.with(UserCommentsFragment.this)
                .load(AppUtils.baseUrl + "/del_comment.php")
                .setBodyParameter("code","DELETE_CODE_PLACEHOLDER")
                .setBodyParameter("comment_id", "" + comment_id)
                .asString().setCallback(
                new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.i("***DELETE RESUL","RES: "+result );
                        if (result != null) {
                            try {
                                if(AppUtils.debug) Log.i("***DELETE COMMENT", "RES:" + result);

                                // The next delete is started only from this callback, so requests
                                // run strictly one after another. The return skips
                                // setLoading(false) because the next call keeps loading set.
                                if (result.contains("DONE")) {
                                    deleteNextComment();
                                    return;
                                }
                                else showToast(getString(R.string.str_not_deleted));
                            } catch (Exception E) {
                                E.printStackTrace();
                            }
                        }
                        setLoading(false);
                    }
                });
    }


    /**
     * Requests the next page for userId. With clear, it first resets hasMore, replaces the list
     * and empties the selection. The offset is the number of comments loaded and dt is the last
     * one's comment_date. For example, with 40 loaded the request ends in "&cnt=" + pageSize +
     * "&offset=40&dt=" followed by that date, and on an empty list both offset and dt are 0.
     */
    public void loadComments(boolean clear)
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
            hasMore = true;
            comments = new JSONArray();
            adapter.notifyDataSetChanged();
            selectedComments.clear();
        }


        url = "user_comments.php?uid="+userId;

        int lastDt = 0;
        if(comments.length()>0)
        {
            try {
                // If the last comment lacks an integer comment_date, the error is printed and dt
                // stays 0.
                lastDt = comments.getJSONObject(comments.length()-1).getInt("comment_date");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        int cnt = comments.length();
        String requestUrl = AppUtils.baseUrl+"/"+url+"&cnt="+AppUtils.pageSize+"&offset="+cnt+"&dt="+lastDt;

        if(AppUtils.debug) Log.i("***USER COMMENTS", "URL:" + requestUrl);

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
                                // An empty array ends paging. A body that is not a JSON array
                                // throws and is only printed, leaving hasMore unchanged so that
                                // later scrolling retries.
                                if (newdata.length() > 0)
                                {
                                    addComments(newdata);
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
     * Keeps the loading flag and the progress bar in step. It needs progressBar, which
     * onCreateView sets.
     */
    void setLoading(boolean newstatus)
    {
        loading = newstatus;
        progressBar.setVisibility(loading?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Shows the message as a snackbar through ProfileActivity. Any other host activity, or none,
     * only prints the resulting exception.
     */
    void showToast(String s)
    {
        try
        {
            ((ProfileActivity)getActivity()).showSnackbar(s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Binds rows straight from the fragment's comments array, without a copy. View type 1, a
     * loading row, is used only when comments is null, which then counts as one row.
     */
    public class CommentsAdapter extends RecyclerView.Adapter {

        // owning fragment, used by the long-click listeners
        final UserCommentsFragment fragment = UserCommentsFragment.this;

        private LayoutInflater inflater;
        Context context;

        CommentsAdapter(Context _context)
        {
            context = _context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount()
        {
            // With comments null, the single row is the loading row chosen in getItemViewType.
            if(comments==null) return 1;

            return comments.length();
        }

        @Override
        public int getItemViewType(int position)
        {
            if(comments==null) return 1;

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType == 0)
            {
                View view = inflater.inflate(R.layout.comment_rc, parent, false);
                return new CommentHolder(view);
            }
            else
            {
                View view = inflater.inflate(R.layout.loading_rc, parent, false);
                return new CommentLoadingHolder(view);
            }
        }


        /**
         * Fills a comment row with the post thumbnail, the comment text and the time since
         * comment_date, and sets its click, long-press and (in debug) selection handlers. Any JSON
         * error is printed and leaves the recycled row partly showing earlier content.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            if(holder instanceof CommentHolder)
            {
                CommentHolder cholder = (CommentHolder) holder;

                try
                {
                    final JSONObject comment = comments.getJSONObject(position);

                    if(AppUtils.debug)
                    {
                        // In debug mode, comments whose state is above 1 get the hiddenComment
                        // background. Color 0 clears it on recycled rows.
                        if(comment.getInt("state")>1)cholder.commentText.setBackgroundColor(getResources().getColor(R.color.hiddenComment));
                        else cholder.commentText.setBackgroundColor(0);
                    }




                    final int postId = comment.getInt("post_id");
                    final int commentId = comment.getInt("comment_id");


                    AppUtils.loadThumbnail(cholder.thumbnail,postId);

                    String text = comment.getString("comment");
                    cholder.commentText.setText(text);

                    // Overwritten below by the elapsed time. The raw value stays only if the lines
                    // in between throw.
                    cholder.dateText.setText(comment.getString("comment_date"));

                    Calendar c = Calendar.getInstance();
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Current time in epoch seconds; the GMT zone does not change this value. The
                    // difference treats comment_date as epoch seconds, so a comment dated 90
                    // seconds ago passes 90 to formatElapsedTime.
                    long ctm = c.getTime().getTime()/1000;
                    long pasttm = comment.getLong("comment_date");

                    cholder.dateText.setText(AppUtils.formatElapsedTime(context, ctm - pasttm));

                    cholder.rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // position is fixed when the row is bound.
                            pendingScrollPos = position;
                            AppUtils.openComments(UserCommentsFragment.this.getActivity(), postId, 0);
                        }
                    });

                    cholder.thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pendingScrollPos = position;
                            Intent intent = new Intent(UserCommentsFragment.this.getContext(), ImagesActivity.class);
                            intent.putExtra("TITLE", getString(R.string.str_last_comments));
                            // The whole list is sent as JSON only while it has fewer than 500
                            // comments. Otherwise only the path, position and post id go with the
                            // intent.
                            if(comments.length()<500)
                                intent.putExtra("JSON", comments.toString());
                            intent.putExtra("URL", url);
                            intent.putExtra("POS", position);
                            intent.putExtra("POSTID", postId);
                            startActivity(intent);
                        }
                    });
                    // A new listener is set on each bind, so it always carries this row's current
                    // position and id.
                    cholder.rowView.setOnLongClickListener(new CommentLongClickListener(this, position,commentId));

                    if(!AppUtils.debug)
                    {
                        // The check box appears only in debug mode.
                        cholder.selectBox.setVisibility(View.GONE);
                    }
                    else
                        {
                        cholder.selectBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {

                                // Removing before adding keeps at most one entry per comment,
                                // however often the box toggles.
                                selectedComments.remove(comment);
                                if (selected) selectedComments.add(comment);

                                Log.i("***SEELCTED", "POS:" + position + "  CNT:" + selectedComments.size());
                                // The selection bar shows while at least one comment is checked.
                                selectionBar.setVisibility(selectedComments.size() == 0 ? View.INVISIBLE : View.VISIBLE);
                            }
                        });

                        // The listener is attached first, so if this changes the state it runs for
                        // this row's comment. Because it removes before it adds, the selection
                        // keeps the same members.
                        cholder.selectBox.setChecked(selectedComments.contains(comment));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(holder instanceof CommentLoadingHolder)
            {
                CommentLoadingHolder cholder = (CommentLoadingHolder)holder;
                // The loading row only spins. It has no data to bind.
                cholder.loadingBar.setIndeterminate(true);
            }
        }

        /**
         * Looks up the row's child views once so that binds on recycled rows reuse them.
         */
        public class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View rowView;

            ImageView thumbnail;
            TextView dateText,commentText;
            CheckBox selectBox;

            CommentHolder(View _rowView) {
                super(_rowView);

                rowView = _rowView;
                thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
                dateText = (TextView) rowView.findViewById(R.id.par_date);
                commentText = (TextView) rowView.findViewById(R.id.comments);
                selectBox = (CheckBox)rowView.findViewById(R.id.checkBox);
            }
            @Override
            public void onClick(View v) {
                Log.i("***CLICK","POS:");
            }
        }

        /**
         * Holder for the loading row used when comments is null.
         */
        public class CommentLoadingHolder extends RecyclerView.ViewHolder {

            public ProgressBar loadingBar;

            CommentLoadingHolder(View _rowView) {
                super(_rowView);

                loadingBar = (ProgressBar)_rowView.findViewById(R.id.progress_bar);
            }
        }



    }

    /**
     * Builds the view only once and returns the kept rootView on later calls, so the adapter,
     * listeners and loaded list survive the view being recreated. It wires the list, the
     * scroll-driven paging, the progress bar and the debug selection bar's cancel and delete
     * actions, and it runs any load deferred by pendingLoad.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        if(rootView !=null) return rootView;

        rootView =  inflater.inflate(R.layout.fragment_user_comments, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CommentsAdapter(this.getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // Example: with 50 rows, row 15 as the last visible and a prefetchDistance of 40,
                // 50 <= 55, so the next page is requested if hasMore is set.
                if (!loading && (totalItems <= (lastVisible + prefetchDistance)))
                {
                    if(hasMore) loadComments(false);
                }
            }
        });

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // This comes after progressBar is set because loadComments calls setLoading, which uses
        // it.
        if(pendingLoad)
        {
            loadComments(true);
        }

        selectionBar = rootView.findViewById(R.id.sel_bar);
        // In debug mode the bar keeps its layout space while hidden. Otherwise it is removed from
        // the layout.
        selectionBar.setVisibility(AppUtils.debug?View.INVISIBLE:View.GONE);
        rootView.findViewById(R.id.acn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectionBar.setVisibility(View.INVISIBLE);
                selectedComments.clear();
                // Rebinding calls setChecked(false) on the visible check boxes, because the
                // selection is now empty.
                adapter.notifyDataSetChanged();

            }
        });

        rootView.findViewById(R.id.acn_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final ActionPopup popup = new ActionPopup(UserCommentsFragment.this.getContext());

                popup.addItem(new ActionPopup.ActionItem(4, R.string.str_delete, 0));
                popup.addItem(new ActionPopup.ActionItem(-1, R.string.str_cancel, 0));

                popup.setOnItemClickListener(new ActionPopup.ItemClickListener() {
                    @Override
                    public void onItemClick(int selected)
                    {
                        Log.i("***DELET COMMENTS","CNT:"+selectedComments.size());
                        if(selected==4)
                        {
                            Log.i("***DELET COMMENTS","DO CNT:"+selectedComments.size());
                            // Starts the sequential deletes. The bar is hidden at once while the
                            // requests continue.
                            deleteNextComment();
                            selectionBar.setVisibility(View.INVISIBLE);
                        }

                    }
                });
                popup.show(recyclerView);
            }
        });


        return rootView;
    }
}
