/*
 * Shows a fullscreen dialog with a search box and a tag list, built and displayed as soon as the
 * object is constructed. Each text change cancels any unfinished request and asks tags.php for
 * matching tags. The reply replaces the tags array the adapter reads, and typed text of three or
 * more characters is added as a tag with id 0 when no result has that name. Tapping a row or
 * submitting such text passes the id and name to the listener and dismisses the dialog. When
 * AppUtils.debug is set, a fixed tag list is shown before any search, and a stored preference can
 * switch to a translucent theme.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.graphics.Insets;

public class TagSearchDialog  {
    /**
     * Becomes null after dismissal; selectTag checks for that before dismissing.
     */
    AppCompatDialog dialog = null;
    SearchView searchView;
    RecyclerView tagList;
    ProgressBar pbClose;
    TagAdapter adapter;
    /**
     * Rows shown by the adapter; it becomes null after a null search result, which the adapter
     * shows as an empty list.
     */
    JSONArray tags = new JSONArray();
    /**
     * The last search request, kept so the next text change can cancel it if it has not finished.
     */
    Future pendingRequest = null;

    Context context;
    /**
     * All setup, including dialog.show(), happens here, so creating the object displays the dialog
     * at once.
     */
    TagSearchDialog(Context _context, String _hint, OnTagSelectedListener _listener) {
        context = _context;
        listener = _listener;
        pbClose = pbClose;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once at construction. It matters only when AppUtils.debug is set, both for the
        // theme here and for row backgrounds in TagViewHolder.
        translucent = sp.getBoolean(AppUtils.keyTagsBackgroundTransparent, false);

        View v = LayoutInflater.from(context).inflate(R.layout.tag_search_dialog, null, false);
        pbClose = v.findViewById(R.id.pbClose);
        pbClose.setVisibility(View.GONE);

        searchView = v.findViewById(R.id.tagSearchView);
        searchView.setQueryHint(_hint);
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String _query) {
                // All whitespace is removed, so "  ab c " becomes "abc". currentQuery is kept only
                // for three or more characters, but a search runs for every change, including an
                // empty query.
                String query = _query.replaceAll("\\s+", "");
                if (query.length() >= 3) {
                    currentQuery = query;
                } else currentQuery = null;
                searchTags(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String _newText) {
                String newText = _newText.replaceAll("\\s+", "");
                // Submitted text of 3 or more characters is selected as a tag with id 0 and closes
                // the dialog. Shorter text only shows a hint.
                if (newText.length() < 3) {
                    showMessage(context.getString(R.string.popup_wrongSearch));
                    return true;
                }
                selectTag(0, newText);
                return false;
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());

        tagList = v.findViewById(R.id.ftvrecyclerview);
        tagList.setLayoutManager(layoutManager);
        tagList.addItemDecoration(dividerItemDecoration);

        adapter = new TagAdapter();
        tagList.setAdapter(adapter);

        // The fullscreen no-title theme is the default; the translucent one is used only with
        // AppUtils.debug and the preference on.
        int theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

        if(AppUtils.debug && translucent) {
            tagList.setBackgroundColor(0x20000000);
            theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }

        dialog = new AlertDialog.Builder(context, theme)
                .setView(v)
                .setOnDismissListener((DialogInterface _dialogInterface) -> {
                    dialog = null;
                })
                .create();
        // Inset handling is installed once the dialog is shown.
        dialog.setOnShowListener((DialogInterface _dialogInterface) -> {
            setupWindowInsets(v, _dialogInterface);
        });
        Button btnClose = v.findViewById(R.id.btnTagsClose);
        btnClose.setOnClickListener((View v2)->{
            dialog.dismiss();
            dialog = null;
        });
        dialog.show();

        // Gives the dialog rows, each with count 0, before any search has run; the first reply
        // replaces them.
        if(AppUtils.debug){
            tags = new JSONArray();
            addTag(6,"анекдот");
            addTag(2646,"ЮморВкартинках");
            addTag(18,"18+");
            addTag(25,"мат");
            addTag(35,"природа");
            addTag(73,"песня");
            addTag(25129,"shorts");
            addTag(373,"танцы");
            addTag(19,"животные");
            addTag(10,"собака");
            addTag(9,"кот");
            addTag(16,"дети");
            addTag(177,"поздравление");
            addTag(124,"Пожелание");
            addTag(8,"политика");
            addTag(2987,"комментарии");
            addTag(4832,"файлы");
            addTag(61,"CC\u0421\u0420");
            addTag(326,"учеба");
            addTag(5,"жесть");
            addTag(7,"девушки");
            addTag(34,"еда");
            addTag(122,"лайфхак");
            addTag(12,"музыка");
            addTag(22,"авто");
            addTag(37,"спорт");
            addTag(530,"армия");
            addTag(48,"творчество");
            addTag(3493,"1мая");
            addTag(3837,"9мая");
            addTag(46996,"norate");
            adapter.notifyDataSetChanged();
        }
    }

    String currentQuery;
    boolean searching;
    boolean firstPage = true;
    boolean translucent = false;

    /**
     * Appends a row in the same shape as server results (tag_id, tag_name, cnt) so the adapter
     * binds both the same way. It does not notify the adapter, so callers must.
     */
    void addTag(int _tagId, String _tagName){
        try{
            JSONObject elem = new JSONObject();
            elem.put("tag_id", _tagId);
            elem.put("tag_name", _tagName);
            elem.put("cnt", 0);
            tags.put(elem);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the newest request is kept: any unfinished earlier one is cancelled first. The progress
     * bar and the searching flag stay on until a callback runs.
     */
    void searchTags(String _query){
        if(pendingRequest!=null && !pendingRequest.isDone()) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        pbClose.setVisibility(View.VISIBLE);
        searching = true;
        String lastUrl;
        try {
            // UTF-8 is supported on every Java platform, so the raw fallback exists only because
            // the exception is checked.
            lastUrl = AppUtils.baseUrl + "/tags.php?search=" + URLEncoder.encode(_query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            lastUrl = AppUtils.baseUrl + "/tags.php?search=" + _query;
        }
        if(AppUtils.debug) Log.i("***TAGS", "URL:" + lastUrl);
        (pendingRequest = Ion.with(context).load(lastUrl)
                .noCache()
                .asString()).setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String res) {
                        if(AppUtils.debug) Log.i("***TAGS", "RES:" + res);
                        pbClose.setVisibility(View.GONE);
                        searching = false;
                        // Also called with a null result, which empties the list.
                        onTagsLoaded(res);
                    }
                });
    }
    /**
     * Replaces the list with the parsed reply. When currentQuery is set and no returned name
     * matches it ignoring case, it appends currentQuery as tag id 0 with count 0. Example: the
     * query "cats" with results "Cats" and "catsanddogs" adds nothing; with only "catsanddogs", a
     * second row "cats" with id 0 is added. If parsing throws, the old tags stay and the adapter
     * is not notified.
     */
    void onTagsLoaded(String res){
        try {
            if (res == null){
                tags = null;
            } else  tags = new JSONArray(res);

            if(tags!=null && currentQuery!=null) {
                boolean exists = false;
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject itm = tags.getJSONObject(i);
                    if(currentQuery.equalsIgnoreCase(itm.getString("tag_name"))){
                        exists = true;
                        break;
                    }
                }
                if(!exists){
                    JSONObject elem = new JSONObject();
                    elem.put("tag_id", 0);
                    elem.put("tag_name", currentQuery);
                    elem.put("cnt", 0);
                    tags.put(elem);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    void showMessage(String _message){
        Snackbar.make(searchView, _message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Notifies the listener before dismissing and is used by both a row tap and a submit; with a
     * null listener it only dismisses.
     */
    void selectTag(int _tagId, String _tagName){
        if(listener!=null){
            listener.onTagSelected(_tagId, _tagName);
        }
        if(dialog!=null) dialog.dismiss();
    }

    interface OnTagSelectedListener {
        void onTagSelected(int _tagId, String _tagName);
    }
    OnTagSelectedListener listener;

    /**
     * Reads the enclosing tags field on every call, so replacing that array and calling
     * notifyDataSetChanged is enough to show new results.
     */
    class TagAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        TagAdapter() {
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getItemCount() {
            // A null array after a failed search shows an empty list.
            if(tags==null) return 0;
            return tags.length();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagViewHolder vh = (TagViewHolder) holder;
            try {
                JSONObject tag = tags.getJSONObject(position);
                // getString also returns a numeric count as text.
                String tagCount = tag.getString("cnt");
                vh.countText.setText(tagCount);
                int tagId = tag.getInt("tag_id");
                String tagName = tag.getString("tag_name");

                vh.nameText.setText("#" + tagName);
                // Example: a tag named news with id 4 shows as #news(4).
                if(AppUtils.debug)
                      vh.nameText.setText("#" + tagName + "(" + tagId + ")");

                // A row added for typed text passes id 0 here.
                vh.itemView.setOnClickListener((View v) -> {
                    selectTag(tagId, tagName);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.tag_item, parent,false);
            return new TagViewHolder(v);
        }

        class TagViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameText;
            TextView countText;

            TagViewHolder(View view) {
                super(view);
                itemView = view;
                nameText = itemView.findViewById(R.id.txtTagName);
                countText = itemView.findViewById(R.id.txtTagCount);
                // The dark row background applies only with AppUtils.debug and the translucent
                // preference.
                if(AppUtils.debug && translucent){
                    itemView.setBackgroundColor(0x40000000);
                }
            }
        }
    }
    /**
     * Same as the constructor; calling it shows the dialog.
     */
    public static TagSearchDialog create2(Context _context,String _hint, OnTagSelectedListener _listener) {
        return new TagSearchDialog(_context,_hint, _listener);
    }
    /**
     * Pads the dialog's root view by the system bar insets and marks them consumed so child views
     * do not apply them again.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Installs the insets listener and requests a new insets pass so the padding applies now
     * rather than at the next inset change.
     */
    private static void setupWindowInsets(View view, DialogInterface dialog) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (View v, WindowInsetsCompat insets) -> {
            return applyWindowInsets(v, insets);
        });
        ViewCompat.requestApplyInsets(view);
    }
}
