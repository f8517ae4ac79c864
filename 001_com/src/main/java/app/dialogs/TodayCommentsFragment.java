/*
 * Lists today's comments fetched from the server, and opens the related post, image viewer or
 * author profile when a row is tapped. Each load replaces the whole items array with the parsed
 * reply and redraws the adapter. The options menu sets the all flag to 1 or 0 through preference
 * methods of the hosting LastInfoActivity and reloads. loadToday reads that preference to build
 * the request, so the host must be that activity.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.ImagesActivity;
import com.calnovia.gigiprikol.ProfileActivity;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.chat.LastInfoActivity;

import java.util.TimeZone;

import java.util.Calendar;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayCommentsFragment extends Fragment  {

    Context context;

    RecyclerView recycler;
    CommentsAdapter adapter;

    ProgressBar progressBar;

    /**
     * Replaced wholesale by each successful load; the adapter and every click handler read it at
     * the time they run.
     */
    JSONArray items = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, so the show_discuss items appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.show_discuss, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The host activity; onOptionsItemSelected and loadToday cast it to LastInfoActivity.
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        recycler = view.findViewById(R.id.recycler);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL);

        recycler.addItemDecoration(mDividerItemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);

        adapter = new CommentsAdapter(context);
        recycler.setAdapter(adapter);

        // The first load starts as soon as the view exists; progressBar and adapter must be set
        // before this call.
        loadToday();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Stores 1 for the all flag and reloads at once.
        if( id == R.id.action_all)
        {
            ((LastInfoActivity)context).setPrefInt(AppUtils.keySetShowAllComments, 1);
            loadToday();
            return true;
        }
        else if( id == R.id.action_my)
        {
            ((LastInfoActivity)context).setPrefInt(AppUtils.keySetShowAllComments, 0);
            loadToday();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void loadToday() {

        // Shown for every load and hidden when the request completes, whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);


        // Without a stored value the all flag defaults to 1.
        int all = ((LastInfoActivity)context).getPrefInt(AppUtils.keySetShowAllComments, 1);

        // cen=1 is sent on every request; only the all flag varies with the menu choice.
        String url = AppUtils.baseUrl + "/get_today.php?cen=1&all=" + all;

        if(AppUtils.debug)
            Log.i("***TODAY COMMENTS", "URL:" + url);

        Ion.with(this)
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback() {
                    @Override
                    public void onCompleted(Exception ex, Object obj) {
                        onResult(ex, (String) obj);

                    }

                    public void onResult(Exception e, String result) {

                        // Hidden before the result is checked, so a failed request does not leave
                        // the spinner running.
                        progressBar.setVisibility(View.GONE);

                        // With a null result, or a reply that does not parse, the previous items
                        // stay and the list is not redrawn.
                        if(result!=null) {

                            try {
                                items = new JSONArray(result);

                                if(AppUtils.debug && items.length()>0)
                                    Log.i("***MAIN LIST ","RES:" + items.getJSONObject(0));

                                adapter.notifyDataSetChanged();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }



                    }
                });
    }

    class CommentsAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        Calendar calendar = Calendar.getInstance();

        CommentsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.cmt_row, parent, false);

            return new CommentViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            CommentViewHolder holder = (CommentViewHolder) viewHolder;
            try {
                JSONObject obj = items.getJSONObject(position);

                // ava_tm is optional in the reply; without it 0 is passed to loadAvatar.
                long avaTm=0;
                if(obj.has("ava_tm"))
                    avaTm = obj.getLong("ava_tm");
                AppUtils.loadAvatar(holder.authorAvatar,obj.getInt("author_id"),false,avaTm);

                AppUtils.loadThumbnail(holder.postImage, obj.getInt("post_id"));

                holder.commentText.setText(obj.getString("comment"));

                // Both times are in seconds; for example, a comment_date 90 seconds before now
                // gives an elapsed value of 90, which formatElapsedTime turns into the text shown
                // after the author.
                long cur_tm = System.currentTimeMillis() / 1000;
                long elapsed = cur_tm -  obj.getLong("comment_date");
                holder.authorLine.setText(obj.getString("author") + "  •   " + AppUtils.formatElapsedTime(context,elapsed));
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            // The position is captured at bind time, and the row is looked up in items again when
            // clicked.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject extra = items.getJSONObject(position);

                        if (AppUtils.debug) {
                            Log.i("***CLICK", "POS:" + position + " JSON:" + extra.toString());
                        }

                        int postId = extra.getInt("post_id");
                        int commentId = extra.getInt("comment_id");

                        // Opens the comments of the post, passing the comment id as well.
                        AppUtils.openComments(getActivity(), postId, commentId);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            holder.postImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The whole list is passed as JSON together with the tapped position, so the
                    // viewer receives every row and its index.
                    Intent intent = new Intent(context, ImagesActivity.class);
                    intent.putExtra("TITLE",getString(R.string.Comments));
                    intent.putExtra("JSON",items.toString());
                    intent.putExtra("POS",position);
                    startActivity(intent);
                }
            });


            holder.authorAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile of the comment's author, read from the row at click time.
                    try {
                        JSONObject obj = items.getJSONObject(position);
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("UID", obj.getInt("author_id"));
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows; there is no footer row here.
            return (items==null)?0:items.length();
        }

        class CommentViewHolder extends RecyclerView.ViewHolder {

            View separator;
            View rowView;
            ImageView postImage;
            CircularImageView authorAvatar;
            TextView authorLine;
            TextView commentText;

            /**
             * Looks up the row's views once; binding does not set separator.
             */
            CommentViewHolder(View view) {
                super(view);
                rowView = view;
                separator = (View) view.findViewById(R.id.cmt_row_separator);
                postImage = (ImageView) view.findViewById(R.id.cmt_row_image);
                authorAvatar = (CircularImageView) view.findViewById(R.id.cmt_row_author_avatar);
                authorLine = (TextView)view.findViewById(R.id.cmt_row_author_line);
                commentText = (TextView)view.findViewById(R.id.cmt_row_comment_text);

            }
        }
    }
}
