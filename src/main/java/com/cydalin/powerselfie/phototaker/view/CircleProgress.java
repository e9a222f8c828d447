/*
 * A ring-shaped progress view that can count itself up on the main thread. start(max) marks it
 * running and sends message 16; each message adds frameDelay to elapsed and sets the progress to
 * it, and each onDraw queues another message 16 frameDelay ms later. Ticks and redraws therefore
 * alternate until elapsed reaches max, when stop runs and calls the tick listener. Geometry and
 * paints come from a CircleProgressPainter, which onSizeChanged resizes.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cydalin.powerselfie.R;

public class CircleProgress extends View
{

    public Handler handler;

    public boolean running;
    public int targetValue;
    /**
     * Used both as the delay in ms between ticks and as the amount added to elapsed on each tick.
     */
    public int frameDelay;
    public float elapsed;

    int max;

    private int progress;

    private TickCallback listener;

    private Drawable background;
    private CircleProgressPainter arcRenderer;

    public CircleProgress(Context context)
    {
        super(context);
        handler = new TickHandler(this);
        initState();
    }

    public CircleProgress(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        handler = new TickHandler(this);
        initState();
        // The styled attributes are read by index: 0 max, 1 filled, 2 stroke width (used only when
        // not filled), 3 color, 4 inset.
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, R.styleable.circleProgressBarAttrs);
        max = typedarray.getInteger(0, 100);
        boolean filled = typedarray.getBoolean(1, true);
        int strokeWidth = typedarray.getInt(2, 0);
        arcRenderer.setFilled(filled);
        if (!filled)
        {
            arcRenderer.setStrokeWidth(strokeWidth);
        }
        int color = typedarray.getColor(3, 0xffffff);
        arcRenderer.setColor(color);
        arcRenderer.inset = typedarray.getInt(4, 0);
        typedarray.recycle();
    }

    private void initState()
    {
        arcRenderer = new CircleProgressPainter(this);
        max = 100;
        progress = 0;
        running = false;
        targetValue = 0;
        frameDelay = 20;
        elapsed = 0.0F;
    }

    public synchronized void stop()
    {
        if (running)
        {
            running = false;
            // Sets max back to the value passed to the last start.
            max = targetValue;
            handler.removeMessages(16);
            if (listener != null)
            {
                listener.onTick();
            }
        }
    }

    public synchronized void setProgress(int progress)
    {
        // Clamped to 0..max; with max 100, 130 becomes 100 and -5 becomes 0.
        this.progress = progress;
        if (this.progress < 0)
        {
            this.progress = 0;
        }
        if (this.progress >= max)
        {
            this.progress = max;
        }
        invalidate();
    }

    /**
     * Cancels a run without telling the listener and empties the ring.
     */
    public synchronized void reset()
    {
        running = false;
        handler.removeMessages(16);
        elapsed = 0.0F;
        setProgress(0);
    }

    public void setCallback(TickCallback tickcallback)
    {
        listener = tickcallback;
    }

    public synchronized void start(int maxValue)
    {
        if (maxValue > 0 && !running)
        {
            running = true;
            // Progress is zeroed before max changes, which is in range whatever the old max was.
            setProgress(0);
            max = maxValue;
            targetValue = max;
            elapsed = 0.0F;
            // The first tick is sent right away, without waiting for a redraw.
            handler.sendEmptyMessage(16);
        }
    }

    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (background == null)
        {
            // With no background drawable, the painter's track ring is drawn under the progress
            // arc.
            canvas.drawArc(arcRenderer.bounds, 0.0F, 400F, arcRenderer.filled, arcRenderer.trackPaint);
        }
        // Example: progress 50 of max 100 sweeps 180 degrees.
        float angle = 360F * ((float)progress / (float)max);
        canvas.drawArc(arcRenderer.shadowBounds, arcRenderer.startAngle, angle, arcRenderer.filled, arcRenderer.clearPaint);
        // Every redraw queues the next tick; the tick handler ignores it unless the view is
        // running.
        handler.sendEmptyMessageDelayed(16, frameDelay);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Both dimensions are resolved from one size, either the width spec or the background's
        // minimum width, so the view asks to be square.
        int decision = widthSize;
        background = getBackground();
        if (background != null)
        {
            decision = background.getMinimumWidth();
            background.getMinimumHeight();
        }
        setMeasuredDimension(resolveSize(decision, widthMeasureSpec), resolveSize(decision, heightMeasureSpec));
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        arcRenderer.setSize(w, h);
    }

    static class TickHandler extends Handler
    {

        final CircleProgress progressView;

        TickHandler(CircleProgress progressView)
        {
            this.progressView = progressView;
        }

        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case 16:
                    if (progressView.running)
                    {
                        // Example: with frameDelay 20 and max 1000, progress reaches max after 50
                        // ticks.
                        progressView.elapsed = progressView.elapsed + (float)progressView.frameDelay;
                        progressView.setProgress((int)progressView.elapsed);
                        // The last tick snaps the progress to max before stopping.
                        if (progressView.elapsed >= (float)progressView.max)
                        {
                            progressView.setProgress(progressView.max);
                            progressView.stop();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
