/*
 * A TextView whose text can be drawn rotated by a multiple of 90 degrees. setAngle rounds the
 * angle and re-sets the text to force a new layout. For quarter turns onMeasure swaps the width
 * and height spec sizes, and onDraw rotates and translates the canvas so the turned text lands
 * inside the view. warpContent swaps the layout params to match.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RotateTextView extends TextView
{
    private int angle;
    private int width;
    private int height;

    public RotateTextView(Context context)
    {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas)
    {
        // After each rotation, the translation moves the content back into the visible bounds,
        // using the size stored by onMeasure.
        if (angle == 90)
        {
            canvas.rotate(-90);
            canvas.translate(-height, 0);
        }
        else if (angle == 270)
        {
            canvas.rotate(90);
            canvas.translate(0, -width);
        }
        else if (angle == 180)
        {
            canvas.rotate(180);
            canvas.translate(-width, -height);
        }
        super.onDraw(canvas);
    }

    /**
     * width and height are stored here for onDraw, but only for angles 90, 180 and 270.
     */
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (angle == 90 || angle == 180 || angle == 270)
        {
            int w;
            int h;
            if (angle == 180)
            {
                w = View.MeasureSpec.getSize(widthMeasureSpec);
                h = View.MeasureSpec.getSize(heightMeasureSpec);
            }
            else
            {
                // For quarter turns the height spec limits the text's width and the width spec its
                // height.
                w = View.MeasureSpec.getSize(heightMeasureSpec);
                h = View.MeasureSpec.getSize(widthMeasureSpec);
            }
            w += getPaddingLeft() + getPaddingRight();
            h += getPaddingTop() + getPaddingBottom();
            // Padding is added before resolving against the original specs.
            width = resolveSize(w, widthMeasureSpec);
            height = resolveSize(h, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    public void setAngle(int angle)
    {
        // Integer division rounds toward zero: 135 becomes 90, and -45 becomes 0.
        angle = (angle / 90) * 90;

        if (this.angle != angle)
        {
            this.angle = angle;
            invalidate();
            CharSequence text = getText();
            // Re-setting the same text makes the TextView measure and lay out again for the new
            // angle.
            setText("");
            setText(text);
        }
    }

    public void warpContent()
    {
        // Only quarter turns swap dimensions; the current width and height become the layout
        // height and width.
        if (angle == 90 || angle == 270)
        {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null)
            {
                layoutParams.width = getHeight();
                layoutParams.height = getWidth();
                setLayoutParams(layoutParams);
            }
        }
    }
}
