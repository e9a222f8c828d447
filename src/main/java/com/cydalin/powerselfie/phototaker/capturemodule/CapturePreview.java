/*
 * Keeps one CaptureSettings and draws its focus point as a ring. Touch handling decides when the
 * finger lifts: a long press only notifies the action listener, and a tap replaces the settings
 * and notifies the fragment.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Night-shot overlay over the preview. A tap moves the focus point (percent of the view, y from
 * the top) and reports new settings to the fragment; a long press (800 ms or more) asks to close
 * the overlay through the action listener. The focus ring is drawn turned to the screen rotation.
 */
public class CapturePreview extends View {
    private static final long CLOSE_PRESS_TIME = 800;

    private final byte type;
    private final boolean editable;
    private final CaptureFragment settingsListener;
    private CaptureActionListener actionListener;
    private CaptureSettings settings;
    private int rotation;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CapturePreview(Context context, byte type, CaptureFragment owner, boolean editable,
            CaptureFragment settingsListener) {
        super(context);
        this.type = type;
        this.editable = editable;
        this.settingsListener = settingsListener;
        settings = new CaptureSettings(type);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
    }

    public void setActionListener(CaptureActionListener listener) {
        actionListener = listener;
    }

    /**
     * Only rotation is kept; the view is redrawn with it.
     */
    public void updateOrientation(int scale, int rotation, int locked) {
        this.rotation = rotation;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            // Every event is consumed so the gesture keeps coming to this view and its UP arrives.
            return true;
        }
        // Press length is the UP's time minus the down time, so no timer is needed; a touch
        // released after exactly 800 ms counts as a long press.
        if (event.getEventTime() - event.getDownTime() >= CLOSE_PRESS_TIME) {
            if (actionListener != null) {
                actionListener.onAction();
            }
        } else if (editable && getWidth() > 0 && getHeight() > 0) {
            // A fresh object keeps the mode but resets warmth, brightness and intensity to their
            // defaults. Example: a tap at x 270 on a 1080-wide view gives focusX 25.
            CaptureSettings changed = new CaptureSettings(type);
            changed.setFocus(event.getX() * 100f / getWidth(), event.getY() * 100f / getHeight());
            settings = changed;
            settingsListener.onSettingsChanged(changed);
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = settings.getFocusX() * getWidth() / 100f;
        float y = settings.getFocusY() * getHeight() / 100f;
        // save and restore keep the rotation out of later drawing; the ring's radius is a tenth of
        // the shorter side.
        canvas.save();
        canvas.rotate(rotation, x, y);
        canvas.drawCircle(x, y, Math.min(getWidth(), getHeight()) / 10f, paint);
        canvas.restore();
    }
}
