/*
 * A ViewPager that ignores all touch paging while swipeLocked is true, neither intercepting child
 * touches nor handling its own. The constructor sets swipeLocked to false, so default paging
 * applies.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private Boolean swipeLocked;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeLocked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeLocked ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeLocked ? false : super.onTouchEvent(event);
    }
}
