/*
 * Draws a tinted overlay bitmap with a five-pointed-star hole. computeVertices places ten points
 * alternately on an inner circle of radius w/4 and an outer one of radius w/2 around (centerX,
 * centerY). It then shifts them all down so the star sits centred in a square of side width*scale.
 * initGeometry and setScale refresh the points, and drawMask re-renders the bitmap and copies it
 * to the canvas on each call.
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

class FivePointStar extends BaseMask
{
    private Paint paint;

    private float centerX;
    private float centerY;

    /**
     * Even indices hold inner points and odd ones hold outer tips, so the path zigzags between
     * them.
     */
    PointF[] vertices = new PointF[10];
    public FivePointStar()
    {

        vertices[0] = new PointF();
        vertices[1] = new PointF();
        vertices[2] = new PointF();
        vertices[3] = new PointF();
        vertices[4] = new PointF();
        vertices[5] = new PointF();
        vertices[6] = new PointF();
        vertices[7] = new PointF();
        vertices[8] = new PointF();
        vertices[9] = new PointF();

    }

    private void computeVertices()
    {

        // Example: width 1000 and scale 0.8 give w 800, ro 400 and ri 200.
        float l = width * scale;
        float lf = (width - width * scale) /2.0f;
        float tf = (height-width)/2 +  (width-width*scale)/2.0f;

        float w = l;
        float h = w;
        float rf = lf + w;
        float bf = tf + h;
        float ro = w/2.0f;
        float ri = 0.5f*(w/2.0f);
        for (int k=0; k<5; k++)
        {
            // inner points at 2*PI/5 steps, offset by PI/10
            float angel = 1.2566371f * k + 0.31415927f;
            vertices[k*2+0].x = (float) (centerX + Math.cos(angel) * ri);
            vertices[k*2+0].y = (float) (centerY + Math.sin(angel) * ri);

            // outer points offset by a further PI/5
            float angel2 = 1.2566371f * k + 0.62831855f + 0.31415927f;
            vertices[k*2+1].x = (float) (centerX + Math.cos(angel2) * ro);
            vertices[k*2+1].y = (float) (centerY + Math.sin(angel2) * ro);
        }

        //adjust to the center
        float btooth = vertices[0].y;
        for (int k=1; k<10; k++)
        {
            if (btooth < vertices[k].y)
            {
                btooth = vertices[k].y;
            }
        }

        // Takes half the gap between the box bottom and the lowest tip. With ro 400 and a centred
        // box, bf is centerY + 400 and the lowest tip is centerY + 323.6, so delta is 38.2. The
        // top tip then moves from centerY − 400 to centerY − 361.8 and the lowest tip to centerY +
        // 361.8, which centres the star vertically.
        float delta = (bf - btooth)/2.0f;
        for (int k=0; k<10; k++)
        {
            vertices[k].y += delta;
        }
    }

    @Override
    void initGeometry()
    {
        // computeVertices reads centerX and centerY, so they must be set before it runs.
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

        // Clearing first stops the reused bitmap from carrying the previous frame under the
        // translucent fill.
        layerCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        paint = new Paint();
        paint.setColor(color);

        layerCanvas.drawRect(new RectF(0, 0, width, height), paint);

        // With CLEAR, filling the star path erases those pixels, so the star becomes a transparent
        // hole in the tint.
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
        path.lineTo(vertices[8].x,vertices[8].y);
        path.lineTo(vertices[9].x,vertices[9].y);

        path.close();

        layerCanvas.drawPath(path, strokePaint);
    }
}
