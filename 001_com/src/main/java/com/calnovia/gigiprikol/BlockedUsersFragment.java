/*
 * Lists the blocked tags or blocked users for userId in one RecyclerView and lets them be blocked
 * or unblocked through a server. The two tab buttons set listType and call loadBlocked, which
 * clears the list to a progress row, fetches a JSON array and stores it in blockedUsers, the field
 * the adapter reads directly. Block and unblock actions end in sendBlockAction, whose callback
 * reloads the whole list instead of editing the array locally. userId must be nonzero before
 * anything loads, and a load requested before the view exists waits until onCreateView.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for both search dialogs opened from the button row, so their picks come
 * back through onTagSelected and onUserSelected.
 */
public class BlockedUsersFragment extends Fragment implements TagSearchDialog.OnTagSelectedListener, UserSearchDialog.UserSelectListener {

    View rootView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    BlockedAdapter adapter;
    /**
     * Set when loadBlocked runs before onCreateView has built the list; onCreateView then performs
     * the load.
     */
    boolean pendingLoad = false;
    /**
     * Owner whose blocks are listed and changed; zero makes loadBlocked return without doing
     * anything.
     */
    public int userId;
    /**
     * Null while loading, which makes the adapter show a single progress row; otherwise the parsed
     * server response, read by every adapter method.
     */
    JSONArray blockedUsers;
    /**
     * Position the list jumps to after each successful load.
     */
    int scrollPosition = 0;
    Button tagTab, userTab;

    /**
     * 1 lists tags and 2 lists users; the same value picks the row layout, the dialog texts and
     * the type parameter of both server calls.
     */
    int listType = 1;


    @Override
    public void onTagSelected(int tag_id, String tag_name){
        // A tag picked in the search dialog is sent with act 1 and bl_t 0, and the list reloads
        // when the request finishes.
        sendBlockAction(1, tag_id, 0);
    }
    @Override
    public void onUserSelected(int user_id){
        // A user picked in the search dialog opens that profile; no block request is sent from
        // here.
        AppUtils.openProfile(getContext(), user_id);
    }

