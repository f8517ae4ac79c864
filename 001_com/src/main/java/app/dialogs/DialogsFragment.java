/*
 * Shows the user's chat list: pages of dialogs are fetched as JSON arrays from the chat server,
 * merged into the shared items array, sorted newest first and drawn by the inner adapter.
 * Scrolling near the end of the list asks for the next page using offset and lastDate, and the
 * loading flag lets only one list request run at a time. A long press, or a tap on a row in state
 * 2, opens a popup that deletes a chat or changes its state on the server. The reply then patches
 * the matching row in place, or triggers a reload from the start when no row matches. After each
 * list reply the unread counts of all rows are summed into shared preferences.
 */
package app.dialogs;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;

import com.calnovia.gigiprikol.ActionPopup;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.ProfileActivity;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.chat.ChatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call setUserId before rows are tapped: the chat screen receives userId as its UID extra, and
 * userId stays 0 until it is set.
 */
public class DialogsFragment extends Fragment {

    Context contex;
    RecyclerView recycler;
    DialogsAdapter adapter;

    LinearLayoutManager layoutManager;
    /**
     * Written on every scroll event by the scroll listener and read only there.
     */
    int lastVisible;
    int itemCount;
    ProgressBar pb;
    SharedPreferences prefs;
    /**
     * The one list behind the adapter; loading, merging, sorting, deleting and state changes all
     * work on it, and a reset load replaces it with a new empty array.
     */
    JSONArray items = new JSONArray();

    public int userId=0;
    int pendingScroll = 0;

    /**
     * Set and cleared only through setLoading; while true, loadDialogs returns at once, so a
     * second request is dropped, not queued.
     */
    boolean loading=false;
    /**
     * Becomes false when a page comes back empty, which stops scroll-triggered loads; only a load
     * with resetFlag set makes it true again.
     */
    boolean hasMore = true;
    int prefetchThreshold = AppUtils.pageSize * 2; // подгружать заранее, когда до конца списка осталось столько позиций
    /**
     * Number of rows held so far, sent as the paging offset. mergeDialogs updates it after every
     * merged dialog.
     */
    int offset=0;
    /**
     * Date of the last merged dialog, sent as "dt" with the offset. It is reset to 0 together
     * with offset.
     */
    long lastDate=0;
    /**
     * Recomputed from zero by updateUnreadCount as the sum of cnt over all rows.
     */
    int unreadCount=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive onCreateOptionsMenu, and the
        // menu_dialogs items would not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dialogs, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // contex is set only here, and the adapter, the delete dialog and the popup menu all use
        // it, so they work only after the view has been created.
        contex = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(contex);
        View view = inflater.inflate(R.layout.fragment_dialogs, container, false);

        recycler = view.findViewById(R.id.recyclerDialogs);
        layoutManager = new LinearLayoutManager(contex);
        recycler.setLayoutManager(layoutManager);

        adapter = new DialogsAdapter(contex);
        recycler.setAdapter(adapter);

        // Asks for the next page once the last visible row comes within prefetchThreshold of the
        // end; for example, with 40 rows, the last visible at 25 and a threshold of 20, 40 <= 45
        // starts a load.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                itemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();


