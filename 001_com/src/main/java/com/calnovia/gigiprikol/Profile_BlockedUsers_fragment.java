/*
 * Shows the blocked tags or blocked users for profile UID in a RecyclerView and lets the user add
 * or remove entries through the server. The tab buttons set state to 1 (tags) or 2 (users) and
 * call loadData, which clears the list, fetches a JSON array for UID and that state, and refreshes
 * the inner adapter. The adapter shows the null list as a single loading row, and a loaded list as
 * an add row at position 0 followed by tag or user rows chosen by state. Blocking a tag from
 * AddTagsDialog and unblocking from the confirmation dialogs both go through setBlocked, whose
 * reply triggers loadData again.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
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
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for both add dialogs, which hand the chosen tag or user back through
 * OnUseTag and OnUseUser.
 */
public class Profile_BlockedUsers_fragment extends Fragment implements AddTagsDialog.OnUseTagListener, AddUsersDialog.OnUseUserListener
{

    Button btnTags;
    Button btnUsers;


    RecyclerView recyclerView;

    LinearLayoutManager mLayoutManager;

    BlockedViewAdapter adapter;
    /**
     * Null means loading or not yet fetched; the adapter keys its row count and view types off
     * this.
     */
    JSONArray blocked_list;
    /**
     * Zero means no profile is set, and loadData does nothing until it is set.
     */
    public int UID;
    /**
     * Set when loadData runs before the view exists, so onCreateView can run the deferred load.
     */
    boolean need_load = false;
    /**
     * Position restored after each reload; nothing shown here changes it from 0.
     */
    int last_click_pos = 0;

    /**
     * 1 selects tags and 2 selects users; it is sent as the type parameter and also used directly
     * as the adapter's row view type.
     */
    int state = 1; //type list




    public Profile_BlockedUsers_fragment() {
        // Required empty public constructor
    }

    /**
     * Picking a tag in AddTagsDialog blocks it right away: act 1 with the tag id and a blocked
     * type of 0.
     */
    @Override
    public void OnUseTag(int tag_id, String name)
    {
        setBlocked(1,tag_id, 0);
    }

    /**
     * Picking a user opens that user's profile instead of blocking here.
     */
    @Override
    public void OnUseUser(int uid)
    {
        AppUtils.openProfile(getContext(), uid);
    }

