/*
 * Shows a dialog of four notification switches, each tied to an integer preference in the default
 * SharedPreferences where 1 means on and 0 off, defaulting to on when unset. The constructor
 * builds the rows, attaches the adapter and shows the dialog immediately. Toggling a row writes
 * its value through setSettings, which also raises the shared keySetNotify flag whenever a row is
 * turned on. Rows keyed by the update and count constants also change a topic subscription through
 * AppUtils.subscribeTopic.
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

public class SettingsNotifyDialog {
    int user_notify;

    int notify_comments;
    int notify_answers;
    int notify_update;

    Context context;
    RecyclerView mList;
    LinearLayoutManager mLayoutManager;
    NotifyRecyclerViewAdapter    adapter;

    SharedPreferences   mPreferences;

    SettingsNotifyDialog(Context ctx){
        context = ctx;

        // Shared with the adapter, which reads each row's state from it and writes through
        // setSettings.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.settings_notify_dialog, null);

        View vicon = (View) v.findViewById(R.id.icon);
        // On small screens the icon is set GONE, freeing its space in the layout.
        if(AppUtils.isSmallScreen(ctx))
            vicon.setVisibility(View.GONE);

        mList = (RecyclerView) v.findViewById(R.id.mList);

        mLayoutManager = new LinearLayoutManager(context);
        mList.setLayoutManager(mLayoutManager);

        // Rows appear in this order; each key is the preference the row's switch reads and writes.
        List<SettingsNotifyItem> mArray = new ArrayList<SettingsNotifyItem>();
        mArray.add(new SettingsNotifyItem(AppUtils.keyNotifyUpdate, context.getString(R.string.channel_new), context.getString(R.string.channel_new_description)));
        mArray.add(new SettingsNotifyItem(AppUtils.keyNotifyPostComments, context.getString(R.string.channel_comments), context.getString(R.string.channel_comments_description)));
        mArray.add(new SettingsNotifyItem(AppUtils.keyNotifyAnswerComments, context.getString(R.string.channel_answer), context.getString(R.string.channel_answer_description)));
        mArray.add(new SettingsNotifyItem(AppUtils.keyNotifyCount, context.getString(R.string.channel_cnt), context.getString(R.string.channel_cnt_description)));

        adapter = new NotifyRecyclerViewAdapter(context, mArray);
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

        // Shown from the constructor, so build() alone opens the dialog.
        dlg.show();
    }

    public static SettingsNotifyDialog build(Context ctx){
        return new SettingsNotifyDialog(ctx);
    }

    /**
     * One row: the preference key plus its resolved title and description text.
     */
    class SettingsNotifyItem{
        String key;
        String title;
        String description;
        SettingsNotifyItem(String _key, String _title, String _desc){
            key = _key;
             title = _title;
              description = _desc;
        }
    }

    void setSettings(String key, int val){
        SharedPreferences.Editor ed = mPreferences.edit();
        ed.putInt(key,val);
        // Turning a row on also sets keySetNotify to 1 in the same commit, but turning a row off
        // leaves keySetNotify unchanged. For example, enabling comments writes
        // keyNotifyPostComments=1 and keySetNotify=1, while disabling it later writes only
        // keyNotifyPostComments=0.
        if(val==1) ed.putInt(AppUtils.keySetNotify,1);
        // commit applies both writes together and synchronously.
        ed.commit();
    }

    /**
     * Inner class so rows can reach the outer mPreferences and setSettings.
     */
    public class NotifyRecyclerViewAdapter  extends RecyclerView.Adapter<NotifyRecyclerViewAdapter.ViewHolder> {
        private List<SettingsNotifyItem> mData;
        private LayoutInflater mInflater;
        private Context context;


        NotifyRecyclerViewAdapter(Context ctx, List<SettingsNotifyItem> data) {
            this.context = ctx;
            this.mInflater = LayoutInflater.from(ctx);
            this.mData = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_notify_settings, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        // binds the data to the views in each row
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Get the positioned view and its model object
            final SettingsNotifyItem item = mData.get(position);

            holder.txtName.setText(item.title);
            holder.txtDesc.setText(item.description);

            // Every key here defaults to 1, so unsaved settings show as switched on.
            int v = mPreferences.getInt(item.key, 1);
            // Set before the new listener is attached, so restoring a freshly created row does not
            // trigger a write.
            holder.switchV.setChecked(v==1);

            holder.switchV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("***SET NOTIFY", item.key+" => "+isChecked);
                    // Stores 1 for checked and 0 for unchecked.
                    setSettings(item.key, isChecked?1:0);
                    // Rows whose key is the keyNotifyUpdate or keyNotifyCount constant also pass
                    // the same 1 or 0 to subscribeTopic, with the topic name "update" or "cnt"
                    // respectively.
                    if(item.key == AppUtils.keyNotifyUpdate){
                        AppUtils.subscribeTopic("update", isChecked?1:0 );
                    }
                    if(item.key == AppUtils.keyNotifyCount){
                        AppUtils.subscribeTopic("cnt", isChecked?1:0 );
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
