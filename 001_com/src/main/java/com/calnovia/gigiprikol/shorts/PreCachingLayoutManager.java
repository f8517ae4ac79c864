package com.calnovia.gigiprikol.shorts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PreCachingLayoutManager extends LinearLayoutManager
{
    private Context context;
    private int extraSpace;

    /**
     * The extra space is applied equally before and after the visible area, so one value sets both
     * directions.
     */
    public PreCachingLayoutManager(Context context, int extraSpace) {
        super(context);
        this.context = context;
        this.extraSpace = extraSpace;
    }

    /*
        Lays out extra space before and after the visible area so that upcoming
        items are prepared ahead of scrolling.
        Falls back to 600 pixels when no positive amount was given.
     */
    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // Zero or a negative amount counts as unset; this activity passes 800, so the 600 fallback
        // applies only to other callers.
        if(extraSpace > 0) {
            extraLayoutSpace[0] = extraSpace;
            extraLayoutSpace[1] = extraSpace;
        }
        else {
            extraLayoutSpace[0] = 600;
            extraLayoutSpace[1] = 600;
        }
    }
}
