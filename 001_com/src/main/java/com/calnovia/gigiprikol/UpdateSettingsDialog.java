/*
 * Shows a dialog of on/off switches for several notification preferences, stored as ints (1 on, 0
 * off) in the default SharedPreferences. The constructor builds four items and hands them to the
 * inner adapter. The adapter reads each key's state when a row is bound and calls saveSetting when
 * a switch changes. Turning any item on also sets the general keySetNotify flag to 1, and two of
 * the items also change a topic subscription through AppUtils.subscribeTopic.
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

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class UpdateSettingsDialog {

    Context context;
    SharedPreferences prefs;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    UpdateSettingsAdapter adapter;

    /**
     * One row: the key it controls plus the localized title and summary.
     */
    class UpdateSettingsItem {
        String key;
        String title;
        String summary;
        UpdateSettingsItem(String key, String title, String summary) {
            this.key = key;
            this.title = title;
            this.summary = summary;
        }
    }

    UpdateSettingsDialog(Context ctx)
    {
        context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.update_list, null);

        View iconView = dialogView.findViewById(R.id.icon);
        if(AppUtils.isSmallScreen(context))
            iconView.setVisibility(View.GONE);


        recyclerView = (RecyclerView)dialogView.findViewById(R.id.notify_list);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The order here is the display order. keyNotifyUpdate and keyNotifyCount must stay the
        // very constants the toggle listener compares against.
        ArrayList<UpdateSettingsItem> items = new ArrayList<>();
        items.add(new UpdateSettingsItem(AppUtils.keyNotifyUpdate, context.getString(R.string.item_notify_update_title),
                                               context.getString(R.string.item_notify_update_text)) );
        items.add(new UpdateSettingsItem(AppUtils.keyNotifyPostComments, context.getString(R.string.item_notify_post_answer_title),
                                                context.getString(R.string.item_notify_post_answer_text)) );
        items.add(new UpdateSettingsItem(AppUtils.keyNotifyAnswerComments, context.getString(R.string.item_notify_answer_answer_title),
                                               context.getString(R.string.item_notify_answer_answer_text)) );

        items.add(new UpdateSettingsItem(AppUtils.keyNotifyCount, context.getString(R.string.item_display_answer_title),
                context.getString(R.string.item_display_answer_text)) );



        adapter = new UpdateSettingsAdapter(context, items);
        recyclerView.setAdapter(adapter);


        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setView(dialogView);

        final AlertDialog dialog  = builder.create();


        AppCompatButton cancelButton = (AppCompatButton)dialogView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();

    }

    static public UpdateSettingsDialog create(Context context)
    {
        UpdateSettingsDialog dialog  = new UpdateSettingsDialog(context);
        return dialog;
    }

    /**
     * Writes the value synchronously. A 1 also sets keySetNotify to 1, while a 0 leaves it
     * unchanged; for example, enabling the count item stores 1 under keyNotifyCount and 1 under
     * keySetNotify.
     */
    void saveSetting(String key, int val)
    {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, val);
        if(val == 1)
            ed.putInt(AppUtils.keySetNotify, 1);
        ed.commit();
    }


    /**
     * Binds the fixed list to notify_item rows. items is a raw List, and bindItem casts each entry
     * to UpdateSettingsItem.
     */
    public class UpdateSettingsAdapter  extends RecyclerView.Adapter<UpdateSettingsAdapter.UpdateSettingsViewHolder> {
        private Context context;
        private List items;
        private LayoutInflater inflater;



        UpdateSettingsAdapter(Context context, List items){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public UpdateSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.notify_item, parent, false);
            return new UpdateSettingsViewHolder( view);
        }

        public void bindItem(UpdateSettingsViewHolder holder, final int position) {
            final UpdateSettingsItem item = (UpdateSettingsItem)items.get(position);

            holder.titleText.setText(item.title);
            holder.summaryText.setText(item.summary);

            // Every key here defaults to 1, so an item that was never saved shows as on.
            int state = prefs.getInt(item.key, 1);


            // A recycled holder still carries the previous row's listener, and setChecked would
            // fire it and write that row's key. The old listener is therefore removed first.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked(state == 1);

            // Each flip stores the new value, then changes a topic subscription, but only for the
            // update and count items.
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Log.i("***SET NOTIFY", "" + item.key + " => " + b);
                    saveSetting(item.key, (b) ? 1 : 0);

                    // The update item subscribes to the "update" topic with 1 when switched on, or
                    // passes 0 when switched off.
                    if(item.key == AppUtils.keyNotifyUpdate)
                        AppUtils.subscribeTopic("update", (b) ? 1 : 0);

                    // The count item does the same with the "cnt" topic.
                    if(item.key == AppUtils.keyNotifyCount)
                        AppUtils.subscribeTopic("cnt", (b) ? 1 : 0);
                }
            });
        }




        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(UpdateSettingsViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Caches the title, summary and switch views once per holder, using the same notify_item
         * layout as the message settings list.
         */
        public class UpdateSettingsViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView titleText;
            TextView summaryText;
            Switch toggle;

            UpdateSettingsViewHolder(View root) {
                super(root);

                this.root = root;
                this.titleText = (TextView) root.findViewById(R.id.title_text);
                this.summaryText = (TextView) root.findViewById(R.id.summary_text);
                this.toggle = (Switch ) root.findViewById(R.id.toggle_switch);

            }
        }
    }

}
