/*
 * Draws a tinted overlay bitmap with an upward-pointing triangle hole. The apex sits at the middle
 * of the top edge of a square of side width*scale centred in the view, and the base runs along the
 * square's bottom edge. computeVertices writes the points, initGeometry and setScale call it, and
 * drawMask re-renders and copies the bitmap on each call.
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

class TriangleUp extends BaseMask
{
    private Paint paint;
    private float centerX;
    private float centerY;

    PointF[] vertices = new PointF[3];
    public TriangleUp()
    {
        vertices[0] = new PointF();
        vertices[1] = new PointF();
        vertices[2] = new PointF();
    }

    private void computeVertices()
    {

        // With width 1000, height 1500 and scale 0.8: l is 800, lf 100, tf 350, rf 900 and bf
        // 1150, so the points are (500, 350), (100, 1150) and (900, 1150).
        float l = width * scale;
        float lf = (width - width* scale) /2.0f;
        float tf = (height-width)/2 +  (width-width*scale)/2.0f;

        float w = l;
        float h = l;
        float rf = w + lf;
        float bf = tf + h;

        //1/2 pos1
        vertices[0].x = lf + w/2.0f;
        vertices[0].y = tf;

        //pos2
        vertices[1].x = lf ;
        vertices[1].y = bf;

        //pos3
        vertices[2].x = rf;
        vertices[2].y = bf;

    }

    @Override
    void initGeometry()
    {
        centerX = width / 2;
        centerY = height / 2;

        computeVertices();

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    void setScale(float scale)
    {
        // The scale is recorded before the sizes are known; the vertices follow once width and
        // height are nonzero.
        this.scale = scale;
        if (0 == width || 0 == height)
        {
            return;
        }

        computeVertices();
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

        // Draws nothing if there is still no usable bitmap after the attempt to create one.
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

        // Starts from transparent so the reused bitmap shows only this frame's tint.
        layerCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        paint = new Paint();
        paint.setColor(color);

        layerCanvas.drawRect(new RectF(0, 0, width, height), paint);

        // CLEAR mode turns the triangle fill into a transparent cut-out.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokePaint.setStyle(Paint.Style.FILL);

        Path path = new Path();

        //draw polygon
        path.moveTo(vertices[0].x,vertices[0].y);
        path.lineTo(vertices[1].x,vertices[1].y);
        path.lineTo(vertices[2].x,vertices[2].y);
        path.close();

        layerCanvas.drawPath(path, strokePaint);
    }
}
