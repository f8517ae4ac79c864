/*
 * Shows a paged, pull-to-refresh list of users, fetched as JSON from user_follow.php for one uid
 * and state, and lets the viewer toggle each row's follow or block state. onCreateView builds the
 * view once and wires a swipe-refresh reload and a scroll listener that asks for the next page
 * near the end. loadData sends an Ion request using the number of users already held as its
 * offset, and the callback hands each page to addUsers, which appends only unseen users and
 * notifies the adapter per row. The shared JSONArray users is the adapter's data, isLoading keeps
 * requests from overlapping, and hasMore stops paging once a short or empty page arrives. A button
 * tap flips the row's ustate locally, redraws the row, then calls dofollow.php with an action
 * code.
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
import com.koushikdutta.ion.builder.Builders;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calnovia.gigiprikol.AppUtils.*;

public class FollowFragment extends Fragment {
    /**
     * Kept after the first inflate so later onCreateView calls return the same view with its
     * listeners and adapter intact.
     */
    View  rootView = null;
    SwipeRefreshLayout mSwipe = null;
    RecyclerView  recyclerView = null;
    LinearLayoutManager mLayoutManager;
    int totalItemCount, lastVisibleItem;

    FollowUsersAdapter adapter=null;
    /**
     * The adapter reads this array directly, and a first-time load replaces it with a new empty
     * one.
     */
    JSONArray users = new JSONArray();

    int UID;
    /**
     * Sent to the server as the state parameter, and when isMe is true the adapter uses 2 and 1 to
     * choose button labels.
     */
    int state;
    boolean isMe;

    /**
     * Appended without encoding as the q query parameter on every page request.
     */
    String last_text = "";

    FollowFragment(int uid, int state, boolean is_me)
    {
        this.UID=uid;
        this.state=state;
        this.isMe=is_me;
    }


    /**
     * Adds rows whose user_id is nonzero and not already in users, comparing against every held
     * user. For example, if users holds ids 5 and 7 and the page is 7, 9, 0, only 9 is appended at
     * index 2. A row without user_id makes getInt throw, which skips the rest of that page, while
     * rows already appended stay.
     */
    void addUsers(JSONArray json) throws Exception
    {

        boolean fg;
        JSONObject item;
        JSONObject o;

        for(int i=0; i<json.length();i++)
        {
            item = json.getJSONObject(i);
            if (item.getInt("user_id") != 0) {
                fg = true;
                for (int j = 0; j < users.length(); j++) {
                    o = users.getJSONObject(j);
                    if (item.getInt("user_id") == o.getInt("user_id")) {
                        fg = false;
                        break;
                    }
                }
                if (fg) {
                    users.put(item);
                    // Notifies just the index that was appended, so only that row is laid out.
                    adapter.notifyItemInserted(users.length() - 1);
                }
            }

        }
        if (debug && json.length()>0)
            Log.i("***FOLLOW LIST ", "RES:" + json.getJSONObject(0));
    }

    /**
     * Set when loadData runs before the view exists, since no request can be made without the
     * adapter and list.
     */
    boolean need_load = false;
    int last_click_pos=0;

    boolean isLoading = false;
    boolean hasMore = true;
    /**
     * Paging starts when the last visible row is within this many rows of the end.
     */
    int visibleThreshold=pageSize*2;

    String url_use;

    /**
     * Loads one page. When is_first_time is true it first clears the list and re-enables paging,
     * otherwise it appends after the users already held.
     */
    public void loadData(boolean is_first_time) {

        if (recyclerView == null) {
            //Фрагмент еще не открывался первый раз
            need_load = true;
            return;
        }

        // A call made while a request is in flight is dropped, not queued.
        if (isLoading)
            return;

        // Also starts the swipe spinner. mSwipe is set here because a non-null recyclerView means
        // onCreateView has run.
        setLoading(true);

        last_click_pos=0;

        if(is_first_time)
        {
            hasMore = true;
            users = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        url_use = "user_follow.php?uid="+UID +"&state=" +state +"&q="+last_text;
        // The offset counts only distinct users kept, because addUsers skips duplicates. With 20
        // users held, the request asks for rows from offset 20.
        int off = users.length();

        // minCacheSpaceMb is sent as cnt, the page size, and the short-page check below compares
        // against the same value.
        String url = baseUrl +"/"+ url_use +"&cnt=" +minCacheSpaceMb +"&offset=" +off;

        if(debug)
            Log.i("***USER FOLLOW", "URL:"+  url);

        Ion.with(getContext())
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String jStr) {
                        // A failed request gives a null body. hasMore is left unchanged, so a
                        // later scroll retries the same offset.
                        if(jStr != null) {
                            try{
                                JSONArray res = new JSONArray(jStr);
                                if(res.length() > 0 ) {
                                    addUsers(res);
                                    if(last_click_pos!=0)
                                        recyclerView.scrollToPosition(last_click_pos);
                                }
                                else
                                    hasMore=false;

                                // A page shorter than cnt also ends paging. With cnt 20 and 12
                                // rows returned, the 12 are appended and hasMore becomes false.
                                if(res.length() < minCacheSpaceMb)
                                    hasMore=false;
                            }
                            catch (Exception ee)
                            {
                                ee.printStackTrace();
                            }
                        }
                        // Runs after success, failure and parse errors alike, so loading is never
                        // left stuck on.
                        setLoading(false);
                    }
                });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Returning the cached view keeps the adapter, list contents and listeners from the first
        // creation.
        if (rootView != null)
            return rootView;


        rootView=  inflater.inflate(R.layout.follow_fragment, container, false);
        mSwipe = rootView.findViewById(R.id.mSwipe);

        mSwipe.setEnabled(true);
        mSwipe.setDistanceToTriggerSync(300);
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads from offset zero.
                loadData(true);
            }
        });

        recyclerView = (RecyclerView)rootView.findViewById(R.id.mList);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);


        adapter = new FollowUsersAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // If the threshold were 20 and the list held 40 rows, reaching row 20 as the last
                // visible row would request the next page.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && hasMore) {
                    loadData(false);
                }
            }
        });
        // Loads the first page as soon as the view is built.
        loadData(true);
        return rootView;
    }

    /**
     * Keeps the loading flag and the swipe spinner in step, so the spinner shows exactly while a
     * request is pending.
     */
    void setLoading(boolean fg)
    {
        isLoading = fg;
        mSwipe.setRefreshing(fg);
    }


    /**
     * Draws rows from the fragment's users array and uses the fragment's state and isMe to pick
     * each button's label.
     */
    public class FollowUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context=null;
        private LayoutInflater mInflater;


        FollowUsersAdapter(Context ctx)
        {
            context = ctx;
            this.mInflater = LayoutInflater.from(ctx);
        }


        public class FollowUserViewHolder extends RecyclerView.ViewHolder
        {
            View rootV;

            ImageView imgView;
            TextView txtName;
            TextView txtLogin;
            AppCompatButton btnAction;

            FollowUserViewHolder(View v)
            {
                super(v);
                rootV=v;
                imgView = (ImageView) rootV.findViewById(R.id.imgUser);
                txtLogin = (TextView) rootV.findViewById(R.id.txtLogin);
                txtName = rootV.findViewById(R.id.txtName);
                btnAction = (AppCompatButton) rootV.findViewById(R.id.btnAction);
            }
        }

        @Override
        public int getItemCount()
        {
            return (users==null)?1:users.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            FollowUserViewHolder itemHolder = (FollowUserViewHolder) holder;
            try {
                JSONObject user = users.getJSONObject(position);
                int user_id = user.getInt("user_id");
                loadAvatar(itemHolder.imgView,user_id,false,user.getInt("ava_tm"));
                itemHolder.txtName.setText(user.getString("user_name"));
                // The login line is shown only in debug builds, and only when the row carries
                // user_login.
                if(debug && user.has("user_login"))
                {
                    itemHolder.txtLogin.setText(user.getString("user_login"));
                    itemHolder.txtLogin.setVisibility(View.VISIBLE);
                }
                else
                    itemHolder.txtLogin.setVisibility(View.GONE);

                boolean is_me = (user.has("is_me"))? user.getBoolean("is_me"):false;
                // INVISIBLE hides the viewer's own button but keeps its space, so rows stay
                // aligned.
                itemHolder.btnAction.setVisibility((is_me)?View.INVISIBLE:View.VISIBLE ); //Себя - не даем активировать...

                // ustate defaults to false. In follow lists false shows the unfollow label and
                // true the follow label, while in the block list (state 1) true shows resume and
                // false shows delete.
                if(isMe) //Смотрим мой список
                {
                    if(state==2) //На кого я подписан
                    {
                        boolean sel = (user.has("ustate"))?user.getBoolean("ustate"):false;
                        itemHolder.btnAction.setText((!sel)?R.string.str_btn_unfollow:R.string.str_btn_follow );
                        itemHolder.btnAction.setSelected(sel);
                    }
                    if(state==1) //Кого я блокирую
                    {
                        boolean sel = (user.has("ustate"))?user.getBoolean("ustate"):false;
                        itemHolder.btnAction.setText((sel)?R.string.str_btn_resume:R.string.str_btn_delete );
                        itemHolder.btnAction.setSelected(sel);
                    }
                }
                else //Смотрим чужой список
                {
                    boolean sel = (user.has("ustate"))?user.getBoolean("ustate"):false;
                    itemHolder.btnAction.setText((!sel)?R.string.str_btn_unfollow:R.string.str_btn_follow );
                    itemHolder.btnAction.setSelected(sel);
                }


                // The listener is set again on each bind because holders are reused for other
                // positions.
                itemHolder.btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userAction(position);
                    }
                });

                // The viewer's own row gets no profile-opening click.
                if(!is_me)
                {
                    itemHolder.rootV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProfile(context,user_id);
                        }
                    });
                }

            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view  = this.mInflater.inflate(R.layout.item_follow_user, parent, false);
            return new FollowUserViewHolder(view);
        }


        /**
         * Sends the follow action to dofollow.php without caching options. Only debug builds log
         * the reply, and parse errors are printed.
         */
        void setFollowUser(int user_id, int act)
        {
            String url = baseUrl +"/dofollow.php?uid="+user_id +"&act="+act;

            Log.i("***FOLLOW USER", "url:"+url);

            Ion
                    .with(context)
                    .load(url)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String s) {

                            if(s!=null)
                            {
                                if(debug)
                                    Log.i("***FOLLOW", "RES:" + s);

                                try
                                {
                                    JSONObject o = new JSONObject(s);
                                    int state = o.getInt("state");
                                }
                                catch (Exception ee)
                                {
                                    ee.printStackTrace();
                                }
                            }
                        }
                    });

        }

        /**
         * Flips the row's ustate and redraws it before the server answers, then sends an action
         * code chosen from the previous value. In the block list of one's own profile, true sends
         * 3 and false sends 4. Everywhere else false sends 2 and true sends 1.
         */
        void userAction(int position)
        {
            Log.i("***FOLLOW USER", "ACTION:"+state+" POS:"+position);

            try {

                JSONObject user = users.getJSONObject(position);
                int user_id = user.getInt("user_id");

                boolean cur_state= (user.has("ustate"))?user.getBoolean("ustate"):false;

                // This is the same object as user, so the put changes the stored row in place.
                JSONObject u = users.getJSONObject(position);
                u.put("ustate", !cur_state);
                notifyItemChanged(position);

                if(isMe && state !=2 )
                {
                   setFollowUser(user_id, (cur_state)?3:4);
                } else {
                    setFollowUser(user_id, (!cur_state)?2:1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


}
