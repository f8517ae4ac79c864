package com.calnovia.gigiprikol.motion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with faded horizontal edges. After each layout pass it also asks the view set with
 * setDispatchLayout, if any, to lay itself out again, so that view follows the list's size.
 */
public class HorizontalFadedRecycleView extends RecyclerView {

    View dispatchLayoutView = null;

    public HorizontalFadedRecycleView(Context context) {
        super(context);
        // Set in both constructors, so inflated and code-built lists fade alike.
        setHorizontalFadingEdgeEnabled(true);
    }

    public HorizontalFadedRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalFadingEdgeEnabled(true);
    }

    /**
     * A null view turns the forwarding off.
     */
    public void setDispatchLayout(View view) {
        dispatchLayoutView = view;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only when the list's bounds changed, so re-layouts of unchanged bounds do not lay out
        // the other view again.
        if (changed && dispatchLayoutView != null)
            dispatchLayoutView.requestLayout();
    }
}
