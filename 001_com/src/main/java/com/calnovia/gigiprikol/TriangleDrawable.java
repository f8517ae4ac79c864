/*
 * Paints a grey triangle-and-circle marker on top of a thick white bar with rounded ends, sized
 * from the canvas it is drawn on. The paths are built inside draw and cached until the canvas
 * width changes. One Paint is reconfigured for each of the two drawing passes, and setAlpha and
 * setColorFilter act on that same Paint.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TriangleDrawable extends Drawable {
        Path path=null;
        Path path_bg=null;
        int width=0;
        private final Paint paint;
        Context  context;

        public TriangleDrawable(Context con) {
            super();
            context=con;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(AppUtils.dpToPx(context,5));
        }

        @Override
        public void draw( Canvas canvas) {
            // Rebuilding depends on width alone. Since width starts at 0, the first draw on any
            // canvas with a nonzero width builds the paths.
            if(width!=canvas.getWidth())
            {
                width=canvas.getWidth();
                float x=AppUtils.dpToPx(context,16);
                float y=AppUtils.dpToPx(context,8);
                float w=canvas.getWidth()-AppUtils.dpToPx(context,70);
                float h=canvas.getHeight()-AppUtils.dpToPx(context, 16);

                path=new Path();
                // The triangle's apex sits at the left inset, halfway down the area. Its other two
                // corners form a vertical edge at x + w, and a circle of radius h/2 centered on
                // that edge covers it with a disc as tall as the triangle.
                path.moveTo(x,h/2+y);
                path.lineTo(x + w, h + y);
                path.lineTo(x + w, 0 + y);
                path.close();
                path.addCircle(x + w, h / 2 + y, h / 2, Path.Direction.CCW);
                float dx=AppUtils.dpToPx(context,15);
                path_bg=new Path();

                // The bar runs along the vertical middle from 15dp to the width minus 42dp. At 1dp
                // = 1px on a 300px canvas it spans x = 15 to 258.
                path_bg.moveTo(dx,canvas.getHeight()/2);
                path_bg.lineTo(canvas.getWidth()-dx*2-AppUtils.dpToPx(context,12),canvas.getHeight()/2);
            }
            // The white bar is drawn first with a 30dp stroke, so the 5dp grey shape lands on top.
            // Stroke width is set again on each pass because both passes share one Paint.
            paint.setColor(0xffffffff);
            paint.setStrokeWidth(AppUtils.dpToPx(context,30));
            canvas.drawPath(path_bg,paint);

            paint.setColor(0xffcccccc);
            paint.setStrokeWidth(AppUtils.dpToPx(context,5));
            canvas.drawPath(path,paint);

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha( int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter( ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

}
