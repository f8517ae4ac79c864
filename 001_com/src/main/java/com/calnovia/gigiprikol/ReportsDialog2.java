/*
 * Shows a full-screen dialog listing reports that are fetched from the server as a JSON array. The
 * constructor builds the view, shows the dialog and immediately starts loadContent. loadContent
 * cancels any unfinished earlier fetch, replaces reports with the parsed response and refreshes
 * the adapter. Each row shows an avatar, a post thumbnail, the author, meta text and elapsed time.
 * A row's delete button posts a deletion and then reloads the list. Tapping a thumbnail opens
 * ImagesActivity with the whole array and the row position. The loading flag blocks further
 * deletes while a fetch is in progress.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Calendar;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.graphics.Insets;

public class ReportsDialog2 {

    Context context;

    /**
     * Starts empty so the list shows nothing before the first load; it is set to null while a
     * response is parsed, and the adapter treats null as zero rows.
     */
    JSONArray reports = new JSONArray();

    ReportAdapter adapter;
    RecyclerView recyclerView;

    String content;
    /**
     * Set to null both by the dismiss listener and by the close button.
     */
    AppCompatDialog dialog = null;

    ProgressBar progressBar;
    /**
     * Set to true when a load or delete starts and cleared only in the load callback; deleteReport
     * returns early while it is true.
     */
    boolean loading;
    /**
     * Holds the latest list fetch so that a newer loadContent can cancel it if it has not
     * finished.
     */
    com.koushikdutta.async.future.Future pendingRequest = null;

    ReportsDialog2(Context context, String title)
    {
        this.context = context;
        progressBar = progressBar;

        final View dlgView = LayoutInflater.from(context).inflate(R.layout.view_reports, null, false);

        TextView titleView = dlgView.findViewById(R.id.dialog_title);
        titleView.setText(title);
        progressBar = dlgView.findViewById(R.id.main_progress);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, mLayoutManager.getOrientation());

        recyclerView = (RecyclerView) dlgView.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);

        // Uses the full-screen theme without a title bar; the dismiss listener clears the dialog
        // field.
        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(dlgView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                })
                .create();

        // Installs the insets listener once the dialog is shown, padding the root by the system
        // bar insets so content stays clear of the status and navigation bars; CONSUMED stops the
        // insets from reaching child views, and requestApplyInsets triggers the first pass.
        dialog.setOnShowListener(dialogInterface -> {
            ViewCompat.setOnApplyWindowInsetsListener(dlgView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
            ViewCompat.requestApplyInsets(dlgView);
        });


        Button closeButton = dlgView.findViewById(R.id.close_view);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dialog = null;
            }
        });

        // Shown before the first fetch starts, so the progress bar is visible while it runs.
        dialog.show();
        loadContent();
    }

    /**
     * Sends the fixed code, type "2" and the report id as body parameters. The reply is only
     * logged, and loadContent runs whether or not the request failed. loading stays true until
     * that reload completes.
     */
    private void deleteReport(int id)
    {
        if(loading) return;
        Log.i("***DELETE REPORT","ID:"+id);

        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        String url = AppUtils.baseUrl + "/del_report.php";
        Ion.with(context)
                .load(url)
                .setBodyParameter("code","REPORT_API_CODE")
                .setBodyParameter("type","2")
                .setBodyParameter("report_id", ""+id)
                .asString()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.i("***DELETE RESUL", "RES: "+result);
                        loadContent();
                    }
                });
    }

    private void loadContent()
    {
        // Cancelling an unfinished fetch keeps an older response from overwriting a newer one.
        if (pendingRequest != null && !pendingRequest.isDone()) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        progressBar.setVisibility(View.VISIBLE);
        loading = true;

        String url = AppUtils.baseUrl + "/get_report_content.php";
        (pendingRequest = Ion.with(context)
                .load(url)
                .noCache()
                .asString())
                .setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        try {
                            content = result;
                            // If the result is null or is not a JSON array, the constructor
                            // throws, reports stays null and the list shows as empty; content
                            // still keeps the raw text.
                            reports = null;
                            reports = new JSONArray(result);
                            Log.i("***REPORTS", "CONTENT:"+content);

                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        // Runs whether or not parsing succeeded, so the list always matches the
                        // current reports.
                        adapter.notifyDataSetChanged();
                    }
                });


    }




    class ReportAdapter  extends RecyclerView.Adapter {
        /**
         * Calendar.getInstance captures the time once, when the adapter is created, and getTime
         * keeps returning that instant. For example, if the adapter was made at 1000 s and a
         * report has meta_date 940, the row shows 60 s however much later it is bound.
         */
        Calendar calendar;

        private LayoutInflater inflater;


        ReportAdapter()
        {
            this.inflater = LayoutInflater.from(context);

            calendar = Calendar.getInstance();
        }

        @Override
        public int getItemCount() {
            if (reports == null) return 0;

            return reports.length();
        }

        /**
         * Only one layout is inflated, so the cast always holds. A missing JSON key throws, and
         * the exception is caught and printed; any fields after the failing one keep what the
         * recycled view already showed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ReportViewHolder reportHolder = (ReportViewHolder) holder;

            try {
                JSONObject item = reports.getJSONObject(position);

                long ava_tm = 0;
                // ava_tm is optional and defaults to 0 before it is passed to loadAvatar.
                if(item.has("ava_tm"))  ava_tm = item.getLong("ava_tm");

                AppUtils.loadAvatar(reportHolder.avatar, item.getInt("author_id"),false,ava_tm);

                // The thumbnail is requested by the report's post_id, not by report_id.
                String json_url = AppUtils.baseUrl + "/thumb.php?id=" + item.getInt("post_id");
                Ion.with(reportHolder.thumbnail)
                        .load(json_url)
                        .withBitmapInfo();

                reportHolder.authorName.setText(item.getString("author"));
                reportHolder.metaName.setText(item.getString("meta_name"));

                long timestamp = item.getLong("meta_date");
                // Converts milliseconds to seconds, so the difference treats meta_date as a count
                // of seconds.
                long currentTime = calendar.getTime().getTime()/1000;
                String timeAgo = AppUtils.formatElapsedTime(context,currentTime - timestamp);
                reportHolder.timeAgo.setText(timeAgo);

                final int report_id = item.getInt("report_id");
                reportHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteReport(report_id);
                    }
                });


            }catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Set outside the try block, so the thumbnail opens ImagesActivity even if the row's
            // JSON failed to parse; it passes the whole array as text plus this row's position.
            reportHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ImagesActivity.class);
                    intent.putExtra("TITLE",context.getString(R.string.rep_tab));
                    intent.putExtra("JSON",reports.toString());
                    intent.putExtra("POS",position);

                    context.startActivity(intent);
                }
            });


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.view_report_row, parent, false);
            return new ReportViewHolder(view);
        }


        class ReportViewHolder extends RecyclerView.ViewHolder {
            View root;
            View container;
            ImageView thumbnail;
            CircularImageView avatar;
            TextView authorName;
            TextView timeAgo;
            TextView metaName;
            ImageView deleteButton;


            ReportViewHolder(View view) {
                super(view);
                root = view;
                container = root.findViewById(R.id.container);

                thumbnail = view.findViewById(R.id.thumbnail);
                avatar = (CircularImageView) view.findViewById(R.id.user_avatar);
                authorName = view.findViewById(R.id.author_name);
                timeAgo = view.findViewById(R.id.time_ago);
                metaName = view.findViewById(R.id.meta_name);

                deleteButton = view.findViewById(R.id.delete_button);
            }
        }
    }





}
