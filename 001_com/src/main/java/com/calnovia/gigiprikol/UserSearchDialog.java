/*
 * Shows a full-screen dialog that searches users on the server as the query text changes. Each
 * change calls loadUsers, which cancels an unfinished earlier request and fetches users.php with
 * the text URL-encoded. The JSON array in the response replaces users, and the adapter redraws
 * from it. Tapping a row passes that user_id to the listener and dismisses the dialog. In debug
 * builds an empty search is loaded as soon as the dialog opens.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.graphics.Insets;

public class UserSearchDialog {
    public interface UserSelectListener {
        void onUserSelected(int user_id);
    }

    Context context;
    JSONArray users = new JSONArray();

    String query;

    SearchView searchView;
    UserAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Set to null both by the dismiss listener and by the close button, which is why selectUser
     * checks it before dismissing.
     */
    AppCompatDialog dialog = null;

    ProgressBar progressBar;
    /**
     * Set to true when a request starts and false in its callback; nothing else in this class
     * reads it.
     */
    boolean loading;
    /**
     * Holds the latest search request so that the next keystroke can cancel it if it has not
     * finished.
     */
    com.koushikdutta.async.future.Future pendingRequest = null;

    UserSearchDialog(Context context, String hint, UserSelectListener listener) {
        this.context = context;
        this.listener = listener;

        final View view = LayoutInflater.from(context).inflate(R.layout.view_user_search, null, false);

        progressBar = view.findViewById(R.id.main_progress);
        progressBar.setVisibility(View.GONE);

        searchView = view.findViewById(R.id.search_view);
        searchView.setQueryHint(hint);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Every change is searched, even short text; query only records text of three or
                // more characters, so "ab" sets query to null but loadUsers("ab") still runs.
                if(s.length()>=3)
                    query = s;
                else
                    query = null;

                loadUsers(s);
                // Returning false lets SearchView carry out its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String user_name) {
                Log.i("***USE USER", "USER:"+user_name);
                return false;
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, mLayoutManager.getOrientation());

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new UserAdapter();
        recyclerView.setAdapter(adapter);

        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                })
                .create();

        // Once shown, the root view is padded by the system bar insets, and the insets are
        // consumed; requestApplyInsets triggers the first pass.
        dialog.setOnShowListener(dialogInterface -> {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
            ViewCompat.requestApplyInsets(view);
        });

        Button closeButton = view.findViewById(R.id.close_view);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dialog = null;
            }
        });

        dialog.show();

        // Only with the debug flag is an empty search sent at open; otherwise the list stays empty
        // until the user types.
        if(AppUtils.debug)
            loadUsers("");
    }

    /**
     * Builds the dialog through the constructor, which already shows it, so the caller gets an
     * open dialog.
     */
    public static UserSearchDialog create3(Context context, String hint, UserSelectListener listener)
    {
        UserSearchDialog result = new UserSearchDialog(context, hint, listener);
        return result;
    }

    /**
     * Declared after the constructor but assigned inside it, before any row can be tapped.
     */
    UserSelectListener listener;

    void loadUsers(String s)
    {
        if (pendingRequest != null && !pendingRequest.isDone()) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        progressBar.setVisibility(View.VISIBLE);
        loading = true;

        // Uri.encode escapes the text for the query string, e.g. "a b" becomes "a%20b".
        String url = AppUtils.baseUrl + "/users.php?search="+Uri.encode(s);
        (pendingRequest = Ion.with(context)
                .load(url)
                .noCache()
                .asString())
                .setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        try {
                            // A null result, as from a failed request, sets users to null, and
                            // getItemCount then reports zero rows.
                            if(result==null)
                            {
                                users = null;
                            } else
                            {
                                // If parsing throws, users keeps its previous array and
                                // notifyDataSetChanged is skipped because it sits in the same try
                                // block.
                                users = new JSONArray(result);
                            }
                            adapter.notifyDataSetChanged();

                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The listener runs before the dismiss, and dismissing fires the dismiss listener, which
     * clears the dialog field.
     */
    void selectUser(int user_id)
    {
        if(listener!=null) listener.onUserSelected(user_id);
        if(dialog!=null)
        {
            dialog.dismiss();
        }
    }

    class UserAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;

        UserAdapter()
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            if(users == null) return 0;
            return users.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only one view type is created, so the cast always holds; a JSON error in the try
            // block is printed, and the row keeps whatever it showed before.
            UserViewHolder userHolder = (UserViewHolder) holder;

            try {
                JSONObject user = users.getJSONObject(position);
                final int user_id = user.getInt("user_id");

                long ava_tm = 0;
                if (user.has("ava_tm")) ava_tm = user.getLong("ava_tm");
                AppUtils.loadAvatar(userHolder.avatar, user_id, false, ava_tm);

                userHolder.name.setText(user.getString("name"));

                // The server date is in seconds, so it is multiplied by 1000 for milliseconds;
                // "hh" is a 12-hour field with no am/pm marker, so 13:05 prints as 01:05.
                long timestamp = user.getLong("date")*1000;
                CharSequence date = DateFormat.format("yyyy-MM-dd hh:mm:ss",timestamp);
                userHolder.date.setText(date);

                // user_id is captured per row, so a tap on a recycled view reports the id it was
                // last bound with.
                userHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectUser(user_id);
                    }
                });

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.view_user_row, parent, false);
            return new UserViewHolder(view);
        }

        class UserViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView avatar;
            TextView name;
            TextView date;

            UserViewHolder(View view)
            {
                super(view);
                root = view;
                avatar = root.findViewById(R.id.avatar_view);
                name = root.findViewById(R.id.user_name);
                date = root.findViewById(R.id.date_added);
            }

        }




    }
}
