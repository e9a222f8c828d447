/*
 * Draws a tinted overlay bitmap with an upright oval hole that is width*scale tall and three
 * quarters of that wide, centred in the view. initGeometry and setScale rebuild the bounding
 * rectangle, and drawMask re-renders and copies the bitmap on each call.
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

class VerticalEllipse extends BaseMask
{
    private Paint paint;
    /**
     * Null until initGeometry runs or setScale runs with both sizes nonzero; renderMask draws from
     * it.
     */
    private RectF bounds;

    public VerticalEllipse()
    {
    }

    @Override
    void initGeometry()
    {
        float  ew = width*0.75f*scale;
        float  eh = width*scale;

        float ef = (width - ew) / 2.0f;
        // The top is placed so the oval's middle is at height/2. With width 1000, height 1500 and
        // scale 0.8: ew is 600, eh 800, ef 200 and tf 350, so bounds is (200, 350, 800, 1150).
        float tf = (height-width)/2 +  (width-width*scale)/2.0f;
        bounds = new RectF(ef, tf,ef+ew, tf+eh);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    void setScale(float scale) {
        this.scale = scale;
        if (0 == width || 0 == height) {
            return;
        }

        float ew = width * 0.75f * scale;
        float eh = width * scale;

        float ef = (width - ew) / 2.0f;
        float tf = (height-width)/2 +  (width-width*scale)/2.0f;
        bounds = new RectF(ef, tf, ef + ew, tf + eh);
    }

    @Override
    void setAlpha(int alpha) {
        this.color = Color.argb(alpha, red, green,blue);
    }

    @Override
    public void drawMask(Canvas canvas) {
        if (maskBitmap == null || maskBitmap.isRecycled()) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if (maskBitmap == null || maskBitmap.isRecycled()) {
            return;
        }

        renderMask();

        canvas.drawBitmap(maskBitmap, new Matrix(), new Paint());
    }

    @Override
    void renderMask() {
        Canvas layerCanvas = new Canvas(maskBitmap);

        layerCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        paint = new Paint();
        paint.setColor(color);

        layerCanvas.drawRect(new RectF(0, 0, width, height), paint);

        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokePaint.setStyle(Paint.Style.FILL);

        // strokePaint is set to CLEAR fill above, so the oval erases the tint.
        layerCanvas.drawOval(bounds, strokePaint);
    }
}
