/*
 * Shows a screen that mixes language choices, on/off preferences and a cache-clearing action in
 * one RecyclerView. onCreate builds a list of LanguageItem rows, and LanguageAdapter maps each
 * item's type and code to one of four holders. Text rows switch the app locale when they carry a
 * code, and checkbox rows store 1 or 0 under the item's code in the application's
 * SharedPreferences. A third holder clears the media and Ion caches, and the plain base holder is
 * the fallback. The current language is read from the application after the adapter is attached,
 * and text rows use it to highlight the matching language.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SettingsLanguageActivity extends BaseActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    int mode = 0;
    /**
     * Used for comparison only when an item's type is 1.
     */
    String defaultLanguage = "ru";
    /**
     * Replaced in onCreate by the application's stored language; rows are bound during a later
     * layout pass, so they see that value.
     */
    String currentLanguage = AppUtils.defaultLanguage;
    LanguageAdapter adapter;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setTitle(R.string.selected_language);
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

        // Items with a null code are section titles; type 2 marks a preference toggle keyed by its
        // code, and type 4 marks the cache action.
        ArrayList<LanguageItem> rows = new ArrayList<LanguageItem>();
        rows.add(new LanguageItem(R.string.auto_language, null, 0));
        rows.add(new LanguageItem(R.string.language_english, "en", 0));
        rows.add(new LanguageItem(R.string.language_russian, "ru", 0));

        rows.add(new LanguageItem(R.string.layout_setttings, null, 0));
        rows.add(new LanguageItem(R.string.layout_set_gif, AppUtils.keySetContentGif, 2));
        rows.add(new LanguageItem(R.string.layout_set_video, AppUtils.keySetContentVideo, 2));
        rows.add(new LanguageItem(R.string.layout_set_cache, AppUtils.keySetCache, 2));
        // CACHE is the marker that CacheRowHolder checks before clearing.
        rows.add(new LanguageItem(R.string.clear_cache, "CACHE", 4));

        rows.add(new LanguageItem(R.string.settings_special, null, 0));
        rows.add(new LanguageItem(R.string.settings_scale, AppUtils.keySetFontScaleLimit, 2));
        adapter = new LanguageAdapter(this, rows);
        recyclerView.setAdapter(adapter);
        app = (MyApplication) getApplicationContext();
        currentLanguage = app.getLanguage2();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * code holds a locale tag, a preference key or a marker depending on type; titleRes is a
     * string resource id.
     */
    class LanguageItem
    {
        int titleRes;
        String code;
        int type;
        LanguageItem(int titleRes, String code, int type)
        {
            this.titleRes = titleRes;
            this.code = code;
            this.type = type;
        }
    }
    public class LanguageAdapter extends RecyclerView.Adapter {

        private List items;
        private Context context;
        private LayoutInflater inflater;

        LanguageAdapter(Context _context, List _items){
            this.context = _context;
            this.inflater = LayoutInflater.from(_context);
            this.items = _items;
        }

        /**
         * Each holder's bind stores the item first, because the checkbox helpers read item.code
         * from the stored field.
         */
        public void bindRow(BaseRowHolder holder, final int position)
        {
            holder.bind((LanguageItem)items.get(position));
        }
        @Override
        public BaseRowHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // View types come from getItemViewType; types 1 and 2 share the text holder but
            // inflate different layouts.
            if(viewType==1)
            {
                View view = inflater.inflate(R.layout.holder_language, parent, false);
                return new TextRowHolder(view);
            }
            else if(viewType==2)
            {
                View view = inflater.inflate(R.layout.holder_language_headder, parent, false);
                return new TextRowHolder(view);
            }
            else if(viewType==3)
            {
                View view = inflater.inflate(R.layout.holder_switch_item, parent, false);
                return new CheckRowHolder(view);
            }
            else if(viewType==4)
            {
                View view = inflater.inflate(R.layout.holder_language_headder, parent, false);
                return new CacheRowHolder(view);
            }
            View view = inflater.inflate(R.layout.holder_language_empty, parent, false);
            return new BaseRowHolder(view);
        }

        @Override
        public int getItemCount() { return items.size(); }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((BaseRowHolder)holder, position);
        }

        // 4: cache row, 3: checkbox, 1: title without code, 2: title with code, 0: empty
        @Override
        public int getItemViewType(int position) {
            // Type is checked before code, so toggle rows, whose code is non-null, become
            // checkboxes and not text rows. Example: the font scale item (type 2) yields 3, the
            // English item (type 0, code en) yields 2, and the auto_language item (null code)
            // yields 1.
            LanguageItem item = (LanguageItem)items.get(position);
            if(item.type==4) return 4;
            if(item.type==2) return 3;
            if(item.titleRes!=0 && item.code == null) return 1;
            if(item.titleRes!=0 && item.code != null) return 2;
            return 0;
        }

        /**
         * Holder for rows with nothing to show; subclasses extend bind to fill their own views.
         */
        public class BaseRowHolder extends RecyclerView.ViewHolder
        {
            LanguageItem item;
            public BaseRowHolder(View view)
            {
                super(view);
            }
            void bind(LanguageItem item)
            {
                this.item = item;
            }
        };

        public class CheckRowHolder extends BaseRowHolder
        {
            CheckBox checkBox;
            View row;
            CheckRowHolder(View view)
            {
                super(view);
                this.row = view;
                checkBox =(CheckBox) view.findViewById(R.id.checkBox);
            }
            /**
             * A key that was never written reads as 1, so a toggle starts checked until the user
             * turns it off.
             */
            boolean isStoredOn()
            {
                return app.prefs.getInt(item.code, 1)==1;
            }
            /**
             * commit writes synchronously, so the value is already saved when a restart follows
             * right after it.
             */
            void storeChecked(boolean checked)
            {
                SharedPreferences.Editor editor = app.prefs.edit();
                editor.putInt(item.code, checked?1:0);
                editor.commit();
            }
            @Override
            void bind(LanguageItem item)
            {
                super.bind(item);
                checkBox.setText(item.titleRes);
                // The old listener is detached before the restored state is set; otherwise
                // setChecked would fire it as if the user had toggled the box, and it could write
                // a preference and restart the app.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(isStoredOn());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        storeChecked(isChecked);
                        // Toggling the font scale limit restarts the app right after the value is
                        // stored.
                        if(Objects.equals(item.code, AppUtils.keySetFontScaleLimit))
                            MyApplication.restartApp(SettingsLanguageActivity.this);
                        if(Objects.equals(item.code, AppUtils.keySetDebug))
                        {
                            AppUtils.debug = isChecked;
                            MyApplication.restartApp(SettingsLanguageActivity.this);
                        }
                    }
                });
            }
        };

        public class TextRowHolder extends BaseRowHolder
        {
            TextView titleView;
            View row;

            TextRowHolder(View view)
            {
                super(view);
                this.row = view;
                titleView =(TextView)view.findViewById(R.id.title);
            }
            @Override
            void bind(LanguageItem item)
            {
                super.bind(item);
                titleView.setText(item.titleRes);

                // Highlights the row whose code equals the current language, or the default
                // language for type 1 items. Example: with currentLanguage en, the English row
                // gets the app colour and the others the message colour; a null-code row matches
                // only when currentLanguage is null.
                int color = Objects.equals(item.code, (item.type==1)?defaultLanguage:currentLanguage)?
                        getResources().getColor(R.color.color_app_color):
                        getResources().getColor(R.color.color_message_text);
                titleView.setTextColor(color);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(item.type==2) return;
                        // Section titles have no code, so tapping them does nothing; rows with a
                        // code pass it to setLocale.
                        if(item.code!=null && item.type!=1)
                        {
                            MyApplication.setLocale(SettingsLanguageActivity.this, item.code);
                        }
                    }
                });
            }
        };

        /**
         * Reuses the section layout, but acts when tapped instead of showing any state.
         */
        public class CacheRowHolder extends BaseRowHolder
        {
            TextView titleView;
            View row;
            CacheRowHolder(View view)
            {
                super(view);
                this.row = view;
                titleView =(TextView)view.findViewById(R.id.title);
            }
            @Override
            void bind(LanguageItem item)
            {
                super.bind(item);
                titleView.setText(item.titleRes);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the CACHE item clears anything: it empties the app's media cache
                        // and then Ion's default cache, and a failure is printed and ignored.
                        if(Objects.equals(item.code, "CACHE"))
                        {
                            try {
                                MyApplication.clearMediaCache(SettingsLanguageActivity.this);
                                Ion.getDefault(SettingsLanguageActivity.this).getCache().clear();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };

    }
}
