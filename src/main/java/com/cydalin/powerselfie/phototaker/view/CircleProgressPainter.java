/*
 * Holds the paints and geometry a CircleProgress draws with: a paint using PorterDuff CLEAR, a
 * fill paint and a gray track paint. setStrokeWidth and setFilled style all three paints at once.
 * setSize recomputes the arc rectangles from the view size.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class CircleProgressPainter {

    public Paint clearPaint;
    public Paint fillPaint;
    public Paint trackPaint;
    public RectF bounds;
    public RectF shadowBounds;
    public boolean filled;
    public int inset;
    public int strokeWidth;
    public int fillColor;
    public int startAngle;

    final CircleProgress progress;

    public CircleProgressPainter(CircleProgress p) {
        progress = p;
        bounds = new RectF();
        shadowBounds = new RectF();
        filled = true;
        inset = 0;
        strokeWidth = 0;
        fillColor = 0xFFFFFF;
        startAngle = -90;

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setColor(0x00000000);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(fillColor);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.GRAY);
    }

    /**
     * Changes the paints and the width that setSize insets by.
     */
    public void setStrokeWidth(int w) {
        strokeWidth = w;
        clearPaint.setStrokeWidth(w);
        fillPaint.setStrokeWidth(w);
        trackPaint.setStrokeWidth(w);
    }

    /**
     * Shrinks the rectangle by half the stroke so a stroked ring stays inside the view, plus
     * inset, or the owner's padding when inset is 0; shadowBounds is 2 px larger on every side.
     * With w = h = 100, stroke 10 and no padding, bounds is (5,5,95,95) and shadowBounds
     * (3,3,97,97). strokeWidth is read here, so set it first.
     */
    public void setSize(int w, int h) {
        if (inset != 0) {
            bounds.set(strokeWidth / 2 + inset, strokeWidth / 2 + inset,
                    w - strokeWidth / 2 - inset, h - strokeWidth / 2 - inset);

            shadowBounds.set(strokeWidth / 2 + inset - 2, strokeWidth / 2 + inset - 2,
                    w - strokeWidth / 2 - inset + 2, h - strokeWidth / 2 - inset + 2);
        } else {
            final int pl = progress.getPaddingLeft();
            final int pr = progress.getPaddingRight();
            final int pt = progress.getPaddingTop();
            final int pb = progress.getPaddingBottom();

            bounds.set(strokeWidth / 2 + pl, strokeWidth / 2 + pt, w - pr - strokeWidth / 2, h
                    - pb - strokeWidth / 2);
            shadowBounds.set(pl + strokeWidth / 2 - 2, pt + strokeWidth / 2 - 2, w - pr
                    - strokeWidth / 2 + 2, h - pb - strokeWidth / 2 + 2);
        }
    }

    /**
     * The stroke width only affects the paints when filled is false and they use STROKE style.
     */
    public void setFilled(boolean f) {
        filled = f;
        if (filled) {
            clearPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStyle(Paint.Style.FILL);
            trackPaint.setStyle(Paint.Style.FILL);
        } else {
            clearPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStyle(Paint.Style.STROKE);
        }
    }

    public void setColor(int c) {
        clearPaint.setColor(c);
        // The fill paint keeps the color's RGB but gets alpha 0x66, a translucent version; the
        // track paint stays gray.
        fillPaint.setColor((c & 0xFFFFFF) | 0x66000000);
    }

}
