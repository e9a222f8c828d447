/*
 * A HorizontalScrollView that forwards every scroll position change, new and old, to an optional
 * BoundsChangeListener after the normal handling.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView
{

    private BoundsChangeListener onScrollChangeListener;

    public HScrollView(Context context)
    {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null)
        {
            onScrollChangeListener.onBoundsChanged(l, t, oldl, oldt);
        }

    }

    public void setOnScrollChangeListener(BoundsChangeListener onScrollChangeListener)
    {
        this.onScrollChangeListener = onScrollChangeListener;
    }
}
