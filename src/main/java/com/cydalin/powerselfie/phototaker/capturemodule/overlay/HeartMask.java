/*
 * Same cut-out mask as CircleMask, but the window is a heart traced from a parametric curve into
 * 360 points, one per degree. The points are recomputed whenever the size or scale changes and
 * drawn as a closed path.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class HeartMask extends BaseMask{
    /**
     * The point objects are allocated once and overwritten by each computePoints.
     */
    PointF[] points = new PointF[360];
    private Paint maskPaint;
    private float centerX;
    private float centerY;

    public HeartMask() {
        super();
        for (int i = 0; i < 360; i++) {
            points[i] = new PointF();
        }
    }

    /**
     * x = 12 sin t − 4 sin 3t equals 16 sin³t, which spans −16 to 16, so unit = realWidth/32 makes
     * the heart exactly width·scale wide, centered on width/2. y is flipped with height − y
     * because screen y grows downward. At scale 0, the starting value, every point collapses to
     * one.
     */
    final private void computePoints() {
        float realWidth = width * scale;
        float startPos = (width - width * scale)/2.0f;
        int startHeight = (height - width)/2;
        float cY = startHeight + startPos + realWidth/2.0f;

        float b = width/2;
        double unit = realWidth/32.0f;
        for (int i = 0; i < 360; i++) {
            // angle in radians
            double r = Math.PI * (float) i / 180;
            //X坐标函数
            points[i].x = (float) ((12 * Math.sin(r) - 4 * Math.sin(3 * r)) * unit + b);

            //Y坐标函数
            points[i].y = (float) ((13 * Math.cos(r) - 5 * Math.cos(2 * r) - 2 * Math.cos(3 * r) - Math.cos(4 * r)) * unit + cY);
            points[i].y= height - points[i].y;
        }

        // points[180] is the tip: its raw y is −13 − 5 + 2 − 1 = −17, the lowest, which becomes
        // the largest y after flipping. The top is the smallest flipped y over the lobes.
        float topHeight = points[0].y;
        float bottomHeight = points[180].y;

        for (int i = 1;i<360;i++){
            if (topHeight > points[i].y) {
                topHeight = points[i].y;
            }
        }

        // Center the heart vertically
        float ctY = (topHeight+bottomHeight-height) / 2;
        // Subtracting ctY moves the midpoint of top and bottom to height/2: top 300, bottom 900
        // and height 1000 give ctY 100, so the heart spans 200 to 800.
        for (int i = 0; i < 360; i++) {
            points[i].y =points[i].y - ctY;
        }
    }

    @Override
    void initGeometry() {
        centerX = width/2;
        centerY = height/2;
        computePoints();

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    /**
     * The points are recomputed only once a size exists; otherwise scale waits for initGeometry.
     */
    @Override
    void setScale(float scale) {
        this.scale=scale;
        if (width!=0 && height!=0) {

            computePoints();
        }
    }

    @Override
    void setAlpha(int alpha) {
        color = Color.argb(alpha, red, green, blue);
    }


    @Override
    public void drawMask(Canvas canvas) {
        // Renders on every draw, recreating a bitmap that release has recycled.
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
    void renderMask() {
        Canvas canvas = new Canvas(maskBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        maskPaint = new Paint();
        maskPaint.setColor(this.color);
        canvas.drawRect(new RectF(0,0, width, height), maskPaint);
        // The closed path, filled with this CLEAR paint, cuts the heart out of the color fill.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR) );
        strokePaint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.moveTo(points[0].x,points[0].y);

        for (int i = 1; i < 360; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        path.close(); //Make path to be closed.
        canvas.drawPath(path, strokePaint);
    }
}
