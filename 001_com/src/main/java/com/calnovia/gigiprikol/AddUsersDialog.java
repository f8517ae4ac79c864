/*
 * Shows a full-screen dialog that searches users by text and reports the chosen user's id through
 * OnUseUserListener before closing. Every change in the SearchView calls loadUsers, which cancels
 * an unfinished request, fetches users.php through Ion and, in its callback, replaces the shared
 * data array that UserAdapter reads. It inflates the same dlg_add_tag layout as the tag dialog, so
 * the search field, progress bar, list and close button come from the same view ids. Submitting
 * the search text only logs it; a user is picked by tapping a row. In debug builds a search runs
 * as soon as the dialog opens.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUsersDialog
{
    AppCompatDialog dlg = null;

    Context context;
    int post_id;

    boolean fg_loading;

    /**
     * Rows with user_id, name, date in seconds and an optional ava_tm; set to null when a request
     * yields no body, which the adapter shows as zero rows.
     */
    JSONArray data = new JSONArray();
    Future<String> loadTask = null;

    RecyclerView mRecyclerView;

    UserAdapter adapter;
    SearchView txt;
    String last_text;
    ProgressBar pbLoading;
    /**
     * Receives only the chosen user's id.
     */
    public interface OnUseUserListener
    {
        void OnUseUser(int user_id);
    }
    OnUseUserListener listener;

    /**
     * Constructing the dialog also shows it; query becomes the search field's hint, not its
     * starting text.
     */
    public static AddUsersDialog build(Context context, String query, OnUseUserListener listener)
    {
        return new AddUsersDialog(context, query, listener);
    }
    AddUsersDialog(Context ctx, String query, OnUseUserListener listener)
    {
        context = ctx;
        this.listener = listener;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dlg_add_tag,null,false);

        pbLoading = view.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        txt = view.findViewById(R.id.searchView);
        txt.setQueryHint(query);
        txt.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {

                Log.i("***USE USER","USER:"+query);
                // Returning false lets the SearchView run its default submit handling; nothing is
                // chosen from here.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Every change starts a search, whatever its length.
                if (newText.length() >= 3)
                    last_text = newText;
                else
                    last_text = null;
                loadUsers(newText);
                return false;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ctx, layoutManager.getOrientation());

        mRecyclerView = view.findViewById(R.id.mList);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mRecyclerView.setLayoutManager(layoutManager);

        adapter = new UserAdapter();
        mRecyclerView.setAdapter(adapter);

        // Always opaque full screen; this dialog has no translucent variant.
        dlg = new AlertDialog.Builder(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    // Clearing dlg on any dismissal lets useUser skip dismiss once the dialog is
                    // already closed.
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        dlg = null;
                    }
                })
                .create();

        Button btnOK = view.findViewById(R.id.btnClose);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
                dlg = null;
            }
        });
        dlg.show();
        if (AppUtils.debug)
        {
            // In debug builds the list fills with a search on empty text before anything is typed.
            loadUsers("");
        }

    }

    /**
     * Same flow as the tag search, but the response is parsed inside the callback and no extra row
     * is added.
     */
    void loadUsers(String text)
    {
        if(loadTask!=null&& !loadTask.isDone())
        {
            loadTask.cancel();
            loadTask = null;
        }
        pbLoading.setVisibility(View.VISIBLE);
        fg_loading = true;

        String url = AppUtils.baseUrl + "/users.php?search=" + Uri.encode(text);

        loadTask = Ion.with(context)
                .load(url)
                .noCache()
                .asString();

        loadTask.setCallback(new FutureCallback<String>()
        {
            @Override
            public void onCompleted(Exception e, String result)
            {
                pbLoading.setVisibility(View.GONE);
                fg_loading = false;
                try
                {
                    // A body that is not a JSON array throws before data is assigned, so the
                    // previous rows stay and the list is not refreshed.
                    if (result == null)
                        data = null;
                    else
                        data = new JSONArray(result);

                    adapter.notifyDataSetChanged();
                }    catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }


    class UserAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;
        UserAdapter() { this.inflater = LayoutInflater.from(context);}

        @Override
        public int getItemCount()
        {
            if(data==null)
                return 0;

            return data.length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            UserViewHolder h = (UserViewHolder)holder;
            try
            {
                JSONObject object = data.getJSONObject(position);
                final int user_id = object.getInt("user_id");
                // ava_tm stays 0 when the row has no such key, and is passed to
                // AppUtils.loadAvatar with the user id.
                long ava_tm = 0;
                if(object.has("ava_tm"))
                    ava_tm = object.getLong("ava_tm");
                AppUtils.loadAvatar(h.avatar,user_id,false,ava_tm);

                String user_name = object.getString("name");
                h.nameText.setText(user_name);
                // The server's seconds are multiplied by 1000 because DateFormat.format takes
                // milliseconds; hh is the 12-hour field.
                CharSequence user_date = DateFormat.format("yyyy-MM-dd hh:mm:ss",object.getLong("date")*1000);
                h.dateText.setText(user_date);

                // Rebound on every bind, so a reused holder reports the user it currently shows.
                h.container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        useUser(user_id);
                    }
                });

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.item_user_add, parent, false);
            return new UserViewHolder(view);
        }


        class UserViewHolder extends RecyclerView.ViewHolder
        {
            View container;
            ImageView avatar;
            TextView nameText;
            TextView dateText;

            UserViewHolder(View view)
            {
                super(view);
                container = view;
                avatar = view.findViewById(R.id.imgAVA);
                nameText = view.findViewById(R.id.txtName);
                dateText = view.findViewById(R.id.txtDate);
            }
        }
    }

    /**
     * Calls the listener first and then dismisses if the dialog is still open; the dismiss
     * listener then clears dlg.
     */
    void useUser(int user_id)
    {
        if(listener!=null)
            listener.OnUseUser(user_id);

        if(dlg!=null)
            dlg.dismiss();
    }

}
