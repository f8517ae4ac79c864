/*
 * Bottom sheet that, for one user id, fetches a list of user records from a dev endpoint and shows
 * them in a single-column list with avatar, name, moderator, elapsed time and ban status. bad_list
 * doubles as the loading flag: while it is null the adapter shows one loading row, and loadData
 * resets it to null before each request. Tapping a row opens that user's profile. The user id
 * survives recreation through saved state, and the Context comes from the constructor or, failing
 * that, from onAttach.
 */
package com.calnovia.gigiprikol.dev;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.calnovia.gigiprikol.ProfileActivity;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.AppUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountCloneDialog extends BottomSheetDialogFragment {

    JSONArray data=new JSONArray();
    Context context;
    int user_id;

    BottomSheetBehavior bottomSheetBehavior;
    View mView;
    BlockedViewAdapter adapter;
    GridLayoutManager mLayoutManager;
    RecyclerView mRecyclerView;

    /**
     * null means loading; it decides both the row count and the view type of every row in the
     * adapter.
     */
    JSONArray bad_list;

    ProgressBar pbLoading;
    TextView txt_no_search;

    /**
     * The Context is kept from the constructor and used for the adapter and layout manager; a
     * fragment rebuilt by the system through its no-argument constructor takes it on attach and
     * the user id from its saved state.
     */
    public AccountCloneDialog(Context context, int user_id) {
        this.context = context;
        this.user_id = user_id;
    }

    public AccountCloneDialog() {
        super();
    }

    @Override
    public void onAttach(@NonNull Context ctx) {
        super.onAttach(ctx);
        // A Context given to the constructor is kept; only a fragment rebuilt without one takes
        // the attached Context.
        if (context == null) context = ctx;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "user_id" and read back in onCreateView before the first load.
        outState.putInt("user_id", user_id);
    }

    /**
     * Setting bad_list to null and notifying first swaps the list to a single loading row while
     * the request runs. A failed request or bad JSON leaves it null, so the loading row stays; a
     * result of "[]" gives zero rows.
     */
    public void loadData()
    {
        bad_list=null;
        adapter.notifyDataSetChanged();

        String URL=AppUtils.baseUrl+"/dev/dev_acc_data.php?uid="+user_id;
        if(AppUtils.debug)Log.i("***LOAD DATA BLOCKED","URL:"+URL);

        Ion.with(getContext())
                .load(URL)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(result!=null)
                        {
                            try
                            {
                                if(AppUtils.debug)Log.i("***BAD USERS","DATA:"+result);
                                bad_list=new JSONArray(result);
                                adapter.notifyDataSetChanged();

                            }
                            catch(Exception ex){ex.printStackTrace();}
                        }
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Restored before loadData because the request URL is built from user_id; with no saved
        // value the current id is kept.
        if (savedInstanceState != null) user_id = savedInstanceState.getInt("user_id", user_id);
        mView = inflater.inflate(R.layout.dlg_show_same, container, false);

        View btnClose = (View) mView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        txt_no_search = (TextView)mView.findViewById(R.id.txt_no_search);
        txt_no_search.setVisibility(View.GONE);

        pbLoading=(ProgressBar)mView.findViewById(R.id.pbLoading);
        // The loading state is shown by the list's loading row, so this spinner starts hidden.
        pbLoading.setVisibility(View.INVISIBLE);

        // A span count of 1 lays the records out as a single column.
        mLayoutManager = new GridLayoutManager(context, 1);

        mRecyclerView = (RecyclerView)mView.findViewById(R.id.rv);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter must exist before loadData, which notifies it at once.
        adapter=new BlockedViewAdapter(context);
        mRecyclerView.setAdapter(adapter);

        loadData();

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Taken in onStart from the parent of the inflated view, which the dialog has attached by
        // then; onCreateView has no such parent yet.
        bottomSheetBehavior = BottomSheetBehavior.from ((View) mView.getParent ());
    }



    /**
     * Opens ProfileActivity for the given user id, passed as the UID extra.
     */
    void openProfile(int U)
    {
        Intent intent=new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("UID",U);
        startActivity(intent);
    }


    public class BlockedViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * This field shadows the dialog's own context field inside the adapter.
         */
        Context context;
        private LayoutInflater mInflater;

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_LOADING = 1;

        BlockedViewAdapter(Context context) {
            this.context=context;
            this.mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getItemCount()
        {
            // Returns 1 for the lone loading row; otherwise one row per record.
            if(bad_list==null) return 1;
            return bad_list.length();
        }
        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether data has arrived, so all rows share one type at any
            // moment.
            return bad_list==null ? TYPE_LOADING : TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View v;

            switch(viewType)
            {
                case TYPE_ITEM:
                    v = mInflater.inflate(R.layout.item_bad_list, parent, false);
                    holder = new BlockedViewHolder(v);
                    break;
                // Covers TYPE_LOADING and any other type.
                default:
                    v = mInflater.inflate(R.layout.item_loading, parent, false);
                    holder=new LoadingViewHolder(v);
            }
            return holder;
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            if(holder instanceof BlockedViewHolder)
            {
                try
                {
                    // user_id, name, moderator and date are required; ava_tm is optional and
                    // defaults to 0. A missing required key throws and is caught, leaving the row
                    // partly bound.
                    JSONObject J=bad_list.getJSONObject(pos);

                    int b = J.getInt("user_id");
                    String user_name=J.getString("name");

                    long ava_tm=0;
                    if(J.has("ava_tm")) ava_tm=J.getLong("ava_tm");

                    AppUtils.loadAvatar(((BlockedViewHolder) holder).img,b,false,ava_tm);
                    ((BlockedViewHolder) holder).txt.setText(user_name);

                    ((BlockedViewHolder) holder).txtModerator.setText(J.getString("moderator"));


                    // Setting GMT does not change the instant from getTime, so the difference is
                    // plain epoch seconds now minus date; a date 3,600 seconds ago gives 3600.
                    Calendar calendar=Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

                    long diff_time=calendar.getTime().getTime()/1000-J.getLong("date");

                    ((BlockedViewHolder) holder).txtDate.setText(AppUtils.formatElapsedTime(this.context,diff_time));

                    ((BlockedViewHolder) holder).rootV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProfile(b);
                        }
                    });

                    // The status text and colour are set only when ban_name is present; otherwise
                    // the text is cleared, so a recycled row shows no earlier status.
                    if(J.has("ban_name"))
                    {
                        // ban must be present whenever ban_name is. Values 1 and 4 give red, 2
                        // gives yellow and anything else, for example 3, gives blue.
                        int fgBan = J.getInt("ban");
                        ((BlockedViewHolder) holder).txtState.setText(J.getString("ban_name"));
                        ((BlockedViewHolder) holder).txtState.setTextColor(getResources().getColor(fgBan==1 ? R.color.colorRedSelected
                                            : (fgBan==2 ? R.color.colorYellowSelected
                                            : (fgBan==4 ? R.color.colorRedSelected : R.color.colorBlue))));
                    }
                    else ((BlockedViewHolder) holder).txtState.setText("");


                }
                catch(Exception e){e.printStackTrace();}
            }
            else if(holder instanceof LoadingViewHolder)
            {
                ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        public class BlockedViewHolder extends RecyclerView.ViewHolder
        {
            ImageView img;
            TextView txt;
            TextView txtDate;
            TextView txtModerator;
            TextView txtState;
            View rootV;

            BlockedViewHolder(View itemView) {
                super(itemView);
                rootV=itemView;
                img=(ImageView) itemView.findViewById(R.id.imgUser);
                txt=(TextView) itemView.findViewById(R.id.txtUser);
                txtModerator=(TextView)itemView.findViewById(R.id.txtModerator);
                txtDate=(TextView) itemView.findViewById(R.id.txtDate);
                txtState=(TextView)itemView.findViewById(R.id.txtState);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressBar progressBar;
            LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar=(ProgressBar) itemView.findViewById(R.id.progressBar1);
            }
        }


    }


}
