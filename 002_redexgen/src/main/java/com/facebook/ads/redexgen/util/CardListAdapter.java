/*
 * Generic base for card list adapters. Subclasses create and bind holders, while createViewHolder
 * and bindViewHolder wrap those calls in trace sections and fill in holder bookkeeping: view type,
 * position, optional item id, flags and payloads. Observers registered with the registry are told
 * of changes through notifyDataSetChanged. Stable ids start off, and every position reports view
 * type 0 and id -1.
 */
package com.facebook.ads.redexgen.util;

import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

public abstract class CardListAdapter<VH extends BaseViewHolder> {
    public static byte[] encodedStrings;
    public final ObserverRegistry observers = new ObserverRegistry();
    /**
     * False by default, so bindViewHolder leaves itemId untouched unless this is set.
     */
    public boolean stableIds = false;

    static {
        initStrings();
    }

    // Decodes a string from the encoded byte table.
    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, length + offset);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is lowered by key plus 73 and narrowed back to a byte.
            bytes[i] = (byte) ((bytes[i] - key) - 73);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{-24, -20, -74, -27, 4, -40, -1, 4, -6, -20, -1, -5, 13, -101, -97, 105, -116, -69, -82, -86, -67, -82, -97, -78, -82, -64};
    }

    private final void onBindViewHolderWithPayloads(VH vh, int i, List<Object> list) {
        // The payload list has no effect here; every bind is a full bind.
        onBindViewHolder(vh, i);
    }

    public abstract void onBindViewHolder(VH vh, int i);

    public abstract int getItemCount();

    public abstract VH onCreateViewHolder(ViewGroup viewGroup, int viewType);

    public final void registerAdapterDataObserver(AdapterDataObserver observer) {
        this.observers.registerObserver(observer);
    }

    public final void unregisterAdapterDataObserver(AdapterDataObserver observer) {
        this.observers.unregisterObserver(observer);
    }

    public final void notifyDataSetChanged() {
        this.observers.notifyChanged();
    }

    public final boolean onFailedToRecycleView(VH vh) {
        return false;
    }

    public final boolean hasStableIds() {
        return this.stableIds;
    }

    public final VH createViewHolder(ViewGroup parent, int i) {
        TraceCompat.beginSection(decode(13, 13, 0));
        VH holder = onCreateViewHolder(parent, i);
        // The view type is recorded on the holder after the subclass creates it, so subclasses
        // need not set it themselves.
        holder.itemViewType = i;
        TraceCompat.endSection();
        return holder;
    }

    public final void bindViewHolder(VH vh, int i) {
        vh.position = i;
        if (hasStableIds()) {
            // Only with stable ids is the item id copied; with the default getItemId it would be
            // -1.
            vh.itemId = getItemId(i);
        }
        vh.setFlags(1, 519);
        TraceCompat.beginSection(decode(0, 13, 77));
        onBindViewHolderWithPayloads(vh, i, vh.getPayloads());
        // Payloads are cleared after the bind, so they apply to one bind only.
        vh.clearPayloads();
        ViewGroup.LayoutParams layoutParams = vh.itemView.getLayoutParams();
        // Only FullSpanLayoutParams are flagged; other layout params are left as they are.
        if (layoutParams instanceof FullSpanLayoutParams) {
            ((FullSpanLayoutParams) layoutParams).needsUpdate = true;
        }
        TraceCompat.endSection();
    }

    public final int getItemViewType(int i) {
        return 0;
    }

    public final long getItemId(int i) {
        return -1L;
    }
}
