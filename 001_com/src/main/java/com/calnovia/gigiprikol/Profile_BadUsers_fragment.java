/*
 * Shows a list of users fetched as a JSON array from the server's bad_users endpoint. Each row
 * shows an avatar, name, moderator, elapsed time and an optional colored ban state. loadData
 * clears bad_list, which makes the adapter show a single loading row, then posts the request with
 * Ion and, when the reply parses, stores the array and refreshes the list. The adapter reads the
 * fragment's bad_list directly, so that field is the state shared between loading and binding. If
 * loadData runs before onCreateView has built the RecyclerView, it only sets need_load, and
 * onCreateView then performs the deferred load.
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

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile_BadUsers_fragment  extends Fragment
{

    RecyclerView recyclerView;
    LinearLayoutManager mLayoutManager;

    BlockedViewAdapter adapter;
    /**
     * Parsed server reply. Null means still loading, which the adapter renders as one progress
     * row.
     */
    JSONArray bad_list;
    /**
     * Set when loadData is called before the view exists, so that onCreateView can run the load
     * later.
     */
    boolean need_load = false;
    /**
     * Row to scroll back to after each reload, starting at 0.
     */
    int last_click_pos = 0;

    public Profile_BadUsers_fragment()
    {

    }

    public void loadData()
    {
        // The adapter and RecyclerView are only created in onCreateView, so an early call is
        // postponed instead of touching null fields.
        if(recyclerView == null)
        {
            need_load = true;
            return;
        }
        // Clearing the list first replaces the current rows with the loading row while the request
        // is in flight.
        bad_list = null;
        adapter.notifyDataSetChanged();

        String str_url = AppUtils.baseUrl +"/bad_users.php";
        if(AppUtils.debug)
            Log.i("***LOAD DATA BLOCKED", "URL:"+str_url);

        Ion.with(getContext())
                .load(str_url)
                .setBodyParameter("code", "YOUR_ACCESS_CODE")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        // A null result leaves the loading row showing. A reply that is not a JSON
                        // array throws below and is only printed, with the same visible effect.
                        if(result!=null)
                        {
                            try
                            {
                                if(AppUtils.debug)
                                    Log.i("***BAD USERS", "DATA:"+result);

                                bad_list = new JSONArray(result);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(last_click_pos);
                            }
                            catch (Exception ee)
                            {
                                ee.printStackTrace();
                            }
                        }
                    }
                });
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        if(recyclerView != null)
            return recyclerView;

        recyclerView = (RecyclerView)inflater.inflate(R.layout.recyleview_fragment, container, false);

        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new BlockedViewAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // Completes a load that was requested while the view did not yet exist.
        if(need_load)
            loadData();

        return recyclerView;
    }

    public class BlockedViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private LayoutInflater mInflater;

        Context context;

        BlockedViewAdapter(Context _context)
        {
            context = _context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount()
        {
            // A null list gives one row for the loading indicator, and an empty array gives no
            // rows at all.
            return bad_list == null?1:bad_list.length();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the loading row and 0 is a user row; onCreateViewHolder inflates layouts
            // by these same values.
            return (bad_list == null)?1:0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            if(holder instanceof BlockedViewHolder)
            {
                try {
                    JSONObject ob = bad_list.getJSONObject(position);

                    final int userId = ob.getInt("user_id");
                    final String name = ob.getString("name");
                    // Optional avatar stamp, 0 when the key is absent, passed to loadAvatar with
                    // the user id.
                    long ava_tm = 0;

                    if(ob.has("ava_tm")) ava_tm = ob.getLong("ava_tm");

                    AppUtils.loadAvatar(((BlockedViewHolder)holder).img, userId, false, ava_tm);
                    (((BlockedViewHolder)holder).txt).setText(name);
                    ((BlockedViewHolder)holder).txtModerator.setText(ob.getString("moderator"));

                    // Current time in epoch seconds. The GMT zone does not affect getTime, which
                    // is absolute. With cur_time 5000 and a date of 4400, formatElapsedTime
                    // receives 600.
                    Calendar cc = Calendar.getInstance();
                    cc.setTimeZone(TimeZone.getTimeZone("GMT"));
                    long cur_time = cc.getTime().getTime()/1000;


                    ((BlockedViewHolder)holder).txtDate.setText(AppUtils.formatElapsedTime(context, cur_time - ob.getLong("date")));
                    ((BlockedViewHolder)holder).rootV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProfile(userId);
                        }
                    });
                    // The ban value picks the color: 1 and 4 give red, 2 gives yellow, and
                    // anything else gives blue. Without ban_name the state text is emptied,
                    // because holders are reused for other rows.
                    if(ob.has("ban_name"))
                    {
                        int type_ban = ob.getInt("ban");
                        ((BlockedViewHolder)holder).txtState.setText(ob.getString("ban_name"));
                        ((BlockedViewHolder)holder).txtState.setTextColor(getResources().getColor(type_ban==1?R.color.colorRedSelected:(type_ban==2?R.color.colorYellowSelected:(type_ban==4?R.color.colorRedSelected:R.color.colorBlue))));

                    }
                    else
                        ((BlockedViewHolder)holder).txtState.setText("");


                }
                catch (Exception ee)
                {
                    // A missing or mistyped required key (user_id, name, moderator, date, or ban
                    // when ban_name exists) stops binding at that field, and the error is only
                    // printed.
                    ee.printStackTrace();
                }
            }
            else if(holder instanceof LoadingViewHolder)
            {
                ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Matches getItemViewType: 0 gets a user row, and any other value gets the progress
            // row.
            if(viewType == 0)
            {
                View view = mInflater.inflate(R.layout.item_bad_list, parent, false);
                return new BlockedViewHolder (view);
            }
            else
            {
                View view = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }

        }

        /**
         * Holds the item_bad_list subviews so that binding does not look them up on every bind.
         */
        public class BlockedViewHolder extends RecyclerView.ViewHolder
        {
            View rootV;
            ImageView img;
            TextView txt;
            TextView txtModerator;
            TextView txtDate;
            TextView txtState;
            BlockedViewHolder(View v)
            {
                super(v);
                rootV = v;

                img = v.findViewById(R.id.imgUser);
                txt = v.findViewById(R.id.txtUser);
                txtModerator = v.findViewById(R.id.txtModerator);
                txtDate = v.findViewById(R.id.txtDate);
                txtState = v.findViewById(R.id.txtState);

            }
        }

        /**
         * Row shown while bad_list is null. Its spinner is set to indeterminate on bind.
         */
        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            }
        }

    }

    /**
     * Opens ProfileActivity for the tapped user, passing the id under the UID extra.
     */
    void openProfile(int UID)
    {
        Intent i = new Intent(getActivity(), ProfileActivity.class);
        i.putExtra("UID", UID);
        startActivity(i);
    }


}
