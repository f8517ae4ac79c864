/*
 * Shows a fullscreen dialog that lists reported comments fetched from the server as a JSON array,
 * one row per report. The constructor builds the views, shows the dialog and starts loadComments.
 * Each row's menu goes through showMenu, whose choices post a delete request through deleteComment
 * or deleteReport, and both reload the list when their request completes. The busy flag and the
 * progress bar are shared by all three network paths: a delete is refused while busy, and
 * loadComments clears the flag when its response arrives. The adapter reads rows straight from the
 * comments field, so the list refreshes by replacing that array and calling notifyDataSetChanged.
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Calendar;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.graphics.Insets;

public class ReportsDialog {
    Context context;
    /**
     * Last response body exactly as received, passed unparsed to ImagesActivity when a thumbnail
     * is tapped.
     */
    String rawJson;
    AppCompatDialog dialog = null;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    ReportsAdapter adapter;
    /**
     * Rows shown by the adapter; it becomes null when the last response fails to parse, and
     * getItemCount then reports no rows.
     */
    JSONArray comments = new JSONArray();
    /**
     * The list request in flight, kept so that a newer loadComments can cancel it before its
     * callback overwrites fresher data.
     */
    com.koushikdutta.async.future.Future pendingCall = null;
    /**
     * Set from the start of any request until the list reload answers; deletes are ignored while
     * it is set.
     */
    boolean busy;
    /**
     * Adapter position of the row whose menu was opened most recently.
     */
    int selectedPosition;

    /**
     * Inflates the layout, wires the list and the close button, shows the dialog at once and
     * starts the first load, so creating an instance is enough to display it.
     */
    ReportsDialog(Context _context, String title)
    {
        this.context = _context;
        this.progressBar = progressBar;

        View view = LayoutInflater.from(context).inflate(R.layout.comments_reports, null,false);
        TextView titleView = (TextView)view.findViewById(R.id.reports_title);
        titleView.setText(title);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(_context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(_context,
                layoutManager.getOrientation());

        recyclerView =(RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(mDividerItemDecoration);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportsAdapter();
        recyclerView.setAdapter(adapter);

        // The theme makes the dialog fill the screen; the dismiss listener clears the field so the
        // instance stops holding a dismissed dialog.
        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ReportsDialog.this.dialog = null;
                    }
                })
                .create();

        // Inset handling is installed when the dialog appears, and requestApplyInsets then asks
        // the system to deliver the current bar sizes.
        dialog.setOnShowListener(d -> setupEdgeToEdge(view, d));

        Button btnClose = (Button)view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
            }
        });

        dialog.show();

        // The first fetch starts right away; rows appear only when its callback runs.
        loadComments();

    }
    /**
     * Posts the comment id to the delete endpoint together with a fixed code parameter. Whatever
     * the outcome, including an exception passed as e, the callback reloads the list, so the list
     * shows the server's state after the attempt.
     */
    private void deleteComment(int commentId)
    {
        // A second tap while a request or a reload is running is dropped, not queued.
        if(busy) return;

        Log.i("***DELETE COMMENT", "ID:"+commentId);

        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(context)
                .load(AppUtils.baseUrl+"/del_comment.php")
        .setBodyParameter("code","YOUR_COMMENT_DELETE_CODE")
        .setBodyParameter("comment_id",""+commentId)
        .asString().setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL", "RES: "+result);
                loadComments();
            }
        });

    }

    /**
     * Same flow as deleteComment but for a report: scope is sent as the fg parameter and is 0, 1
     * or 2 depending on the menu item chosen in showMenu, and type is always sent as 1.
     */
    private void deleteReport(int reportId, int scope)
    {
        if(busy) return;

        Log.i("***DELETE REPORT", "ID:"+reportId+ " ALL:"+scope);

        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(context)
                .load(AppUtils.baseUrl+"/del_report.php")
                .setBodyParameter("code","YOUR_REPORT_DELETE_CODE")
                .setBodyParameter("type","1")
                .setBodyParameter("report_id", ""+reportId)
                .setBodyParameter("fg", ""+scope)
                .asString().setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL", "RES: "+result);
                loadComments();
            }
        });

    }

    // Pads the dialog content by the system bar insets
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        // Returning CONSUMED stops the insets from reaching child views, so only this root view's
        // padding accounts for the bars. Example: a 24 px status bar and a 48 px navigation bar
        // give top padding 24 and bottom padding 48.
        Insets systemSystemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        view.setPadding(
                systemSystemBars.left,
                systemSystemBars.top,
                systemSystemBars.right,
                systemSystemBars.bottom
        );

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Called from the show listener; the padding goes on the inflated content view, not on the
     * dialog window.
     */
    private static void setupEdgeToEdge(View view, DialogInterface dialog) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> applyInsets(v, insets));
        ViewCompat.requestApplyInsets(view);
    }
    /**
     * Fetches the full report list with caching disabled, so every reload sees current server
     * data, and swaps the result into comments when it completes.
     */
    private void loadComments()
    {
        // An unfinished earlier request is cancelled so that its late result cannot replace this
        // one's.
        if(pendingCall!=null && !pendingCall.isDone())
        {
            pendingCall.cancel();
            pendingCall = null;
        }
        progressBar.setVisibility(View.VISIBLE);
        busy = true;

        String url = AppUtils.baseUrl+"/get_report_comment.php";

        pendingCall = Ion.with(context)
                .load(url)
                .noCache()
                .asString();
        pendingCall.setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The flag and spinner are reset before parsing, so a failed or unparsable
                // response still unlocks the delete actions.
                progressBar.setVisibility(View.GONE);
                busy = false;

                try{
                    rawJson = result;
                    // Clearing first means that a null or unparsable result leaves comments null,
                    // and the list shows empty instead of the old rows.
                    comments = null;
                    comments = new JSONArray(result);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                adapter.notifyDataSetChanged();

            }
        });


    }
    /**
     * Opens the row's action menu anchored at v; the ids captured here go to whichever delete the
     * chosen item triggers. Every item click returns true, so the click counts as handled.
     */
    void showMenu(View v, int reportId, int commentId)
    {
        PopupMenu popup = new PopupMenu(context,v,Gravity.END);
        popup.inflate(R.menu.report_action_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if(id == R.id.action_delete_comment) deleteComment(commentId);
                else if(id == R.id.action_delete_report_0) deleteReport(reportId, 0);
                else if(id == R.id.action_delete_report_1) deleteReport(reportId, 1);
                else if(id == R.id.action_delete_report_2) deleteReport(reportId, 2);
                return true;
            }
        });

    }
    /**
     * Binds each element of comments to one row; list positions map one to one onto array indices.
     */
    class ReportsAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;
        /**
         * Captured once when the adapter is built, so elapsed times below are measured from that
         * moment, not from each bind.
         */
        Calendar calendar = Calendar.getInstance();
        ReportsAdapter()
        {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.holder_report_item, parent, false);
            return new ReportHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            ReportHolder h = (ReportHolder) holder;
            try
            {
                // A missing key or a wrong type throws JSONException; the catch at the end leaves
                // the row partly bound instead of crashing.
                JSONObject jObj = comments.getJSONObject(position);
                final int postId = jObj.getInt("post_id");
                String thumbUrl = AppUtils.baseUrl+"/thumb.php?id="+postId;

                Ion.with(h.photoView).load(thumbUrl).withBitmapInfo();

                // ava_tm is optional, and 0 is passed when it is absent.
                long avatar_tm = 0;
                if(jObj.has("ava_tm"))
                    avatar_tm = jObj.getLong("ava_tm");
                final int authorId = jObj.getInt("author_id");
                AppUtils.loadAvatar(h.avatarView,  authorId, false, avatar_tm);
                h.authorView.setText(jObj.getString("author"));
                h.commentView.setText(jObj.getString("comment"));
                h.typeView.setText(jObj.getString("meta_type"));

                // Both operands are Unix seconds. Example: a comment_date 3600 seconds before the
                // calendar's time gives delta 3600 to formatElapsedTime.
                long delta = calendar.getTime().getTime()/1000 - jObj.getLong("comment_date");

                String timeText = AppUtils.formatElapsedTime(context, delta);
                h.timeView.setText(timeText);

                final int reportId = jObj.getInt("report_id");
                final int commentId = jObj.getInt("comment_id");
                h.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenu(h.menuButton, reportId, commentId);
                        // Recorded after the menu is shown; position is the value captured when
                        // the row was bound.
                        selectedPosition = position;
                    }
                });
                h.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("UID", authorId);
                        context.startActivity(intent);
                    }
                });
                h.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openComments(context, postId, commentId);
                    }
                });
                h.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImagesActivity.class);
                        intent.putExtra("TITLE", "Жалобы");
                        // The viewer receives the whole unparsed list plus this row's index, not a
                        // single image.
                        intent.putExtra("JSON",  rawJson);
                        intent.putExtra("POS", position);
                        context.startActivity(intent);

                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Looks up the row's child views once, so binding does not repeat findViewById.
         */
        class ReportHolder extends RecyclerView.ViewHolder
        {
            View row;
            ImageView menuButton;
            ImageView photoView;
            ImageView avatarView;
            TextView authorView;
            TextView timeView;
            TextView commentView;
            TextView typeView;
            ReportHolder(View view)
            {
                super(view);
                row = view;
                menuButton = (ImageView)row.findViewById(R.id.image_menu);
                photoView = (ImageView)row.findViewById(R.id.image_photo);
                avatarView = (ImageView)row.findViewById(R.id.image_avatar);
                authorView = (TextView)row.findViewById(R.id.text_author);
                timeView = (TextView)row.findViewById(R.id.text_time);
                commentView = (TextView)row.findViewById(R.id.text_comment);
                typeView = (TextView)row.findViewById(R.id.text_type);
            }
        }
        @Override
        public int getItemCount()
        {
            return (comments==null)?0:comments.length();
        }

    }
}
