/*
 * Draws a tinted overlay bitmap with an eight-vertex star-shaped hole, fitted to a square of side
 * width*scale centred in the view. computeVertices alternates the midpoint of each box edge with a
 * point inset one eighth of the side from the nearby corner, going counter-clockwise on screen
 * from the top. initGeometry and setScale refresh the points, and drawMask re-renders and copies
 * the bitmap on each call.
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

class FourPointStar extends BaseMask
{
    private Paint paint;
    private float centerX;
    private float centerY;

    /**
     * Reused in place; even indices are edge midpoints and odd ones are the inset corner points.
     */
    PointF[] vertices = new PointF[8];
    public FourPointStar()
    {
        vertices[0] = new PointF();
        vertices[1] = new PointF();
        vertices[2] = new PointF();
        vertices[3] = new PointF();
        vertices[4] = new PointF();
        vertices[5] = new PointF();
        vertices[6] = new PointF();
        vertices[7] = new PointF();
    }

    private void computeVertices()
    {
        float l = width * scale;
        float lf = (width - width * scale) /2.0f;
        // tf places the box so its middle is at height/2: half of (height − width), plus half the
        // width lost to scaling.
        float tf = (height-width)/2 +  (width-width*scale)/2.0f;

        float w = l;
        float h = w;
        float rf = lf + w;
        float bf = tf + h;

        //half
        vertices[0].x = lf + w/2.0f;
        vertices[0].y = tf;

        // Example with width 1000, height 1500 and scale 0.8: lf is 100, tf 350 and w 800, so
        // vertices[1] is (200, 450) and vertices[0] is (500, 350).
        vertices[1].x = lf + w/8.0f;
        vertices[1].y = tf + h/8.0f;

        //half
        vertices[2].x = lf;
        vertices[2].y = tf + h/2.0f;

        vertices[3].x = lf + w/8.0f;
        vertices[3].y = tf + h*7.0f/8.0f;

        //half
        vertices[4].x = lf  + w/2.0f;
        vertices[4].y = bf;

        // Measured up from bf rather than down from tf; h*7/8 from tf gives the same y.
        vertices[5].x = lf + w*7.0f/8.0f;
        vertices[5].y = bf - h/8.0f;

        //half
        vertices[6].x = lf + w;
        vertices[6].y = tf + h/2.0f;

        vertices[7].x = lf  +w*7.0f/8.0f;
        vertices[7].y = tf + h/8.0f;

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
       this.scale = scale;
        // The scale is stored regardless; the geometry is rebuilt only once both sizes are known.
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
        // The bitmap is created lazily at the view size, and recreated if it has been recycled.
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

        // Wipes the last frame so the translucent tint doesn't build up over repeated calls.
        layerCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        paint = new Paint();
        paint.setColor(color);

        layerCanvas.drawRect(new RectF(0, 0, width, height), paint);

        // CLEAR turns the path fill into an eraser, cutting the star out of the tint.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokePaint.setStyle(Paint.Style.FILL);

        Path path = new Path();

        //draw polygon
        path.moveTo(vertices[0].x,vertices[0].y);
        path.lineTo(vertices[1].x,vertices[1].y);
        path.lineTo(vertices[2].x,vertices[2].y);
        path.lineTo(vertices[3].x,vertices[3].y);
        path.lineTo(vertices[4].x,vertices[4].y);
        path.lineTo(vertices[5].x,vertices[5].y);
        path.lineTo(vertices[6].x,vertices[6].y);
        path.lineTo(vertices[7].x,vertices[7].y);

        path.close();

        layerCanvas.drawPath(path, strokePaint);
    }
}