    void askDelete(final int id, final String name)
    {
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(getContext());
        // The message string is chosen by the current tab and formatted with the entry name.
        dlg.setMessage(String.format(getString(state==1?R.string.dlg_delete_tag_text:R.string.dlg_delete_user_text), name));

        dlg.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // act 0 removes the block; blocked type is always 0 from this dialog.
                setBlocked(0, id, 0);
                dialog.dismiss();
            }
        });
        dlg.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dlg.create();
        alert.show();
    }


    /**
     * Reloads the list for the current tab, e.g. UID 15 on the users tab fetches baseUrl +
     * "/user_blocked.php?uid=15&type=2".
     */
    public void loadData()
    {
        if(UID == 0)
            return;

        // The view is not inflated yet, so the load is postponed until onCreateView sees
        // need_load.
        if(recyclerView == null)
        {
            need_load = true;
            return;
        }

        // Both buttons go grey first, then only the active tab is recolored green.
        btnTags.setTextColor(getResources().getColor(R.color.colorGrey));
        btnUsers.setTextColor(getResources().getColor(R.color.colorGrey));
        if(state == 1)
            btnTags.setTextColor(getResources().getColor(R.color.colorGreenSelected));
        else
            btnUsers.setTextColor(getResources().getColor(R.color.colorGreenSelected));

        // Clearing the list makes the adapter show the single loading row while the request runs.
        blocked_list = null;
        adapter.notifyDataSetChanged();

        String str_url = AppUtils.baseUrl +"/user_blocked.php?uid="+UID+"&type="+state;
        Log.i("***LOAD DATA BLOCKED", "URL:"+str_url);

        Ion.with(getContext())
                .load(str_url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        // On a null result the list stays null, so the loading row stays on
                        // screen; a parse failure is only logged.
                        if(result!=null)
                        {
                            try
                            {
                                blocked_list = new JSONArray(result);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(last_click_pos);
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
     * Opens the image search for one tag, titled with a leading '#', starting at position 0.
     */
    public void loadTagList(int tag_id, String name)
    {
        Intent i = new Intent(getContext(), ImagesActivity.class);
        i.putExtra("TITLE","#"+name);
        i.putExtra("URL","find.php?tag_id="+tag_id);
        i.putExtra("POS", 0);
        startActivity(i);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

    }

    View rootView = null;

    /**
     * The inflated view is cached in rootView, so recreating the view returns the same tree and
     * the adapter and listeners are set up only once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        if(rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.user_blocked_fragment,container,false);

        recyclerView = rootView.findViewById(R.id.rv);


        mLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new BlockedViewAdapter(getContext());
        recyclerView.setAdapter(adapter);


        btnTags = rootView.findViewById(R.id.btnTags);
        btnTags.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                state = 1;
                loadData();
            }
        });
        btnUsers = rootView.findViewById(R.id.btnUsers);
        btnUsers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                state = 2;
                loadData();
            }
        });

        // Runs a load that was requested before the view existed.
        if(need_load)
            loadData();

        return rootView;
    }

    /**
     * Maps the JSON array to rows: view type 0 is loading, 3 is the add row, and 1 or 2 (the
     * current state) are tag or user rows.
     */
    public class BlockedViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private LayoutInflater mInflater;


        BlockedViewAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount()
        {
            // With a loaded array the count equals its length and position 0 is taken by the add
            // row, so an array of 4 shows the add row and elements 1 to 3.
            return blocked_list == null?1:blocked_list.length();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Only position 0 gets the add row; every other position uses state, so switching tabs
            // changes row layouts after the reload.
            return blocked_list == null?0:(position == 0?3:state);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            if(holder instanceof AddViewHolder)
            {
                ((AddViewHolder)holder).btnAdd.setOnClickListener(new  View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The add button opens the dialog matching the tab, with this fragment
                        // receiving the choice.
                        if(state == 1)
                            AddTagsDialog.build(getContext(),getString(R.string.str_add_tag_hint),Profile_BlockedUsers_fragment.this);
                        else
                            AddUsersDialog.build(getContext(),getString(R.string.str_add_user_hint),Profile_BlockedUsers_fragment.this);

                    }
                });
            }
            else if (holder instanceof BlockedUserViewHolder)
            {
                try
                {
                    JSONObject ob = blocked_list.getJSONObject(position);

                    // A missing user_id, name or type throws and the row is left as it was, with
                    // only a stack trace logged.
                    final int user_id = ob.getInt("user_id");
                    final String name = ob.getString("name");

                    // The row's own blocked type is passed on so an unblock sends the same type
                    // back in the bt parameter.
                    final int _state = ob.getInt("type");

                    ((BlockedUserViewHolder)holder).txtState.setText(R.string.str_state_block);

                    long ava_tm = 0;
                    // ava_tm is optional and defaults to 0 when absent before being passed to the
                    // avatar loader.
                    if(ob.has("ava_tm")) ava_tm = ob.getLong("ava_tm");

                    if(position != 0)
                        AppUtils.loadAvatar(((BlockedUserViewHolder)holder).img, user_id, false, ava_tm);

                    (((BlockedUserViewHolder)holder).txt).setText(name);

                    (((BlockedUserViewHolder)holder).btnDel).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showUnBlockMessage(user_id, name, _state);
                        }
                    });

                    (((BlockedUserViewHolder)holder).rootV).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AppUtils.openProfile(getContext(), user_id);
                        }
                    });

                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }

            }
            else if(holder instanceof BlockedTagViewHolder)
            {
                try
                {
                    JSONObject ob = blocked_list.getJSONObject(position);

                    final int tag_id = ob.getInt("tag_id");
                    final String name = ob.getString("tag_name");
                    boolean nsfw = false;
                    // nsfw is optional; absent or false keeps the normal colors.
                    if(ob.has("nsfw") && ob.getBoolean("nsfw" )) nsfw = true;


                    ((BlockedTagViewHolder)holder).txt.setText(name);

                    // Normal tags get green text on a white card, nsfw tags get grey text on a red
                    // card.
                    int clr0 = getResources().getColor(nsfw?R.color.colorGrey:R.color.colorGreenSelected);
                    int clr1 = getResources().getColor(nsfw?R.color.colorRedSelected:R.color.colorWhite);

                    ((BlockedTagViewHolder)holder).tagCard.setCardBackgroundColor(clr1);
                    ((BlockedTagViewHolder)holder).txt.setTextColor(clr0);


                    // One listener serves both the delete button and the whole row, so either tap
                    // takes the same action.
                    View.OnClickListener listner = new TagRowClickListener(Profile_BlockedUsers_fragment.this,nsfw, tag_id, name);

                    (((BlockedTagViewHolder)holder).btnDel).setOnClickListener(listner);
                    (((BlockedTagViewHolder)holder).rootV).setOnClickListener(listner);

                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }

            }
            else if(holder instanceof LoadingViewHolder)
            {
                ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
            }
        }

        /**
         * Anything other than types 1, 2 or 3 falls through to the loading row, which covers type
         * 0.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 1)
            {
                View view = mInflater.inflate(R.layout.item_blocked_tag, parent, false);
                return new BlockedTagViewHolder (view);
            }
            else if(viewType == 2)
            {
                View view = mInflater.inflate(R.layout.item_blocked_user, parent, false);
                return new BlockedUserViewHolder(view);
            }
            else if(viewType == 3)
            {
                View view = mInflater.inflate(R.layout.item_add, parent, false);
                return new AddViewHolder(view);
            }
            else
            {
                View view = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }
        public class AddViewHolder extends RecyclerView.ViewHolder
        {
            View rootV;
            Button btnAdd;

            AddViewHolder(View v)
            {
                super(v);
                rootV = v;
                btnAdd = v.findViewById(R.id.btnAdd);
            }
        }

        public class BlockedUserViewHolder extends RecyclerView.ViewHolder
        {
            View rootV;
            ImageView img;
            TextView txt;
            TextView txtState;
            ImageButton btnDel;
            BlockedUserViewHolder(View v)
            {
                super(v);
                rootV = v;

                img = v.findViewById(R.id.imgUser);
                txt = v.findViewById(R.id.txtUser);
                txtState = v.findViewById(R.id.txtState);
                btnDel = v.findViewById(R.id.btnDel);

            }
        }
        public class BlockedTagViewHolder extends RecyclerView.ViewHolder
        {
            View rootV;


            TextView txt;
            ImageButton btnDel;
            CardView tagCard;

            BlockedTagViewHolder(View v)
            {
                super(v);
                rootV = v;
                tagCard = v.findViewById(R.id.tagCard);
                txt = v.findViewById(R.id.txtTag);
                btnDel = v.findViewById(R.id.btnDel);

            }
        }


        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            }
        }

    }

    /**
     * act 1 adds a block and act 0 removes one; e.g. unblocking user 42 on the users tab for UID
     * 15 with bt 1 sends "?blocked_id=42&act=0&type=2&uid=15&bt=1".
     */
    void setBlocked(int act, int id, int blocked_type)
    {
        String str_url = AppUtils.baseUrl +"/doblock.php" +
                "?blocked_id=" + id +
                "&act="+ act +
                "&type="+state+
                "&uid="+UID+
                "&bt="+blocked_type;

        Log.i("***BLOCK PROC", "URL:"+str_url);

        // Tied to the fragment, so the reload is dropped once it is detached.
        Ion.with(this)
                .load(str_url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        // Reloads whether the request succeeded or failed, so the list shows what
                        // the server now holds.
                        loadData();
           }
                });
    }
    /**
     * Confirms unblocking one user row, with the name shown in a colored span above the
     * explanatory text.
     */
    void showUnBlockMessage(int user_id, String name, int blocked_type)
    {
        String message =  getString(R.string.str_text_unblock);
        // the user name comes from the server and is escaped before being rendered as HTML
        String title =   getString(R.string.str_menu_unblock)+" " +"<font color=\"#0287D0\">@"+TextUtils.htmlEncode(name)+"</font>  ?"+"<br><br>";
        Spanned htmlText = Html.fromHtml(title+message, Html.FROM_HTML_MODE_LEGACY);

        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(getContext());
        dlg.setMessage(htmlText);
        dlg.setPositiveButton(R.string.str_menu_unblock, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Sends act 0 with the row's own blocked type, then closes the dialog.
                setBlocked(0,user_id,blocked_type);

                arg0.dismiss();

            }
        });

        dlg.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        dlg.create().show();
    }


}
