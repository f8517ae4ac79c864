/*
 * Searches stickers on the app server and shows them in a grid, paging in more results as the user
 * scrolls. Each change to the query text restarts the search at offset 0. Scrolling near the end
 * asks for the next page, using the number of stickers already held as the offset. An empty page
 * stops further paging. Pages are JSON arrays of objects with "src" and "id" fields; they are
 * appended to the shared data array that the adapter reads. Tapping a sticker passes its id to the
 * listener and closes the dialog. The column count follows the screen width, recomputed in onStart
 * and whenever the configuration changes.
 */
package com.calnovia.gigiprikol.add;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickersDialog extends BottomSheetDialogFragment {
    Context context;

    View mView;
    BottomSheetBehavior bottomSheetBehavior;
    ProgressBar pbLoading;
    SearchView txt;
    RecyclerView mRecyclerView;
    GridLayoutManager mLayoutManager;
    StickerAdapter adapter;

    /**
     * Read by the adapter on every bind and count, appended to by onStickersLoaded, and replaced
     * by a fresh array on refresh.
     */
    JSONArray data = new JSONArray();
    /**
     * Holds the newest request; callbacks from any earlier request compare unequal to it and are
     * dropped.
     */
    Future<String> loadTask = null;
    /**
     * The query sent with every page. It starts empty, so the first load searches with empty text.
     */
    String last_text="";

    public interface OnUseStickerListener
    {
        void OnUse(String id);
    }
    OnUseStickerListener listener=null;

    boolean hide_keyboard=true;
    boolean isLoading=false;
    boolean hasMore=true;
    /**
     * The next page is requested once the last visible item is within this many positions of the
     * end.
     */
    int visibleThreshold = AppUtils.pageSize;
    int lastVisibleItem, totalItemCount;

    public StickersDialog(Context ctx) {
        context = ctx;
    }

    /**
     * fgRefresh true restarts from offset 0 with an empty list; false appends the page after the
     * stickers already held.
     */
    public void loadData(boolean fgRefresh)
    {
        // A refresh typed while a page is still loading cancels that request; a page request
        // made while loading is dropped.
        if(isLoading)
        {
            if(!fgRefresh) return;
            if(loadTask!=null) loadTask.cancel();
        }
        setLoading(true);
        if(fgRefresh)
        {
            hasMore=true;
            // Replacing the field is enough, because the adapter reads data afresh on each call.
            data = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        // Example: with 40 stickers already held, this request asks for offset=40.
        int offset = data.length();
        // Uri.encode escapes the typed text so spaces or "&" cannot break the query string.
        String url = AppUtils.baseUrl + "/stickers/find.php?"+"text="+Uri.encode(last_text)+"&offset="+offset;
        if(AppUtils.debug) Log.i("***FIND STICKERS", "URL:" + url);

        loadTask = Ion.with(context).load(url).noCache()
                .asString();
        // A final local copy lets the callback check whether its own request is still the current
        // one.
        final Future<String> task = loadTask;
        task.setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Typing "ca" then "cat" cancels and replaces the "ca" request, so a late
                        // "ca" result never mixes into the "cat" list. isLoading stays true until
                        // the newest request completes.
                        if(task==loadTask && !task.isCancelled()) onStickersLoaded(e,result);
                    }
                });
    }

    /**
     * A null result, as on a network error, appends nothing and leaves hasMore unchanged. A parse
     * error is only logged, keeping whatever objects were put before it.
     */
    public void onStickersLoaded(Exception e,String result)
    {
        if(result!=null)
        {
            try {
                JSONArray new_data = new JSONArray(result);
                if (new_data.length() > 0) {
                    for (int i = 0; i < new_data.length(); i++)
                        data.put(new_data.getJSONObject(i));

                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // An empty page marks the end, so the scroll listener stops asking for more
                    // until the next refresh.
                    hasMore=false;
                }
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }

        }

        // Runs on every outcome, so a failed page can be requested again by further scrolling.
        setLoading(false);

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.dlg_stickers,container,false);
        ImageView btnClose = (ImageView) mView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        pbLoading = (ProgressBar) mView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        txt = (SearchView) mView.findViewById(R.id.searchView);
        txt.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new search; submitting adds nothing beyond that.
                last_text = newText;
                loadData(true);
                return false;
            }
        });

        // Three columns only until onStart calls setLayout, which sets the count from the screen
        // width.
        mLayoutManager = new GridLayoutManager(context,3);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.mList);
        mRecyclerView.setLayoutManager(mLayoutManager);

        adapter = new StickerAdapter();
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // Example: with 30 stickers held and a threshold of 20, reaching position 10
                // triggers the next page (30 <= 10 + 20).
                if (!isLoading  && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    if(hasMore) loadData(false);
                }
            }
        });

        // First fetch with the empty query, run before the sheet is shown.
        loadData(true);

        return mView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Configuration config = context.getResources().getConfiguration();
        setLayout(config);
    }

    void setLayout(Configuration config)
    {
        try
        {
            if(AppUtils.debug) Log.i("***STICKERS","SET LAYOUT");
            // Integer division gives one column per 120dp of width; a 360dp-wide screen gets 3.
            int num_col = config.screenWidthDp/120;
            mLayoutManager.setSpanCount(num_col);
            // Only non-portrait screens are forced fully open; in portrait the sheet keeps its
            // default state.
            if(config.orientation!=Configuration.ORIENTATION_PORTRAIT)
            {
                bottomSheetBehavior = BottomSheetBehavior.from((View) mView.getParent());
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);
        // Recomputes the columns so the grid follows the new width after rotation or resizing.
        setLayout(newConfig);
    }
    class StickerAdapter extends  RecyclerView.Adapter{
        private LayoutInflater inflater;



        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView stickerImage;
            View itemView;


            StickerViewHolder(View v) {
                super(v);
                itemView=v;
                stickerImage = (ImageView) v.findViewById(R.id.itemIMG);


            }
        }

        StickerAdapter() {
            inflater = LayoutInflater.from(context);

        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.item_sticker, viewGroup, false);
            return new StickerViewHolder(view);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
        {
            super.onViewRecycled(holder);
            StickerViewHolder myHolder = (StickerViewHolder) holder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i)
        {
            StickerViewHolder myHolder = (StickerViewHolder)holder;
            try {
                // Position i maps directly to data index i because getItemCount returns
                // data.length().
                JSONObject jst = data.getJSONObject(i);

                AppUtils.loadImage(myHolder.stickerImage,jst.getString("src"));

                // The id is captured per bind, so a recycled holder always reports the sticker it
                // currently shows.
                final String stickerId = jst.getString("id");
                myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, a tap does nothing and the sheet stays open.
                        if(listener!=null)
                        {
                            listener.OnUse(stickerId);
                            dismiss();
                        }
                    }
                });
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            if(data==null) return 0;
            return data.length();
        }


    }

    /**
     * Must be set for sticker taps to do anything; it can be set before or after the dialog is
     * shown.
     */
    public void setListener(OnUseStickerListener l)
    {
        listener = l;

    }

    void setLoading(boolean val)
    {
        isLoading = val;
        // INVISIBLE hides the bar but keeps its layout space, unlike the GONE set in onCreateView.
        pbLoading.setVisibility(val?View.VISIBLE:View.INVISIBLE);

    }

}
