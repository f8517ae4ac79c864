package com.calnovia.gigiprikol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with pinch zoom, double-tap zoom and panning. Zoom 1 is the image fitted by the
 * requested scale type (FIT_CENTER, or CENTER_INSIDE, which never enlarges); zoom stays between
 * minZoom and maxZoom. While the zoomed image is larger than the view, the parent (a pager) may not
 * take the touch.
 */
public class TouchImageView extends AppCompatImageView
{
    ScaleType fitType;
    final Matrix matrix = new Matrix();
    float minZoom = 1f;
    float maxZoom = 3f;
    float zoom = 1f;
    float transX, transY;
    int lastDrawableWidth, lastDrawableHeight, lastViewWidth, lastViewHeight;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    public TouchImageView(Context context)
    {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Calling super skips the override, so fitType stays null until setScaleType is called.
        // Null fits like FIT_CENTER.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true on down lets the detector go on to report scrolls and double
                // taps.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Zoomed in goes back to minZoom, otherwise to maxZoom, keeping the tapped point
                // in place.
                zoomTo(zoom > minZoom ? minZoom : maxZoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // The distances are previous minus current position, so subtracting them moves the
                // image with the finger.
                transX -= distanceX;
                transY -= distanceY;
                fixMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return performClick();
            }
        });
    }

    public void setMinZoom(float min)
    {
        minZoom = min;
    }

    public void setMaxZoom(float max)
    {
        maxZoom = max;
    }

    /**
     * Sets the zoom (kept between minZoom and maxZoom) around the view's centre.
     */
    public void setZoom(float scale)
    {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public void setScaleType(ScaleType scaleType)
    {
        // The view always draws through its matrix; the requested type only sets how zoom 1 fits.
        fitType = scaleType;
        fixMatrix();
    }

    void zoomTo(float scale, float focusX, float focusY)
    {
        // Clamps the requested zoom to the range minZoom to maxZoom.
        float z = Math.max(minZoom, Math.min(maxZoom, scale));
        // The image point under the focus stays under it.
        transX = focusX - (focusX - transX) * z / zoom;
        transY = focusY - (focusY - transY) * z / zoom;
        zoom = z;
        fixMatrix();
    }

    float baseScale(int dw, int dh)
    {
        // A 1000x500 view and a 2000x500 image give min(0.5, 1) = 0.5.
        float fit = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        // CENTER_INSIDE caps the fit at 1, so a small image keeps its own size at zoom 1.
        if (fitType == ScaleType.CENTER_INSIDE && fit > 1f) return 1f;
        return fit;
    }

    /**
     * Builds the matrix from zoom and translation: an image smaller than the view is centred, a
     * larger one cannot be moved past its edges.
     */
    void fixMatrix()
    {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        float scale = baseScale(dw, dh) * zoom;
        // A new image or view size starts centred.
        if (dw != lastDrawableWidth || dh != lastDrawableHeight || getWidth() != lastViewWidth || getHeight() != lastViewHeight)
        {
            transX = (getWidth() - dw * scale) / 2f;
            transY = (getHeight() - dh * scale) / 2f;
        }
        lastDrawableWidth = dw;
        lastDrawableHeight = dh;
        lastViewWidth = getWidth();
        lastViewHeight = getHeight();
        // Clamping last means a pan or zoom can never leave a gap at an edge.
        transX = clampTranslation(transX, getWidth(), dw * scale);
        transY = clampTranslation(transY, getHeight(), dh * scale);
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    static float clampTranslation(float t, float viewSize, float contentSize)
    {
        // Content that fits is centred whatever t was. Larger content keeps t in the range from
        // viewSize - contentSize to 0, for example -500 to 0 for 1500 on 1000.
        if (contentSize <= viewSize) return (viewSize - contentSize) / 2f;
        return Math.max(viewSize - contentSize, Math.min(0f, t));
    }

    boolean isLargerThanView()
    {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return false;
        float scale = baseScale(d.getIntrinsicWidth(), d.getIntrinsicHeight()) * zoom;
        // The one pixel of slack keeps float rounding at zoom 1 from counting as larger, so the
        // pager can still swipe.
        return d.getIntrinsicWidth() * scale > getWidth() + 1 || d.getIntrinsicHeight() * scale > getHeight() + 1;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        fixMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fixMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A drawable can change its size without being set again (a loader's placeholder that
        // becomes the image).
        Drawable d = getDrawable();
        // Only a change in size triggers a rebuild, which keeps onDraw cheap.
        if (d != null && (d.getIntrinsicWidth() != lastDrawableWidth || d.getIntrinsicHeight() != lastDrawableHeight))
            fixMatrix();
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(scaleDetector.isInProgress() || event.getPointerCount() > 1 || isLargerThanView());
        // Always consuming the event lets the detectors see whole gestures.
        return true;
    }
}
