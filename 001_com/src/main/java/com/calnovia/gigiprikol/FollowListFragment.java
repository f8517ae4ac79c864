/*
 * Shows a paged, pull-to-refresh list of users fetched as JSON arrays from user_follow.php for one
 * uid and state, and each row has a follow button that flips its state locally and then sends the
 * change to dofollow.php. onCreateView builds the views once and starts the first load. Later
 * pages are requested by the scroll listener as the end of the list comes near. loadUsers,
 * appendUsers and the adapter share the users array and the loading and hasMore flags: loading
 * blocks overlapping requests, and hasMore stops paging once the server returns a short or empty
 * page.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListFragment extends Fragment {
    String url;
    View rootView; //Корневой элемент фрагмента

    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    FollowAdapter adapter;
    /**
     * Holds the rows in display order. The adapter reads this array directly, so it is only
     * replaced (on refresh) or appended to together with a matching adapter notification.
     */
    JSONArray users = new JSONArray();

    /**
     * Sent as the q parameter exactly as stored, without URL encoding; no code in this class
     * assigns it after initialization.
     */
    String query = "";

    /**
     * Set when loadUsers is called before onCreateView has created the list; that call itself then
     * loads nothing.
     */
    boolean pendingRefresh = false;
    int scrollToPosition = 0;

    /**
     * True from the moment a request is sent until its callback runs; loadUsers returns early
     * while it is set, so at most one request is in flight.
     */
    boolean loading = false;
    /**
     * Cleared when a reply is empty or shorter than the requested count, which stops
     * scroll-triggered loads until a refresh sets it again.
     */
    boolean hasMore = true;

    int lastVisiblePosition;
    int totalItemCount;
    /**
     * Number of rows before the end at which the next page is fetched; see the scroll listener in
     * onCreateView.
     */
    int prefetchThreshold = AppUtils.pageSize * 2;

    int userId;
    int followType;
    boolean ownList;

    /**
     * ownList and followType together select the button labels and the action codes that the
     * adapter uses.
     */
    FollowListFragment(int _uid, int _follow_type, boolean _own){
        super();
        userId = _uid;
        followType = _follow_type;
        ownList = _own;
    }
    /**
     * Adds each user from a reply unless its user_id is 0 or is already present, with one
     * insertion notice per added row. The duplicate check scans the whole list for every incoming
     * user. For example, with ids [5, 7] loaded and a reply of [7, 0, 9], only 9 is added, at
     * index 2, and notifyItemInserted(2) is called. Needs adapter to be set, which holds because
     * loadUsers only gets this far after onCreateView has created it.
     */
    void appendUsers(JSONArray _res) throws JSONException{
        for (int k = 0; k < _res.length(); k++) {
            JSONObject user = _res.getJSONObject(k);
            if (user.getInt("user_id")!=0) {
                boolean found = false;
                for (int i = 0; i < users.length(); i++) {
                    JSONObject itm = users.getJSONObject(i);
                    if (user.getInt("user_id") == itm.getInt("user_id")) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    users.put(user);
                    adapter.notifyItemInserted(users.length() - 1);
                }
            }
        }
        if(AppUtils.debug && _res.length()>0) Log.i("***FOLLOW LIST ", "RES:" + _res.getJSONObject(0));
    }
    /**
     * Requests the next page, or the first page after clearing the list when _refresh is true. The
     * offset is the current row count, so after 40 rows the request carries offset=40. A refresh
     * empties the array first and therefore asks for offset=0.
     */
    public void loadUsers(boolean _refresh) {
        if(recyclerView == null) {
            pendingRefresh=true;
            return;
        }
        // A refresh during a running load is ignored here, including a pull-to-refresh, whose
        // spinner is then stopped by the running request's setLoading(false).
        if(loading) return;
        setLoading(true);
        scrollToPosition = 0;

        if(_refresh) {
            hasMore = true;
            users = new JSONArray();
            // The adapter learns about the emptied array before any new rows arrive, so it never
            // binds positions from the discarded list.
            adapter.notifyDataSetChanged();
        }
        url="user_follow.php?uid=" + userId + "&state=" + followType + "&q=" + query;
        int offset = users.length();

        // The page size sent as cnt is AppUtils.minCacheSpaceMb, and the same value is the
        // threshold below which a reply is taken as the last page.
        String lastUrl = AppUtils.baseUrl + "/" + url + "&cnt=" + AppUtils.minCacheSpaceMb + "&offset=" + offset;
        if(AppUtils.debug) Log.i("***USER FOLLOW", "URL:" + lastUrl);

        Ion.with((getContext())).load(lastUrl).noCache().asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String res) {
                // A null result only clears the loading flag, leaving hasMore as it was so later
                // scrolling can try again.
                if(res != null) {
                    try {
                        JSONArray json = new JSONArray(res);
                        if(json.length()>0){
                            appendUsers(json);
                            if(scrollToPosition!=0){
                                recyclerView.scrollToPosition(scrollToPosition);
                            }
                        } else {
                            hasMore = false;
                        }
                        // Example: if the count is 20 and 12 users arrive, they are appended and
                        // hasMore becomes false; a reply of 20 users keeps it true.
                        if(json.length() < AppUtils.minCacheSpaceMb){
                            hasMore = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                setLoading(false);
            }
        });
    }

    /**
     * Keeps the flag and the pull-to-refresh spinner in step; it is called with true before each
     * request and with false in every callback.
     */
    void setLoading(boolean _loading){
        loading = _loading;
        swipeRefresh.setRefreshing(loading); //крутилка
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its list are built once per fragment instance. When the fragment's view is
        // recreated, the same rootView is returned and no new load starts, so the rows already
        // loaded stay.
        if(rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.fragment_follow_list, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipeFollow);
        swipeRefresh.setEnabled(true);
        // Pull distance needed to trigger a refresh, in pixels.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers(true);
            }
        });

        recyclerView = (RecyclerView)rootView.findViewById(R.id.ftvrecyclerview);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FollowAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Fetches the next page once the last visible position comes within
                // prefetchThreshold rows of the end. Example: with 30 items and a threshold of 20,
                // a load starts when position 10 becomes the last visible one. This runs on every
                // scroll event, so the loading check keeps it to one request at a time.
                if(!loading && totalItemCount<=(lastVisiblePosition+prefetchThreshold) && hasMore){
                    loadUsers(false);
                }
            }
        });
        // recyclerView is set by now, so this first load does not take the pendingRefresh path.
        loadUsers(true);
        return rootView;
    }

    /**
     * Binds rows from the fragment's users array and sends follow changes; it reads ownList and
     * followType from the enclosing fragment.
     */
    public  class FollowAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;
        Context context;

        FollowAdapter(Context _context){
            context = _context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.follow_item, parent, false);
            return new UserViewHolder(view);
        }
        @Override
        public int getItemCount() {
            if(users == null) return 1;
            return users.length();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int _position){
            UserViewHolder holder = (UserViewHolder)_holder;
            try {
                JSONObject user = users.getJSONObject(_position);
                int uid = user.getInt("user_id");
                // A row missing ava_tm or user_name throws here, and the rest of its binding is
                // skipped.
                AppUtils.loadAvatar(holder.avatar, uid, false, user.getInt("ava_tm"));
                holder.nameText.setText(user.getString("user_name"));
                // The login line appears only when AppUtils.debug is set and the reply includes
                // user_login. Otherwise it is hidden, which also resets recycled views.
                if(AppUtils.debug && user.has("user_login")) {
                    holder.loginText.setText(user.getString("user_login"));
                    holder.loginText.setVisibility(View.VISIBLE);
                } else {
                    holder.loginText.setVisibility(View.GONE);
                }

                boolean is_me = false;
                if(user.has("is_me")) is_me = user.getBoolean("is_me");

                // INVISIBLE keeps the button's space on the viewer's own row while hiding it.
                holder.followButton.setVisibility(is_me?View.INVISIBLE:View.VISIBLE);
                // In the viewer's own list, type 1 uses the follow/unfollow strings and type 2 the
                // subscribe strings; any other list uses the subscribe strings. A missing ustate
                // counts as not following. With ownList true and a followType other than 1 or 2,
                // the text and selection stay as the recycled view had them.
                if(ownList){
                    if(followType==1){
                        boolean isFollow = false;
                        if(user.has("ustate")) isFollow = user.getBoolean("ustate");
                        holder.followButton.setText(isFollow?R.string.btn_unfollow:R.string.btn_follow);
                        holder.followButton.setSelected(isFollow);
                    }
                    if(followType==2){
                        boolean isFollow = false;
                        if(user.has("ustate")) isFollow = user.getBoolean("ustate");
                        holder.followButton.setText(isFollow?R.string.btn_subscribeFlt:R.string.btn_subscribeAdd);
                        holder.followButton.setSelected(isFollow);
                    }
                } else {
                    boolean isFollow = false;
                    if(user.has("ustate")) isFollow = user.getBoolean("ustate");
                    holder.followButton.setText(isFollow?R.string.btn_subscribeFlt:R.string.btn_subscribeAdd);
                    holder.followButton.setSelected(isFollow);
                }

                // The listener captures the position at bind time, and toggleFollow later reads
                // the row at that index.
                holder.followButton.setOnClickListener((View v)-> {
                    toggleFollow(_position);
                });

                // For the current user's own row the click listener is cleared, so a recycled view
                // does not keep the previous row's profile listener.
                if(!is_me)
                holder.itemView.setOnClickListener((View v)->{
                    AppUtils.openProfile(context, uid);
                });
                else holder.itemView.setOnClickListener(null);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Flips the row's ustate and redraws it before the server is told, then picks an action
         * code from the old state. In the viewer's own list with a followType other than 2, a
         * followed user sends 3 and an unfollowed one sends 4. In every other case, not-followed
         * sends 2 and followed sends 1. Example: ownList false and ustate true, so ustate becomes
         * false and action 1 is sent.
         */
        void toggleFollow(int position){
            Log.i("***FOLLOW USER", "ACTION:" + followType + " POS:" + position);
            try {
                JSONObject user = users.getJSONObject(position);
                int uid = user.getInt("user_id");
                boolean isFollow = false;
                if(user.has("ustate")) isFollow = user.getBoolean("ustate");

                users.getJSONObject(position).put("ustate", !isFollow);
                notifyItemChanged(position);

                if(ownList && followType!=2){
                    if(isFollow) sendFollowAction(uid,3);
                    else sendFollowAction(uid,4);
                } else {
                    if(!isFollow) sendFollowAction(uid, 2);
                    else sendFollowAction(uid,1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the user id and action code to dofollow.php. The reply is logged and parsed, but
         * the ustate already set by toggleFollow stays as it is whatever the reply, including when
         * the request fails.
         */
        void sendFollowAction(int _uid, int _action){
            String lastUrl = AppUtils.baseUrl + "/dofollow.php?uid=" + _uid + "&act=" + _action;
            Log.i("***FOLLOW USER", "url:" + lastUrl);

            Ion.with((context)).load(lastUrl).asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String res) {
                    if(res != null) {
                        if (AppUtils.debug) Log.i("***FOLLOW", "RES:" + res);
                        try {
                            JSONObject result = (JSONObject) new JSONObject(res);
                            int state = result.getInt( "state");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Looks up the row's views once per inflated layout so that binding does not repeat the
         * lookups.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            ImageView avatar;
            TextView loginText;
            TextView nameText;
            AppCompatButton followButton;

            UserViewHolder(View view) {
                super(view);
                itemView = view;

                avatar = (ImageView) itemView.findViewById(R.id.imgFollowAVA);
                loginText = (TextView) itemView.findViewById(R.id.fwItemLogin);
                nameText = (TextView) itemView.findViewById(R.id.fwItemName);
                followButton = (AppCompatButton)itemView.findViewById(R.id.btnFollow);
            }
        }
    }
}
