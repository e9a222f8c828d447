/*
 * Base class for camera screen tests. It fakes mounted external storage with free blocks,
 * optionally adds camera devices through ShadowCameraDevice, and starts PhotoTakerActivity through
 * an ActivityController. It fires the surface callbacks and advances the main looper by hand. run
 * moves real time and the main looper's clock forward together, so the camera's own threads and
 * posted main-thread work both make progress. Subclasses call launch first, act through taps and
 * run, and call closeScreen in teardown; controller and activity hold the current screen for the
 * helpers.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.capturemodule.BaseCaptureFragment;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/** Test fixture: the camera screen started on a phone with free storage, its camera threads run by hand. */
public abstract class CameraScreenFixture {
    /**
     * Null until launch is called. closeScreen checks it, so a test that never started a screen
     * can still tear down.
     */
    protected ActivityController<PhotoTakerActivity> controller;
    protected PhotoTakerActivity activity;

    /** A phone with free storage and, when asked, the stand-in front and back cameras. */
    protected static void preparePhone(boolean cameras) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers total, free and available block counts for the external storage directory, so
        // free-space checks see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        if (cameras) {
            ShadowCameraDevice.addStandInCameras();
        }
    }

    /** Starts the camera screen with the stored capture mode and lets the camera run a while. */
    protected PhotoTakerActivity launch(int mode, boolean cameras) {
        // Stored before the screen is built, so the screen finds this mode when it starts.
        Preferences.putInt("capture_mode", mode);
        preparePhone(cameras);
        // A plain start with no intent and no calling activity.
        return launch(null, null);
    }

    /** Starts the camera screen with the intent (and caller) given; the window system creates the surface. */
    protected PhotoTakerActivity launch(Intent intent, ComponentName caller) {
        controller = Robolectric.buildActivity(PhotoTakerActivity.class, intent);
        if (caller != null) {
            // Set before setup, so the screen already has a caller when it is created, as when it
            // is started for a result.
            shadowOf(controller.get()).setCallingActivity(caller);
        }
        controller.setup();
        activity = controller.get();
        // The surface callbacks are fired by hand, after setup has registered them.
        surface(true);
        // 2.5 s of looper time (50 steps of run) for the camera to open and start its preview.
        run(2500);
        return activity;
    }

    /** The window system makes (or takes away) the camera surface. */
    protected void surface(boolean created) {
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        // Every registered callback gets the event, each with the same holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(surface.getHolder());
            } else {
                callback.surfaceDestroyed(surface.getHolder());
            }
        }
    }

    /** Pauses, stops and destroys the screen if one was started; resets the camera stand-in (Robolectric does not). */
    protected void closeScreen() {
        if (controller != null) {
            controller.pause();
            // Lets the work posted by the pause run before stop and destroy.
            run(300);
            controller.stop().destroy();
        }
        // The camera shadow keeps static state between tests, so it is reset even when no screen
        // was started.
        ShadowCameraDevice.reset();
    }

    /** Lets the camera threads work while the main looper's clock advances by millis. */
    protected static void run(int millis) {
        // Each step sleeps 5 ms of real time, then moves the looper clock 50 ms. run(300) does six
        // steps: about 30 ms of real time and 300 ms of looper time. Any millis from 1 to 50 still
        // does one step, and 0 does none.
        for (int t = 0; t < millis; t += 50) {
            try {
                // The real sleep gives the camera threads a chance to post to the main looper
                // before it runs.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected BaseCaptureFragment fragment() {
        // Read from the activity's capture controller on every call, so it returns the fragment
        // held at that moment.
        return activity.captureController.modeController;
    }

    protected void tapPreview(float x, float y) {
        View preview = view(R.id.preview_view);
        long now = SystemClock.uptimeMillis();
        // Coordinates are local to the preview view, because the events go to it directly rather
        // than through the window as tap does.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(400);
    }

    /** A finger tap on the middle of the view, at its place on screen, through the window. */
    protected static void tap(View target) {
        tap(target, 0.5f, 0.5f);
    }

    /** A finger tap at fractions fx, fy of the view's width and height, through the window it is on. */
    protected static void tap(View target, float fx, float fy) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // Example: a 100x40 view at window position (20, 300) with fx 0.75 and fy 0.3 is tapped at
        // (95, 312).
        float x = at[0] + target.getWidth() * fx;
        float y = at[1] + target.getHeight() * fy;
        // Sent to the root view, so hit testing picks the view that is actually on top at that
        // point.
        View window = target.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event on the event clock, well inside a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(400);
    }

    /** The photo preview screen's intent, after a shot has been processed. */
    protected Intent photoPreviewIntent() {
        // Takes the next started activity off the queue, so a second call sees the one after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(PhotoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
