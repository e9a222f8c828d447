/*
 * An ImageView that draws its drawable rotated about the centre of its content area and animates
 * each new angle along the shorter direction at 540 degrees per second. rotateTo normalises the
 * target and records the start angle, start time and end time. onDraw derives the current angle
 * from elapsed time and invalidates itself until the end time, then snaps to the target.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class RotateImageView extends ImageView
{
    private static final int ANIM_SPEED = 540;

    private int displayAngle = 0;
    private int startAngle = 0;
    private int targetAngle = 0;
    private boolean clockwise = false;
    private long animStartTime = 0;
    private long animEndTime = 0;

    public RotateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Angles are normalised into the 0..359 range first; for example, -90 becomes 270.
     */
    public void rotateTo(int angle)
    {
        if (angle >= 0)
        {
            angle = angle % 360;
        }
        else
        {
            angle = angle % 360 + 360;
        }
        if (angle != targetAngle)
        {
            targetAngle = angle;
            startAngle = displayAngle;
            animStartTime = AnimationUtils.currentAnimationTimeMillis();

            // Takes the shorter way round: from 350 to 10 the raw difference -340 becomes +20, so
            // the turn is 20 degrees in the positive direction.
            angle = targetAngle - displayAngle;
            if (angle < 0)
            {
                angle += 360;
            }
            if (angle > 180)
            {
                angle -= 360;
            }
            clockwise = (angle >= 0) ? true : false;

            // Duration is proportional to the turn: 20 degrees takes 37 ms, a half turn of 180
            // takes 333 ms.
            animEndTime = animStartTime + Math.abs(angle) * 1000 / ANIM_SPEED;

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas c)
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return;
        }

        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        // An empty drawable draws nothing, and an animation in progress does not advance.
        if (w == 0 || h == 0)
        {
            return;
        }
        if (displayAngle != targetAngle)
        {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < animEndTime)
            {
                time = time - animStartTime;
                // The angle follows elapsed time at 540 degrees per second; 100 ms in, it is 54
                // degrees from the start angle.
                displayAngle = startAngle + (clockwise ? (int)time : -(int)time) * ANIM_SPEED / 1000;
                if (displayAngle >= 0)
                {
                    displayAngle = displayAngle % 360;
                }
                else
                {
                    displayAngle = displayAngle % 360 + 360;
                }
                invalidate();
            }
            else
            {
                // Once the end time has passed, the angle snaps to the target, so rounding never
                // leaves it short.
                displayAngle = targetAngle;
            }
        }

        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();

        int vw = getWidth() - pl - pr;
        int vh = getHeight() - pt - pb;

        int count = c.getSaveCount();
        // The canvas moves to the centre of the padded area, rotates by the negative angle, then
        // shifts by half the drawable's size so the drawable is centred on that point.
        c.translate(pl + vw / 2, pt + vh / 2);
        c.rotate(-displayAngle);
        c.translate(-w / 2, -h / 2);

        drawable.draw(c);
        // Restoring to the saved count undoes the translations and the rotation for later drawing.
        c.restoreToCount(count);
    }
}