    /**
     * bl_name is formatted into the tag or the user question depending on listType; confirming
     * sends act 0 for bl_id with bl_t 0.
     */
    void showUnblockDialog(final int bl_id, String bl_name){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        if(listType == 2)
            builder.setMessage(String.format(getString(R.string.unblock_user_question),bl_name));
        else
            builder.setMessage(String.format(getString(R.string.unblock_tag_question),bl_name));

        builder.setPositiveButton(getString(R.string.block_yes), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              sendBlockAction(0, bl_id, 0);
                              dialog.dismiss();
                          }
                      }
                );
        builder.setNegativeButton(getString(R.string.block_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
                );

        builder.create().show();
    }

    public void loadBlocked(){
        if(userId == 0) return;
        // The list and tabs are used below, so without a view the request is only remembered and
        // onCreateView runs it later.
        if(recyclerView == null){
            pendingLoad = true;
            return;
        }

        // Both tabs are reset to white first so that only the tab matching listType ends up
        // highlighted.
        tagTab.setTextColor(getResources().getColor(R.color.white));
        userTab.setTextColor(getResources().getColor(R.color.white));
        if(listType == 1)
            tagTab.setTextColor(getResources().getColor(R.color.activeTextColor));
        else
            userTab.setTextColor(getResources().getColor(R.color.activeTextColor));


        // Dropping the old data makes the adapter show only the progress row until the response
        // arrives, so rows of the previous type are not drawn with the new listType.
        blockedUsers = null;
        adapter.notifyDataSetChanged();

        String u = AppUtils.baseUrl+"/user_blocked.php?uid="+userId+"&type="+listType;

        Log.i("***LOAD DATA BLOCKED","URL:"+u);

        // This request is bound to the context, not the fragment. A null response, or one that
        // does not parse as a JSON array, leaves blockedUsers null, so the progress row stays.
        Ion.with(getContext()).load(u).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String res) {
                if(res != null) {
                    try {
                        blockedUsers = new JSONArray(res);
                        // The adapter is notified before scrolling so that the target position
                        // exists.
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
     * Sends act, bl_id and bl_t together with the current listType and userId as query parameters.
     * The callback ignores both the body and any error, so the list is reloaded after failed
     * requests too.
     */
    void sendBlockAction(final int act, final int bl_id, int bl_t){
        String u = AppUtils.baseUrl+"/doblock.php?blocked_id="+bl_id+"&act="+act+"&type="+listType+"&uid="+userId+"&bt="+bl_t;

        Log.i("***BLOCK PROC","URL:"+u);

        // Tied to the fragment, so the reload is dropped once it is detached.
        Ion.with(this).load(u)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        loadBlocked();
                    }
                });
    }


    /**
     * The message puts the name in color after the block question and appends the alert text after
     * a blank line.
     */
    void confirmBlock(final int block_id, String name, final int bl_type) {
        String alertText = getString(R.string.block_alert);
        // The name is HTML-escaped before it goes into the markup, so characters such as < or &
        // show as text instead of changing the formatting.
        String msg = getString(R.string.block_question)+ " <font color=\"#0287D0\">@"+TextUtils.htmlEncode(name)+"</font>  ?<br><br>";
        String textMsg = msg + alertText;

        Spanned text;
        // API 24 and later take the flags overload; older versions only have the one-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(textMsg, Html.FROM_HTML_MODE_LEGACY);
        }
        else{
            //noinspection deprecation
            text = Html.fromHtml(textMsg);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

        builder.setMessage(text);

        // Confirming sends act 0 with this entry's type as bl_t.
        builder.setPositiveButton(R.string.block_question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBlockAction(0, block_id, bl_type);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and adapter are built once per fragment instance; later calls return the
        // same tree with its list state and listeners.
        if(rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_blocked, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.blocked_list);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BlockedAdapter(getContext());
        recyclerView.setAdapter(adapter);

        tagTab = (Button)rootView.findViewById(R.id.blocked_tab_1);
        tagTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listType = 1;
                loadBlocked();
            }
        });

        userTab = (Button)rootView.findViewById(R.id.blocked_tab_2);
        userTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listType = 2;
                loadBlocked();
            }
        });


        // Runs a load requested while the view did not exist, now that recyclerView, the adapter
        // and both tabs are set.
        if(pendingLoad)
            loadBlocked();
        return rootView;
    }


    /**
     * Reads the fragment's blockedUsers and listType directly, so after changing either the caller
     * must call notifyDataSetChanged.
     */
    public class BlockedAdapter extends RecyclerView.Adapter{
        private LayoutInflater inflater;

        BlockedAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }


        @Override
        public int getItemViewType(int position){
            // Types are 0 for progress while loading, 3 for the button at position 0, and listType
            // for every other row. With listType 2 and a three-element array the types are 3, 2,
            // 2, so the array element at index 0 is never drawn as an entry.
            int ret=0;
            if(blockedUsers == null)        ret = 0;
            else if(position == 0)          ret = 3;
            else                            ret = listType;
            return ret;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if(viewType == 1) {
                View view = inflater.inflate(R.layout.blocked_tag_item, parent, false);
                return new TagViewHolder(view);
            }
            else if(viewType == 2){
                View view = inflater.inflate(R.layout.blocked_user_item, parent, false);
                return new BlockedUserViewHolder(view);
            }
            else if(viewType == 3){
                View view = inflater.inflate(R.layout.block_button_item, parent, false);
                return new ButtonViewHolder(view);
            }
            else{
                View view = inflater.inflate(R.layout.progress_item, parent, false);
                return new ProgressViewHolder(view);
            }
        }

        @Override
        public int getItemCount(){
            // One row for the progress item while loading; afterwards exactly the array length,
            // which includes the button row, so an empty array shows no rows at all.
            int ret = 1;
            if(blockedUsers != null) ret = blockedUsers.length();
            return ret;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            if(holder instanceof ButtonViewHolder){
                (((ButtonViewHolder)holder).confirmButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the search for the active tab; because the fragment is passed as
                        // listener, the pick returns through onTagSelected or onUserSelected.
                        if(listType == 1) {
                            TagSearchDialog.create2(getContext(), getString(R.string.search_title_to_block), BlockedUsersFragment.this);
                        }
                        else{
                            UserSearchDialog.create3(getContext(), getString(R.string.search_user_to_block), BlockedUsersFragment.this);
                        }
                    }
                });
            }
            else if(holder instanceof  BlockedUserViewHolder) {
                try {
                    // A missing user_id, name or type throws here and the catch only logs it,
                    // leaving the recycled holder with its previous content.
                    JSONObject obj = blockedUsers.getJSONObject(position);

                    final int block_id = obj.getInt("user_id");
                    final String name = obj.getString("name");

                    int bl_type = obj.getInt("type");
                    ((BlockedUserViewHolder)holder).typeText.setText(R.string.vote_user);

                    // ava_tm is optional and stays 0 when the field is absent before being passed
                    // to loadAvatar.
                    long ava_tm = 0;
                    if(obj.has("ava_tm"))
                        ava_tm = obj.getLong("ava_tm");

                    if(position != 0)
                        AppUtils.loadAvatar(((BlockedUserViewHolder) holder).avatar, block_id, false, ava_tm);

                    (((BlockedUserViewHolder) holder).nameText).setText(name);

                    (((BlockedUserViewHolder) holder).blockButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmBlock(block_id, name, bl_type);
                        }
                    });

                    ((BlockedUserViewHolder)holder).rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openProfile(getContext(), block_id);
                        }
                    });


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(holder instanceof TagViewHolder) {
                try {
                        JSONObject obj = blockedUsers.getJSONObject(position);

                        // tag_id and tag_name are required; nsfw is optional and false when
                        // absent.
                        final int tag_id = obj.getInt("tag_id");
                        final String tag_name = obj.getString("tag_name");
                        boolean nsfw = false;
                        if(obj.has("nsfw"))
                            nsfw = obj.getBoolean("nsfw");

                        (((TagViewHolder) holder).tagName).setText(tag_name);
                        // Colors are set on every bind because holders are recycled, so a normal
                        // tag never keeps the colors of a former NSFW row.
                        int textColor = getResources().getColor(R.color.activeTextColor);
                        int bgColor = getResources().getColor(R.color.colorItemBackground);

                        // NSFW tags get white text on the like color instead of the normal item
                        // colors.
                        if (nsfw) {
                            textColor = getResources().getColor(R.color.white);
                            bgColor = getResources().getColor(R.color.colorLike);
                        }

                        // nsfw is reassigned above and so is not effectively final; this copy lets
                        // the local listener class read it.
                        final boolean fnsfw = nsfw;

                        ((TagViewHolder) holder).tagCard.setCardBackgroundColor(bgColor);
                        ((TagViewHolder) holder).tagName.setTextColor(textColor);

                        // One instance serves both the action button and the whole row, so either
                        // tap takes the same path.
                        class TagClickListener implements View.OnClickListener{

                            class ConfirmCallack implements AppUtils.ConfirmCallback{
                                @Override
                                public void onConfirm(){
                                    showUnblockDialog(tag_id, tag_name);
                                }
                            }

                            @Override
                            public void onClick(final View view) {
                                // NSFW tags need an extra confirmation before the unblock dialog
                                if(fnsfw)
                                    AppUtils.showConfirmDialog(getContext(), new ConfirmCallack(), false);
                                else
                                    showUnblockDialog(tag_id, tag_name);
                            }
                        }
                        TagClickListener listener = new TagClickListener();

                        (((TagViewHolder) holder).actionButton).setOnClickListener(listener);
                        (((TagViewHolder) holder).rootView).setOnClickListener(listener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(holder instanceof ProgressViewHolder){
                ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
            }
        }

        public class BlockedUserViewHolder extends RecyclerView.ViewHolder{
            View rootView;

            ImageView avatar;
            TextView nameText;
            TextView typeText;
            ImageButton blockButton;

            BlockedUserViewHolder(View view){
                super(view);
                rootView = view;
                avatar = (ImageView)view.findViewById(R.id.avatar);
                nameText = (TextView)view.findViewById(R.id.name);
                typeText = (TextView)view.findViewById(R.id.ban_name);
                // Uses the same confirm_button id as the tag layout; in user rows it opens
                // confirmBlock.
                blockButton = (ImageButton)view.findViewById(R.id.confirm_button);
            }
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            View rootView;

            CardView tagCard;
            TextView tagName;
            ImageButton actionButton;

            TagViewHolder(View view){
                super(view);
                rootView = view;
                tagCard = (CardView)(view.findViewById(R.id.tag_card));
                tagName = (TextView)(view.findViewById(R.id.tag_view));
                actionButton = (ImageButton)(view.findViewById(R.id.confirm_button));
            }
        }

        public class ButtonViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            Button confirmButton;

            ButtonViewHolder(View view){
                super(view);
                rootView = view;
                // next_button is the add control that opens the search dialog for the active tab.
                confirmButton = view.findViewById(R.id.next_button);
            }
        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            ProgressViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progress_bar);
            }
        }

    }





}
