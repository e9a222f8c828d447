/*
 * Paints opaque black bars over everything outside the largest centred square, leaving only that
 * square visible. A tall view gets bars above and below, a wide or square view bars at left and
 * right. The rectangles are rebuilt on every draw, so they follow size changes.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MaskImageView extends View
{
    private Paint maskPaint;
    private Rect topRect;
    private Rect bottomRect;

    public MaskImageView(Context context)
    {
        super(context);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
    }

    public MaskImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int viewHeight = this.getHeight();
        int viewWidth = this.getWidth();

        if (viewHeight > viewWidth)
        {
            // Example: 1080 wide and 1920 tall gives bars covering 0 to 420 and 1500 to 1920.
            topRect = new Rect(0, 0, viewWidth, (viewHeight - viewWidth) / 2);
            bottomRect = new Rect(0, (viewHeight + viewWidth) / 2, viewWidth, viewHeight);
        }
        else
        {
            // For a square view both bars have zero width, so nothing is covered.
            topRect = new Rect(0, 0, (viewWidth - viewHeight) / 2, viewHeight);
            bottomRect = new Rect((viewHeight + viewWidth) / 2, 0, viewWidth, viewHeight);
        }
        canvas.drawRect(topRect, maskPaint);
        canvas.drawRect(bottomRect, maskPaint);
    }
}
