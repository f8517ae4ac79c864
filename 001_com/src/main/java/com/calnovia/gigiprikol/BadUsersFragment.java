/*
 * Loads a list of users from the server's bad_users.php endpoint and shows them in a RecyclerView.
 * A progress row is shown until the data arrives. loadUsers may be called before the view exists;
 * in that case it only sets pendingLoad, and onCreateView makes the request once the list and
 * adapter are built. The inner adapter reads the fragment's users field directly, so a null users
 * field means "loading". Tapping a row opens ProfileActivity for that user.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.TimeZone;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadUsersFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    UserAdapter adapter;
    /**
     * Set when loadUsers runs before onCreateView has built the list; onCreateView checks it and
     * starts the deferred load.
     */
    boolean pendingLoad = false;
    /**
     * Top-level JSON array from the server; while null, the adapter shows a single progress row
     * instead of user rows.
     */
    JSONArray users;
    /**
     * Position the list scrolls back to after each successful load.
     */
    int scrollPosition = 0;
    // Set by ProfileActivity like its other pages; bad_users.php lists all users, so it is not sent.
    public int userId;

    /**
     * Clears the current data, then posts the request. On success it parses the response,
     * refreshes the adapter and restores scrollPosition. Without a list to update it defers the
     * work instead.
     */
    public void loadUsers(){
        if(recyclerView == null){
            pendingLoad = true;
            return;
        }
        // Clearing and notifying first turns the list into the single loading row while the
        // request runs.
        users = null;
        adapter.notifyDataSetChanged();

        String u = AppUtils.baseUrl+"/bad_users.php";

        if(AppUtils.debug)
            Log.i("***LOAD DATA BLOCKED","URL:"+u);

        // Setting a body parameter makes Ion send the request as a form POST; the result is
        // delivered to the callback as a raw string.
        Ion.with(getContext()).load(u)
                .setBodyParameter("code", "YOUR_ACCESS_CODE")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String res) {
                        // On a network failure res is null, and on a parse failure the exception
                        // is caught, so users stays null and the progress row remains.
                        if(res != null) {
                            try {
                                if(AppUtils.debug)
                                    Log.i("***BAD USERS","DATA:"+res);

                                // The response must be a JSON array at the top level, or JSONArray
                                // throws and the list is not updated.
                                users = new JSONArray(res);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(scrollPosition);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }
    /**
     * Opens the profile screen, passing the row's id under the "UID" extra.
     */
    void openProfile(int user_id){
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("UID", user_id);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment recreating its view gets back the same RecyclerView, with its adapter and
        // loaded data kept.
        if(recyclerView != null)
            return recyclerView;


        recyclerView = (RecyclerView)inflater.inflate(R.layout.fragment_users, container,false);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new UserAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // Runs a load requested earlier, now that recyclerView and adapter exist.
        if(pendingLoad)
            loadUsers();
        return recyclerView;
    }
    public class UserAdapter extends RecyclerView.Adapter{
        private LayoutInflater inflater;
        Context context;

        UserAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * View type 0 is a user row; type 1 is the progress row used while users is null.
         */
        @Override
        public int getItemViewType(int position){
            int ret=0;
            if(users == null) ret = 1;
            return ret;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if(viewType == 0){
                View view = inflater.inflate(R.layout.user_item, parent, false);
                return new UserViewHolder(view);
            }
            else{
                View view = inflater.inflate(R.layout.progress_item, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public int getItemCount(){
            // Returns 1 while loading so the progress row appears; an empty array gives 0 rows.
            int ret = 1;
            if(users != null) ret = users.length();
            return ret;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof UserViewHolder){
                try {
                    // The row needs user_id, name, moderator and date. If any is missing, a
                    // JSONException is thrown and caught here, leaving the rest of the row
                    // unbound.
                    JSONObject obj = users.getJSONObject(position);

                    final int user_id = obj.getInt("user_id");
                    String name = obj.getString("name");
                    // ava_tm is optional and defaults to 0 when the object lacks it.
                    long ava_tm = 0;
                    if(obj.has("ava_tm"))
                        ava_tm = obj.getLong("ava_tm");

                    AppUtils.loadAvatar(((UserViewHolder) holder).avatar, user_id, false, ava_tm);

                    ((UserViewHolder) holder).nameText.setText(name);

                    ((UserViewHolder) holder).moderatorText.setText(obj.getString("moderator"));

                    // The epoch milliseconds from getTime do not depend on the time zone set here.
                    // ts is the current time in seconds; with ts 1000000 and date 996400,
                    // formatElapsedTime receives 3600 seconds.
                    Calendar dt_now = Calendar.getInstance();
                    dt_now.setTimeZone(TimeZone.getTimeZone("GMT"));
                    long ts = dt_now.getTime().getTime()/1000;
                    long tp  = obj.getLong("date");
                    ((UserViewHolder)holder).dateText.setText(AppUtils.formatElapsedTime(context, ts - tp));

                    ((UserViewHolder)holder).rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // user_id is captured as final, so each row opens its own profile.
                            openProfile(user_id);
                        }
                    });

                    // The ban label and its color are set only for users whose object has
                    // ban_name.
                    if(obj.has("ban_name")){
                        int ban_type = obj.getInt("ban");
                        ((UserViewHolder) holder).banText.setText(obj.getString("ban_name"));
                        int resColor = R.color.colorLike;
                        // Ban types 1 and 4 map to colorLike, 2 maps to colorDisLike, and any
                        // other value maps to color4, so the initial value is always replaced.
                        switch (ban_type){
                            default:    resColor = R.color.color4;         break;

                            case 1:     resColor = R.color.colorLike;      break;

                            case 2:     resColor = R.color.colorDisLike;   break;

                            case 4:     resColor = R.color.colorLike;      break;
                        }
                        ((UserViewHolder) holder).banText.setTextColor(getResources().getColor(resColor));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(holder instanceof LoadingViewHolder){
                ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
            }
        }
        /**
         * Caches the child views of a user_item row so binding does not repeat findViewById.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder{
            View rootView;

            ImageView   avatar;
            TextView    nameText;
            TextView    moderatorText;
            TextView    dateText;

            TextView    banText;

            UserViewHolder(View view){
                super(view);
                rootView = view;
                avatar = (ImageView)view.findViewById(R.id.avatar);
                nameText = (TextView)view.findViewById(R.id.name);
                moderatorText = (TextView)view.findViewById(R.id.moderator_name);
                dateText = (TextView)view.findViewById(R.id.mod_date);
                banText = (TextView)view.findViewById(R.id.ban_name);
            }
        }

        /**
         * Holds the progress_item row that is shown while users is null.
         */
        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progress_bar);
            }
        }
    }
}
