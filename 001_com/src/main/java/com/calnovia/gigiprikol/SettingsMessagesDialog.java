/*
 * Shows a dialog of four chat-message switches, each bound to an integer preference in the default
 * SharedPreferences, where 1 means on and 0 off. The constructor builds the item list, hands it to
 * a RecyclerView adapter and shows the dialog at once. On bind, each row reads its stored value.
 * On toggle, it writes the new value through setSettings, and the allow-messages and
 * only-following keys also report the change through AppUtils. The adapter reads mPreferences and
 * calls setSettings of the outer instance, so it works only inside a constructed dialog.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class SettingsMessagesDialog {
    int user_notify;

    int notify_comments;
    int notify_answers;
    int notify_update;

    Context context;
    RecyclerView mList;
    LinearLayoutManager mLayoutManager;
    NotifyRecyclerViewAdapter    adapter;

    SharedPreferences   mPreferences;

    SettingsMessagesDialog(Context ctx){
        context = ctx;

        // Same store that setSettings writes and onBindViewHolder reads.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.settings_messages_dialog, null);

        View vicon = (View) v.findViewById(R.id.icon);
        // On small screens the icon is set GONE, which also frees its space in the layout.
        if(AppUtils.isSmallScreen(ctx))
            vicon.setVisibility(View.GONE);

        mList = (RecyclerView) v.findViewById(R.id.mList);

        mLayoutManager = new LinearLayoutManager(context);
        mList.setLayoutManager(mLayoutManager);

        // Rows appear in this insertion order; each key is the preference name its switch reads
        // and writes.
        List<SettingsMessageItem> mArray = new ArrayList<SettingsMessageItem>();
        mArray.add(new SettingsMessageItem(AppUtils.keySetAllowMessages, context.getString(R.string.chat_settings_allow), context.getString(R.string.chat_settings_allow_description)));
        mArray.add(new SettingsMessageItem(AppUtils.keySetMessagesOnlyFollowing, context.getString(R.string.chat_settings_only_following), context.getString(R.string.chat_settings_only_following_description)));
        mArray.add(new SettingsMessageItem(AppUtils.keySetShowMessagesNotification, context.getString(R.string.chat_settings_show_notification), context.getString(R.string.chat_settings_show_notification_description)));
        mArray.add(new SettingsMessageItem(AppUtils.keySetShowUnread, context.getString(R.string.chat_settings_show_unread), context.getString(R.string.chat_settings_show_unread_description)));

        adapter = new SettingsMessagesDialog.NotifyRecyclerViewAdapter(context, mArray);
        mList.setAdapter(adapter);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(v);

        final AlertDialog dlg = builder.create();

        //Выход
        ((AppCompatButton) v.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            //обработчик нажатия
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // The dialog is shown from the constructor, so build() opens it directly.
        dlg.show();
    }

    public static SettingsMessagesDialog build(Context ctx){
        return new SettingsMessagesDialog(ctx);
    }

    /**
     * One row: the preference key plus the already-resolved title and description strings.
     */
    class SettingsMessageItem{
        String key;
        String title;
        String description;
        SettingsMessageItem(String _key, String _title, String _desc){
            key = _key;
             title = _title;
              description = _desc;
        }
    }

    /**
     * commit stores the value synchronously before returning.
     */
    void setSettings(String key, int val){
        SharedPreferences.Editor ed = mPreferences.edit();
        ed.putInt(key,val);
        ed.commit();
    }

    /**
     * Binds SettingsMessageItem rows to item_notify_settings views; it is an inner class because
     * it reads the outer mPreferences and calls the outer setSettings.
     */
    public class NotifyRecyclerViewAdapter  extends RecyclerView.Adapter<NotifyRecyclerViewAdapter.ViewHolder> {
        private List<SettingsMessageItem> mData;
        private LayoutInflater mInflater;
        private Context context;

        NotifyRecyclerViewAdapter(Context ctx, List<SettingsMessageItem> data) {
            this.context = ctx;
            this.mInflater = LayoutInflater.from(ctx);
            this.mData = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_notify_settings, parent, false);
            ViewHolder viewHolder = new SettingsMessagesDialog.NotifyRecyclerViewAdapter.ViewHolder(view);
            return viewHolder;
        }

        // binds the data to the views in each row
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Get the positioned view and its model object
            final SettingsMessageItem item = mData.get(position);

            holder.txtName.setText(item.title);
            holder.txtDesc.setText(item.description);
            int v;

            // Only-following defaults to 0 (off) when never saved, and every other key defaults to
            // 1 (on), so with nothing stored three switches show on and only-following shows off.
            if(item.key.equals(AppUtils.keySetMessagesOnlyFollowing))
                v = mPreferences.getInt(item.key, 0);
            else
                v = mPreferences.getInt(item.key, 1);
            // Checked state is set before this holder's new listener is attached, so restoring the
            // stored value on a freshly created row does not write it back.
            holder.switchV.setChecked(v==1);

            holder.switchV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(AppUtils.debug)
                        Log.i("***SET NOTIFY", item.key + " => " + isChecked);

                    // Stored value mirrors the switch: checked gives 1, unchecked gives 0.
                    setSettings(item.key, isChecked?1:0);
                    if (item.key.equals(AppUtils.keySetAllowMessages)) {
                        // The sent value is inverted: switching allow on stores 1 locally but
                        // sends 0, and switching it off stores 0 and sends 1.
                        AppUtils.sendMessagesBlocked(context, isChecked?0:1);
                    }
                    if (item.key.equals(AppUtils.keySetMessagesOnlyFollowing)) {
                        // Unlike allow, this sends the same value it stores: checked sends 1.
                        AppUtils.sendMessagesOnly(context,isChecked?1:0);
                    }
                }
            });
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return mData.size();
        }


        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder {

            View rootView;

            TextView    txtName;
            TextView    txtDesc;
            Switch      switchV;

            ViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                // get views here
                txtName = (TextView) rootView.findViewById(R.id.txtName);
                txtDesc = (TextView) rootView.findViewById(R.id.txtDesc);
                switchV = (Switch) rootView.findViewById(R.id.switchV);
            }
        }
    }

}
