/*
 * A seek bar that is drawn and driven vertically. The superclass still lays out and paints a
 * horizontal bar: onSizeChanged gives it the swapped size, and onDraw turns the canvas so that the
 * bar's start is at the bottom. trackTouchEvent turns touches into progress, and D-pad keys are
 * remapped to horizontal ones. Every progress change passes through setProgress to
 * onProgressRefresh, which moves the stored thumb and notifies the listener.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

public class VerticalSeekBar extends AbsSeekBar {

    private VerticalSeekBarListener mOnSeekBarChangeListener;
    private Drawable mThumb;
    private int width = 0;
    private int height = 0;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keeps parent views from taking over the drag while tracking.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Positions the thumb along the pre-rotation track, whose length w is the view height. With w
     * 200, no padding, a 20 px thumb, offset 0 and scale 0.5, the thumb starts at 90. A gap of
     * Integer.MIN_VALUE keeps the thumb's current top and bottom.
     */
    private void setThumbPos(int w, Drawable thumb, float scale, int gap) {
        int topBound, bottomBound;
        final int available = w - this.getPaddingLeft() - this.getPaddingRight();
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        final int thumbPos = (int) (scale * (available - thumbWidth + 2 * getThumbOffset()));

        if (gap == Integer.MIN_VALUE) {
            final Rect oldBounds = thumb.getBounds();
            topBound = oldBounds.top;
            bottomBound = oldBounds.bottom;
        } else {
            topBound = gap;
            bottomBound = gap + thumbHeight;
        }
        thumb.setBounds(thumbPos, topBound, thumbPos + thumbWidth, bottomBound);
    }

    /**
     * The bottom padding edge maps to 0 and the top padding edge to the maximum, with touches
     * beyond either clamped. With height 200, paddings 10 and y = 100, the scale is 90 / 180 =
     * 0.5, so a max of 100 gives 50.
     */
    private void trackTouchEvent(MotionEvent event) {
        final int H = this.getHeight();
        final int available = H - this.getPaddingBottom() - this.getPaddingTop();
        final int Y = (int) event.getY();
        float scale;
        if (Y > H - this.getPaddingBottom()) {
            scale = 0.0f;
        } else if (Y < this.getPaddingTop()) {
            scale = 1.0f;
        } else {
            scale = (float) (H - this.getPaddingBottom() - Y) / (float) available;
        }
        setProgress((int) (scale * this.getMax()));
    }

    /**
     * Only key-down events are handled. Each is turned a quarter, so up and down act as the
     * horizontal bar's right and left, and the new event goes straight to this view's key
     * callbacks; other actions return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatched = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            KeyEvent rotated;
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                rotated = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                rotated = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                rotated = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                rotated = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
                break;
            default:
                rotated = new KeyEvent(KeyEvent.ACTION_DOWN, event.getKeyCode());
                break;
            }

            dispatched = rotated.dispatch(this);
        }

        return dispatched;
    }

    /**
     * Rotating by -90° and shifting by -height maps the superclass's point (x, y) to (y, height -
     * x), so the track starts at the bottom and runs upward.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-height, 0);
        super.onDraw(canvas);
    }

    /**
     * Uses both spec sizes whatever their mode, and stores the height that onDraw needs.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Moves the thumb for the new fraction along a track as long as the view height, then reports
     * the progress.
     */
    void onProgressRefresh(float scale, boolean fromUser) {
        Drawable thumb = this.mThumb;
        if (thumb != null) {
            setThumbPos(getHeight(), thumb, scale, Integer.MIN_VALUE);
            invalidate();
        }
        if (this.mOnSeekBarChangeListener != null) {
            this.mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    /**
     * Passing h as the width lets the superclass size its horizontal track to the view's height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldw, oldh);
    }

    void onStartTrackingTouch() {
        if (this.mOnSeekBarChangeListener != null) {
            this.mOnSeekBarChangeListener.onStartTracking(this);
        }
    }

    void onStopTrackingTouch() {
        if (this.mOnSeekBarChangeListener != null) {
            this.mOnSeekBarChangeListener.onStopTracking(this);
        }
    }

    /**
     * While the bar is enabled every event is consumed. Move events also call
     * onStartTrackingTouch, so the listener hears onStartTracking on each move, and cancel stops
     * tracking without applying the last position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = false;

        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            if (this.mThumb != null) {
                invalidate(this.mThumb.getBounds());
            }
            this.onStartTrackingTouch();
            this.trackTouchEvent(event);
            this.attemptClaimDrag();
            break;
        case MotionEvent.ACTION_MOVE:
            setPressed(true);
            if (this.mThumb != null) {
                invalidate(this.mThumb.getBounds());
            }
            this.onStartTrackingTouch();
            this.trackTouchEvent(event);
            this.attemptClaimDrag();
            break;
        case MotionEvent.ACTION_UP:
            this.trackTouchEvent(event);
            this.onStopTrackingTouch();
            this.setPressed(false);
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            this.onStopTrackingTouch();
            this.setPressed(false);
            invalidate();
            break;
        }
        flag = true;

        return flag;
    }

    /**
     * The framework's own progress hook is package-private in android.widget and cannot be
     * overridden here, so every change of progress, from a touch (the bar is pressed then) or
     * from code, goes through onProgressRefresh from this method.
     */
    @Override
    public synchronized void setProgress(int progress) {
        int oldProgress = getProgress();
        super.setProgress(progress);
        if (getProgress() != oldProgress) {
            onProgressRefresh((float) getProgress() / getMax(), isPressed());
        }
    }

    public void setOnSeekBarChangeListener(VerticalSeekBarListener listener) {
        this.mOnSeekBarChangeListener = listener;
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Kept for onProgressRefresh and the touch redraws.
        this.mThumb = thumb;
        super.setThumb(thumb);
    }
}
