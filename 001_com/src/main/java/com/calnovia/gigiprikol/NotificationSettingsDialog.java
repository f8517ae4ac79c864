/*
 * Shows a dialog with a list of on/off switches for message and notification preferences, each
 * stored as an int (1 on, 0 off) under its key in the default SharedPreferences. The constructor
 * builds four items, hands them to the inner adapter and shows the dialog at once. The adapter
 * reads each switch's state from the shared prefs field when a row is bound and writes it back
 * through saveSetting when the user flips it. Two of the keys also forward the new state through
 * AppUtils calls; the others are only stored locally.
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

public class NotificationSettingsDialog {

    /**
     * The inner adapter reads and writes through these fields of the enclosing dialog.
     */
    Context context;
    SharedPreferences prefs;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    NotificationSettingsAdapter adapter;

    /**
     * One row: the preference key it controls plus the localized title and summary shown beside
     * the switch.
     */
    class NotificationSettingsItem {
        String key;
        String title;
        String summary;
        NotificationSettingsItem(String key, String title, String summary) {
            this.key = key;
            this.title = title;
            this.summary = summary;
        }
    }

    NotificationSettingsDialog(final Context ctx)
    {
        context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.notification_list, null);

        View iconView = dialogView.findViewById(R.id.icon);
        if(AppUtils.isSmallScreen(context))
            iconView.setVisibility(View.GONE);


        recyclerView = (RecyclerView)dialogView.findViewById(R.id.notify_list);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The order here is the order shown in the list. Each key must be the same AppUtils
        // constant that bindItem and the toggle listener compare against.
        ArrayList<NotificationSettingsItem> items = new ArrayList<>();
        items.add(new NotificationSettingsItem(AppUtils.keySetAllowMessages, context.getString(R.string.sett_allow_messages),
                                               context.getString(R.string.sett_allow_messages_text)) );
        items.add(new NotificationSettingsItem(AppUtils.keySetMessagesOnlyFollowing, context.getString(R.string.sett_messages_only_following),
                context.getString(R.string.sett_messages_only_following_text)) );
        items.add(new NotificationSettingsItem(AppUtils.keySetShowMessagesNotification, context.getString(R.string.sett_notify_messages),
                context.getString(R.string.sett_notify_messages_text)) );

        items.add(new NotificationSettingsItem(AppUtils.keySetShowUnread, context.getString(R.string.sett_notify_unread),
                context.getString(R.string.sett_notify_unread_text)) );



        // The adapter keeps this list as given, so the rows stay fixed for the life of the dialog.
        adapter = new NotificationSettingsAdapter(context, items);
        recyclerView.setAdapter(adapter);


        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);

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

    static public NotificationSettingsDialog create(Context context)
    {
        NotificationSettingsDialog dialog  = new NotificationSettingsDialog(context);
        return dialog;
    }

    /**
     * commit writes synchronously before returning, and its boolean result is ignored.
     */
    void saveSetting(String key, int val)
    {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, val);
        ed.commit();
    }


    /**
     * Binds the fixed item list to notify_item rows, each holding a title, a summary and a switch.
     * items is a raw List, and bindItem casts each entry to NotificationSettingsItem.
     */
    public class NotificationSettingsAdapter  extends RecyclerView.Adapter<NotificationSettingsAdapter.NotificationSettingsViewHolder> {
        private Context context;
        private List items;
        private LayoutInflater inflater;



        NotificationSettingsAdapter(Context context, List items){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public NotificationSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.notify_item, parent, false);
            return new NotificationSettingsViewHolder( view);
        }

        /**
         * Reads the stored state for this row's key and sets the switch before attaching the
         * listener that saves changes.
         */
        public void bindItem(NotificationSettingsViewHolder holder, final int position) {
            final NotificationSettingsItem item = (NotificationSettingsItem)items.get(position);

            holder.titleText.setText(item.title);
            holder.summaryText.setText(item.summary);

            // Only-following defaults to 0 (off) when it was never saved, and every other key
            // defaults to 1 (on). For example, with nothing stored, allow-messages shows checked
            // and only-following shows unchecked.
            int state = 1;
            if(item.key.equals(AppUtils.keySetMessagesOnlyFollowing)) {
                state = prefs.getInt(item.key, 0);
            }
            else {
                state = prefs.getInt(item.key, 1);
            }



            // Any stored value other than 1 shows as off.
            holder.toggle.setChecked(state == 1);

            // Each flip stores 1 or 0 under the row's key. For two of the keys it then also calls
            // AppUtils with the value.
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(AppUtils.debug)Log.i("***SET NOTIFY", "" + item.key + " => " + b);
                    saveSetting(item.key, (b) ? 1 : 0);

                    // Allow-messages is sent inverted: switching it off passes 1 to
                    // sendMessagesBlocked, and switching it on passes 0.
                    if(item.key.equals(AppUtils.keySetAllowMessages))
                        AppUtils.sendMessagesBlocked(context, (!b) ? 1 : 0);

                    // Only-following is passed as stored: 1 when checked, 0 when not.
                    if(item.key.equals(AppUtils.keySetMessagesOnlyFollowing))
                        AppUtils.sendMessagesOnly(context, (b) ? 1 : 0);


                }
            });
        }




        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(NotificationSettingsViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Looks up the title, summary and switch views from the row layout once per holder and
         * caches them.
         */
        public class NotificationSettingsViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView titleText;
            TextView summaryText;
            Switch toggle;

            NotificationSettingsViewHolder(View root) {
                super(root);

                this.root = root;
                this.titleText = (TextView) root.findViewById(R.id.title_text);
                this.summaryText = (TextView) root.findViewById(R.id.summary_text);
                this.toggle = (Switch ) root.findViewById(R.id.toggle_switch);

            }
        }
    }

}
