/*
 * Shows the user's chat dialogs in a RecyclerView and fetches them from the chat server page by
 * page. loadData requests a page; its callback merges rows into the shared dialogs array by chat
 * id, sorts it newest first, refreshes the adapter and stores the unread total. Scrolling near the
 * end calls loadData again until an empty page clears hasMore. Row taps open the chat or profile
 * screen, and long presses open a menu. Menu actions send delete or state requests and then patch
 * the matching local row, or reload everything when no row has that chat id.
 */
package com.calnovia.gigiprikol.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.calnovia.gigiprikol.IconPopupMenu;
import com.calnovia.gigiprikol.ProfileActivity;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the current user's chat dialogs as a paged list, newest first, loaded from the chat server
 * in pages of AppUtils.minCacheSpaceMb entries.
 */
public class DialogsListFragment extends Fragment {

    SharedPreferences mPreferences;

    LinearLayoutManager mLayoutManager;

    Context context;

    RecyclerView mList;
    ProgressBar pbLoading;
    DialogListAdapter adapter;

    /**
     * Rows exactly as parsed from the server; the adapter, the sort, the merge and the delete and
     * state callbacks all read and change this one array in place.
     */
    JSONArray dialogs=new JSONArray();

    /**
     * Reset to 0 by each loadData; the reply scrolls to it only when it is nonzero.
     */
    int last_click_pos=0;
    int totalItemCount;
    int lastVisibleItem;

    /**
     * Set for the whole time a request is in flight, so repeated scroll callbacks start at most
     * one request.
     */
    boolean isLoading = false;

    /**
     * Cleared when a page comes back empty, which stops scroll paging until a refresh sets it
     * again.
     */
    boolean hasMore = true;

    /**
     * Paging starts when fewer than this many rows remain below the last visible one, which is
     * twice AppUtils.pageSize.
     */
    int visibleThreshold = AppUtils.pageSize*2;
    /**
     * Current user's id, sent to ChatActivity as UID; stays 0 unless setUserID is called.
     */
    int user_id = 0;

    /**
     * Date of the last newly appended row, sent as dt with the next page request; 0 means start
     * from the top.
     */
    long last_date = 0;
    /**
     * Equals the row count after the last append, so the next request continues after the rows
     * already held.
     */
    int offset = 0;

    int cnt_unread = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.chat_dialogs_list_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        View v= inflater.inflate(R.layout.chat_dialogs_activity, container, false);

        mList = (RecyclerView)v.findViewById(R.id.mList);

        mLayoutManager = new LinearLayoutManager(context);
        mList.setLayoutManager(mLayoutManager);

        adapter = new  DialogListAdapter(context);
        mList.setAdapter(adapter);

