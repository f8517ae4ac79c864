package com.calnovia.gigiprikol.motion;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that can be dragged down to close its screen. A downward drag is taken over only
 * when the touched content cannot scroll up any more; released past a quarter of the height, the
 * activity finishes, otherwise the layout slides back. setLocked(true) turns the gesture off.
 */
public class SwipedRelativeLayout extends RelativeLayout {

    boolean locked = false;
    boolean dragging = false;
    /**
     * Where the gesture began. Once a drag starts, startY becomes the point where it was taken
     * over.
     */
    float startX, startY;
    int touchSlop;

    public SwipedRelativeLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // A drag in progress is put back when the gesture gets locked.
        if (locked && dragging) {
            dragging = false;
            animate().translationY(0).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Locked, children get every event and this layout never moves.
        if (locked) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                // Each new gesture starts undecided.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - startX;
                float dy = ev.getY() - startY;
                // Only a mostly vertical downward move, over content already scrolled to its top.
                if (dy > touchSlop && dy > Math.abs(dx) && !canScrollUp(this, (int) startX, (int) startY)) {
                    dragging = true;
                    // Resetting the origin here starts the translation at 0, not with a jump of
                    // touchSlop pixels.
                    startY = ev.getY();
                }
                break;
        }
        // Returning true once takes the rest of the gesture from the children; they receive
        // ACTION_CANCEL.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked || !dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // getY is relative to the already shifted view, so adding the translation follows
                // the finger. The floor of 0 keeps the layout from moving above its place.
                setTranslationY(Math.max(0, ev.getY() + getTranslationY() - startY));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                Activity activity = findActivity();
                // Only a release, not a cancel, can close. For example, with a height of 2000 px
                // the drag must exceed 500 px. Without a reachable activity it slides back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && getTranslationY() > getHeight() / 4f && activity != null) {
                    activity.finish();
                } else {
                    animate().translationY(0).start();
                }
                break;
        }
        return true;
    }

    /**
     * True when a view under the point (in the coordinates of group) can still scroll up.
     */
    static boolean canScrollUp(ViewGroup group, int x, int y) {
        // Walks children from last to first, so the topmost view under the point is asked first.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom()) continue;
            // -1 asks about scrolling up, toward the content's top.
            if (child.canScrollVertically(-1)) return true;
            if (child instanceof ViewGroup
                    && canScrollUp((ViewGroup) child, x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY()))
                return true;
        }
        return false;
    }

    Activity findActivity() {
        Context context = getContext();
        // Unwraps wrappers such as a themed context until an Activity turns up. Null when the
        // chain holds none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
