/*
 * Shows a grid of post thumbnails fetched from the server's user_buffer.php as a JSON array, and
 * opens ImagesActivity at the tapped tile. loadBuffer does nothing while mode is 0. If it is
 * called before the view exists, it sets pendingLoad so that onCreateView runs it once the
 * RecyclerView is built. While a request is in flight, items is null, so the adapter shows a
 * single progress row in a one-column grid. The Ion callback then fills items, switches to two
 * columns and scrolls back to the last tapped position; the adapter reads the fragment's items,
 * json and scrollPosition fields directly.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApproveFragment extends Fragment {

    RecyclerView    recyclerView;
    ApproveAdapter adapter;
    GridLayoutManager layoutManager;

    /**
     * Must be non-zero before loadBuffer will fetch anything.
     */
    public int  mode;

    /**
     * Raw response text, kept so a tap can hand the whole list to ImagesActivity without
     * serialising items again.
     */
    String json;
    /**
     * Parsed rows read by the adapter; null means loading and makes the adapter render one
     * progress row instead of tiles.
     */
    JSONArray items;

    /**
     * Set when loadBuffer runs before onCreateView has built the list; onCreateView then starts
     * the deferred load.
     */
    boolean pendingLoad = false;

    /**
     * Position of the last tapped tile, restored after each reload so the grid returns to the same
     * place.
     */
    int scrollPosition = 0;

    public void loadBuffer() {
        if (mode == 0) return;
        if (recyclerView == null) {
            pendingLoad = true;
            return;
        }
        // Clearing the list first switches the adapter to its single loading row, shown in one
        // column so the spinner spans the full width.
        items = null;
        layoutManager.setSpanCount(1);
        adapter.notifyDataSetChanged();

        String url = AppUtils.baseUrl + "/user_buffer.php";

        Log.i("***URL","URL:"+url);

        Ion.with(getContext())
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A failed request leaves result null, so the loading row stays on screen;
                        // a body that is not a JSON array throws in the parser and is only logged,
                        // which also leaves items null.
                        if (result != null){
                            try{
                                json = result;
                                items = new JSONArray(json);
                                // Two columns once tiles exist; the scroll comes after the notify
                                // so the restored position refers to the new rows.
                                layoutManager.setSpanCount(2);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(scrollPosition);
                            }
                            catch (Exception ee){ee.printStackTrace();}

                        }

                    }
                });

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once; later calls return the same RecyclerView, keeping its
        // adapter and any loaded items.
        if (recyclerView != null) return recyclerView;

        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_user_buffer, container, false);

        layoutManager = new GridLayoutManager(getContext(), 1);



        recyclerView.setLayoutManager(layoutManager);
        adapter = new ApproveAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(0xff353535);

        // Runs a load deferred by a loadBuffer call that came before the view existed.
        if (pendingLoad) loadBuffer();

        return recyclerView;
    }

    public class ApproveAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        ApproveAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount(){
            // One row while items is null so the progress view shows; an empty array yields no
            // rows at all.
            if (items == null) return 1;
            return items.length();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the progress row and type 0 a tile; the type depends only on whether items
            // is null, so the two never mix in one list.
            return (items == null) ? 1 : 0;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.tile_layout_approve, parent, false);
                return new ApproveViewHolder(view);
            }
            else {
                View view = inflater.inflate(R.layout.progress_layout, parent, false);
                return new ApproveLoadingHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof ApproveViewHolder) {
                ApproveViewHolder approveHolder = (ApproveViewHolder) holder;

                try {
                    // A missing post_id or state key throws and the catch skips the label, but the
                    // click listener below is still attached.
                    JSONObject item = items.getJSONObject(position);
                    int post_id = item.getInt("post_id");
                    String url = AppUtils.baseUrl + "/thumb.php?id=" + post_id;
                    Ion.with(approveHolder.thumbnail).load(url);

                    int state = item.getInt("state");
                    // The label is filled only when state_name exists; in debug builds, for role
                    // 10, the aprv number and aprv_name are appended on extra lines, e.g.
                    // state_name X with aprv 3 gives X, newline, 3.
                    if (item.has("state_name")) {
                        String title = item.getString("state_name");
                        if (AppUtils.debug && (item.getInt("role") == 10)){
                            title +="\n"+item.getInt("aprv");
                            if (item.has("aprv_name")) title +="\n"+item.getString("aprv_name");
                        }

                        approveHolder.label.setVisibility(View.VISIBLE);
                        approveHolder.label.setText(title);
                        approveHolder.label.setTextColor(getResources().getColor(R.color.TEXT_COLOR));

                    }


                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                approveHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remembered so the next loadBuffer scrolls back to this tile; the raw
                        // JSON of the whole list and the index go to ImagesActivity.
                        scrollPosition = position;
                        Intent intent = new Intent(getContext(), ImagesActivity.class);
                        intent.putExtra("TITLE", getString(R.string.approve_posts));
                        intent.putExtra("JSON", json);
                        intent.putExtra("POS", position);
                        startActivity(intent);
                    }
                });


            }
            else if (holder instanceof ApproveLoadingHolder) {
                ApproveLoadingHolder loadingHolder = (ApproveLoadingHolder) holder;
                // Indeterminate because the request reports no progress figure.
                loadingHolder.progressBar.setIndeterminate(true);
            }

        }

        public class ApproveLoadingHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            ApproveLoadingHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            }
        }

        public class ApproveViewHolder extends RecyclerView.ViewHolder {
            ImageView   thumbnail;
            View        itemView;
            TextView    label;


            ApproveViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                thumbnail = (ImageView) itemView.findViewById(R.id.post_thumbnail);
                label = (TextView) itemView.findViewById(R.id.state_label);
            }
        }
    }

}