        // Checked on every scroll. For example, if AppUtils.pageSize were 10 the threshold is 20,
        // so with 30 rows a load starts once the last visible position reaches 10, because 30 <=
        // 10 + 20.
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && hasMore ) {

                    loadData(false, offset);
                }

            }
        });

        // pbLoading must be set before the first loadData, which does nothing while it is null and
        // then calls setLoading, which shows it.
        pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.INVISIBLE);

        loadData(true, offset);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Call before the user opens a chat, since the value is only read when the chat intent is
     * built.
     */
    public void setUserID(int uid)
    {
        user_id = uid;
    }

    /**
     * Binds the fragment's dialogs array straight to rows, so any change to the array needs a
     * matching notify call from the fragment.
     */
    public class DialogListAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater mInflater;

        Context context;
        
        DialogListAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Shows one loading row only while dialogs is null; otherwise there is one row per dialog.
         */
        @Override
        public int getItemCount() {
            return dialogs==null?1:dialogs.length();
        }

        /**
         * 0 selects a dialog row and 1 the loading row, matching the branches in
         * onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return dialogs==null?1:0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
       
            // Listeners are set again on each bind and replace those of the item this recycled
            // holder showed before.
            if(holder instanceof  DialogViewHolder){
                DialogViewHolder dialogHolder = (DialogViewHolder)holder;
                try {
                    JSONObject jo = dialogs.getJSONObject(position);
                    int chat_id = jo.getInt("id");

                    String msg = jo.getString("message");
                    dialogHolder.txtMessage.setText(msg);

                    // State 1 shows the mute icon, 2 the block icon and 3 the delete icon; other
                    // nonzero values leave the icon visible with whatever image it had.
                    int state = jo.getInt("state");
                    if (state == 0) {
                        dialogHolder.imgState.setVisibility(View.GONE);
                    } else {
                        dialogHolder.imgState.setVisibility(View.VISIBLE);
                        if (state == 1)
                            dialogHolder.imgState.setImageResource(R.drawable.icon_mute);
                        if (state == 2)
                            dialogHolder.imgState.setImageResource(R.drawable.icon_block_user_chat);
                        if (state == 3)
                            dialogHolder.imgState.setImageResource(R.drawable.btn_del);
                    }

                    // The server date is in seconds and SimpleDateFormat needs milliseconds, so 90
                    // becomes 90000.
                    long d = jo.getLong("date") * 1000;

                    String sdate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(d);

                    // Both days are formatted in the default time zone, so a message from today
                    // shows only HH:mm and an older one shows dd.MM.yyyy.
                    String curr_date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
                    if (sdate.equals(curr_date)) {
                        sdate = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(d);
                        dialogHolder.txtDate.setText(sdate);
                    } else
                        dialogHolder.txtDate.setText(sdate);

                    // A count of zero hides the badge, so it takes up no space.
                    int cnt = jo.getInt("cnt");
                    if (cnt == 0) {
                        dialogHolder.txtCount.setVisibility(View.GONE);
                    } else {
                        dialogHolder.txtCount.setVisibility(View.VISIBLE);
                        dialogHolder.txtCount.setText("" + cnt);
                    }


                    // second_user is the other side of the chat; its id goes to the menu, the chat
                    // screen and the profile screen.
                    JSONObject user = jo.getJSONObject("second_user");
                    final int id = user.getInt("user_id");
                    final String name = user.getString("name");
                    final int ava_tm = user.getInt("ava_tm");

                    AppUtils.loadAvatar(dialogHolder.imgAva, id, false, ava_tm);
                    dialogHolder.txtName.setText(name);

                    final int chatid = chat_id;
                    final int uid = id;
                    final int ava_tim = ava_tm;

                    // Returning true consumes the event, so a long press opens only the menu and
                    // does not fire onClick as well.
                    dialogHolder.rootV.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            showMessageMenu(chatid, id, state);
                            return true;
                        }
                    });
                    dialogHolder.rootV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A chat in state 2 opens the menu so it can be unblocked instead of
                            // opening the chat; like the long-press path, the menu gets the other
                            // user's id.
                            if (state == 2) {
                                showMessageMenu(chatid, uid, state);
                            } else {
                                Intent intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("CHAT_ID", chatid);
                                // UID carries the current user and SUID the other user.
                                intent.putExtra("UID", user_id);
                                intent.putExtra("SUID", uid);
                                intent.putExtra("AVA_TM", ava_tm);
                                intent.putExtra("NAME", name);

                                context.startActivity(intent);
                            }
                        }
                    });

                    // Opens the other user's profile, not the chat.
                    dialogHolder.imgAva.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(DialogListAdapter.this.context, ProfileActivity.class);
                            intent.putExtra("UID", uid);

                            context.startActivity(intent);
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingHolder = (LoadingViewHolder)holder;
                loadingHolder.progressBar.setIndeterminate(true);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v;
            // Any view type other than 0 gets the loading layout.
            if (viewType == 0) {
                v = mInflater.inflate(R.layout.chat_dialog_item, parent, false);
                return new DialogViewHolder(v);
            } else {
                v = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(v);
            }
        }

        /**
         * Looks up every child view once, so binding does no further lookups.
         */
        public class DialogViewHolder extends RecyclerView.ViewHolder {
            View rootV;

            ImageView imgAva;
            TextView txtName;
            TextView txtMessage;
            TextView txtDate;
            TextView txtCount;
            ImageView imgState;

            DialogViewHolder(View itemView) {
                super(itemView);

                this.rootV = itemView;

                imgAva = (ImageView) rootV.findViewById(R.id.imgAVA);
                txtName = (TextView) rootV.findViewById(R.id.txtName);
                txtMessage = (TextView) rootV.findViewById(R.id.txtMessage);
                txtDate = (TextView) rootV.findViewById(R.id.messageTime);
                txtCount = (TextView) rootV.findViewById(R.id.messageCount);
                imgState = (ImageView) rootV.findViewById(R.id.imgState);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar1);
            }
        }
    }


    /**
     * Builds the per-chat menu; the labels of items 2 and 3 follow the current state, so each item
     * toggles that state.
     */
    void showMessageMenu(final int chat_id, final int uid, final int state)
    {

        // The item built with no arguments sits between the actions and Cancel; it and Cancel (-1)
        // match no branch in the listener, so choosing them does nothing.
        IconPopupMenu menu = new IconPopupMenu(context)
                .addItem(new IconPopupMenu.IconPopupMenuItem(1, R.string.chat_str_menu_delete_chat, 0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(2, state==1?R.string.chat_str_menu_unmute_user:R.string.chat_str_menu_mute_user,0))
                .addItem(new IconPopupMenu.IconPopupMenuItem(3, state==2?R.string.chat_str_menu_unblock_user:R.string.chat_str_menu_block_user, 0))
                .addItem(new IconPopupMenu.IconPopupMenuItem())
                .addItem(new IconPopupMenu.IconPopupMenuItem(-1, R.string.str_menu_cancel, 0));


        menu.setListener(new IconPopupMenu.OnClickMenuListener() {
            @Override
            public void OnCLick(int id) {

                if(id==1)
                {
                    askDeleteChat(chat_id);
                    return;
                }
                if(id==2)
                {
                    // Item 2 sends 0 when the state is 1 and 1 otherwise; from state 2 it sends 1,
                    // replacing the block.
                    setChatState(chat_id, uid, (state==1)?0:1);
                    return;
                }
                if(id==3)
                {
                    // Item 3 sends 0 when the state is 2 and 2 otherwise.
                    setChatState(chat_id, uid,(state==2)?0:2);
                    return;
                }
            }
        });

        menu.show(mList);
    }


    /**
     * Puts the array in descending date order in place with pairwise swaps, which is O(n²). For
     * dates [5, 9, 7]: i=0 swaps 9 to the front to give [9, 5, 7], then i=1 swaps 7 and 5 to give
     * [9, 7, 5].
     */
    void sortDialogs()
    {
        if(dialogs.length()<2)
        {
            return;
        }
        try {

            JSONObject jo1,jo2;

            for(int i=0;i<dialogs.length();i++)
            {
                for(int k=i+1;k<dialogs.length();k++) {
                    // Both rows are read again on each pass because an earlier swap may have
                    // replaced element i.
                    jo1 = dialogs.getJSONObject(i);
                    jo2 = dialogs.getJSONObject(k);


                    if(jo2.getInt("date")>jo1.getInt("date"))
                    {
                        dialogs.put(i,jo2);
                        dialogs.put(k,jo1);
                    }
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Merges a server page into dialogs, keyed by chat id, so a page that overlaps rows already
     * held adds no duplicates.
     */
    void addNewPosts(JSONArray res) throws Exception
    {
        for(int i=0;i<res.length(); i++) {
            JSONObject jo = res.getJSONObject(i);
            boolean is_add = true;
            for(int k=0;k< dialogs.length();k++)
            {
                JSONObject jto = dialogs.getJSONObject(k);
                if(jo.getInt("id")==jto.getInt("id"))
                {
                    // An existing row is replaced only when its date, count or state changed;
                    // otherwise it is left as is.
                    if(jo.getLong("date")!=jto.getLong("date") || jo.getInt("cnt")!=jto.getInt("cnt") || jo.getInt("state")!=jto.getInt("state")) {
                        dialogs.put(k,jo);
                    }
                    is_add = false;
                    break;
                }
            }
            if(is_add)
            {
                dialogs.put(jo);
                // offset and last_date move forward only for newly appended rows, so a page of
                // nothing but updates leaves the paging position unchanged.
                offset = dialogs.length();
                last_date = jo.getLong("date");
            }
        }

        // Logs only the first row of the page.
        if(AppUtils.debug)
        {
            if(res.length()>0)
            {
                JSONObject to = res.getJSONObject(0);
                if(AppUtils.debug) Log.i("***DIALOGS LIST ","RES:"+to);
            }
        }
    }

    /**
     * Stores the total of all "cnt" fields in shared preferences under
     * AppUtils.keyUnreadMessageCount so other screens can read the unread badge count.
     */
    void countUnread()
    {
        try {
            cnt_unread = 0;
            for (int i = 0; i < dialogs.length(); i++) {
                JSONObject jo = dialogs.getJSONObject(i);
                if(jo.has("cnt"))
                {
                    cnt_unread += jo.getInt("cnt");
                }
            }
            if(AppUtils.debug) Log.i("***UNREAD MESSAGE","CNT:"+cnt_unread);

            // commit writes synchronously and waits for the disk write, unlike apply.
            SharedPreferences.Editor ed = mPreferences.edit();
            ed.putInt(AppUtils.keyUnreadMessageCount,cnt_unread);
            ed.commit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one page request. Without refresh, new rows are merged into the existing list, and
     * startOffset only matters by being zero or not, since the request always sends the offset
     * field.
     */
    public void loadData(boolean refresh, final int startOffset)
    {
        // pbLoading is null until onCreateView has run, so calls made earlier are ignored.
        if(pbLoading==null) return;

        if(isLoading) return;
        setLoading(true);

        last_click_pos = 0;

        // Zero restarts paging from the top while keeping the rows already shown.
        if(startOffset==0)
        {
            offset = 0;
            last_date = 0;
        }

        // Refresh also empties the list and redraws it at once, so stale rows are gone before the
        // reply arrives.
        if(refresh) {
            offset = 0;
            last_date = 0;
            hasMore = true;
            dialogs = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        // Sends the page size as cnt together with the offset and last_date cursor; noCache makes
        // each request reach the server.
        final String url = AppUtils.chatBaseUrl + "/dialogs.php?cnt="+AppUtils.minCacheSpaceMb+"&offset="+offset+"&dt="+last_date;

        if(AppUtils.debug) Log.i("***USER DIALOGS","URL:"+url);
        Ion.with(this)
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String res) {
                        // A null reply, such as from a network error, only clears the loading flag
                        // so paging and refresh can be tried again.
                        if(res!=null) {
                            try {
                                if(AppUtils.debug) Log.i("***DIALOGS LIST","RES:"+res);
                                JSONArray jsonArray = new JSONArray(res);
                                // An empty array means there are no more pages; it still goes on
                                // to sort, redraw and recount.
                                if(jsonArray.length()>0) {
                                    addNewPosts(jsonArray);
                                    if(last_click_pos!=0) {
                                        mList.scrollToPosition(last_click_pos);
                                    }
                                }

                                else{
                                    hasMore = false;
                                }

                                // Sorting after the merge keeps updated rows, whose date may have
                                // moved, in order.
                                sortDialogs();

                                adapter.notifyDataSetChanged();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                            // Runs even when parsing failed, so the stored count matches whatever
                            // rows are held.
                            countUnread();
                        }
                        // Always cleared, whatever the reply, so paging and refresh can run again.
                        setLoading(false);
                    }
                });
    }




    /**
     * Deletes the chat on the server, and only after the reply does it change the list.
     */
    void deleteChat(final int chat_id)
    {
        final String url = AppUtils.chatBaseUrl+"/check.php?chat_id="+chat_id+"&delete=yes";
        if(AppUtils.debug) Log.i("***DELETE CHAT", "URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String res) {
                        try{
                            if(AppUtils.debug) Log.i("***DELETE CHAT", "RESL:"+res);

                            // A null or non-JSON reply throws here and is caught, so nothing in
                            // the list changes.
                            JSONObject jo = new JSONObject(res);

                            if(jo.has("delete"))
                            {
                                for(int i=0;i<dialogs.length();i++)
                                {
                                    jo = dialogs.getJSONObject(i);
                                    if(jo.getInt("id")==chat_id)
                                    {
                                        // Removing the single row and notifying only that position
                                        // keeps the other rows without a full redraw.
                                        dialogs.remove(i);
                                        adapter.notifyItemRemoved(i);
                                        return;
                                    }
                                }
                                // Reached only when the server confirms the delete but no local
                                // row has that chat id; the list is then reloaded from the start.
                                loadData(true, 0);
                            }
                            
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
    }


    /**
     * The user_id parameter hides the field of the same name and carries the other user's id from
     * the menu.
     */
    void setChatState(final int chat_id, int user_id, int state)
    {
        final String url = AppUtils.chatBaseUrl+"/check.php?chat_id="+chat_id+"&uid="+user_id+"&state="+state;
        if(AppUtils.debug) Log.i("***SET CHAT STATE", "URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String res) {
                        try{
                            if(AppUtils.debug) Log.i("***SET CHAT STATE", "RESL:"+res);

                            JSONObject jo = new JSONObject(res);

                            if(jo.has("state"))
                            {
                                // The row takes the state the server returns, which can differ
                                // from the one requested.
                                int state = jo.getInt("state");
                                for(int i=0;i<dialogs.length();i++)
                                {
                                    jo = dialogs.getJSONObject(i);
                                    if(jo.getInt("id")==chat_id)
                                    {
                                        jo.put("state", state);
                                        // Blocking sets the count to zero, so the rebound row
                                        // hides its badge; the stored unread total is updated only
                                        // on the next load.
                                        if(state==2)
                                        {
                                            jo.put("cnt", 0);
                                        }

                                        // Rebinds just this row, which updates its icon, its badge
                                        // and the labels the menu will show.
                                        adapter.notifyItemChanged(i);
                                        return;
                                    }
                                }
                                loadData(true, 0);
                            }

                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });

    }


    /**
     * Asks for confirmation first; only the positive button sends the delete request.
     */
    void askDeleteChat(final int chat_id)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(getString(R.string.chat_ask_delete_chat))
                .setPositiveButton(getString(R.string.str_btn_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deleteChat(chat_id);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

    }


    /**
     * Keeps the flag and the progress bar in step; pbLoading must already be set.
     */
    void setLoading(boolean state)
    {
        isLoading = state;
        pbLoading.setVisibility(isLoading?View.VISIBLE:View.INVISIBLE);
    }
    

    
}
