/*
 * Draws a tinted overlay bitmap with an oval hole that is width*scale wide and three quarters of
 * that tall, centred in the view. initGeometry and setScale rebuild the bounding rectangle, and
 * drawMask re-renders and copies the bitmap on each call.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class HorizontalEllipse extends BaseMask
{
    private Paint paint;
    /**
     * Null until initGeometry runs or setScale runs with nonzero sizes; renderMask draws the oval
     * from it.
     */
    private RectF bounds;

    public HorizontalEllipse()
    {
    }

    @Override
    void initGeometry()
    {
        // With width 1000, height 1500 and scale 0.8: ew is 800, eh 600, ef 100 and tf 450, so
        // bounds is (100, 450, 900, 1050).
        float  ew = width*scale;
        float  eh = width*0.75f*scale;

        float ef = (width - ew)/2.0f;
        float tf = (height - eh)/2.0f;

        bounds = new RectF(ef, tf,ef+ew, tf+eh);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    void setScale(float scale)
    {
        this.scale = scale;
        // The scale is recorded even before the sizes are known, for initGeometry to use.
        if (0 == width || 0 == height)
        {
            return;
        }

        float  ew = width*scale;
        float  eh = width*0.75f*scale;

        float ef = (width - ew)/2.0f;
        float tf = (height - eh)/2.0f;
        bounds = new RectF(ef, tf,ef+ew, tf+eh);

    }

    @Override
    void setAlpha(int alpha)
    {
       this.color = Color.argb(alpha,red,green,blue);
    }

    @Override
    public void drawMask(Canvas canvas)
    {
        if (maskBitmap == null||maskBitmap.isRecycled()) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if (maskBitmap == null||maskBitmap.isRecycled()) {
            return;
        }

         renderMask();

        canvas.drawBitmap(maskBitmap, new Matrix(), new Paint());

    }

    @Override
    void renderMask()
    {
        Canvas layerCanvas = new Canvas(maskBitmap);

        layerCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        paint = new Paint();
        paint.setColor(color);

        layerCanvas.drawRect(new RectF(0, 0, width, height), paint);

        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokePaint.setStyle(Paint.Style.FILL);

        // strokePaint is in CLEAR mode here, so the oval erases the tint and becomes transparent.
        layerCanvas.drawOval(bounds, strokePaint);
    }
}
