/*
 * Shows a list of today's comments fetched from the server as a JSON array, drawn in a
 * RecyclerView whose inner adapter reads the fragment's shared data field. onCreateView builds the
 * list and adapter and then calls loadData, which swaps in a new array and notifies the adapter.
 * The options menu writes the show-all preference into the host activity and reloads, so loadData
 * always reads the latest choice back. Row clicks read data again at click time rather than
 * keeping the bound JSON.
 */
package com.calnovia.gigiprikol.chat;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.calnovia.gigiprikol.ImagesActivity;
import com.calnovia.gigiprikol.ProfileActivity;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayListFragment extends Fragment {

    Context context;
    RecyclerView mList;
    TodayListAdapter adapter;

    /**
     * Starts as an empty array so the adapter reports zero rows before the first response; each
     * load replaces the whole array rather than changing it in place.
     */
    JSONArray data=new JSONArray();

    LinearLayoutManager mLayoutManager;
    ProgressBar pbLoading;

    /**
     * Reads the show-all preference from the host activity (default 0) and sends it as the all
     * query parameter, so a stored 1 makes the URL end in "&all=1". On a null result or unparsable
     * JSON the previous data and rows stay as they were.
     */
    void loadData()
    {
        pbLoading.setVisibility(View.VISIBLE);
        int fg_all=((LastInfoActivity)context).getPrefInt(AppUtils.keySetShowAllComments,0);
        String URL=AppUtils.baseUrl+"/get_today.php?cen=1&all="+fg_all;
        if(AppUtils.debug)Log.i("***TODAY COMMENTS","URL:"+URL);
        // noCache makes every reload, such as one after a menu change, go to the server instead of
        // returning an earlier cached string.
        Ion.with(this).load(URL).noCache().asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                pbLoading.setVisibility(View.GONE);
                if(result!=null)
                {
                    try
                    {
                        // The array is assigned before notifyDataSetChanged so the adapter's count
                        // and binds see the new rows.
                        data=new JSONArray(result);
                        if(AppUtils.debug && data.length()>0)Log.i("***MAIN LIST " ,"RES:"+data.getJSONObject(0));
                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception ex){ex.printStackTrace();}
                }
            }
        });
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // used for the toolbar menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.today_list_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch stores the preference before calling loadData, because loadData reads it
        // back from the activity; show all stores 1 and hide not liked stores 0.
        int fgNewPref=0;
        switch (item.getItemId())
        {
            case R.id.mn_today_show_all:
                fgNewPref=1;
                ((LastInfoActivity)context).setPrefInt(AppUtils.keySetShowAllComments,fgNewPref);
                loadData();
                return true;
            case R.id.mn_today_hide_not_liked:
                fgNewPref=0;
                ((LastInfoActivity)context).setPrefInt(AppUtils.keySetShowAllComments,fgNewPref);
                loadData();
                return true;
        }
        // Items this fragment does not handle go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The hosting activity is kept here and later cast to LastInfoActivity in loadData and the
        // menu handler, so this fragment only works inside that activity.
        context = getActivity();
        View v = inflater.inflate(R.layout.today_list_fragment, container, false);

        pbLoading=v.findViewById(R.id.pbLoading);

        mList = (RecyclerView) v.findViewById(R.id.rv);


        DividerItemDecoration itemDecor = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        mList.addItemDecoration(itemDecor);

        mList.setLayoutManager(new LinearLayoutManager(context));

        // The adapter and pbLoading must be set before loadData, since the request shows the
        // spinner and its callback notifies the adapter.
        adapter=new TodayListAdapter(context);
        mList.setAdapter(adapter);

        loadData();

        return v;
    }

    class TodayListAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        /**
         * One Calendar is kept for the adapter; each row is measured against the current time
         * when it is bound.
         */
        Calendar calendar=Calendar.getInstance();
        TodayListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }


        @Override
        public int getItemCount()
        {
            // Guards against a null array; loadData itself only ever assigns a parsed array.
            if(data==null) return 0;
            int cnt = data.length();
            return cnt;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item__today, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            ItemViewHolder itemHolder=(ItemViewHolder)holder;
            try
            {
                // author_id, post_id, comment, comment_date and author are required; ava_tm is
                // optional and defaults to 0. A missing required key throws, is caught, and leaves
                // the views set before the failure.
                JSONObject J=data.getJSONObject(pos);

                long ava_tm=0;
                if(J.has("ava_tm")) ava_tm=J.getLong("ava_tm");
                AppUtils.loadAvatar(itemHolder.avatarView,J.getInt("author_id"),false,ava_tm);

                AppUtils.loadThumbnail(itemHolder.previewImage,J.getInt("post_id"));
                itemHolder.commentView.setText(J.getString("comment"));

                Date currentTime=new Date();

                // Elapsed seconds are the current epoch seconds minus comment_date; with now at
                // 1,000,000 and comment_date 999,400 the formatter gets 600.
                long diff_time=currentTime.getTime()/1000-J.getLong("comment_date");
                itemHolder.dateView.setText(J.getString("author")+"  •   "+AppUtils.formatElapsedTime(context,diff_time));
            }
            catch(Exception e){e.printStackTrace();}

            // Listeners are set again on every bind so a recycled holder acts on its new position;
            // the row is read from data when tapped.
            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        JSONObject J = data.getJSONObject(pos);
                        if(AppUtils.debug)Log.i("***CLICK","POS:"+pos+" JSON:"+J.toString());

                        int post_id=J.getInt("post_id");
                        int cmt_id=J.getInt("comment_id");
                        // Opens the post's comments using both the post id and the tapped comment
                        // id.
                        AppUtils.openComments(context,post_id,cmt_id);
                    }
                    catch(Exception ex){ex.printStackTrace();}
                }
            });

            itemHolder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ImagesActivity receives the whole list serialized as JSON plus the tapped
                    // position, not only the tapped row.
                    Intent intent=new Intent(context, ImagesActivity.class);
                    intent.putExtra("TITLE",getString(R.string.str_toady_title));
                    intent.putExtra("JSON",data.toString());
                    intent.putExtra("POS",pos);
                    startActivity(intent);

                }
            });



            itemHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        JSONObject J = data.getJSONObject(pos);
                        Intent intent=new Intent(context, ProfileActivity.class);
                        // The profile is opened for the comment's author id.
                        intent.putExtra("UID",J.getInt("author_id"));
                        context.startActivity(intent);
                    }
                    catch(Exception ex){ex.printStackTrace();}

                }
            });
        }

        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            View rootView;
            View commentDataView;
            ImageView previewImage;
            CircularImageView avatarView;
            TextView dateView;
            TextView commentView;

            ItemViewHolder(View itemView) {
                super(itemView);
                rootView=itemView;
                commentDataView=(View)itemView.findViewById(R.id.dataComment);
                previewImage=itemView.findViewById(R.id.itemIMG);
                avatarView=itemView.findViewById(R.id.img_avatar);
                dateView=itemView.findViewById(R.id.txt_date);
                commentView=itemView.findViewById(R.id.txt_comment);
            }
        }


    }
}
