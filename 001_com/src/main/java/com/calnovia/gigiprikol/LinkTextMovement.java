/*
 * Turns touches on a TextView's URLSpan links into listener calls. On ACTION_DOWN it records which
 * span is under the finger and the time. On ACTION_UP it fires only if that same span is still
 * under the finger, and it picks onLinkClicked or onLinkInfoClicked by how long the press lasted
 * against the system long-press timeout. pressedSpan and downTime carry state between events, and
 * a cancel clears it.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Movement method for a TextView with links: a tap on a link calls onLinkClicked with its URL,
 * a long press on it calls onLinkInfoClicked with the URL and the link's text.
 */
public class LinkTextMovement extends LinkMovementMethod
{
    public interface LinkClickListener
    {
        void onLinkClicked(String url);
        void onLinkInfoClicked(String url, LinkInfo info);
    }

    public static class LinkInfo
    {
        public final String url;
        public final String text;

        LinkInfo(String url, String text)
        {
            this.url = url;
            this.text = text;
        }
    }

    final LinkClickListener listener;
    final long longPressTimeout;
    URLSpan pressedSpan = null;
    long downTime = 0;

    public LinkTextMovement(LinkClickListener listener, Context context)
    {
        this.listener = listener;
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            pressedSpan = findSpan(widget, buffer, event);
            downTime = event.getEventTime();
            // Returning true on a link keeps the base class from handling this down; a down off
            // any link falls through to it.
            if (pressedSpan != null) return true;
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            URLSpan span = findSpan(widget, buffer, event);
            if (span != null && span == pressedSpan)
            {
                pressedSpan = null;
                if (listener != null)
                {
                    // The press length comes from the two events' timestamps: with a 500 ms
                    // timeout, a down at 1000 ms and an up at 1600 ms gives the info call.
                    if (event.getEventTime() - downTime >= longPressTimeout)
                    {
                        String text = buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString();
                        listener.onLinkInfoClicked(span.getURL(), new LinkInfo(span.getURL(), text));
                    }
                    else
                        listener.onLinkClicked(span.getURL());
                }
                return true;
            }
            // An up that lands off the pressed link, or on a different link, drops the press
            // without any callback.
            pressedSpan = null;
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            pressedSpan = null;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    URLSpan findSpan(TextView widget, Spannable buffer, MotionEvent event)
    {
        Layout layout = widget.getLayout();
        if (layout == null) return null;
        // Converts view coordinates to layout coordinates by removing the padding and adding the
        // scroll offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch beside the line's text counts as no link, because getOffsetForHorizontal would
        // otherwise snap to the nearest character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;
        int off = layout.getOffsetForHorizontal(line, x);
        URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
