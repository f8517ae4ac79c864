/*
 * Shows a bottom sheet that searches stickers on the server and lists them in a grid, reporting
 * the tapped sticker's id to a ReplyListener. loadStickers fetches one page with Ion, using the
 * search text and the current list length as offset, and appends the JSON results. The search box
 * restarts from the first page on every text change. A scroll listener fetches the next page near
 * the end of the list. The loading and hasMore flags, shared by the scroll listener, loadStickers
 * and setLoading, keep page requests from overlapping and stop them after an empty page.
 */
package dorvaria;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.R;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyDialog extends BottomSheetDialogFragment {
    Context context;
    View rootView;
    GridLayoutManager layoutManager;
    SearchView searchView;
    /**
     * Replaced with a new array on each first-page load; the callback compares identity with this
     * field to drop stale responses.
     */
    JSONArray stickers = new JSONArray();
    RecyclerView recyclerView;
    StickerAdapter adapter;
    com.koushikdutta.async.future.Future loader = null;
    String query = "";
    ReplyListener listener = null;
    boolean autoLoad = true;
    boolean loading = false;
    /**
     * Cleared when a page comes back empty and set again only by a first-page load, so scrolling
     * stops asking after the end is reached.
     */
    boolean hasMore = true;
    /**
     * Number of positions before the end of the list at which the next page is requested.
     */
    int loadThreshold = AppUtils.pageSize;
    int lastVisibleItem, totalItems;
    ProgressBar progressBar;

    public interface ReplyListener {
        public void onStickerSelected(String id);
    }

    public ReplyDialog(Context ctx) {
        super();
        context = ctx;
    }

    public ReplyDialog() {
        super();
    }

    @Override
    public void onAttach(@NonNull Context ctx) {
        super.onAttach(ctx);
        // Keeps a context passed to the constructor and otherwise takes the attached one;
        // StickerAdapter and Ion need it.
        if (context == null) context = ctx;
    }

    /**
     * Page loads made while loading are ignored, not queued; a new first list supersedes the
     * running request.
     */
    public void loadStickers(boolean firstList) {

        if (loading && !firstList) return;
        setLoading(true);

        if (firstList) {
            hasMore = true;
            // adapter must already exist here; onCreateView creates it before its own first
            // loadStickers call.
            stickers = new JSONArray();
            adapter.notifyDataSetChanged();
        }

        // The offset is the number of stickers already held: 0 for a first page, and 40 after two
        // pages of 20.
        int offset = stickers.length();
        final JSONArray target = stickers;
        String path = AppUtils.baseUrl + "/stickers/find.php?" +
                "text=" + Uri.encode(query) +
                "&offset=" + offset;

        if (AppUtils.debug) Log.i("***FIND STICKERS", "URL:" + path);

        Ion.with(context)
                .load(path)
                .noCache()
                .asString()
                .setCallback(new FutureCallback() {
                    public void handleResult(Exception e, String rs) {
                        // A first-page load replaced stickers after this request began, so this
                        // response is ignored. setLoading is also skipped, because the newer
                        // request owns the flag.
                        if (target != stickers) return;
                        if (rs != null) {
                            try {
                                JSONArray jsArray = new JSONArray(rs);
                                if (jsArray.length() > 0) {
                                    for (int i = 0; i < jsArray.length(); i++) {
                                        stickers.put(jsArray.getJSONObject(i));
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // An empty page ends paging. A null response or a parse
                                    // failure leaves hasMore set, so a later scroll retries the
                                    // same offset.
                                    hasMore = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        setLoading(false);
                    }

                    @Override
                    public void onCompleted(Exception e, Object o) {
                        handleResult(e, (String) o);
                    }
                });

    }

    void updateLayout(Configuration cfg) {
        try {
            if (AppUtils.debug) Log.i("***STICKERS", "SET LAYOUT");
            // Each grid column gets 120dp of width: 400dp gives 3 columns and 720dp gives 6. Below
            // 120dp the result is 0, which GridLayoutManager rejects; the catch only logs it and
            // the previous count stays.
            int SPAN_COUNT = cfg.screenWidthDp / 120;

            layoutManager.setSpanCount(SPAN_COUNT);

            // Outside portrait, the sheet is set to STATE_EXPANDED.
            if (cfg.orientation != Configuration.ORIENTATION_PORTRAIT) {
                BottomSheetBehavior.from(
                        (View) rootView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setListener(ReplyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(newConfig);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext(), R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_reply_dialog, container, false);
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        searchView = (SearchView) rootView.findViewById(R.id.search_view);

        // onQueryTextChange stores the text and reloads from the first page; onQueryTextSubmit does nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                loadStickers(true);
                return false;
            }
        });
        // Starts with 3 columns; onStart replaces this with the width-based count from
        // updateLayout.
        layoutManager = new GridLayoutManager(context, 3);

        recyclerView = rootView.findViewById(R.id.stickers_list);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StickerAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // With 30 items loaded, the next page is requested once the last visible position
                // reaches 30 minus loadThreshold, provided no load is running and the last page
                // was not empty.
                if (!loading && (totalItems <= (lastVisibleItem + loadThreshold)) && hasMore) {
                    loadStickers(false);
                }
            }
        });

        // Runs after progressBar and adapter are set, since loadStickers uses both.
        loadStickers(true);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the context's configuration because onConfigurationChanged only covers later
        // changes; rootView must already sit inside the sheet.
        updateLayout(context.getResources().getConfiguration());
        BottomSheetBehavior.from(
                (View) rootView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();

        if (dialog != null) {
            FrameLayout bottomSheet = dialog
                    .findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                View parent = (View) bottomSheet.getParent();
                if (parent != null) {
                    parent.setBackgroundColor(
                            Color.TRANSPARENT);
                }

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }


    void setLoading(boolean isLoading) {
        loading = isLoading;
        // INVISIBLE, unlike the initial GONE, keeps the bar's space in the layout after the first
        // load.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    class StickerAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        public StickerAdapter() {
            super();
            // context is already set here, because the adapter is built in onCreateView after
            // onAttach.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return (stickers == null) ? 0 : stickers.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            StickerViewHolder treeHolder = (StickerViewHolder) holder;
            try {
                // Each item needs "src" and "id" strings; an item lacking either is only logged.
                JSONObject jsSticker = stickers.getJSONObject(i);
                AppUtils.loadImage(treeHolder.image, jsSticker.getString("src"));
                String id = jsSticker.getString("id");
                treeHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sheet closes only when a listener receives the id; without one the
                        // tap does nothing.
                        if (listener != null) {
                            listener.onStickerSelected(id);
                            dismiss();
                        }
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_reply_item, parent, false);
            StickerViewHolder holder = new StickerViewHolder(view);

            return holder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            StickerViewHolder treeHolder = (StickerViewHolder) holder;
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView image;

            StickerViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                image = (ImageView) root.findViewById(R.id.sticker_image);
            }
        }
    }
}
