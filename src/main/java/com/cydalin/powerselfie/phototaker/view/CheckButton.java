/*
 * Draws a sliding on/off switch from four bitmaps: a track, a mask that clips the track under the
 * thumb, and normal and pressed thumb images. The thumb is tracked by its centre x: the checked
 * state rests at the left end (thumbWidth/2) and unchecked at the right end (trackWidth -
 * thumbWidth/2). A short tap animates toward the opposite state, while a drag moves the thumb
 * directly and, on release, animates toward the side it ends on. stepAnimation moves the thumb one
 * frame; when it reaches an end it posts setChecked 10 ms later, which snaps the thumb there and
 * notifies the listeners.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.cydalin.powerselfie.R;

public class CheckButton extends CheckBox {
    /**
     * Vertical margin in dp above and below the track, converted to pixels in initView.
     */
    private static final float BASE_OFFSET = 15.0f;

    /**
     * Animation speed before density scaling; it becomes pixels per second when stepAnimation
     * treats each step as 16 ms.
     */
    private final float baseDistance;

    private float animPosition;

    private float animVelocity;

    /**
     * Set by startAnimation and cleared once the thumb reaches either end.
     */
    boolean animating;

    private boolean checked;

    private CheckButtonClickRunnable clickTask;

    private OnCheckedChangeListener checkedChangeListener;

    private float checkedPosition;

    private Bitmap normalBitmap;

    private Bitmap pressedBitmap;

    /**
     * Re-entry guard: if a listener calls setChecked, the state still changes, but no nested round
     * of notifications runs.
     */
    private boolean notifying;

    private Paint paint;

    private int pressTimeout;

    private float offsetY;

    private float scaledDistance;

    /**
     * Centre position at touch-down from which a drag is measured.
     */
    private float pressStartPosition;

    private float thumbWidth;

    private ViewParent parentView;

    private float downX;

    private float downY;

    private int touchSlop;

    private float uncheckedPosition;

    private Bitmap thumbBitmap;

    private Bitmap thumbMask;

    private float thumbPosition;

    private float thumbX;

    private float trackHeight;

    private Bitmap trackBitmap;

    private RectF trackBounds;

    private float trackWidth;

    private PorterDuffXfermode xferMode;

    private int alpha;

    private final int maxAlpha;

    /**
     * True when the last drag left the thumb right of the midpoint, which means the release
     * animates toward unchecked.
     */
    private boolean draggedPastMiddle;

    private OnCheckedChangeListener internalCheckedListener;

    {
        // The initializer runs before the constructor body, so checked and baseDistance already
        // hold their values when initView reads them.
        maxAlpha = 255;
        alpha = maxAlpha;
        draggedPastMiddle = false;
        checked = false;
        baseDistance = 350f;
    }

    public CheckButton(Context context) {
        this(context, null);
    }

    public CheckButton(Context context, AttributeSet attributeset) {
        this(context, attributeset, android.R.attr.checkboxStyle);
    }

    public CheckButton(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        Resources resources = context.getResources();
        // A touch that lasts less than the pressed-state duration plus the tap timeout can count
        // as a tap.
        pressTimeout =
                ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        try {
            // One options object serves all four decodes, so each bitmap is decoded unscaled in
            // RGB_565.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            thumbMask =
                    BitmapFactory
                            .decodeResource(resources, R.drawable.pressed_mask_on, options);
            pressedBitmap =
                    BitmapFactory.decodeResource(resources, R.drawable.drag_on_pressed, options);
            normalBitmap =
                    BitmapFactory.decodeResource(resources, R.drawable.drag_on_normal, options);
            trackBitmap = BitmapFactory.decodeResource(resources, R.drawable.on_off, options);
        } catch (OutOfMemoryError oom) {
        }
        thumbBitmap = normalBitmap;
        // The thumb width comes from the pressed image and is also used when the normal image is
        // drawn.
        thumbWidth = pressedBitmap.getWidth();
        trackWidth = trackBitmap.getWidth();
        trackHeight = trackBitmap.getHeight();
        // Example: with thumbWidth 40 and trackWidth 100, checked sits at 20 and unchecked at 80,
        // giving a thumb left edge of 0 or 60.
        checkedPosition = thumbWidth / 2.0f;
        uncheckedPosition = trackWidth - thumbWidth / 2.0f;
        thumbPosition = checked ? checkedPosition : uncheckedPosition;
        thumbX = this.thumbOffsetFor(thumbPosition);
        float density = getResources().getDisplayMetrics().density;
        // Each value is rounded to the nearest pixel; at density 2, speed becomes 700 px/s and the
        // margin 30 px.
        scaledDistance = (int) (baseDistance * density + 0.5f);
        offsetY = (int) (BASE_OFFSET * density + 0.5f);
        // The track's rectangle shifted down by offsetY; onDraw uses it as the bounds of its
        // offscreen layer.
        trackBounds = new RectF(0.0f, offsetY, trackBitmap.getWidth(), offsetY
                + trackBitmap.getHeight());
        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    /**
     * Turns a centre position into the left x at which the thumb bitmap is drawn.
     */
    private float thumbOffsetFor(float position) {
        return position - thumbWidth / 2.0f;
    }

    private void endAnimation() {
        animating = false;
    }

    private void disallowParentIntercept() {
        // Keeps a scrolling parent from taking over the gesture while the thumb is being dragged.
        parentView = getParent();
        if (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void postSetChecked(boolean checked) {
        // The state change is deferred through the view's message queue and is not applied inside
        // the animation step.
        postDelayed(new SetCheckedRunnable(this, checked), 10);
    }

    private void setThumbPosition(float position) {
        thumbPosition = position;
        thumbX = thumbOffsetFor(thumbPosition);
        invalidate();
    }

    private void startAnimation(boolean targetCheckedValue) {
        animating = true;
        // A negative velocity moves left toward checked; a positive one moves right toward
        // unchecked.
        animVelocity = targetCheckedValue ? -scaledDistance : scaledDistance;
        animPosition = thumbPosition;
        new CheckButtonRedrawRunnable(this).run();
    }

    final void stepAnimation() {
        // Each call advances 16 ms of motion; at 700 px/s that is 11.2 px.
        animPosition += animVelocity * 16.0f / 1000.0f; //16.0f ~ frame interval, in ms
        // Reaching either end stops the animation, clamps the position there and schedules the
        // matching state: the left end means checked.
        if (animPosition <= checkedPosition) {
            endAnimation();
            animPosition = checkedPosition;
            postSetChecked(true);
        } else if (animPosition >= uncheckedPosition) {
            endAnimation();
            animPosition = uncheckedPosition;
            postSetChecked(false);
        }
        setThumbPosition(animPosition);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing into a layer lets alpha, which is halved when disabled, fade the whole composite
        // at once.
        canvas.saveLayerAlpha(trackBounds, alpha, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(trackBitmap, 0, offsetY, paint);
        // With SRC_IN, the mask keeps only the parts that overlap what is already in the layer.
        paint.setXfermode(xferMode);
        canvas.drawBitmap(thumbMask, thumbX, offsetY, paint);
        paint.setXfermode(null);
        canvas.drawBitmap(thumbBitmap, thumbX, offsetY, paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the track plus the offsetY margin on both sides.
        setMeasuredDimension((int) trackWidth, (int) (trackHeight + 2.0f * offsetY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float curX = event.getX();
        float curY = event.getY();
        float dx = Math.abs(curX - downX);
        float dy = Math.abs(curY - downY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                disallowParentIntercept();
                downX = curX;
                downY = curY;
                thumbBitmap = pressedBitmap;
                // A drag starts from the resting end of the current state, not from wherever the
                // thumb is currently drawn.
                pressStartPosition = checked ? checkedPosition : uncheckedPosition;
                break;
            case MotionEvent.ACTION_UP:
                thumbBitmap = normalBitmap;
                float delta = event.getEventTime() - event.getDownTime();
                // A tap means the finger stayed within the touch slop on both axes and was
                // released before pressTimeout; any other release animates toward the side of the
                // midpoint where the thumb lies.
                if (dy < touchSlop && dx < touchSlop && delta < pressTimeout) {
                    if (clickTask == null) {
                        clickTask = new CheckButtonClickRunnable(this);
                    }
                    // If the click cannot be posted, it runs at once through performClick.
                    if (!post(clickTask)) {
                        performClick();
                    }
                } else {
                    startAnimation(!draggedPastMiddle);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float elapsed = event.getEventTime() - event.getDownTime();
                // Example: starting checked at 20 with ends 20 and 80, a 50 px move right puts the
                // thumb at 70, past the midpoint 50, so draggedPastMiddle becomes true and the
                // release animates to unchecked.
                float newPosition = pressStartPosition + event.getX() - downX;
                thumbPosition = newPosition;
                if (thumbPosition >= uncheckedPosition) {
                    thumbPosition = uncheckedPosition;
                }
                if (thumbPosition <= checkedPosition) {
                    thumbPosition = checkedPosition;
                }
                float mid = checkedPosition + (uncheckedPosition - checkedPosition) / 2.0f;
                draggedPastMiddle = thumbPosition > mid;
                thumbX = thumbOffsetFor(thumbPosition);
                break;
        }
        invalidate();
        // The view redraws for every event, but it consumes the event only when enabled.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // The checked state changes only later, when the animation reaches an end.
        startAnimation(checked == true ? false : true);
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing, so listeners never get a repeated
        // notification.
        if (this.checked != checked) {
            this.checked = checked;
            thumbPosition = this.checked ? checkedPosition : uncheckedPosition;
            thumbX = thumbOffsetFor(thumbPosition);
            invalidate();
            if (!notifying) {
                notifying = true;
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(this, this.checked);
                }
                if (internalCheckedListener != null) {
                    internalCheckedListener.onCheckedChanged(this, this.checked);
                }
                notifying = false;
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled switch is drawn at alpha 127 (255 / 2 in integer division).
        alpha = enabled ? maxAlpha : maxAlpha / 2;
        super.setEnabled(enabled);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public void toggle() {
        // Unlike a click, toggle switches the state at once, without any animation.
        setChecked(checked == true ? false : true);
    }

    /**
     * Carries the target state into the task posted by postSetChecked.
     */
    static class SetCheckedRunnable implements Runnable {

        final CheckButton button;

        final boolean checked;

        SetCheckedRunnable(CheckButton button, boolean checked) {
            this.button = button;
            this.checked = checked;
        }

        public void run() {
            button.setChecked(checked);
        }
    }
}
