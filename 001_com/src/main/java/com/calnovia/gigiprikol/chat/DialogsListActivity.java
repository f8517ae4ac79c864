package com.calnovia.gigiprikol.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;

import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.BaseActivity;
import com.calnovia.gigiprikol.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of the user's chat dialogs, rebuilt from scratch on every resume.
 */
public class DialogsListActivity extends BaseActivity
{
    RecyclerView recyclerView;
    DialogsAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * Updated by the scroll listener to decide when the next page is fetched.
     */
    int lastVisibleItem, totalItemCount;
    int scrollPosition = 0;
    boolean loading = false;
    boolean hasMore = true;

    /**
     * A fetch starts once fewer than two pages' worth of rows remain below the last visible row.
     */
    int prefetchThreshold = AppUtils.pageSize * 2;

    ProgressBar progressBar;

    /**
     * Null would switch the adapter to a single loading row, but here it is always an array.
     */
    JSONArray dialogs = new JSONArray();

    int userId = 0;

    public class DialogsAdapter extends RecyclerView.Adapter
    {
        Context context;
        private LayoutInflater inflater;

        DialogsAdapter(Context context)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * A null list shows one loading row rather than an empty list.
         */
        @Override
        public int getItemCount()
        {
            if (dialogs == null)
                return 1;
            return dialogs.length();
        }

        @Override
        public int getItemViewType(int position)
        {
            if (dialogs == null)
                return 1;

            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof DialogViewHolder)
                try
                {
                    DialogViewHolder viewHolder = (DialogViewHolder) holder;
                    JSONObject obj = dialogs.getJSONObject(position);

                    int chatId = obj.getInt("id");
                    String text = obj.getString("message");

                    viewHolder.messageView.setText(text);

                    // The server date is in seconds; multiply by 1000 to get milliseconds for the
                    // formatter.
                    long date = obj.getLong("date") * 1000;
                    String newDateStr = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
                    String todayDateStr = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());

                    // Dialogs from today show only HH:mm; older ones show the day, month and year.
                    if (newDateStr.equals(todayDateStr))
                    {
                        String txt = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
                        viewHolder.timeView.setText(txt);
                    }
                    else
                    {
                        viewHolder.timeView.setText(newDateStr);
                    }

                    int cnt = obj.getInt("cnt");
                    // A zero unread count hides the badge, and the badge is shown again because
                    // rows are recycled.
                    if (cnt == 0)
                    {
                        viewHolder.countView.setVisibility(View.GONE);
                    }
                    else
                    {
                        viewHolder.countView.setVisibility(View.VISIBLE);
                        viewHolder.countView.setText("" + cnt);
                    }

                    JSONObject second_user = obj.getJSONObject("second_user");
                    int secondUserId = second_user.getInt("user_id");
                    String secondName = second_user.getString("name");
                    int ava_tm = second_user.getInt("ava_tm");

                    AppUtils.loadAvatar(viewHolder.avatarView, secondUserId, false, ava_tm);

                    viewHolder.nameView.setText(secondName);

                    // The chat id, both user ids and the name are passed so ChatActivity can open
                    // without another lookup.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("CHAT_ID", chatId);
                            intent.putExtra("UID",userId);
                            intent.putExtra("SUID",secondUserId);
                            intent.putExtra("NAME",secondName);

                            context.startActivity(intent);
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == 0)
            {
                View view = inflater.inflate(R.layout.item_dialog, parent, false);
                return new DialogViewHolder(view);
            }
            View view = inflater.inflate(R.layout.item_comment_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        public class DialogViewHolder extends RecyclerView.ViewHolder
        {
            View itemView;
            ImageView avatarView;
            TextView nameView;
            TextView messageView;
            TextView timeView;
            TextView countView;

            DialogViewHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                this.avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                this.nameView = (TextView) itemView.findViewById(R.id.name);
                this.messageView = (TextView) itemView.findViewById(R.id.message);
                this.timeView = (TextView) itemView.findViewById(R.id.time);
                this.countView = (TextView) itemView.findViewById(R.id.count);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressBar progressBar;

            LoadingViewHolder(View view)
            {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.loadingProgress);
            }
        }
    }

    /**
     * Adds only dialogs whose id is not already listed and notifies each insert one at a time. The
     * check scans the whole list for every new item.
     */
    void appendDialogs(JSONArray newDialogs) throws JSONException
    {
        for (int k = 0; k < newDialogs.length(); k++)
        {
            JSONObject obj2 = newDialogs.getJSONObject(k);
            // skip dialogs that are already in the list
            boolean found = false;
            for (int i = 0; i < dialogs.length(); i++)
            {
                JSONObject obj1 = dialogs.getJSONObject(i);
                if (obj2.getInt("id") == obj1.getInt("id"))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                dialogs.put(obj2);
                adapter.notifyItemInserted(dialogs.length() - 1);
            }
        }
        if (AppUtils.debug)
        {
            if (newDialogs.length() > 0)
            {
                Log.i("***DIALOGS LIST ", "RES:" + newDialogs.getJSONObject(0));
            }
        }
    }

    /**
     * Ignored while a request is running. With clear set, paging is reset and the list is emptied
     * before the request.
     */
    public void loadDialogs(boolean clear)
    {
        if (loading) return;

        setLoading(true);
        scrollPosition = 0;

        if (clear)
        {
            hasMore = true;
            dialogs = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        // The request always asks for offset 0, so a later page returns the same rows, which the
        // duplicate check then drops.
        String strURL = AppUtils.chatBaseUrl + "/dialogs.php?cnt=" + AppUtils.minCacheSpaceMb + "&offset=0&dt=0";

        if (AppUtils.debug)
        {
            Log.i("***USER DIALOGS", "URL:" + strURL);
        }

        Ion
                .with(this)
                .load(strURL)
                .noCache()
                .asString()
                .setCallback(new FutureCallback()
                {
                    @Override
                    public void onCompleted(Exception exx, final Object oresult)
                    {
                        onResult(exx, (String) oresult);
                    }

                    public void onResult(Exception exx, String result)
                    {
                        // A null result, which is what happens on a network error, just ends
                        // loading and leaves hasMore unchanged.
                        if (result == null)
                        {
                            setLoading(false);
                            return;
                        }
                        try
                        {
                            if (AppUtils.debug)
                            {
                                Log.i("***DIALOGS LIST", "RES:" + result);
                            }
                            JSONArray ap = new JSONArray(result);

                            // An empty page stops further scroll-triggered loads until the next
                            // clear.
                            if (ap.length() > 0)
                            {

                                appendDialogs(ap);
                                if (scrollPosition != 0) recyclerView.scrollToPosition(scrollPosition);
                            }
                            else hasMore = false;
                        }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }


                        // Runs after both success and parse failure, so loading never stays stuck.
                        setLoading(false);

                    }
                });

    }

    void setLoading(boolean bState)
    {
        loading = bState;
        progressBar.setVisibility(loading ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialogs_list);

        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle b = intent.getExtras();
            if (b != null)
            {
                userId = b.getInt("UID", 0);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.my_messages);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.list_dialogs);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new DialogsAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Both loading and hasMore are checked, so scrolling cannot start overlapping or
                // useless requests.
                if (!loading && totalItemCount <= (lastVisibleItem + prefetchThreshold) && hasMore)
                {
                    loadDialogs(false);
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.loadProgress);
        progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reload on every resume so unread counts and order stay current after returning from a
        // chat.
        loadDialogs(true);
    }
}