                // loading blocks overlapping requests, and hasMore stops requests after an empty
                // page; offset carries the number of rows already held.
                if (!loading && itemCount <= (lastVisible + prefetchThreshold) && hasMore) {
                    loadDialogs(false,offset);
                }
            }
        });

        // pb must be assigned before the first load, since loadDialogs returns early while pb is
        // null and setLoading writes its visibility.
        pb = view.findViewById(R.id.progressBar);
        pb.setVisibility(View.INVISIBLE);

        // resetFlag is true, so rows, offset and lastDate are cleared whatever offset holds here.
        loadDialogs(true,offset);


        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item of menu_dialogs is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }


    // новые диалоги добавляются в конец, изменившиеся заменяются на месте
    void mergeDialogs(JSONArray array) throws JSONException {
        // Each incoming dialog is looked up by id with a linear scan. For example, with held ids
        // [1, 2] and a reply [id 2 with a new cnt, id 3], row 1 is replaced, id 3 is appended,
        // offset ends at 3 and lastDate holds the date of id 3.
        for(int i=0;i<array.length();i++)
        {
            JSONObject object = array.getJSONObject(i);
            boolean found=false;
            for(int j=0;j<items.length();j++)
            {
                JSONObject item = items.getJSONObject(j);
                if(object.getInt("id")==item.getInt("id"))
                {
                    found=true;
                    // Only a change in date, cnt or state replaces the held object; a difference
                    // in any other field, such as message, keeps the old object.
                    if(object.getLong("date") != item.getLong("date") ||
                    object.getInt("cnt") != item.getInt("cnt")||
                    object.getInt("state") != item.getInt("state") )
                    {
                        items.put(j,object);
                    }
                    break;
                }
            }
            if(!found)
            {
                items.put(object);
            }
            offset = items.length();
            lastDate= object.getLong("date");
        }

        // Only the first dialog of the page is logged, and only in debug builds.
        if(AppUtils.debug && array.length()>0)
            Log.i("***DIALOGS LIST ","RES:" + array.getJSONObject(0));

    }

    // сортировка по дате, новые сверху
    void sortDialogs()
    {
        // With zero or one row there is nothing to order.
        if(items.length()<2)
            return;

        try{
            // Each position i is compared with every later position j, and the two rows are
            // swapped whenever the later one has a larger date. For example, dates [5, 9, 7]
            // become [9, 5, 7], then [9, 7, 5].
            for(int i=0;i<items.length();i++)
            {
                for(int j=i+1;j<items.length();j++)
                {
                    JSONObject item0 = items.getJSONObject(i);
                    JSONObject item1 = items.getJSONObject(j);
                    if(item1.getInt("date") > item0.getInt("date"))
                    {
                        items.put(i,item1);
                        items.put(j,item0);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // An exception stops the sort where it happened, leaving the list partly ordered;
            // callers still redraw it.
            ex.printStackTrace();
        }
    }

    void deleteChat(int chatId)
    {

        // The chat is deleted by a GET request; the local list changes only after the server
        // replies.
        String url = AppUtils.chatBaseUrl +"/check.php?chat_id=" + chatId + "&delete=yes";

        if(AppUtils.debug)
            Log.i("***DELETE CHAT","URL:" + url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    @Override
                    public void onCompleted(Exception ex, Object obj) {
                        // The untyped callback result is cast to String and handed to onResult.
                        onResult(ex, (String) obj);

                    }

                    public void onResult(Exception e, String result) {
                        try{
                            if(AppUtils.debug)
                                Log.i("***DELETE CHAT","RESL:" + result);

                            JSONObject object = new JSONObject(result);
                            // Only a reply that carries a "delete" key changes the list; any other
                            // JSON reply is ignored, and a reply that is not JSON is caught below.
                            if(object.has("delete"))
                            {
                                for(int i=0;i<items.length();i++)
                                {
                                    JSONObject item = items.getJSONObject(i);
                                    // The first row with this id is removed, and only its position
                                    // is notified, so the other rows keep their views.
                                    if(item.getInt("id")==chatId) {
                                        items.remove(i);
                                        adapter.notifyItemRemoved(i);
                                        return;
                                    }
                                }
                                // No held row has this id, so the list is rebuilt from the first
                                // page.
                                loadDialogs(true,0);
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                });
    }

    public void loadDialogs(boolean resetFlag, int resetOffset) {

        // pb is null until onCreateView has run, so calls made before the view exists do nothing.
        if(pb==null)
            return;

        if(loading)
            return;

        setLoading(true);

        // Cleared on every load; the callback scrolls only when it is non-zero.
        pendingScroll=0;

        // A zero resetOffset restarts paging from the first page but keeps the held rows, so
        // mergeDialogs updates them in place.
        if(resetOffset==0)
        {
            offset=0;
            lastDate=0;
        }

        // A reset also drops every held row and enables paging again before the request is sent.
        if(resetFlag) {
            offset = 0;
            lastDate=0;
            hasMore = true;
            items = new JSONArray();
            adapter.notifyDataSetChanged();
        }


        // offset and lastDate tell the server where the previous page ended; both are 0 for a
        // first page.
        String url= AppUtils.chatBaseUrl +"/dialogs.php?cnt=" + AppUtils.minCacheSpaceMb + "&offset="+offset + "&dt=" + lastDate;


        if(AppUtils.debug)
            Log.i("***USER DIALOGS", "URL:" + url);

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

                        // A null result skips parsing and the unread update, but loading is still
                        // cleared at the end.
                        if(result!=null) {

                            try {

                                if(AppUtils.debug)
                                    Log.i("***DIALOGS LIST","RES:"+result);

                                JSONArray array = new JSONArray(result);

                                // An empty page marks the end of the list.
                                if( array.length()>0)
                                {
                                    mergeDialogs(array);

                                    if(pendingScroll!=0)
                                        recycler.scrollToPosition(pendingScroll);
                                }
                                else hasMore=false;

                                // The sort runs after every reply, so appended rows move into date
                                // order before the redraw.
                                sortDialogs();

                                adapter.notifyDataSetChanged();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            // Runs whenever a reply arrived, even if parsing failed, so the stored
                            // count matches whatever rows are held.
                            updateUnreadCount();
                        }
                        // Cleared on every outcome; otherwise the loading guard would block all
                        // later loads.
                        setLoading(false);

                    }
                });

    }



    void setChatState(int chatId, int uid, int state)
    {
        // The requested state is sent, but the row takes the state from the reply.
        String url = AppUtils.chatBaseUrl +"/check.php?chat_id=" + chatId + "&uid=" + uid + "&state=" + state;
        if(AppUtils.debug)
            Log.i("***SET CHAT STATE","URL:" + url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    @Override
                    public void onCompleted(Exception ex, Object obj) {
                        onResult(ex, (String) obj);

                    }

                    public void onResult(Exception e, String result) {
                        try{
                            if(AppUtils.debug)
                                Log.i("***SET CHAT STATE","RESL:" + result);

                            JSONObject object = new JSONObject(result);
                            // Only a reply carrying "state" is applied; its value can differ from
                            // the requested one.
                            if(object.has("state"))
                            {
                                int state = object.getInt("state");

                                for(int i=0;i<items.length();i++)
                                {
                                    JSONObject item = items.getJSONObject(i);
                                    if(item.getInt("id")==chatId) {
                                        item.put("state",state);
                                        // Moving a chat to state 2 also clears its unread count in
                                        // the local row.
                                        if(state==2)
                                            item.put("cnt",0);

                                        adapter.notifyItemChanged(i);
                                        return;
                                    }
                                }
                                // No held row has this id, so the whole list is reloaded from the
                                // first page.
                                loadDialogs(true,0);
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                });
    }

    void showDeleteDialog(int chatId)
    {

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(contex);

        alertDialogBuilder.setMessage(getString(R.string.AreYouSureDeleteChat));

        alertDialogBuilder
                .setPositiveButton(getString(R.string.doDelete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // The delete request is sent only from the positive button; the row
                        // disappears when the server confirms.
                        deleteChat(chatId);
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder
                .setNegativeButton(getString(R.string.doCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.create().show();

    }

    void showChatMenu(int chatId, int uid,int state) {

        // Item 1 deletes; item 2 toggles between states 1 and 0; item 3 toggles between states 2
        // and 0. Labels follow the current state; for example, with state 1, item 2 is labelled
        // send_to_unchecked.
        ActionPopup menu = new ActionPopup(contex)
                .addItem(new ActionPopup.ActionItem(1, R.string.delete,0))
                .addItem(new ActionPopup.ActionItem(2, (state==1)?R.string.send_to_unchecked:R.string.send_to_unsaved,0))
                .addItem(new ActionPopup.ActionItem(3, (state==2)?R.string.send_to_look:R.string.send_to_saved,0))
                .addItem(new ActionPopup.ActionItem())
                .addItem(new ActionPopup.ActionItem(-1,R.string.cancel,0));


        menu.setOnItemClickListener(new ActionPopup.ItemClickListener()
        {
            @Override
            public void onItemClick(int itemId)
            {
                // Any other id, including -1 for cancel, does nothing here.
                if (itemId == 1) {
                        showDeleteDialog(chatId);
                }
                else if (itemId == 2) {
                    // For example, state 1 sends 0 and state 0 or 2 sends 1; item 3 likewise sends
                    // 0 from state 2 and 2 from any other state.
                    setChatState(chatId, uid, (state == 1) ? 0 : 1);
                }
                else if (itemId == 3) {
                    setChatState(chatId, uid, (state == 2) ? 0 : 2);
                }
            }
        });
        menu.show(recycler);

    }

    void updateUnreadCount()
    {
        try{
            // The total is rebuilt from zero; rows without a "cnt" key add nothing.
            unreadCount=0;
            for(int i=0;i<items.length();i++)
            {
                JSONObject item = items.getJSONObject(i);
                if(item.has("cnt"))
                    unreadCount+=item.getInt("cnt");
            }

            if(AppUtils.debug)
                Log.i("***UNREAD MESSAGE","CNT:"+unreadCount);

            // commit writes the preference synchronously before returning.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(AppUtils.keyUnreadMessageCount,unreadCount);
            editor.commit();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }


    void setLoading(boolean flag)
    {
        loading=flag;
        // INVISIBLE keeps the bar's layout space, so the screen does not shift when loading starts
        // or ends.
        pb.setVisibility((flag)?View.VISIBLE:View.INVISIBLE);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Reloads the list; a forced refresh starts again from the first page.
     */
    public void refresh(boolean force) {
        // Both paths send offset 0; without force the held rows stay and the first page is merged
        // into them.
        loadDialogs(force, 0);
    }

    /**
     * Reads the fragment's items field directly, so a reset that assigns a new array is picked up
     * by the next notify call.
     */
    public class DialogsAdapter extends RecyclerView.Adapter {


        private LayoutInflater inflater;
        Context context;

        DialogsAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position)
        {
            // View type 1 is used only when items is null; getItemCount then reports a single row,
            // which gets the progress footer.
            return (items==null)?1:0;
        }

        @Override
        public int getItemCount() {
            return (items==null)?1:items.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType==0) {
                View view = inflater.inflate(R.layout.dialog_row, parent, false);
                return new DialogViewHolder(view);
            }
            else {
                View view = inflater.inflate(R.layout.list_footer, parent, false);
                return new LoadingViewHolder(view);
            }
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Dispatches on the holder class created for the view type.
            if( viewHolder instanceof DialogViewHolder ) {
                DialogViewHolder holder = (DialogViewHolder) viewHolder;
                try{
                    JSONObject item = items.getJSONObject(position);

                    final int chatId = item.getInt("id");

                    String messageText = item.getString("message");

                    holder.messageView.setText(messageText);

                    // State 0 hides the icon; states 1, 2 and 3 each select a drawable.
                    final int state = item.getInt("state");
                    if(state==0)
                        holder.stateIcon.setVisibility(View.GONE);
                    else
                    {
                        holder.stateIcon.setVisibility(View.VISIBLE);
                        if(state==1)
                            holder.stateIcon.setImageResource(R.drawable.ic_unread);
                        if(state==2)
                            holder.stateIcon.setImageResource(R.drawable.ic_saw);
                        if(state==3)
                            holder.stateIcon.setImageResource(R.drawable.ic_del);
                    }

                    // date is in seconds and is multiplied by 1000 for the formatter.
                    long ts = item.getLong("date")*1000;
                    // Both dates are formatted with the same day pattern in the device's locale
                    // and time zone, and the two strings are compared to pick the format.
                    SimpleDateFormat baseSdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    String curDate = baseSdf.format(new Date());

                    String strDate = baseSdf.format(ts);

                    // сообщения за сегодня показываются со временем, остальные с датой
                    if(curDate.equals(strDate))
                    {
                        SimpleDateFormat destSdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String strTime = destSdf.format(ts);
                        holder.dateView.setText(strTime);

                    }
                    else holder.dateView.setText(strDate);

                    // A zero count hides the badge, so it shows only for chats with unread
                    // messages.
                    int cnt = item.getInt("cnt");
                    if(cnt==0)
                        holder.countView.setVisibility(View.GONE);
                    else {
                        holder.countView.setVisibility(View.VISIBLE);
                        holder.countView.setText("" + cnt);
                    }

                    // second_user holds the other participant, whose id, name and avatar stamp
                    // feed the row and its click handlers.
                    JSONObject suser = item.getJSONObject("second_user");

                    final int user_id = suser.getInt("user_id");
                    final String name = suser.getString("name");
                    final int avaTm = suser.getInt("ava_tm");

                    // avaTm is passed with the user id to AppUtils.loadAvatar.
                    AppUtils.loadAvatar(holder.avatar, user_id,false,avaTm);
                    holder.nameView.setText(name);

                    holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showChatMenu(chatId, user_id,state);
                            // Returns true, so the normal click does not fire after the menu
                            // opens.
                            return true;
                        }
                    });

                    holder.rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Rows in state 2 open the action menu instead of the chat.
                            if(state==2) {
                                showChatMenu(chatId, user_id,state);
                                return;
                            }

                            // UID carries this fragment's userId; SUID, AVA_TM and NAME come from
                            // second_user.
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("CHAT_ID", chatId);
                            intent.putExtra("UID", userId);
                            intent.putExtra("SUID", user_id);
                            intent.putExtra("AVA_TM", avaTm);
                            intent.putExtra("NAME", name);
                            context.startActivity(intent);

                        }
                    });

                    // The avatar opens the profile of the other participant, not the chat.
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ProfileActivity.class);
                            intent.putExtra("UID", user_id);
                            context.startActivity(intent);
                        }
                    });


                }
                catch (Exception ex) {
                    // If the JSON for the row lacks a field, the row keeps whatever was bound
                    // before the failure.
                    ex.printStackTrace();
                }

            }
            else if( viewHolder instanceof LoadingViewHolder ) {
                ((LoadingViewHolder) viewHolder).progressBar.setIndeterminate(true);
            }

        }

        public class DialogViewHolder extends RecyclerView.ViewHolder{

            View rowView;
            ImageView avatar;
            TextView nameView;
            TextView messageView;
            TextView dateView;
            TextView countView;
            ImageView stateIcon;

            /**
             * Looks up the row's views once, so binding does not search the layout again.
             */
            DialogViewHolder(View view) {
                super(view);
                rowView=view;
                avatar = view.findViewById(R.id.dialog_avatar);
                nameView = view.findViewById(R.id.dialog_name);
                messageView = view.findViewById(R.id.dialog_message);
                dateView = view.findViewById(R.id.dialog_date);
                countView = view.findViewById(R.id.dialog_count);
                stateIcon = view.findViewById(R.id.dialog_state);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            /**
             * The footer spinner; binding sets it to indeterminate.
             */
            LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
            }
        }

    }
}
