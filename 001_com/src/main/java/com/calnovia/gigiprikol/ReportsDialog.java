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

import j0.c1_2;
import j0.d2_2;

import java.util.Calendar;

import mf.m_2;

import org.json.JSONArray;
import org.json.JSONObject;

import z.d_2;

public class ReportsDialog {
    Context context;
    String rawJson;
    AppCompatDialog dialog = null;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    ReportsAdapter adapter;
    JSONArray comments = new JSONArray();
    bf.f_2 pendingCall = null;
    boolean busy;
    int selectedPosition;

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

        dialog = new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ReportsDialog.this.dialog = null;
                    }
                })
                .create();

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

        loadComments();

    }
    private void deleteComment(int commentId)
    {
        if(busy) return;

        Log.i("***DELETE COMMENT", "ID:"+commentId);

        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        ((pf.f_2) ((pf.f_2) ((pf.c_2) m_2.u(context)
                .load(AppUtils.baseUrl+"/del_comment.php"))
        .n("code","YOUR_COMMENT_DELETE_CODE"))
        .n("comment_id",""+commentId))
        .i().c(new bf.g_2<String>() {
            @Override
            public void g(Exception e, String result) {
                Log.i("***DELETE RESUL", "RES: "+result);
                loadComments();
            }
        });

    }

    private void deleteReport(int reportId, int scope)
    {
        if(busy) return;

        Log.i("***DELETE REPORT", "ID:"+reportId+ " ALL:"+scope);

        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        ((pf.f_2) ((pf.f_2) ((pf.f_2) ((pf.f_2) ((pf.c_2) m_2.u(context)
                .load(AppUtils.baseUrl+"/del_report.php"))
                .n("code","YOUR_REPORT_DELETE_CODE"))
                .n("type","1"))
                .n("report_id", ""+reportId))
                .n("fg", ""+scope))
                .i().c(new bf.g_2<String>() {
            @Override
            public void g(Exception e, String result) {
                Log.i("***DELETE RESUL", "RES: "+result);
                loadComments();
            }
        });

    }

    // Pads the dialog content by the system bar insets
    private static d2_2 applyInsets(View view, d2_2 insets) {
        d_2 systemSystemBars = insets.f(d2_2.l_2.f());

        view.setPadding(
                systemSystemBars.a,
                systemSystemBars.b,
                systemSystemBars.c,
                systemSystemBars.d
        );

        return d2_2.b;
    }

    private static void setupEdgeToEdge(View view, DialogInterface dialog) {
        c1_2.G0(view, (v, insets) -> applyInsets(v, insets));
        c1_2.n0(view);
    }
    private void loadComments()
    {
        if(pendingCall!=null && !pendingCall.isDone())
        {
            pendingCall.cancel();
            pendingCall = null;
        }
        progressBar.setVisibility(View.VISIBLE);
        busy = true;

        String url = AppUtils.baseUrl+"/get_report_comment.php";

        pendingCall = ((pf.c_2) ((pf.c_2) m_2.u(context)
                .load(url))
                .o())
                .i();
        pendingCall.c(new bf.g_2<String>() {
            @Override
            public void g(Exception e, String result) {
                progressBar.setVisibility(View.GONE);
                busy = false;

                try{
                    rawJson = result;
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
    class ReportsAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;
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
                JSONObject jObj = comments.getJSONObject(position);
                final int postId = jObj.getInt("post_id");
                String thumbUrl = AppUtils.baseUrl+"/thumb.php?id="+postId;

                m_2.t(h.photoView).load(thumbUrl).d();

                long avatar_tm = 0;
                if(jObj.has("ava_tm"))
                    avatar_tm = jObj.getLong("ava_tm");
                final int authorId = jObj.getInt("author_id");
                AppUtils.loadAvatar(h.avatarView,  authorId, false, avatar_tm);
                h.authorView.setText(jObj.getString("author"));
                h.commentView.setText(jObj.getString("comment"));
                h.typeView.setText(jObj.getString("meta_type"));

                long delta = calendar.getTime().getTime()/1000 - jObj.getLong("comment_date");

                String timeText = AppUtils.formatElapsedTime(context, delta);
                h.timeView.setText(timeText);

                final int reportId = jObj.getInt("report_id");
                final int commentId = jObj.getInt("comment_id");
                h.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenu(h.menuButton, reportId, commentId);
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
