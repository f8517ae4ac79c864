/*
 * Builds a modal popup that lists actions and is centred in the window of a given view. Callers
 * chain addItem calls, may set a listener, and then call show. show inflates the layout and
 * attaches a vertical RecyclerView whose adapter reads the shared items list. Items with a nonzero
 * actionId become clickable rows. Items with actionId 0 use the empty layout and are never bound.
 * Clicking a row closes the popup and then passes that row's actionId to the listener.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ActionPopup {

    /**
     * Stays null unless setOnItemClickListener is called; a row click then only dismisses the
     * popup.
     */
    ItemClickListener listener = null;
    Context context;

    /**
     * The list is raw, and the adapter casts every element back to ActionItem, so only ActionItem
     * instances may be added.
     */
    ArrayList items = new ArrayList<ActionItem>();

    PopupWindow popupWindow;
    RecyclerView recyclerView;

    public interface ItemClickListener {
        void onItemClick(int id);
    }

    /**
     * title and iconRes are resource ids passed to setText and setImageResource; actionId 0 makes
     * the adapter use the empty layout for the entry.
     */
    public static class ActionItem
    {
        int actionId = 0;
        int title = 0;
        int iconRes = 0;

        public ActionItem()
        {}

        public ActionItem(int action_id, int title, int icon_id)
        {
            this.actionId = action_id;
            this.title = title;
            this.iconRes = icon_id;
        }
    }


    public ActionPopup(Context context)
    {
        this.context = context;
    }

    /**
     * Returns this so calls can chain, e.g. new ActionPopup(ctx).addItem(a).addItem(b); items
     * should be added before show, because the adapter reads the list when it is laid out.
     */
    public ActionPopup addItem(ActionItem item)
    {
        items.add(item);
        return this;
    }

    public void setOnItemClickListener(ItemClickListener action_listener)
    {
        listener = action_listener;
    }

    /**
     * Each call builds a new view tree, RecyclerView and PopupWindow and replaces the references
     * held in recyclerView and popupWindow, which the click handler later uses to dismiss.
     */
    public void show(View button)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.view_action_popup,null);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView =  customView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(new ActionAdapter());

        // The last argument makes the popup focusable, so it takes key input while it is shown.
        popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        // The button supplies only the window to attach to; Gravity.CENTER with offsets 0,0 places
        // the popup in the middle of that window, not next to the button.
        popupWindow.showAtLocation(button, Gravity.CENTER,0,0);
    }

    class ActionAdapter  extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        ActionAdapter()
        {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Returns 1 for action items and 0 otherwise; onCreateViewHolder inflates the row or the
         * empty layout from this value.
         */
        @Override
        public int getItemViewType(int position) {
            ActionItem item =  (ActionItem) items.get(position);

            if(item.actionId != 0) return 1;

            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Empty holders have no label or icon, so there is nothing to bind.
            if(!(holder instanceof ActionViewHolder)) return;

            ActionItem item =  (ActionItem) items.get(position);

            ActionViewHolder actionHolder = (ActionViewHolder) holder;
            actionHolder.label.setText(item.title);
            // An iconRes of 0 hides the icon view instead of loading an image.
            if(item.iconRes==0)
                actionHolder.icon.setVisibility(View.GONE);
            else
                actionHolder.icon.setImageResource(item.iconRes);

            actionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is dismissed before the listener runs, so the callback sees it
                    // already closed.
                    popupWindow.dismiss();
                    if(listener!=null) listener.onItemClick(item.actionId);
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if(viewType==1) {
                view = inflater.inflate(R.layout.view_action_item, parent, false);
                return new ActionViewHolder(view);
            }

            view = inflater.inflate(R.layout.view_action_empty, parent, false);

            return new EmptyViewHolder(view);
        }


        class EmptyViewHolder extends RecyclerView.ViewHolder {
            EmptyViewHolder(View view) {
                super(view);
            }
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            TextView label;

            ActionViewHolder(View view)
            {
                super(view);
                icon = view.findViewById(R.id.thumbnail);
                label = view.findViewById(R.id.action_title);
            }
        }
    }
}
