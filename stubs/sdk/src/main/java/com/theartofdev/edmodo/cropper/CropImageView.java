// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served by any registry): a view
// that shows a bitmap under a crop frame the user can move and resize, and cuts out what is inside it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    private static final int NONE = -1;
    private static final int MOVE = 4;

    private Bitmap bitmap;
    /** The crop frame, in bitmap pixels. */
    private final RectF crop = new RectF();
    /** Bitmap pixels to view pixels (the bitmap fitted into the view and centred). */
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private int dragging = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        dimPaint.setColor(0xaa000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    /** Shows the bitmap; the crop frame is reset to the whole image. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        crop.set(toRectF(getWholeImageRect()));
        updateMatrix();
        invalidate();
    }

    /** The whole image in bitmap pixels (empty when there is none). */
    public Rect getWholeImageRect() {
        return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** The crop frame in bitmap pixels. */
    public Rect getCropRect() {
        Rect rect = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
        return rect.intersect(getWholeImageRect()) ? rect : getWholeImageRect();
    }

    /** Sets the crop frame in bitmap pixels; it is kept inside the image, or covers all of it. */
    public void setCropRect(Rect rect) {
        Rect whole = getWholeImageRect();
        Rect r = rect == null ? whole : new Rect(rect);
        crop.set(toRectF(r.intersect(whole) ? r : whole));
        invalidate();
    }

    /** A new bitmap with the pixels inside the crop frame, or null when no image is shown. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect r = getCropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        // createBitmap hands back the source itself for the whole of an immutable bitmap.
        return cropped == bitmap ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : cropped;
    }

    /** Turns the image by the degrees (clockwise); the crop frame turns with it. */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix rotation = new Matrix();
        rotation.setRotate(degrees);
        RectF bounds = toRectF(getWholeImageRect());
        rotation.mapRect(bounds);
        rotation.postTranslate(-bounds.left, -bounds.top);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
        RectF frame = new RectF(crop);
        rotation.mapRect(frame);
        bitmap = rotated;
        crop.set(frame);
        crop.intersect(toRectF(getWholeImageRect()));
        updateMatrix();
        invalidate();
    }

    /** The obfuscated name the app calls rotateImage by (ImageCropFragment). */
    public void o(int degrees) {
        rotateImage(degrees);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        matrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            RectF view = new RectF(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            matrix.setRectToRect(toRectF(getWholeImageRect()), view, Matrix.ScaleToFit.CENTER);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        RectF image = toRectF(getWholeImageRect());
        matrix.mapRect(image);
        RectF frame = new RectF(crop);
        matrix.mapRect(frame);
        canvas.drawRect(image.left, image.top, image.right, frame.top, dimPaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, dimPaint);
        canvas.drawRect(frame, framePaint);
        float[] corners = corners(frame);
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(corners[2 * i], corners[2 * i + 1], touchRadius / 3, framePaint);
        }
    }

    /** A corner drags that corner, a touch inside the frame moves the frame. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF frame = new RectF(crop);
                matrix.mapRect(frame);
                dragging = frame.contains(x, y) ? MOVE : NONE;
                float[] corners = corners(frame);
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[2 * i], y - corners[2 * i + 1]) <= touchRadius) {
                        dragging = i;
                    }
                }
                if (dragging == NONE) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging != NONE) {
                    float scale = matrix.mapRadius(1f);
                    drag((x - lastX) / scale, (y - lastY) / scale);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            default:
                dragging = NONE;
                return true;
        }
    }

    /** Moves the dragged corner or the whole frame by dx, dy bitmap pixels, inside the image. */
    private void drag(float dx, float dy) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float min = Math.min(2 * touchRadius / matrix.mapRadius(1f), Math.min(width, height));
        if (dragging == MOVE) {
            crop.offset(clamp(dx, -crop.left, width - crop.right), clamp(dy, -crop.top, height - crop.bottom));
            return;
        }
        if (dragging == 0 || dragging == 2) {
            crop.left = clamp(crop.left + dx, 0, crop.right - min);
        } else {
            crop.right = clamp(crop.right + dx, crop.left + min, width);
        }
        if (dragging == 0 || dragging == 1) {
            crop.top = clamp(crop.top + dy, 0, crop.bottom - min);
        } else {
            crop.bottom = clamp(crop.bottom + dy, crop.top + min, height);
        }
    }

    /** Top left, top right, bottom left, bottom right, as x, y pairs. */
    private static float[] corners(RectF r) {
        return new float[] {r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom};
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private static RectF toRectF(Rect r) {
        return new RectF(r);
    }
}
