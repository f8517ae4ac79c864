/*
 * Shows a full-screen dialog listing user reports, fetched from the server as a JSON array, under
 * a header text supplied by the caller. The constructor builds and shows the dialog, then starts
 * loadReports. The Ion callback replaces the reports array and tells the adapter to redraw, and a
 * progress bar is visible while each request runs. Each row shows the author and reported-user
 * avatars, the author name, the report type and the elapsed time. Its delete icon calls
 * deleteReport, which posts the report id and reloads the list when the post completes. The
 * loading flag and pendingRequest keep requests from piling up.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDialog {
    Context context;
    /**
     * Set to null when the dialog is dismissed, either by the dismiss listener or by the cancel
     * button.
     */
    AppCompatDialog dialog = null;
    RecyclerView recyclerView;
    ReportAdapter adapter;
    /**
     * True while a load or delete request is in flight, and deleteReport ignores clicks while it
     * is set. Only the load callback clears it.
     */
    boolean loading;
    /**
     * Parsed server response. It starts empty and becomes null if the last response failed to
     * parse, which the adapter treats as zero rows.
     */
    JSONArray reports = new JSONArray();
    /**
     * Raw text of the last load response, kept alongside the parsed array.
     */
    String content;

    /**
     * Holds only the latest list request; delete requests are not tracked here.
     */
    com.koushikdutta.async.future.Future pendingRequest = null;

    ProgressBar progressBar;

    ReportDialog(Context ctx, String header) {
        this.context = ctx;
        // _self lets the anonymous listeners reach this instance's fields.
        final ReportDialog _self = this;
        this.progressBar = this.progressBar;

        View dialogView = LayoutInflater.from(context).inflate(R.layout.report_dlg, null, false);
        TextView topicText = (TextView) dialogView.findViewById(R.id.topic_text);
        topicText.setText(header);
        // The progress bar must be found here before loadReports runs, because both request paths
        // show and hide it.
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ctx, layoutManager.getOrientation
                ());
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.notify_list);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);

        // Uses a full-screen theme without a title bar. The insets handling installed on show pads
        // the content clear of the system bars.
        dialog = new AlertDialog.Builder(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(dialogView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        _self.dialog = null;
                    }
                })
                .create();

        // Registered before show, so the listener fires on the first show and installs the insets
        // padding.
        dialog.setOnShowListener(i -> setupInsets(dialogView, i));

        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                _self.dialog = null;
            }
        });

        dialog.show();

        // The first fetch starts only after the dialog and adapter exist, because its callback
        // notifies the adapter.
        loadReports();
    }


    /**
     * Reads directly from the enclosing reports array, so the list refreshes when that array is
     * replaced and notifyDataSetChanged is called.
     */
    class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {
        private LayoutInflater inflater;
        /**
         * Captured once when the adapter is built. calendar.getTime() returns that moment, so
         * elapsed times are measured from adapter creation, not from each bind.
         */
        Calendar calendar = Calendar.getInstance();

        ReportAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // A failed parse leaves reports null, which gives an empty list here instead of a
            // crash.
            if (reports == null)
                return 0;
            return reports.length();
        }

        @Override
        public void onBindViewHolder(final ReportViewHolder holder, final int position) {
            // Any missing key or wrong type throws into the catch. The row then keeps whatever was
            // set before the failure.
            try {
                JSONObject report = reports.getJSONObject(position);

                // ava_tm is optional and defaults to 0, and the same value goes to both avatar
                // loads.
                long ava_tm = 0;
                if (report.has("ava_tm")) {
                    ava_tm = report.getLong("ava_tm");
                }

                final int author_id = report.getInt("author_id");
                AppUtils.loadAvatar(holder.authorAvatar, author_id, false, ava_tm);
                final int reported_id = report.getInt("reported_id");
                AppUtils.loadAvatar(holder.reportedAvatar, reported_id, false, ava_tm);

                holder.authorName.setText(report.getString("author"));
                holder.typeText.setText(report.getString("type"));


                // The server date is in seconds since the epoch. For example, a now of 1,000,600
                // and a date of 1,000,000 give 600 seconds, which is passed to formatElapsedTime.
                long date_now = calendar.getTime().getTime() / 1000l;
                long date = report.getLong("date");
                date = date_now - date;

                holder.timeText.setText(AppUtils.formatElapsedTime(context, date));

                final int report_id = report.getInt("report_id");
                // The delete icon removes this report, the author avatar opens the author's
                // profile, and a tap elsewhere on the row opens the reported user's profile.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteReport( report_id);
                    }
                });

                holder.authorAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openProfile(context, author_id);
                    }
                });

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openProfile(context, reported_id);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.report_item, parent, false);
            ReportViewHolder holder = new ReportViewHolder(view);
            return holder;
        }

        /**
         * Holds the row views; authorAvatar is looked up through the answer_avatar id.
         */
        class ReportViewHolder extends RecyclerView.ViewHolder {
            View root;
            View separator;
            ImageView reportedAvatar;
            CircularImageView authorAvatar;
            TextView authorName;
            TextView typeText;
            TextView timeText;
            ImageView deleteButton;

            ReportViewHolder(View root) {
                super(root);
                this.root = root;
                separator = root.findViewById(R.id.separator);
                reportedAvatar = (ImageView) root.findViewById(R.id.reported_avatar);
                authorAvatar = root.findViewById(R.id.answer_avatar);
                authorName = root.findViewById(R.id.report_user);
                timeText = root.findViewById(R.id.report_time);
                typeText = root.findViewById(R.id.report_text);
                deleteButton = (ImageView) root.findViewById(R.id.delete_icon);
            }
        }
    }


    /**
     * Pads the view by the insets reported for the chosen types, and returns WindowInsetsCompat.CONSUMED instead of the
     * incoming insets.
     */
    private static WindowInsetsCompat applyPadding(View view, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets innerPadding = insets.getInsets(
                WindowInsetsCompat.Type.systemBars());
        view.setPadding(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
        return WindowInsetsCompat.CONSUMED;
    }


    /**
     * Installs the padding listener on the dialog's root view, then requests a fresh insets pass
     * so the padding applies right away rather than waiting for the next system change.
     */
    private static void setupInsets(View dialog, DialogInterface dialogInterface) {
        ViewCompat.setOnApplyWindowInsetsListener(dialog, (view, windowInsets) -> {
            return applyPadding(view, windowInsets);
        });
        ViewCompat.requestApplyInsets(dialog);
    }

    /**
     * Posts the report id to del_report.php with a fixed code and type 3. It returns at once if a
     * load or delete is already running.
     */
    private void deleteReport(final int  report_id) {
        if(loading)
            return;

        Log.i("***DELETE REPORT", "ID:"+report_id);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        // Reloads the list whether or not the post succeeded. The reload's callback is what hides
        // the progress bar and clears loading.
        com.koushikdutta.async.future.FutureCallback<String> fb = new com.koushikdutta.async.future.FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL", "RES: " + result);
                loadReports();
            }
        };

        com.koushikdutta.ion.Ion.with(context)
                .load(AppUtils.baseUrl + "/del_report.php")
                .setBodyParameter("code", "DELETE_REPORT_CODE")
                .setBodyParameter("type", "3")
                .setBodyParameter("report_id", ""+report_id)
                .asString()
                .setCallback(fb);

    }

    /**
     * Fetches the full report list. An earlier fetch that is still running is cancelled first, so
     * only the newest fetch is tracked.
     */
    private void loadReports() {
        if(pendingRequest !=null && !pendingRequest.isDone())
        {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        progressBar.setVisibility(View.VISIBLE);
        final ReportDialog _self = this;

        loading = true;
        String url = AppUtils.baseUrl + "/get_report_users.php";
        com.koushikdutta.async.future.FutureCallback<String> fb = new com.koushikdutta.async.future.FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Runs on any outcome, so the progress bar hides and loading clears even when the
                // request failed.
                progressBar.setVisibility(View.GONE);
                _self.loading =false;
                try {
                    _self.content = result;
                    // reports is nulled before parsing, so a failed or non-array response leaves
                    // an empty list rather than the previous rows.
                    _self.reports = null;
                    _self.reports = new JSONArray(result);
                    Log.i("***REPORTS", "CONTENT:" + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The redraw happens whether or not parsing succeeded.
                adapter.notifyDataSetChanged();
            }
        };

        // noCache forces a fresh fetch, so a reload after a delete does not reuse an earlier
        // cached response.
        pendingRequest = com.koushikdutta.ion.Ion.with(context)
                .load(url)
                .noCache()
                .asString();
        pendingRequest.setCallback(fb);

    }
}
