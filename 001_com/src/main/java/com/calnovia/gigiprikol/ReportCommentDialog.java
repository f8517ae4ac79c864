/*
 * Shows a full-screen dialog that lists reported comments fetched from get_report_comment.php.
 * Each row offers a popup menu that either deletes the comment or hides its report in one of three
 * modes. The constructor builds the list, shows the dialog and starts loadReports at once.
 * deleteComment and hideReport each post one request and then call loadReports, so every action
 * ends in a full reload. The data array and the raw jsonStr are written by the load callback and
 * read by CommentAdapter. fg_loading blocks a second action until the reload that follows the
 * first has completed.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCommentDialog {
    Context context;
    AppCompatDialog dlg = null;
    RecyclerView mRecyclerView;
    ProgressBar pbLoading;
    int post_id;
    /**
     * Raw text of the last list response, kept so a post-image tap can hand the whole list to
     * ImagesActivity.
     */
    String jsonStr;
    CommentAdapter adapter;
    /**
     * Position of the row whose menu button was tapped last; written by the adapter's click
     * handler.
     */
    int last_item;
    /**
     * Starts as an empty array so getItemCount returns 0 before the first load completes.
     */
    JSONArray data = new JSONArray();
    /**
     * Set by every request and cleared only in the list-load callback. deleteComment and
     * hideReport return early while it is true.
     */
    boolean fg_loading;
    /**
     * The pending list request, held so a later loadReports can cancel it.
     */
    Future<String> loadTask = null;
    SearchView txt;

    /**
     * Constructing the object is enough to open the dialog and start the first fetch; _name
     * becomes the title text.
     */
    ReportCommentDialog(Context _context, String _name)
    {
        context = _context;
        pbLoading = pbLoading;

        // Inflated without a parent because the builder's setView attaches it to the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_report_list, null, false);

        TextView mTitle = (TextView) view.findViewById(R.id.mTitle);
        mTitle.setText(_name);

        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        // Stays hidden until loadReports makes it visible.
        pbLoading.setVisibility(View.GONE);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(_context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(_context,
                mLayoutManager.getOrientation());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.mList);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new CommentAdapter();
        mRecyclerView.setAdapter(adapter);

        // The full-screen theme makes the AlertDialog cover the screen. The dismiss listener
        // clears dlg however the dialog closes, not only through btnClose.
        dlg = new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dlg = null;
                    }
                })
                .create();


        Button btnClose = (Button) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                dlg = null;
            }
        });
        dlg.show();
        // Rows appear only when this fetch's callback calls notifyDataSetChanged.
        loadReports();
    }

    /**
     * Posts the comment id, then reloads the list without checking e or result, so the list shows
     * the server's state after the request. A tap while any request is running is dropped.
     */
    private void deleteComment(int _comment)
    {
        if(fg_loading) return;
        Log.i("***DELETE COMMENT", "ID:"+_comment);
        fg_loading = true;
        pbLoading.setVisibility(View.VISIBLE);

        // fg_loading stays true through this request; loadReports in the callback keeps it set
        // until the reload completes.
        Ion.with(context)
                .load(AppUtils.baseUrl + "/del_comment.php")
                .setBodyParameter("code", "DELETE_COMMENT_CODE")
                .setBodyParameter("comment_id", "" + _comment)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.i("***DELETE RESUL", "RES: "+result);
                        loadReports();
                    }
                });
    }


    /**
     * _fg is sent unchanged as "fg": askMenu passes 0 for one report, 1 for hide-all and 2 for
     * hide-all-spam. This dialog always sends type "1", while ReportContentDialog sends "2" to the
     * same endpoint.
     */
    private void hideReport(int _report, int _fg)
    {
        if(fg_loading) return;
        Log.i("***DELETE REPORT", "ID:"+_report+" ALL:"+_fg);
        fg_loading = true;
        pbLoading.setVisibility(View.VISIBLE);

        Ion.with(context)
                .load(AppUtils.baseUrl + "/del_report.php")
                .setBodyParameter("code", "REPORT_CODE")
                .setBodyParameter("type", "1")
                .setBodyParameter("report_id", ""+_report)
                .setBodyParameter("fg", ""+_fg)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.i("***DELETE RESUL", "RES: "+result);
                        loadReports();
                    }
                });
    }

    /**
     * Cancels a list request that is still running, so an older response is not left in flight
     * beside the new one.
     */
    private void loadReports() {
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel();
            loadTask = null;
        }

        pbLoading.setVisibility(View.VISIBLE);
        fg_loading = true;


        String url = AppUtils.baseUrl + "/get_report_comment.php";
        // noCache forces a fresh fetch, so a delete or hide made just before shows up in the
        // reloaded list.
        loadTask = Ion.with(context)
                .load(url)
                .noCache()
                .asString();
        loadTask.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Runs on success and on failure alike. The spinner is hidden and the flag is
                // cleared either way.
                pbLoading.setVisibility(View.GONE);
                fg_loading = false;
                try {
                    jsonStr = result;
                    // data is nulled first, so if parsing throws (null result on a network error,
                    // or text that is not a JSON array) it stays null. getItemCount then returns
                    // 0, and no stale rows are shown.
                    data = null;
                    data = new JSONArray(jsonStr);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens the action popup at the row's menu button, aligned to its end edge. Each menu item
     * maps to one server call that uses the row's report id _rid or comment id _cid.
     */
    void askMenu(View view, int _rid, int _cid) {
        PopupMenu popup = new PopupMenu(context, view, Gravity.END);
        popup.inflate(R.menu.report_action_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_delete) {
                    deleteComment(_cid);
                } else if (item.getItemId() == R.id.mn_hide) {
                    hideReport(_rid, 0);
                } else if(item.getItemId() == R.id.mn_hide_all) {
                    hideReport(_rid, 1);
                } else if(item.getItemId() == R.id.mn_hide_all_spam) {
                    hideReport(_rid, 2);
                }
                // Returns true for every item, unmatched ids included, so the popup treats the
                // click as handled.
                return true;
            }
        });
    }

    void showTextSnackbar(String _text)
    {
        Snackbar snackbar = Snackbar.make(txt, _text, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }


    /**
     * Binds each element of the shared data array to one row. It keeps no copy, so after
     * loadReports replaces data, notifyDataSetChanged is all that is needed.
     */
    class CommentAdapter extends RecyclerView.Adapter {
        Calendar calendar = Calendar.getInstance();

        private LayoutInflater inflater;

        CommentAdapter(){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // data is null after a failed parse in loadReports.
            if(data==null) return 0;
            return data.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CommentViewHolder viewHolder = (CommentViewHolder) holder;
            // A missing key throws JSONException, which the catch below swallows. The fields and
            // listeners after the failing line are then not set on this bind.
            try {
                JSONObject jLastObj = data.getJSONObject(position);

                int postID = jLastObj.getInt("post_id");
                String thumb = AppUtils.baseUrl + "/thumb.php?id=" + postID;
                // The thumbnail is fetched by post id from thumb.php into the row's image.
                Ion.with(viewHolder.postImage).load(thumb).withBitmapInfo();

                long user_tm = 0;
                // ava_tm is optional; when absent, 0 is passed to loadAvatar.
                if (jLastObj.has("ava_tm"))
                    user_tm = jLastObj.getLong("ava_tm");

                int UID = jLastObj.getInt("author_id");
                AppUtils.loadAvatar(viewHolder.avatarImage, UID, false, user_tm);

                viewHolder.titleText.setText(jLastObj.getString("author"));
                viewHolder.contentText.setText(jLastObj.getString("comment"));
                viewHolder.stateText.setText(jLastObj.getString("meta_type"));

                // Milliseconds divided by 1000 gives seconds to match comment_date. For example,
                // now 1000 and comment_date 940 give since 60, which is passed to
                // formatElapsedTime.
                long now = calendar.getTime().getTime() / 1000;
                long since = now - jLastObj.getLong("comment_date");

                viewHolder.dateText.setText(AppUtils.formatElapsedTime(context, since));
                // Read into locals so the click listeners below capture the values for this row.
                int reportID = jLastObj.getInt("report_id");
                int cID = jLastObj.getInt("comment_id");
                viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askMenu(viewHolder.menuButton, reportID, cID);
                        last_item = position;
                    }
                });
                viewHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("UID", UID);
                        context.startActivity(intent);
                    }
                });
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the comments screen for this row's post, with the reported
                        // comment's id.
                        Intent intent = new Intent(context, com.calnovia.gigiprikol.motion.FragmentCommentsActivity.class);
                        intent.putExtra("postID", postID);
                        intent.putExtra("commentID", cID);
                        context.startActivity(intent);
                    }
                });
                viewHolder.postImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent imageIntent = new Intent(context, ImagesActivity.class);
                        imageIntent.putExtra("TITLE", "Жалобы");
                        // Passes the whole raw list plus this row's position, not a single item.
                        imageIntent.putExtra("JSON", jsonStr);
                        imageIntent.putExtra("POS", position);
                        context.startActivity(imageIntent);
                    }
                });
            }
            catch (Exception e){e.printStackTrace();}
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.item_report_comment, parent, false);
            return new CommentViewHolder(view);
        }

        // вспомогательный класс CommentAdapter
        class CommentViewHolder extends RecyclerView.ViewHolder {
            /**
             * Points at the same view as the inherited itemView.
             */
            View itemView;
            ImageView menuButton;
            ImageView postImage;
            ImageView avatarImage;
            TextView titleText, dateText, contentText, stateText;


            /**
             * Looks each child view up once per holder, so binding does no findViewById calls.
             */
            CommentViewHolder(View view) {
                super(view);
                itemView = view;
                menuButton = (ImageView) view.findViewById(R.id.img_menu);
                postImage = (ImageView) view.findViewById(R.id.imgPost);
                avatarImage = (ImageView) view.findViewById(R.id.img_avatar);
                titleText = (TextView) view.findViewById(R.id.txt_comment_tittle);
                dateText = (TextView) view.findViewById(R.id.txt_comment_date);
                contentText = (TextView) view.findViewById(R.id.txt_comment_content);
                stateText = (TextView) view.findViewById(R.id.txtState);
            }
        }


    }


}
