/*
 * Shows a full-screen dialog where the user searches tags by text and picks one, reports the
 * choice through OnUseTagListener, and then closes. Each change in the SearchView goes to
 * loadTags, which cancels any unfinished request, fetches tags.php through Ion and passes the body
 * to makeTags. makeTags replaces the shared data array that TagAdapter reads, and appends the
 * typed text as a new tag with id 0 when no returned name matches it. last_text links the typing
 * to that extra row and is non-null only for text of three or more characters. In debug builds the
 * list starts filled with a fixed set of tags.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTagsDialog
{
    /**
     * The open dialog, or null once it has been dismissed; useTagName checks it before dismissing.
     */
    AppCompatDialog dlg = null;

    Context context;
    int post_id;

    boolean fg_loading;

    /**
     * Rows shown by TagAdapter, each a JSON object with tag_id, tag_name and cnt; makeTags
     * replaces it wholesale and sets it to null when a request yields no body, which the adapter
     * shows as zero rows.
     */
    JSONArray data = new JSONArray();
    /**
     * Kept so loadTags can cancel an unfinished request before it starts the next one.
     */
    Future<String> loadTask = null;

    RecyclerView mRecyclerView;

    TagAdapter adapter;
    SearchView txt;
    /**
     * Typed text of at least three characters, otherwise null; makeTags offers it as a new tag
     * when the server did not return it.
     */
    String last_text;
    ProgressBar pbLoading;

    boolean hide_keyboard = true;
    boolean fg_transparent = false;

    /**
     * Receives the chosen tag: an existing tag's id and name, or id 0 with the typed text for a
     * tag not in the list.
     */
    interface OnUseTagListener
    {
        void OnUseTag(int tag_id, String tag_name);
    }

    OnUseTagListener listener;

    /**
     * Constructing the dialog also shows it, so build is the whole entry point; query becomes the
     * search field's hint, not its starting text.
     */
    public static AddTagsDialog build(Context context, String query, OnUseTagListener listener)
    {
        return new AddTagsDialog(context, query, listener);
    }
    AddTagsDialog(Context ctx, String query, OnUseTagListener use_listener)
    {
        context = ctx;
        listener = use_listener;

        pbLoading = pbLoading;

        // This flag only takes effect together with AppUtils.debug, where it makes the window
        // translucent and tints the rows.
        fg_transparent = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(AppUtils.keyTagsBackgroundTransparent,false);

        View view = LayoutInflater.from(ctx).inflate(R.layout.dlg_add_tag,null,false);

        pbLoading = view.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        txt = view.findViewById(R.id.searchView);
        txt.setQueryHint(query);
        txt.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting fewer than three characters only shows a snackbar, and returning true
                // marks the submit as handled; longer text is passed on as a tag with id 0,
                // whether or not a tag with that name exists.
                if(query.length() < 3)
                {
                    showTextSnackbar(ctx.getString(R.string.str_add_tag_error_length));
                    return true;
                }
                useTagName(0,query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Every change starts a search, even below three characters; the length only
                // decides whether the text may be offered as a new tag.
                if (newText.length() >= 3)
                    last_text = newText;
                else
                    last_text = null;
                loadTags(newText);
                return false;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ctx, layoutManager.getOrientation());

        mRecyclerView = view.findViewById(R.id.mList);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new TagAdapter();
        mRecyclerView.setAdapter(adapter);

        int theme;
        // The translucent theme and the faint black list background apply only when both debug and
        // the preference are on; otherwise the dialog is opaque.
        if (AppUtils.debug && fg_transparent)
        {
            theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            mRecyclerView.setBackgroundColor(0x20000000);
        }    else
            theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

        // Clearing dlg on dismiss covers every way the dialog closes (back press, close button or
        // a chosen tag), so a later useTagName skips dismiss.
        dlg = new AlertDialog.Builder(ctx, theme)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        dlg = null;
                    }
                })
                .create();

        Button btnOK = view.findViewById(R.id.btnClose);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
                dlg = null;
            }
        });
        dlg.show();

        // in develop mode show a fixed list of tags
        if (AppUtils.debug)
        {
            // Each fixed entry gets cnt 0; the first search result replaces this whole list.
            data = new JSONArray();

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
            addTag(1209,"фразы");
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


            // Needed because addTag only appends to data and does not notify the adapter.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends one row shaped like a server row with count 0; a JSONException from put is printed
     * and that row is not added.
     */
    void addTag(int tag_id, String tag_name)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("tag_id",tag_id);
            object.put("tag_name",tag_name);
            object.put("cnt",0);
            data.put(object);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uri.encode keeps the typed text intact inside the query string, e.g. a space becomes %20.
     */
    void loadTags(String text)
    {
        if(loadTask!=null&& !loadTask.isDone())
        {
            loadTask.cancel();
            loadTask = null;
        }
        // The progress bar and fg_loading stay on until the Ion callback turns them off.
        pbLoading.setVisibility(View.VISIBLE);
        fg_loading = true;

        String url = AppUtils.baseUrl + "/tags.php?search=" + Uri.encode(text);

        loadTask = Ion.with(context)
                .load(url)
                .noCache()
                .asString();

        loadTask.setCallback(new FutureCallback<String>()
        {
            @Override
            public void onCompleted(Exception e, String result)
            {
                // The error argument is not inspected; a null result makes makeTags set data to
                // null, so the list shows no rows.
                pbLoading.setVisibility(View.GONE);
                fg_loading = false;
                makeTags(result);
            }
        });
    }

    /**
     * A body that is not a JSON array throws before data is assigned, so the previous rows stay
     * and no refresh happens.
     */
    void makeTags(String data_str)
    {
        try
        {
            if (data_str == null)
                data = null;
            else
                data = new JSONArray(data_str);

            // offer the typed text as a new tag if it is not in the result
            if (data!=null && last_text!=null)
            {
                boolean fg_add = true;
                for (int i=0;i<data.length();i++)
                {
                    JSONObject object = data.getJSONObject(i);
                    // The comparison ignores case: typing "Music" when the server returns "music"
                    // adds nothing, while typing "musics" with only "music" returned appends
                    // {tag_id:0, tag_name:"musics", cnt:0} at the end.
                    if (last_text.equalsIgnoreCase( object.getString("tag_name") ))
                    {
                        fg_add = false;
                        break;
                    }
                }
                if (fg_add)
                {
                    JSONObject object = new JSONObject();
                    object.put("tag_id",0);
                    object.put("tag_name",last_text);
                    object.put("cnt",0);
                    data.put(object);
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the outer data field on every call, so replacing data and calling notifyDataSetChanged
     * is all a refresh needs.
     */
    class TagAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;
        TagAdapter() { this.inflater = LayoutInflater.from(context);}

        @Override
        public int getItemCount()
        {
            if(data==null)
                return 0;

            return data.length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            TagViewHolder h = (TagViewHolder)holder;
            try
            {
                JSONObject object = data.getJSONObject(position);
                // getString also turns a numeric count into text, so the count is shown exactly as
                // sent.
                String s_cnt = object.getString("cnt");
                h.countText.setText(s_cnt);

                final int tag_id = object.getInt("tag_id");
                final String tag_name = object.getString("tag_name");
                h.tagText.setText("#" + tag_name);
                if (AppUtils.debug)
                {
                    // In debug the id follows the name, e.g. tag_id 9 with name "cat" shows
                    // "#cat(9)".
                    h.tagText.setText("#" + tag_name + "(" + tag_id + ")");
                }

                // The click listener is set again on every bind, so a reused holder always reports
                // the tag it currently shows.
                h.container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        useTagName(tag_id,tag_name);
                    }
                });

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.item_tag_cnt, parent, false);
            return new TagViewHolder(view);
        }


        class TagViewHolder extends RecyclerView.ViewHolder
        {
            View container;
            TextView tagText;
            TextView countText;

            TagViewHolder(View view)
            {
                super(view);

                container = view;
                tagText = view.findViewById(R.id.txtTag);
                countText = view.findViewById(R.id.txtCnt);

                // Rows are tinted only when debug and the transparency preference are both on.
                if (AppUtils.debug && fg_transparent)
                    view.setBackgroundColor(0x40000000);
            }
        }
    }

    void showTextSnackbar(String text)
    {
        Snackbar snack = Snackbar.make(txt, text, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    /**
     * Calls the listener first and then dismisses if the dialog is still open; the dismiss
     * listener then clears dlg.
     */
    void useTagName(int tag_id,String tag_name)
    {
        if(listener!=null)
            listener.OnUseTag(tag_id,tag_name);

        if(dlg!=null)
            dlg.dismiss();
    }

}
