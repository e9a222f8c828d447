/*
 * Draws up to three bitmaps stacked in one view, each centered, turned by the same rotation and
 * stretched to fill its area. onDraw paints the base, content and top layers in that order, so
 * later layers cover earlier ones, and only the content layer stays inside the padding. Only the
 * content layer has a public setter here; the other layers and the rotation are protected fields,
 * reachable from subclasses or this package.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.widget.TextView;

public class BitmapLayerView extends TextView {

    protected Bitmap baseBitmap;
    protected Bitmap contentBitmap;
    protected Bitmap topBitmap;

    /**
     * Degrees for every layer; only exactly 90 or 270 swap the fill scales, since drawScaledBitmap
     * does not reduce the angle modulo 360.
     */
    protected int rotation;

    // drawing objects
    protected PaintFlagsDrawFilter drawFilter;
    protected Matrix matrix;
    protected Rect drawBounds;

    public BitmapLayerView(Context context) {
        super(context);
        initDrawing();
    }

    private void initDrawing() {
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        matrix = new Matrix();
        drawBounds = new Rect();
    }

    public void setContentBitmap(Bitmap bmp) {
        if (contentBitmap != bmp) {
            contentBitmap = bmp;
            invalidate();
        }
    }

    /**
     * Stretches bmp so that, once rotated, it fills bounds exactly, without keeping its aspect
     * ratio. For a 90° turn of a 50x100 bitmap into 200x100 bounds, the turned bitmap is 100x50,
     * so both scales are 2.
     */
    protected void drawScaledBitmap(Canvas canvas, Bitmap bmp, Paint paint, Rect bounds, int rot) {
        float xc = bounds.exactCenterX();
        float yc = bounds.exactCenterY();
        float w = bounds.width();
        float h = bounds.height();
        float bmpW = bmp.getWidth();
        float bmpH = bmp.getHeight();
        float x = xc - bmpW / 2;
        float y = yc - bmpH / 2;
        float scaleW = 0, scaleH = 0;

        if (rot == 270 || rot == 90) {
            scaleW = w / bmpH;
            scaleH = h / bmpW;
        } else {
            scaleW = w / bmpW;
            scaleH = h / bmpH;
        }

        matrix.reset();
        matrix.setTranslate(x, y);
        matrix.postRotate(rot, xc, yc);
        matrix.postScale(scaleW, scaleH, xc, yc);

        canvas.drawBitmap(bmp, matrix, paint);
    }

    /**
     * super.onDraw is never called, so the TextView's own text is not drawn; the draw filter adds
     * bitmap filtering for the stretched layers.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();

        final int w = getWidth();
        final int h = getHeight();
        final Paint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.setDrawFilter(drawFilter);

        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            drawBounds.set(0, 0, w, h);
            drawScaledBitmap(canvas, baseBitmap, paint, drawBounds, rotation);
        }

        if (contentBitmap != null && !contentBitmap.isRecycled()) {
            drawBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h
                    - getPaddingBottom());
            drawScaledBitmap(canvas, contentBitmap, paint, drawBounds, rotation);
        }

        if (topBitmap != null && !topBitmap.isRecycled()) {
            drawBounds.set(0, 0, w, h);
            drawScaledBitmap(canvas, topBitmap, paint, drawBounds, rotation);
        }

        canvas.restore();
    }

}
