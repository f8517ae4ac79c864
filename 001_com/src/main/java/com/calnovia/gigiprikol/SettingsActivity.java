/*
 * Shows a list of settings entries, each pairing a title, an icon and an action code, and opens
 * the matching screen, dialog or page when one is tapped. onCreate reads the STATE extra into
 * mode, builds the row list and hands it to SettingsAdapter; the entries with codes 2 and 10 are
 * added only when mode is 0. Taps are dispatched by each row's action code, not by its list
 * position, so leaving rows out does not shift what the remaining rows open.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    SettingsAdapter adapter;
    /**
     * Stays 0 unless the launching intent carries a STATE extra; getInt also yields 0 when the key
     * is absent.
     */
    int mode = 0;

    /**
     * Opens a fixed web page in the browser; any exception from the launch is printed and
     * swallowed.
     */
    void deleteData() {
        try{
            AppUtils.openBrowser(this, "https://app.example/admin/delete.php");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setTitle(R.string.config_label);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if(intent!=null) {
            Bundle extras = intent.getExtras();
            if(extras!=null)
                mode = extras.getInt("STATE");
        }

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The third argument is the action code that onItemClick reads; it is independent of the
        // row's index.
        ArrayList<SettingsRow> rows2 = new ArrayList<SettingsRow>();
        rows2.add(new SettingsRow(R.string.select_language, R.drawable.ic_language, 0));
        rows2.add(new SettingsRow(R.string.handle_notifications, R.drawable.ic_baseline_beenhere_24, 8));
        rows2.add(new SettingsRow(R.string.notifications, R.drawable.ic_notifications, 1));
        // The rows with codes 2 and 10 exist only in mode 0.
        if(mode==0) rows2.add(new SettingsRow(R.string.settings_title, R.drawable.ic_settings, 2));
        rows2.add(new SettingsRow(R.string.about_app_title, R.drawable.ic_about, 3));
        rows2.add(new SettingsRow(R.string.about_app_rules, R.drawable.ic_info, 4));
        rows2.add(new SettingsRow(R.string.companys_title, R.drawable.ic_companys, 6));
        if(mode==0) rows2.add(new SettingsRow(R.string.logout, R.drawable.ic_exit, 10));

        adapter = new SettingsAdapter(this, rows2);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow behaves like the back button.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * title and icon hold resource ids; action selects the branch in onItemClick.
     */
    class SettingsRow
    {
        int title;
        int icon;
        int action;
        SettingsRow(int title, int icon, int action)
        {
            this.title = title;
            this.icon = icon;
            this.action = action;
        }
    }
    public class SettingsAdapter extends RecyclerView.Adapter {

        private List items;
        private Context context;
        private LayoutInflater inflater;

        SettingsAdapter(Context _context, List _items){
            this.context = _context;
            this.inflater = LayoutInflater.from(_context);
            this.items = _items;
        }
        /**
         * The value arriving as pos is a row's action code, not its position. Example: in mode 1
         * the about row sits at index 3 and in mode 0 at index 4, but it carries code 3 in both,
         * so both open the same page.
         */
        void onItemClick(int pos)
        {
            Log.i("***CLICK", "POS:"+pos);
            if(pos==0)
            {
                Intent intent = new Intent(SettingsActivity.this, SettingsLanguageActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
            else if(pos==1)
            {
                UpdateSettingsDialog.create(context);
            }
            else if(pos==2)
            {
                SettingsDialog.create(context);
            }
            else if(pos==3)
                AppUtils.openLinkPage(context, "");
                else if(pos==4)
                    AppUtils.openLinkPage(context, "Условиями");
                    else if(pos==5)
                        AppUtils.openHelp(context);
                        else if(pos==6)
                            AppUtils.showAppInfo(SettingsActivity.this);
                        else if(pos==7)
                            LanguageDialog.create(SettingsActivity.this);
                        else if(pos==8)
                            NotificationSettingsDialog.create(SettingsActivity.this);
                        else if(pos==10)
                            AppUtils.showLogoutDialog(SettingsActivity.this);
                        else if(pos==11)
                            deleteData();
        }
        /**
         * The click listener looks the row up again by its bound position when tapped and forwards
         * that row's action code.
         */
        public void bindRow(RowHolder holder, final int position)
        {
            SettingsRow row = (SettingsRow) items.get(position);
            holder.titleView.setText(row.title);
            holder.iconView.setImageResource(row.icon);
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(((SettingsRow) items.get(position)).action);
                }
            });
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Every row uses the same layout, so viewType is not consulted.
            View view = inflater.inflate(R.layout.holder_dialog_item, parent, false);
            return new RowHolder(view);
        }

        public class RowHolder extends RecyclerView.ViewHolder
        {
            TextView titleView;
            ImageView iconView;
            View row;
            RowHolder(View view)
            {
                super(view);
                this.row = view;
                titleView =(TextView)view.findViewById(R.id.title);
                iconView = (ImageView) view.findViewById(R.id.icon);

            }
        }

        @Override
        public int getItemCount() { return items.size(); }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RowHolder)holder, position);
        }

    }
}
