/*
 * Shows a full-screen dialog that lists reported posts from get_report_content.php. Each row shows
 * the author, avatar, post name, age and thumbnail, and has a delete button that hides that
 * report. The flow matches ReportCommentDialog: the constructor shows the dialog and loads the
 * list, and hideReport posts to the server and then calls loadReports. fg_loading, set by each
 * request and cleared by the list-load callback, drops a tap that arrives while a request is
 * running. data and jsonStr are written by the load callback and read by ContentAdapter.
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
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportContentDialog  {
    Context context;
    AppCompatDialog dlg = null;
    RecyclerView mRecyclerView;
    ProgressBar pbLoading;
    int post_id;
    String jsonStr;
    ContentAdapter adapter;
    int last_item;
    /**
     * Empty until the first response, so the adapter shows no rows before then.
     */
    JSONArray data = new JSONArray();
    /**
     * True from the start of any request until the list-load callback finishes; hideReport returns
     * early while it is set.
     */
    boolean fg_loading;
    /**
     * Kept so loadReports can cancel a request that is still running before it starts another.
     */
    Future<String> loadTask = null;
    SearchView txt;

    /**
     * Constructing shows the dialog and starts the first fetch; _name is used as the title text.
     */
    ReportContentDialog(Context _context, String _name)
    {
        context = _context;
        pbLoading = pbLoading;

        View view = LayoutInflater.from(context).inflate(R.layout.dlg_report_list, null, false);

        TextView mTitle = (TextView) view.findViewById(R.id.mTitle);
        mTitle.setText(_name);

        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(_context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(_context,
                mLayoutManager.getOrientation());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.mList);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new ContentAdapter();
        mRecyclerView.setAdapter(adapter);

        // The dismiss listener clears dlg on any kind of dismissal, including the back button.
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
        loadReports();
    }

    /**
     * Hides one report by id, sending type "2" with no fg parameter, then reloads without checking
     * e or result.
     */
    private void hideReport(int _report)
    {
        if(fg_loading) return;
        Log.i("***DELETE REPORT", "ID:"+_report);
        fg_loading = true;
        pbLoading.setVisibility(View.VISIBLE);



        // The reload in the callback keeps fg_loading set until the new list arrives.
        Ion.with(context)
                .load(AppUtils.baseUrl + "/del_report.php")
                .setBodyParameter("code", "REPORT_CODE")
                .setBodyParameter("type", "2")
                .setBodyParameter("report_id", ""+_report)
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
     * Cancels an unfinished earlier request before issuing a fresh uncached one.
     */
    private void loadReports() {
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel();
            loadTask = null;
        }

        pbLoading.setVisibility(View.VISIBLE);
        fg_loading = true;


        String url = AppUtils.baseUrl + "/get_report_content.php";
        loadTask = Ion.with(context)
                .load(url)
                .noCache()
                .asString();
        loadTask.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Runs on both success and failure, so the spinner and the flag are always reset.
                pbLoading.setVisibility(View.GONE);
                fg_loading = false;
                try {
                    jsonStr = result;
                    // If parsing throws, data stays null and getItemCount returns 0, so old rows
                    // are not shown again.
                    data = null;
                    data = new JSONArray(jsonStr);
                    // Logs the full response body on each successful parse.
                    Log.i("***REPORTS", "CONTENT:"+jsonStr);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    void showTextSnackbar(String _text)
    {
        Snackbar snackbar = Snackbar.make(txt, _text, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }


    /**
     * Reads rows straight from the shared data array; a reload swaps data and calls
     * notifyDataSetChanged.
     */
    class ContentAdapter extends RecyclerView.Adapter {
        Calendar calendar = Calendar.getInstance();

        private LayoutInflater inflater;

        ContentAdapter(){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            if(data==null) return 0;
            return data.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ContentViewHolder viewHolder = (ContentViewHolder) holder;
            try {
                // A missing key throws here or below, and the catch skips the rest of the field
                // binding for this row.
                JSONObject jLastObj = data.getJSONObject(position);
                long user_tm = 0;
                // The avatar timestamp defaults to 0 when the key is absent.
                if (jLastObj.has("ava_tm")) user_tm = jLastObj.getLong("ava_tm");

                int avatar = jLastObj.getInt("author_id");
                AppUtils.loadAvatar(viewHolder.avatarImage, avatar, false, user_tm);

                int post_id = jLastObj.getInt("post_id");
                String thumb = AppUtils.baseUrl + "/thumb.php?id=" + post_id;
                Ion.with(viewHolder.thumbnailImage).load(thumb).withBitmapInfo();

                viewHolder.titleText.setText(jLastObj.getString("author"));
                viewHolder.contentText.setText(jLastObj.getString("meta_name"));

                // Seconds elapsed since meta_date. For example, now 5000 and meta_date 1400 give
                // since 3600.
                long now = calendar.getTime().getTime() / 1000;
                long since = now - jLastObj.getLong("meta_date");

                viewHolder.dateText.setText(AppUtils.formatElapsedTime(context, since));

                // Captured in a local so the delete listener hides this row's report.
                int rid = jLastObj.getInt("report_id");
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideReport(rid);
                    }
                });

            }
            catch (Exception e){e.printStackTrace();}
            // Set outside the try, so a tap on the thumbnail still works when field binding
            // failed. It sends data.toString(), the current parsed array, rather than the raw
            // jsonStr, together with this row's position.
            viewHolder.thumbnailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Intent intentImage = new Intent(context, ImagesActivity.class);
                intentImage.putExtra("TITLE", context.getString(R.string.str_toady_title));
                intentImage.putExtra("JSON", data.toString());
                intentImage.putExtra("POS", position);
                context.startActivity(intentImage);
            }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.item_report_content, parent, false);
            return new ContentViewHolder(view);
        }

        // вспомогательный класс ContentAdapter
        class ContentViewHolder extends RecyclerView.ViewHolder {
            View itemView, dataContainer;
            ImageView thumbnailImage;
            CircularImageView avatarImage;
            TextView titleText, dateText, contentText;
            ImageView deleteButton;

            /**
             * Each child view is looked up once, when the holder is created.
             */
            ContentViewHolder(View view) {
                super(view);
                itemView = view;
                dataContainer = view.findViewById(R.id.dataComment);
                thumbnailImage = (ImageView) view.findViewById(R.id.itemIMG);
                avatarImage = (CircularImageView) view.findViewById(R.id.img_avatar);
                titleText = (TextView) view.findViewById(R.id.txt_today_tittle);
                dateText = (TextView) view.findViewById(R.id.txt_today_date);
                contentText = (TextView) view.findViewById(R.id.txt_today_content);
                deleteButton = (ImageView) view.findViewById(R.id.itemDel);
            }
        }
    }


}
