/*
 * A fragment that loads a user's buffer list in one request and shows it as a two-column grid of
 * thumbnails with status text. loadData clears the list and shows a single full-width loading row.
 * It then fetches user_buffer.php with Ion, and onBufferLoaded parses the reply and restores two
 * columns. A click opens ImagesActivity with the raw response text and the row position; a
 * loadData call made before the view exists is deferred through need_load.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile_buffer_fragment extends Fragment
{
    RecyclerView recyclerView;
    /**
     * A null value means loading: the adapter then shows exactly one loading row.
     */
    JSONArray posts;
    GridLayoutManager mLayoutManager;
    LikedViewAdapter adapter;

    public int UID;

    boolean need_load = false;
    int last_click_pos  = 0;
    /**
     * The unparsed server reply, passed to the viewer as the JSON extra.
     */
    String jsonStr;

    public void loadData()
    {
        if(UID == 0) {return;}

        if(recyclerView==null)
        {
            need_load = true;
            return;
        }

        // One column lets the single loading row fill the width while the request runs.
        posts = null;
        mLayoutManager.setSpanCount(1);
        adapter.notifyDataSetChanged();


        // UID is only checked for nonzero and isn't sent with this request.
        String url = AppUtils.baseUrl+"/user_buffer.php";

        Log.i("***URL","URL:"+url);

        Ion.with(getContext())
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        onBufferLoaded(e,result);
                    }
                });
    }

    /**
     * On a null result or a parse failure posts stays null, so the loading row remains. On success
     * it switches to two columns and scrolls back to the last clicked row.
     */
    void onBufferLoaded(Exception e, String result)
    {
        if(result!=null)
        {
            try
            {
                jsonStr = result;
                posts = new JSONArray(result);

                mLayoutManager.setSpanCount(2);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(last_click_pos);

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        // The inflated RecyclerView is itself the fragment's root view, so keeping it non-null
        // means later calls reuse it.
        if(recyclerView!=null)
            return recyclerView;

        recyclerView = (RecyclerView) inflater.inflate(R.layout.recyleview_fragment, container, false);
        mLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new LikedViewAdapter((getContext()));
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(0xFF353535);

        if(need_load)
        {
            loadData();
        }

        return recyclerView;
    }

    //*****************  RecyclerViewAdapter
    public class LikedViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private LayoutInflater mInflater;

        LikedViewAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Both view types are chosen from posts being null, so all rows switch layout together
            // when data arrives.
            return posts==null ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            if (viewType == 0)
            {
                View view = mInflater.inflate(R.layout.item_moderation, parent, false);
                return new ImageViewHolder(view);
            }
            else
            {
                View view = mInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof ImageViewHolder)
            {
                ImageViewHolder img_holder = ((ImageViewHolder) holder);
                // Hidden first because holders are recycled and only rows with state_name show the
                // label.
                img_holder.txtModeration.setVisibility(View.GONE);
                try
                {
                    JSONObject obj = posts.getJSONObject(position);
                    final int postid = obj.getInt("post_id");

                    // Loads the thumbnail straight into the ImageView from thumb.php by post id.
                    String content_url = AppUtils.baseUrl+"/thumb.php?id="+postid;
                    Ion.with(img_holder.imgView)
                            .load(content_url).withBitmapInfo();


                    // The value is discarded, but a missing state field throws here, which skips
                    // the status label.
                    obj.getInt("state");

                    if(obj.has("state_name"))
                    {
                        String state = obj.getString("state_name");

                        // In debug builds, rows with role 10 add aprv and, when present, aprv_name
                        // on their own lines: for example "name\n3\napprover".
                        if(AppUtils.debug && obj.getInt("role")==10)
                        {
                            state += "\n" + obj.getInt("aprv");
                            if(obj.has("aprv_name"))
                                state += "\n" +obj.getString("aprv_name");

                        }

                        TextView txtState = img_holder.txtModeration;
                        txtState.setVisibility(View.VISIBLE);
                        txtState.setText(state);
                            txtState.setTextColor(getResources().getColor(R.color.colorGreenSelected));
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Set outside the try, so even a row whose binding failed still opens the viewer
                // at its position.
                img_holder.rootV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        last_click_pos = position;
                        Intent intent = new Intent(getContext(), ImagesActivity.class);
                        intent.putExtra("TITLE", getString(R.string.str_title_buffer));
                        intent.putExtra("JSON", jsonStr);
                        intent.putExtra("POS",position);
                        Profile_buffer_fragment.this.startActivity(intent);
                    }
                });
            } else if (holder instanceof LoadingViewHolder)
            {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount()
        {
            return posts==null ? 1 : posts.length();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder
        {
            ImageView imgView;
            View rootV;
            TextView txtModeration;

            ImageViewHolder(View view)
            {
                super(view);
                rootV  = view;
                imgView = view.findViewById(R.id.itemIMG);
                txtModeration = view.findViewById(R.id.txtModeration);
            }
        }


        public class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressBar progressBar;

            LoadingViewHolder(View view)
            {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }

    }
}
