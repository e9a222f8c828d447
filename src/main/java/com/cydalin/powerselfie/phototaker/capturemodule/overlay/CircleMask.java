/*
 * Covers the whole view with the mask color and clears a circle in its middle, leaving a round
 * transparent window whose size follows scale.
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

class CircleMask extends BaseMask {
    private float centerX;
    private float centerY;
    private float radius;
    private Paint maskPaint ;
    public CircleMask() {
        super();
    }

    @Override
    void initGeometry() {
        // The center uses integer division, so width 1081 gives 540. The radius is half the
        // shorter side times scale: 1080x1920 at scale 0.8 gives 432.
        centerX = width/2;
        centerY = height/2;

        radius = Math.min(width, height)*0.5f * scale;

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    /**
     * Only the radius follows scale. Before a size exists, scale is just stored for initGeometry.
     */
    @Override
    void setScale(float scale) {
        this.scale=scale;
        if (width!=0 && height!=0) {
            radius = Math.min(width, height)*0.5f * scale;
        }
    }

    /**
     * Changes only the fill color; nothing is redrawn until the view is invalidated, which
     * MaskView does after this call.
     */
    @Override
    void setAlpha(int alpha) {
        color = Color.argb(alpha, red, green, blue);
    }

    @Override
    public void drawMask(Canvas canvas) {
        // Rendering on every draw makes scale and alpha changes show on the next frame; a bitmap
        // recycled by release is recreated here first.
        if (maskBitmap==null || maskBitmap.isRecycled()) {
            maskBitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (maskBitmap==null || maskBitmap.isRecycled()) {
            return;
        }

        renderMask();
        canvas.drawBitmap(maskBitmap, new Matrix(), new Paint());
    }

    @Override
    public void renderMask() {
        Canvas canvas = new Canvas(maskBitmap);
        // The clear empties the bitmap, the rectangle fills it, and the circle drawn with the
        // CLEAR xfermode punches fully transparent pixels through the fill.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        maskPaint = new Paint();
        maskPaint.setColor(this.color);
        canvas.drawRect(new RectF(0,0, width, height), maskPaint);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR) );
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, radius, strokePaint);
    }
}
