/*
 * Adapter that shows a list of strings as green text rows in a RecyclerView, binding each row
 * through bindText.
 */
package app.same;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calnovia.gigiprikol.R;

import java.util.List;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextHolder> {

    /**
     * The caller's list is stored as given, not copied, so later changes to it show up only after
     * the adapter is notified.
     */
    private final List<String> items;

    public TextListAdapter(final List<String> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public TextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Each row is inflated from a fixed layout resource and attached by the RecyclerView, not
        // here.
        return new TextHolder(layoutInflater.inflate(2131558953, parent, false));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull TextHolder holder, int position) {
        bindText(holder, position);
    }
    public void bindText(TextHolder holder, int position) {
        holder.text.setText(items.get(position));
        // The colour is set on every bind, so a recycled row is always green; position must be a
        // valid index into items.
        holder.text.setTextColor(Color.GREEN);
    }
    public static class TextHolder extends RecyclerView.ViewHolder {
        TextView text;

        public TextHolder(@NonNull final View itemView) {
            super(itemView);
            // The row layout must contain a TextView with id tv_title_solo, or text stays null and
            // binding fails.
            text = (TextView) itemView.findViewById(R.id.tv_title_solo);
        }
    }

}
