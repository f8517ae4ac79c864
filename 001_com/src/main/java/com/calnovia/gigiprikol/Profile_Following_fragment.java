/*
 * Shows the blocked tags or blocked users of the profile `UID` as a list, with two buttons to
 * switch between the two modes. The field `state` (1 for tags, 2 for users) picks the server list
 * type, the row layout and which dialog the add row opens. `loadData` clears the list, fetches the
 * JSON array with Ion, stores it in `blocked_list` and refreshes the adapter. `setBlocked` sends a
 * block or unblock request and then always calls `loadData` again. If `loadData` runs before the
 * views exist, the `need_load` flag defers it to `onCreateView`.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile_Following_fragment  extends Fragment implements AddTagsDialog.OnUseTagListener, AddUsersDialog.OnUseUserListener {
    /**
     * Set when `loadData` is called before the RecyclerView exists; `onCreateView` checks it after
     * building the views and runs the deferred load.
     */
    boolean need_load = false;
    View rootView = null;
    LinearLayoutManager mLayoutManager;
    RecyclerView recyclerView;
    BlockedViewAdapter adapter;
    /**
     * Null means a load is in progress, so the adapter shows a single spinner row. Otherwise the
     * row at each position reads the array element with the same index.
     */
    JSONArray blocked_list;
    /**
     * Profile whose list is shown. `loadData` does nothing while it is 0, and it is sent as `uid`
     * in both the list and block requests.
     */
    public int  UID;
    /**
     * Position the list scrolls to after each successful load.
     */
    int last_click_pos = 0;
    /**
     * 1 = tags, 2 = users. It is sent as `type` in both server URLs, and the adapter also returns
     * it as the view type of every non-add row.
     */
    int state = 1;
    Button btnTags, btnUsers;

    @Override
    public void OnUseTag(int tag_id, String tag_name) {
        // A tag chosen in the add dialog is blocked with act 1 and bt 0; the list reloads from the
        // request callback.
        setBlocked(1, tag_id, 0);
    }

    @Override
    public void OnUseUser(int target_user_id) {
        // A user chosen in the add dialog is not blocked here; their profile opens instead.
        openProfile(target_user_id);
    }


    /**
     * Four row kinds: a spinner while `blocked_list` is null, otherwise an add row at position 0
     * followed by tag or user rows chosen by `state`.
     */
    public class BlockedViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater mInflater;
        BlockedViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        // Type 0: loading, 1: tag, 2: user, 3: "add" row at the top
        @Override
        public int getItemViewType(int position) {
            // While loading, `getItemCount` returns 1, so this single row is the spinner.
            if(blocked_list == null)
                return 0;
            if(position == 0)
                return 3;

            // Returning `state` makes the layout follow the current mode: tag rows for 1, user
            // rows for 2.
            return state;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if(viewType == 1) {
                View view = mInflater.inflate(R.layout.item_blocked_tag, parent, false);
                BlockedTagViewHolder vh = new BlockedTagViewHolder(view);
                return vh;
            }
            else if(viewType == 2) {
                View view = mInflater.inflate(R.layout.item_blocked_user, parent, false);
                BlockedUserViewHolder vh = new BlockedUserViewHolder(view);
                return vh;
            }
            else if(viewType == 3) {
                View view = mInflater.inflate(R.layout.item_add, parent, false);
                AddViewHolder vh = new AddViewHolder(view);
                return vh;
            }

            View view = mInflater.inflate(R.layout.item_loading, parent, false);
            LoadingViewHolder vh = new LoadingViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The listener reads `state` at click time, so the add button opens the dialog for
            // whichever mode is active then.
            if(holder instanceof AddViewHolder) {
                ((AddViewHolder) holder).btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(state == 1)
                            AddTagsDialog.build(getContext(), getString(R.string.str_add_tag_hint), Profile_Following_fragment.this);
                        else
                            AddUsersDialog.build(getContext(), getString(R.string.str_add_user_hint), Profile_Following_fragment.this);
                    }
                });
            }
            else if(holder instanceof BlockedUserViewHolder) {
                BlockedUserViewHolder vh = (BlockedUserViewHolder) holder;
                try {
                    JSONObject item = blocked_list.getJSONObject(position);
                    final int id = item.getInt("user_id");
                    final String name = item.getString("name");
                    final int type = item.getInt("type");
                    // `type` 1 shows the block label and any other value shows the ignore label.
                    // The same `type` is later passed as bt when unblocking.
                    vh.txtState.setText((type==1)?R.string.str_state_block:R.string.str_state_ignore);
                    long tm =0;
                    // `ava_tm` is optional; when absent, 0 is passed to `loadAvatar`.
                    if(item.has("ava_tm"))
                        tm = item.getLong("ava_tm");
                    if(position != 0)
                        AppUtils.loadAvatar(vh.img,  id, false, tm);
                    vh.txt.setText(name);
                    vh.btnDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirmation before unblocking. The row's `type` travels with it so
                            // the server request carries it as bt.
                            showUnBlockMessage(id, name, type);
                        }
                    });
                    vh.rootV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProfile(id);
                        }
                    });
                }
                catch(Exception e) { e.printStackTrace(); }
            }
            else if(holder instanceof BlockedTagViewHolder) {
                BlockedTagViewHolder vh = (BlockedTagViewHolder) holder;
                try {
                    JSONObject item = blocked_list.getJSONObject(position);
                    final int id = item.getInt("tag_id");
                    final String name = item.getString("tag_name");

                    vh.txt.setText(name);
                    vh.btnDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            askDelete(id, name);
                        }
                    });
                    vh.rootV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the tag row itself opens the images found for that tag; only
                            // the delete button removes it.
                            loadTagList(id, name);
                        }
                    });

                }
                catch(Exception e) { e.printStackTrace(); }
            }
            else if (holder instanceof LoadingViewHolder) {
                ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // One row for the spinner while loading.
            if (blocked_list == null)
                return 1;
            return blocked_list.length();
        }

        public class BlockedTagViewHolder extends RecyclerView.ViewHolder {
            View rootV;
            TextView txt;
            ImageButton btnDel;
            BlockedTagViewHolder(View itemView) {
                super(itemView);
                rootV = itemView;
                txt = itemView.findViewById(R.id.txtTag);
                btnDel = itemView.findViewById(R.id.btnDel);
            }
        }

        public class BlockedUserViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            TextView txt, txtState;
            View  rootV;
            ImageButton btnDel;

            BlockedUserViewHolder(View itemView) {
                super(itemView);
                rootV = itemView;
                img =  itemView.findViewById(R.id.imgUser);
                txt = itemView.findViewById(R.id.txtUser);
                txtState = itemView.findViewById(R.id.txtState);
                btnDel = itemView.findViewById(R.id.btnDel);
            }
        }

        public class AddViewHolder extends RecyclerView.ViewHolder {
            Button btnAdd;
            View rootV;

            AddViewHolder(View itemView) {
                super(itemView);
                rootV = itemView;
                btnAdd = itemView.findViewById(R.id.btnAdd);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            }
        }
    }


    /**
     * Asks for confirmation, then removes the entry with act 0 and bt 0. The message resource
     * depends on `state`, and the resource text is formatted with the name as its argument.
     */
    void askDelete(final int bl_id, final String name) {
        MaterialAlertDialogBuilder dlgBuilder = new MaterialAlertDialogBuilder(getContext());
        int res = R.string.dlg_delete_user_text;
        if(state == 1) res = R.string.dlg_delete_tag_text;
        dlgBuilder.setMessage( String.format(Profile_Following_fragment.this.getString(res),name));
        dlgBuilder.setPositiveButton(getString(R.string.str_yes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setBlocked(0, bl_id, 0);
                dialog.dismiss();
            }
        });
        dlgBuilder.setNegativeButton(getString(R.string.str_no),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dlgBuilder.create();
        alert.show();
    }

    /**
     * Reloads the list for the current `state`. It returns early without UID, and defers itself
     * when the views are not built yet.
     */
    public void loadData() {
        if(UID == 0)
            return;

        if(recyclerView == null) {
            need_load = true;
            return;
        }

        // Both buttons are greyed first, then the active mode's button is coloured, so exactly one
        // is highlighted.
        btnTags.setTextColor(getResources().getColor(R.color.colorGrey));
        btnUsers.setTextColor(getResources().getColor(R.color.colorGrey));
        if(state == 1)
            btnTags.setTextColor(getResources().getColor(R.color.colorGreenSelected));
        else
            btnUsers.setTextColor(getResources().getColor(R.color.colorGreenSelected));

        // Clearing before the request makes the adapter show the spinner instead of the previous
        // mode's rows while the new list is fetched.
        blocked_list = null;
        adapter.notifyDataSetChanged();

        // Example: UID 42 in user mode requests `baseUrl + "/user_blocked.php?uid=42&type=2"`.
        String url= AppUtils.baseUrl +"/user_blocked.php?uid="+UID+"&type="+state;
        Log.i("***LOAD DATA BLOCKED","URL:"+url);

        Ion.with(getContext())
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String jsonStr) {
                        // On a network failure `jsonStr` is null, and on a parse failure the
                        // exception is only printed. Either way `blocked_list` stays null and the
                        // spinner remains.
                        if (jsonStr != null) {
                            try {
                                blocked_list = new JSONArray(jsonStr);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(last_click_pos);
                            }
                            catch(Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                });
    }


    /**
     * Opens `ImagesActivity` with the tag title prefixed by "#", a relative search path and start
     * position 0. The absolute URL built below is only logged.
     */
    public void loadTagList(int id, String tag) {
        Intent intent = new Intent(getContext(), ImagesActivity.class);
        intent.putExtra("TITLE", "#"+tag);
        intent.putExtra("URL", "find.php?tag_id="+id);
        intent.putExtra("POS", 0);
        startActivity(intent);

        String url= AppUtils.baseUrl + "/find.php?tag_id=" + id;

        Log.i("***TAGS LIST","URL:"+url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once inflated, the same view, adapter and listeners are returned on later calls instead
        // of being rebuilt.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.user_blocked_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.rv);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new BlockedViewAdapter(getContext());
        recyclerView.setAdapter(adapter);

        btnTags = rootView.findViewById(R.id.btnTags);
        btnTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state = 1;
                loadData();
            }
        });
        btnUsers = rootView.findViewById(R.id.btnUsers);
        btnUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state = 2;
                loadData();
            }
        });

        // Runs a load that was requested before the views existed.
        if(need_load)
            loadData();

        return rootView;
    }

    void openProfile(int profile_id) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("UID", profile_id);
        startActivity(intent);
    }

    /**
     * `act` is 1 to add and 0 to remove, as used by the callers. `type` is always the current
     * `state`, and `bt` is a user row's `type` or 0. Example: removing tag 7 for UID 42 sends
     * `doblock.php?blocked_id=7&act=0&type=1&uid=42&bt=0`.
     */
    void setBlocked(int act, int bl_id, int bt) {
        String url= AppUtils.baseUrl +"/doblock.php?blocked_id="+bl_id+"&act="+act+"&type="+state+"&uid="+UID+"&bt="+bt;
        Log.i("***BLOCK PROC","URL:"+url);

        Ion.with(getContext())
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String jsonStr) {
                        // The result and any error are ignored; the list is always reloaded so it
                        // shows what the server now holds.
                        loadData();
                    }
                });
    }

    void showUnBlockMessage(final int id, String name, final int bt) {
        final String str_text_unblock =getString(R.string.str_text_unblock);
        final String str_user = "<font color=\"#0287D0\">@"+name+"</font>";
        String message = getString(R.string.str_menu_unblock) + " "+str_user+"  ?<br><br>";
        message = message+str_text_unblock;

        // `Html.fromHtml` turns the font and br tags into styled spans for the dialog text.
        Spanned charSeq = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(charSeq);
        builder.setPositiveButton(R.string.str_menu_unblock,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                setBlocked(0,id, bt);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
