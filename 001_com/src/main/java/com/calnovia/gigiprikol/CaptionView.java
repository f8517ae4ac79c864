/*
 * A custom view shows a picture scaled to fit, places two caption fields over it, and renders a
 * final image from the picture and caption text. On the first global layout pass it reads the view
 * size. It takes the image size from the bitmap, or derives an area-bounded size when there is
 * none. It then computes the fit scale and sizes itself and the fields to match. Mode 0 draws top
 * and bottom caption bands onto the picture; mode 1 draws the top text alone on a framed card. The
 * layout listener reads the bitmap, the mode and both fields, so setBitmap, setMode and
 * setupEditText belong before that first pass.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

public class CaptionView extends View
{
    /**
     * Set by loadTypeface and used only by buildLayout; when null, rendered text keeps the paint's
     * default face.
     */
    Typeface typeface;
    EditText bottomEditText, topEditText;

    /**
     * Source picture; when null, getImage in mode 0 starts from a blank canvas of the derived
     * image size.
     */
    Bitmap bitmap;
    SeekBar slider;

    /**
     * 0 draws captions over the picture, 1 renders the top text as a card; set through setMode.
     */
    int mode;

    /**
     * Pixel-area bounds applied only to the blank canvas size derived from the view when no bitmap
     * is set.
     */
    int maxArea = 10000000;
    int minArea = 100000;

    private View rootView;

    /**
     * Pixels per dp, used to turn the covered window height into dp for the keyboard test.
     */
    private float density = 1;
    public boolean keyboardOpen = false;

    /**
     * Image-to-view ratio: onDraw scales by it, and buildLayout divides text size by it so
     * rendered text matches what is on screen.
     */
    float scale = 1;

    /**
     * Zero until the first layout pass that reports a width; the listener uses zero as its
     * run-once flag.
     */
    int viewWidth = 0;
    int viewHeight = 0;

    int imageWidth=0;
    int imageHeight=0;

    /**
     * In image pixels: the card margin in mode 1 and part of the width limit in buildLayout.
     */
    int padding = 50;

    int strokeWidth = 5;
    int cornerRadius = 15;
    public CaptionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Aligns the bottom field's lower edge with the scaled image's bottom edge. Image 1000x800,
     * scale 0.5, view width 600 and text height 60 give width 500, left margin 50, top margin
     * 400-60=340. Nothing happens before the field has a text layout.
     */
    private void updateCaptionLayout()
    {
        Log.i("***SET FRAME", "TXT2");
        EditText edit = bottomEditText;
        Layout layout = edit.getLayout();
        if(layout!=null)
        {

            int rW = (int) (((float) imageWidth) * scale);

            ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams((int) (((float) imageWidth) * scale), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((viewWidth - rW) / 2, ((int) (((float) imageHeight) * scale)) - layout.getHeight(), 0, 0);
            edit.setLayoutParams(params);

        }
    }

    /**
     * Builds text layout in image pixels, not view pixels. A field at 40 px with scale 0.5 renders
     * at 80 px. The mode argument is passed by callers and is separate from the field.
     */
    StaticLayout buildLayout(EditText edit, int mode)
    {
        StaticLayout result = null;



        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        String text = edit.getText().toString();

        float shadowRadius = (float) Math.ceil(AppUtils.dpToPx(getContext(),2));

        paint.setColor(0xFFFFFFFF);

        paint.setAntiAlias(true);
        paint.setShadowLayer(2*shadowRadius, shadowRadius, shadowRadius, 0xFF000000);

        paint.setTextSize(edit.getTextSize()/scale);

        if (typeface != null)
        {
            paint.setTypeface(typeface);
        }

        // Card mode sizes the layout to the widest explicit line so the card hugs the text; empty
        // text falls back to the full image width.
        if( text.length()>0 && mode==1 )
        {
            float maxW = 0;
            for(String line : text.split("\n"))
            {
                float w = paint.measureText(line);
                if(w>maxW) maxW =w;
            }
            if(maxW>900) maxW = 900;

            // With imageWidth 800 and padding 50 the limit is 700, so a measured 750 becomes 800.
            if(maxW > imageWidth-2*padding ) maxW = imageWidth;

            // Rounding up keeps the widest line from wrapping.
            result = new StaticLayout(text,  paint, (int) Math.ceil(maxW), Layout.Alignment.ALIGN_CENTER, 1, 0f, false);
        }
        else
            result = new StaticLayout(text,  paint, imageWidth, Layout.Alignment.ALIGN_CENTER, 1, 0f, false);

        return result;
    }

    public void init()
    {
        Log.i("***INIT", "INIT");

        density = AppUtils.dpToPx(getContext(), 1);

        rootView = getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootView.getRootView().getHeight();
                // Screen 2000 px with a visible frame of 1200 px leaves 800 px covered; at density
                // 2.75 that is about 291 dp, so the keyboard counts as open.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                float isKeyboardShown = keypadHeight / density;

                // keyboard counts as open when more than 200 dp of the window is covered
                keyboardOpen = isKeyboardShown > 200;

                // If the view still reports width 0, this block runs again on a later layout pass.
                if(viewWidth==0)
                {
                    viewWidth = getWidth();
                    viewHeight = getHeight();

                    if(bitmap!=null)
                    {
                        imageWidth = bitmap.getWidth();
                        imageHeight = bitmap.getHeight();
                        Log.i("***SET BMP", "W:"+imageWidth+"  h:"+imageHeight);
                    }
                    else
                    {
                        imageWidth = viewWidth;
                        imageHeight = viewHeight;
                        // Both sides are multiplied by sqrt(bound/area) to move the area onto the
                        // bound while keeping aspect. For 4000x3000 (12,000,000), k is about
                        // 0.913, giving about 3651x2738.
                        if(imageWidth*imageHeight>maxArea)
                        {
                            float k = (float) Math.sqrt( ((float)maxArea)/(imageWidth*imageHeight) );
                            imageWidth = (int) (imageWidth * k);
                            imageHeight = (int) (imageHeight * k);
                        }
                        else if(imageWidth*imageHeight<minArea)
                        {
                            float k = (float) Math.sqrt( ((float)minArea)/(imageWidth*imageHeight) );
                            imageWidth = (int) (imageWidth * k);
                            imageHeight = (int) (imageHeight * k);
                        }
                        Log.i("***SET EMPTY", "W:"+imageWidth+"  h:"+imageHeight);
                    }

                    // Fits width first, then height if the image would be too tall. Image
                    // 1000x2000 in a 1080x1800 view: 1.08 gives height 2160, so scale becomes 0.9.
                    scale = ((float) viewWidth)/imageWidth;
                    if(((float)imageHeight)*scale > viewHeight)
                    {
                        scale = ((float) viewHeight)/imageHeight;
                    }


                    // The view takes the scaled image width and is centred by its left margin.
                    int rW = (int) (((float) imageWidth) * scale);
                    ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(rW, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((ViewGroup.MarginLayoutParams) params).setMargins((viewWidth - rW) / 2, 0, 0, 0);

                    setLayoutParams(params);

                    // Card mode stops here: the fields keep their own layout and no text watcher
                    // is attached.
                    if(mode==1) return;

                    params = new RelativeLayout.LayoutParams(rW, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) params).setMargins((viewWidth - rW) / 2, 0, 0, 0);

                    topEditText.setLayoutParams(params);

                    updateCaptionLayout();

                    // Re-runs the placement after every edit, so the bottom caption grows upward
                    // while its lower edge stays on the image's bottom.
                    bottomEditText.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {

                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            updateCaptionLayout();
                        }
                    });
                }
            }
        });
    }


    /**
     * Picks one of two font resources by mode, applies it to both fields and keeps it for
     * rendering. It reads mode and both fields, so setMode and setupEditText come first.
     */
    public void loadTypeface()
    {
        if(mode==0)
            typeface= ResourcesCompat.getFont(getContext(), R.font.montserrat_extrabold);
        else
            typeface= ResourcesCompat.getFont(getContext(), R.font.montserrat_bold);

        if (typeface != null)
        {
            topEditText.setTypeface(typeface);
            bottomEditText.setTypeface(typeface);
        }
    }

    /**
     * A non-null story replaces the top text. Mode 1 hides the bottom field and darkens the top
     * one. The layout listener branches on mode, so this belongs before the first layout pass.
     */
    public void setMode(int newMode, String story)
    {
        mode = newMode;

        if(story!=null) topEditText.setText(story);

        if(mode == 1 )
        {
            bottomEditText.setVisibility(GONE);
            topEditText.setBackgroundColor(0xFF101010);
        }
    }

    /**
     * Closes an open keyboard first, then renders at image resolution rather than view size.
     */
    Bitmap getImage()
    {
        if(keyboardOpen) toggleKeyboard(false);

        Bitmap result = null;
        if(mode==0)
        {
            result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);


            if(bitmap!=null)
                canvas.drawBitmap(bitmap, 0,0, null);

            // Translucent black band, alpha 90 of 255, drawn only behind non-empty text; in mode 0
            // the layout width is imageWidth, so the band spans the image.
            Paint paint = new Paint();
            paint.setColor(0xFF000000);
            paint.setAlpha(90);
            paint.setStyle(Paint.Style.FILL);

            Layout layout = buildLayout(topEditText, 0);
            if (layout != null)
            {
                if(topEditText.getText().length()>0) {
                    canvas.drawRect(0, 0, layout.getWidth(), layout.getHeight(), paint);
                }
                layout.draw(canvas);
            }


            layout = buildLayout(bottomEditText, 0);
            if (layout != null)
            {
                // Shifts the canvas so the bottom layout ends exactly at the image's bottom edge;
                // nothing is drawn afterwards, so no restore is needed.
                canvas.translate(0, imageHeight - layout.getHeight());
                if(bottomEditText.getText().length() > 0) {
                    canvas.drawRect(0, 0, layout.getWidth(), layout.getHeight(), paint);
                }
                layout.draw(canvas);
            }
        }
        else
        {
            // text card on a tiled background with a rounded frame, at least 500x500
            Layout layout = buildLayout(topEditText, 1);
            if(layout!=null)
            {

                int minWidth = 500;
                int minHeight = 500;

                // Text plus padding on each side, grown to at least 500 each way, with the extra
                // split into the margins. A 300x120 layout gives 400x220, then left margin 100
                // with width 500, and top margin 190 with height 500.
                int resultWidth = layout.getWidth()+2*padding ;
                int resultHeight = layout.getHeight()+2*padding;

                int leftMargin = padding;
                int topMargin = padding;

                if(resultWidth<minWidth)
                {
                    leftMargin += (minWidth - resultWidth)/2;
                    resultWidth = minWidth;
                }

                if(resultHeight<minHeight)
                {
                    topMargin += (minHeight - resultHeight)/2;
                    resultHeight = minHeight;
                }

                result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawColor(0xFF050505);


                // The tiled pattern at alpha 90 is laid over the dark fill.
                canvas.drawRect(0, 0, resultWidth, resultHeight, getPaint());


                // Save and restore keep the text offset from shifting the frame drawn next.
                canvas.save();
                canvas.translate(leftMargin,topMargin );
                layout.draw(canvas);
                canvas.restore();

                Paint paint = new Paint();
                paint.setColor(0xFF008B8B);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);

                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setAntiAlias(true);


                // A stroke is centred on its path, so shifting by half and shrinking by a full
                // stroke keeps the frame inside the bitmap. With stroke 5 on 500x500, the path
                // runs from 2.5 to 497.5 and the outer edge lands on 0 and 500.
                canvas.translate(strokeWidth*0.5f,strokeWidth*0.5f);

                canvas.drawRoundRect(0,0,resultWidth-strokeWidth,resultHeight-strokeWidth,cornerRadius,cornerRadius,paint);

            }


        }

        return result;
    }

    /**
     * Fill paint whose shader repeats a drawable resource in both directions at alpha 90; the
     * resource is decoded on every call.
     */
    Paint getPaint()
    {
        Paint result = new Paint();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.blue_squares);
        BitmapShader shader = new BitmapShader(icon, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        result.setStyle(Paint.Style.FILL);
        result.setShader(shader);
        result.setAlpha(90);
        return result;
    }

    /**
     * which 1 binds the top field and 2 the bottom; other values only apply the styling.
     */
    void setupEditText(EditText edit, int which)
    {
        if(which==1) topEditText = edit;
        else if(which == 2)
            bottomEditText = edit;

        edit.setBackgroundColor(0x22FF0000);
        TextPaint paint = edit.getPaint();

        float shadowRadius = AppUtils.dpToPx(getContext(),1);

        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, 0xFF000000);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // 20 sp matches slider progress 10, the slider's start value.
        edit.setTextSize(20);


        edit.setPadding(0, 0, 0, 0);

        edit.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    EditText text = (EditText) v;
                    float sp = text.getTextSize();
                    // Converts the field's pixel size back to sp and subtracts the slider's base
                    // of 10, so 20 sp gives progress 10; setSlider must run before a field gains
                    // focus.
                    sp = Math.round(sp / getResources().getDisplayMetrics().scaledDensity);
                    slider.setProgress((int) (sp - 10));
                }
            }
        });
    }


    /**
     * toggleSoftInput flips the keyboard's current state, so callers check keyboardOpen before
     * closing. Showing also requests focus for this view, and any exception is printed and
     * swallowed.
     */
    public void toggleKeyboard(boolean show)
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show)
            {
                requestFocus();
                Log.i("***INPUT", "OPEN");
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            }
            else
            {
                Log.i("***INPUT", "CLOSE");
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawColor(0xFF000000);
        // Scaling here lets the bitmap be drawn in image pixels at the origin while filling the
        // view width sized during layout.
        canvas.scale(scale,scale);
        if(bitmap!=null)
            canvas.drawBitmap(bitmap, 0,0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);

        // A touch while the keyboard is open only closes it and consumes the press. Otherwise
        // false is returned, so the rest of the gesture is not delivered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(keyboardOpen)
            {
                toggleKeyboard(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Only stored: its size is read on the first layout pass and no redraw is requested.
     */
    public void setBitmap(Bitmap data)
    {
        bitmap = data;
    }

    public void setSlider(SeekBar slider)
    {
        this.slider = slider;
        // Progress 0 to 50 maps to 10 to 60 sp.
        slider.setMax(50);
        slider.setProgress(10);
        slider.setProgressDrawable(new TriangleDrawable(getContext()));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser)
                {
                    if(keyboardOpen)
                    {
                        toggleKeyboard(false);
                    }

                    int dp = 10+progress;
                    InputMethodManager imm =(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Whether the input method is attached to the bottom field decides which field
                    // the new size goes to; otherwise the top field is resized.
                    if(imm.isActive(bottomEditText))
                    {
                        bottomEditText.setTextSize(dp);
                        // Posting lets the field re-measure at the new size before
                        // updateCaptionLayout reads its layout height.
                        bottomEditText.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                updateCaptionLayout();
                            }
                        }, 1);
                    }
                    else
                        topEditText.setTextSize(dp);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }
}
