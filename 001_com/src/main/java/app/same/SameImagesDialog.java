/*
 * Bottom-sheet dialog that fetches a JSON array of posts related to one post id and shows their
 * thumbnails in a two-column grid. onCreateView inflates the layout, wires the back button, label,
 * spinner and adapter, and only then calls loadSame, because the network callback touches all of
 * them. The fetched array replaces the shared items field, which the inner adapter reads directly
 * for its count and for binding. Tapping a cell opens ImagesActivity with the whole array and the
 * tapped position. postId is written to the saved-state bundle and read back when the view is
 * recreated.
 */
package app.same;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.ImagesActivity;
import com.calnovia.gigiprikol.R;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class SameImagesDialog extends BottomSheetDialogFragment {
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;

    SameAdapter adapter;

    TextView emptyText;

    BottomSheetBehavior behavior;
    View root;
    ProgressBar progressBar;

    Context context;
    int postId;

    /**
     * Starts as an empty array, so the grid shows no rows until the first response arrives.
     */
    JSONArray items = new JSONArray();

    /**
     * Sets the post to load; the no-argument constructor below is the one the framework uses on
     * re-creation, and that path gets postId from saved state and context from onAttach.
     */
    public SameImagesDialog(Context _context, int _postId) {
        super();
        context = _context;
        postId = _postId;
    }

    public SameImagesDialog() {
        super();
    }

    @Override
    public void onAttach(@NonNull Context ctx) {
        super.onAttach(ctx);
        // A context passed to the constructor is kept; only a dialog built with the no-argument
        // constructor takes the attaching context.
        if (context == null) context = ctx;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreateView.
        outState.putInt("postId", postId);
    }

    /**
     * Shows the spinner, drops the previous results, then requests this post's related list with
     * caching disabled; the Ion request is bound to this fragment.
     */
    public void loadSame() {

        showProgress(true);

        items = new JSONArray();
        String url = AppUtils.baseUrl+"/dev/same.php?id="+postId;
        if(AppUtils.debug) Log.i("***LOAD SAME","URL:"+url);

        Ion.with(this)
                .load(url)
                .noCache()
                .asString()
                .setCallback(
                    new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The response is parsed only when it is non-null, but the spinner is
                            // hidden in either case.
                            if(result != null) {
                                try {
                                    if(AppUtils.debug) Log.i("***LOAD SAME","RES:"+result);
                                    items = new JSONArray(result);
                                    adapter.notifyDataSetChanged();
                                    // The empty label appears only for a zero-length array such as
                                    // "[]"; any other count hides it.
                                    emptyText.setVisibility(items.length()==0?View.VISIBLE:View.GONE);
                                } catch (Exception ex) {
                                    // A response that is not a JSON array ends up here, and the
                                    // label and grid are left as they were.
                                    ex.printStackTrace();
                                }
                            }
                            showProgress(false);
                        }
                    }
                );
    }

    void showProgress(boolean flag)
    {
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout while hidden.
        progressBar.setVisibility(flag? View.VISIBLE:View.INVISIBLE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext(), 2132017166);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // postId must be restored before loadSame runs below; the current value is the default
        // when the key is absent.
        if (savedInstanceState != null) postId = savedInstanceState.getInt("postId", postId);
        root = inflater.inflate(2131558678, container, false);

        root.findViewById(R.id.imgButtonBack).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        }
                );

        emptyText = root.findViewById(R.id.tv_empty);
        // Label and spinner both start hidden; loadSame then shows the spinner until the response
        // comes back.
        emptyText.setVisibility(View.GONE);

        progressBar = root.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        layoutManager = new GridLayoutManager(context,2);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads the dialog's items field itself, so swapping items and calling
        // notifyDataSetChanged is all a refresh needs.
        adapter = new SameAdapter(context);
        recyclerView.setAdapter(adapter);

        // Called last, because the callback uses adapter, emptyText and progressBar, which are
        // assigned above.
        loadSame();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, once the root view is inside the sheet container whose behavior is
        // wanted.
        behavior = BottomSheetBehavior.from((View)root.getParent());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Makes the sheet's parent and the dialog window transparent, so only the inflated
        // layout's own background shows.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if(dialog != null) {
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                View parent = (View) bottomSheet.getParent();
                if (parent != null) {
                    parent.setBackgroundColor(Color.TRANSPARENT);
                }
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }

    class SameAdapter extends RecyclerView.Adapter<SameAdapter.SameViewHolder> {
        Context context;
        private LayoutInflater inflater;

        SameAdapter(Context context)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Guards against a null items field and reports zero rows.
            return items == null ? 0:items.length();
        }

        @Override
        public void onBindViewHolder(@NonNull SameViewHolder holder, int position) {
            try {
                JSONObject item = items.getJSONObject(position);
                // This local postId is the related item's id and shadows the dialog's; the intent
                // title uses SameImagesDialog.this.postId, while the POSTID extra carries this
                // local value.
                int postId = item.getInt("post_id");
                AppUtils.loadThumbnail(holder.image, postId);
                // state_name is optional. The label is only made visible when the field is
                // present, and hidden again on a recycled row.
                if(item.has("state_name")) {
                    String state_name = item.getString("state_name");
                    holder.stateName.setText(state_name);
                    holder.stateName.setVisibility(View.VISIBLE);
                }
                else holder.stateName.setVisibility(View.GONE);

                // The listener is replaced on every bind, so it always captures this row's item id
                // and position.
                holder.itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getContext(), ImagesActivity.class);
                                intent.putExtra("TITLE", "SAME FOR:" + SameImagesDialog.this.postId);
                                // The receiver gets the full array as text plus POS, the index of
                                // the tapped cell within it.
                                intent.putExtra("JSON", items.toString());
                                intent.putExtra("POSTID", postId);
                                intent.putExtra("POS",position);
                                startActivity(intent);
                            }
                        }
                );

            } catch(Exception e) {
                // An entry missing post_id fails here, before the thumbnail or listener is set, so
                // the row keeps whatever it showed before.
                e.printStackTrace();
            }
        }


        @NonNull
        @Override
        public SameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(2131558718, parent, false);
            SameViewHolder holder = new SameViewHolder(view);

            return holder;
        }

        @Override
        public void onViewRecycled(@NonNull SameViewHolder holder) {
            super.onViewRecycled(holder);
        }

        class SameViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView  stateName;

            View itemView;

            SameViewHolder (View itemView)
            {
                super(itemView);

                this.itemView = itemView;

                image = itemView.findViewById(R.id.img_v);
                stateName = itemView.findViewById(R.id.tv_check);
                // Clips the cell's content to its background outline, so images follow that shape.
                itemView.setClipToOutline(true);
            }
        }

    }

}
