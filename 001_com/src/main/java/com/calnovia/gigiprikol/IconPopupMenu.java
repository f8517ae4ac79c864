/*
 * Shows a centered popup list of menu entries with optional icons and reports the id of the tapped
 * entry to a listener. Callers chain addItem calls, set a listener, then call show, which inflates
 * a new list and PopupWindow each time. The inner adapter reads the outer items list, listener and
 * popupWindow directly. An entry whose item_id is 0 is drawn as a divider, and any other entry is
 * drawn as text and icon that, on tap, closes the popup and then calls the listener.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class IconPopupMenu {
    Context context=null;
    RecyclerView mRecyclerView=null;
    OnClickMenuListener listener=null;
    /**
     * Entries appear in insertion order. show does not clear this list, so showing again repeats
     * the same entries.
     */
    ArrayList<IconPopupMenuItem> items = new ArrayList<>();
    PopupWindow popupWindow=null;
    PopupMenuAdapter adapter = null;

    public IconPopupMenu(Context ctx) {
        this.context = ctx;
    }

    public interface  OnClickMenuListener
    {
        void OnCLick(int item_id);
    }

    /**
     * text and icon hold resource ids, and an icon of 0 hides the image. The no-argument
     * constructor gives item_id 0, which makes a divider.
     */
    static public class IconPopupMenuItem
    {
        int item_id;
        int text;
        int icon;

        public IconPopupMenuItem(int item_id, int text, int icon) {
            this.item_id=item_id;
            this.text=text;
            this.icon=icon;
        }

        public IconPopupMenuItem() {
            item_id=0;
            text=0;
            icon=0;
        }
    }

    /**
     * Returns this so entries can be chained. Nothing stops duplicate entries or ids.
     */
    public IconPopupMenu addItem(IconPopupMenuItem item)
    {
        items.add(item);
        return this;
    }

    public void setListener(OnClickMenuListener lst)
    {
        this.listener = lst;
    }

    /**
     * Builds a new list and popup on each call and replaces popupWindow, so an item tap dismisses
     * only the most recently shown popup.
     */
    public void show(View view)
    {
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent given, the layout's root layout params are not applied, and the popup is
        // sized by the WRAP_CONTENT values below.
        View popupView = mInflater.inflate(R.layout.popup_menu_list, null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView = (RecyclerView) popupView.findViewById(R.id.mList);
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setAdapter(new PopupMenuAdapter());
        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.setAnimationStyle(R.style.PopupMenuAnimation);
        // With Gravity.CENTER and zero offsets the popup is centered in the anchor's window, and
        // the anchor itself only supplies that window.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    class PopupMenuAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;

        PopupMenuAdapter()
        {

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is a menu entry and 0 is a divider, matching the choice made in
            // onCreateViewHolder.
            if(items.get(position).item_id != 0 )
                return 1;
            else
                return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Divider holders need no binding, so only entry rows are filled in.
            if(holder instanceof ItemViewHolder)
            {
                final IconPopupMenuItem item = items.get(position);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.titleView.setText(item.text);
                if(item.icon == 0)
                    itemHolder.iconView.setVisibility(View.GONE);
                else
                    itemHolder.iconView.setImageResource(item.icon);

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the listener runs, so listener code sees
                        // it already closed.
                        popupWindow.dismiss();
                        if(listener != null)
                            listener.OnCLick(item.item_id);
                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == 1)
            {
                return new ItemViewHolder(inflater.inflate(R.layout.icon_menu_item, parent, false));
            }
            else
            {
                return new DividerViewHolder(inflater.inflate(R.layout.icon_menu_divider, parent, false));
            }
        }


        class DividerViewHolder extends RecyclerView.ViewHolder
        {
            DividerViewHolder(View root)
            {
                super(root);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            ImageView iconView;
            TextView titleView;

            ItemViewHolder(View root)
            {
                super(root);
                iconView = (ImageView) root.findViewById(R.id.itemIMG);
                titleView = (TextView) root.findViewById(R.id.itemText);
            }
        }
    }
}
