/*
 * Base for the capture overlays: each mask keeps a bitmap of the view's size, fills it with its
 * color and cuts a shape out of it. setSize stores the size, lets the subclass compute its
 * geometry through initGeometry, then replaces the bitmap. drawMask and renderMask paint the
 * bitmap, getBitmap hands it out, and invalidateView asks the attached MaskView to redraw after a
 * change.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public abstract class BaseMask {
    protected int width;
    protected int height;
    protected Bitmap maskBitmap;
    protected Paint strokePaint;
    /**
     * scale stays 0 until setScale is called, so geometry computed before then has zero size.
     */
    protected float scale;
    protected int red;
    protected int green;
    protected int blue;
    protected int alpha;
    protected int color;
    private MaskView maskView;

    /**
     * The color starts as opaque white; strokePaint starts as a 2 px anti-aliased light outline,
     * which subclasses switch to a clearing fill when they cut the shape.
     */
    public BaseMask(){
        strokePaint = new Paint();
        strokePaint.setColor(0xDDDDDDDD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2.0f);
        red=255;
        green=255;
        blue=255;
        alpha=255;
        color = Color.argb(alpha, red, green, blue);
    }

    abstract void initGeometry();
    abstract void setScale(float scale);
    abstract void setAlpha(int alpha);

    public void setSize(int w, int h){
        // The size is updated when width or height differs.
        if (w!=width || h!=height) {
            width=w;
            height=h;
            // Geometry is computed before the new bitmap so that it follows the new width and
            // height. If allocation runs out of memory, the old bitmap has already been released
            // and no usable bitmap remains until drawMask or getBitmap makes one.
            initGeometry();
            release();
            try {
                maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError error) {

            }
        }
    }


    /**
     * NoMask yields null. A missing or recycled bitmap is recreated and rendered first; an
     * existing one is returned as last rendered. copy true gives an immutable ARGB_8888 copy,
     * false gives the mask's own bitmap, which release later recycles. Running out of memory gives
     * null.
     */
    public Bitmap getBitmap(boolean copy) {
        Bitmap outmap=null;
        if (this instanceof NoMask){
            return outmap;
        }

        try{
            if (maskBitmap==null || maskBitmap.isRecycled()) {
                Log.v("11","test " +this.getClass().toString());
                maskBitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                renderMask();
                if (copy) {
                    outmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    outmap = maskBitmap;
                }
            } else {
                if (copy) {
                    outmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    outmap = maskBitmap;
                }
            }
        } catch (OutOfMemoryError error) {

        }
        return outmap;
    }

    abstract void drawMask(Canvas canvas);
    abstract void renderMask();

    public void setView(MaskView view){
        maskView = view;
    }

    protected void invalidateView(){
        if (maskView!=null){
            maskView.invalidate();
        }

    }

    /**
     * Recycles and drops the bitmap; later calls have nothing to do, and the next drawMask or
     * getBitmap creates a new one.
     */
    public void release(){
        if (maskBitmap!=null && !maskBitmap.isRecycled()){
            maskBitmap.recycle();
            maskBitmap=null;
        }
    }
}
