/*
 * Searches the server's tags as the user types and lists the matches; tapping a match opens that
 * tag's posts. Each query change or submit goes to searchTags, which cancels any search still in
 * flight. It then either clears the list or starts an Ion request whose answer replaces the shared
 * tags array. TagAdapter always reads rows straight from that array, so each replacement is
 * followed by notifyDataSetChanged. A row's click goes to openTag, which starts ImagesActivity.
 */
package com.calnovia.gigiprikol.add;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.BaseActivity;
import com.calnovia.gigiprikol.ImagesActivity;
import com.calnovia.gigiprikol.R;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search screen opened from the feed's search button and from tag/search app links. The typed
 * text is searched among the tags (tags.php); a tapped tag opens its posts (find.php?tag_id=) in
 * ImagesActivity. Extras: TEXT the starting query, ADS whether the feed shows ads (passed on to
 * ImagesActivity).
 */
public class SearchActivity extends BaseActivity {

    SearchView searchView;
    RecyclerView resultList;
    ProgressBar progressBar;
    TagAdapter adapter;
    /**
     * Never changed in place: a search swaps in a new array, so the adapter only needs notifying
     * after the swap.
     */
    JSONArray tags = new JSONArray();
    /**
     * Ion future of the latest search; the next searchTags call cancels it if it has not finished.
     */
    Future pendingRequest = null;
    boolean hasAds = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        hasAds = getIntent().getBooleanExtra("ADS", false);
        String text = getIntent().getStringExtra("TEXT");

        progressBar = findViewById(R.id.search_progress);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        resultList = findViewById(R.id.search_results);
        resultList.setLayoutManager(layoutManager);
        resultList.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        adapter = new TagAdapter();
        resultList.setAdapter(adapter);

        searchView = findViewById(R.id.search_view);
        // Opens the search field expanded instead of as an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting the text already typed searches again; the earlier request is
                // cancelled if it is still pending.
                searchTags(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchTags(newText);
                return true;
            }
        });

        // A link's last segment arrives URL-encoded; the query is set without submitting, and the
        // change listener above starts the search.
        if (text != null && text.length() > 0)
            searchView.setQuery(Uri.decode(text), false);
    }

    /**
     * The query is trimmed before use: "  cats " becomes "cats" and requests baseUrl +
     * "/tags.php?search=cats". Whitespace-only text takes the empty branch.
     */
    void searchTags(String query) {
        // Only the latest query's answer fills the list.
        if (pendingRequest != null && !pendingRequest.isDone()) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        // Trimming comes after the cancel, so clearing the field also drops a pending answer that
        // would otherwise refill the list.
        query = query.trim();
        if (query.length() == 0) {
            tags = new JSONArray();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Uri.encode escapes the text for the query string, so "a b" is sent as "a%20b".
        String url = AppUtils.baseUrl + "/tags.php?search=" + Uri.encode(query);
        if (AppUtils.debug) Log.i("***SEARCH", "URL:" + url);
        progressBar.setVisibility(View.VISIBLE);
        (pendingRequest = Ion.with(this)
                .load(url)
                .noCache()
                .asString())
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Runs on every completion, so the spinner is hidden whether the answer
                        // parses or not.
                        progressBar.setVisibility(View.GONE);
                        // A failed or malformed answer empties the list.
                        try {
                            tags = new JSONArray(result);
                        } catch (Exception ex) {
                            tags = new JSONArray();
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Opens the posts of a tag, as a tag chip of the feed does.
     */
    void openTag(int tagId, String tagName) {
        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("TITLE", "#" + tagName);
        // Tag 7 named "cats" opens with title "#cats" and URL "find.php?tag_id=7"; POS 0 starts at
        // the first post.
        intent.putExtra("URL", "find.php?tag_id=" + tagId);
        intent.putExtra("POS", 0);
        intent.putExtra("ADS", hasAds);
        startActivity(intent);
    }

    class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

        @Override
        public int getItemCount() {
            return tags.length();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_item, parent, false);
            return new TagViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            try {
                // tag_id and tag_name must be present: getInt or getString throws otherwise, the
                // catch below logs it, and the holder keeps whatever it showed before.
                JSONObject tag = tags.getJSONObject(position);
                int tagId = tag.getInt("tag_id");
                String tagName = tag.getString("tag_name");
                holder.nameText.setText("#" + tagName);
                // cnt is read as a string, so numeric and string values both display.
                holder.countText.setText(tag.optString("cnt", ""));
                // The lambda captures this binding's id and name, and a recycled holder gets a new
                // listener on each bind.
                holder.itemView.setOnClickListener(v -> openTag(tagId, tagName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class TagViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView countText;

            TagViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.txtTagName);
                countText = view.findViewById(R.id.txtTagCount);
            }
        }
    }
}
