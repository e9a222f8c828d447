/*
 * Draws a filled, anti-aliased circle whose colour is set at runtime and whose size comes from the
 * decolor_icon drawable. The view measures to exactly the icon's intrinsic size and draws a circle
 * of the icon's width, centred at half the width and half the height.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cydalin.powerselfie.R;

public class DecolorCircleView extends View
{
    private Context context;
    private Paint paint;

    private int iconWidth;
    private int iconHeight;

    public DecolorCircleView(Context context)
    {
        super(context);
        this.context = context;
        loadIcon();
    }

    public DecolorCircleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        loadIcon();
    }

    private void loadIcon()
    {
        // Only the drawable's intrinsic size is used; the drawable itself is never drawn.
        Drawable drawable = context.getResources().getDrawable(R.drawable.decolor_icon);
        iconWidth = drawable.getIntrinsicWidth();
        iconHeight = drawable.getIntrinsicHeight();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setColor(int color)
    {
        paint.setColor(color);
        // postInvalidate allows setColor to be called from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The centre and radius use integer halves, so an odd width of 45 gives 22.
        canvas.drawCircle(
            iconWidth / 2,
            iconHeight / 2,
            iconWidth / 2,
            paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent's measure specs are ignored; the view is always the icon's size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
    }
}
