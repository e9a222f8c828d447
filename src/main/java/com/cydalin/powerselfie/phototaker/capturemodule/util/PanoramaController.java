/*
 * Two locks split the work. The controller's own monitor guards the thread handle, running and the
 * pending callback, while the engine object's monitor serializes every native call. A sweep thread
 * owns the run only while the thread field still points to it, so start() or stop() retire an old
 * thread just by replacing or clearing that field. The stitched result is reported once: on the
 * sweep thread if it is alive, otherwise on the caller of finishCapture. stop() discards it.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import com.cydalin.powerselfie.jni.PanoramaEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.Frame;
import com.cydalin.powerselfie.phototaker.capturemodule.FramePool;
import com.cydalin.powerselfie.util.AppInfo;

/**
 * Drives the panorama engine through one sweep. start() begins a thread that hands the latest
 * preview frame copy to the engine every 100 ms and reports each answer to the listener: a taken
 * frame with the engine's sweep status and the frame count, a refused frame with rate -1.
 * finishCapture() stops taking frames, has the engine stitch them into a JPEG and reports it.
 */
public class PanoramaController implements Runnable {
    /** Preview frames per frame the engine keeps. */
    private static final int FRAME_STEP = 2;
    private static final long FRAME_INTERVAL = 100;

    private final PanoramaEngine engine;
    /**
     * Read without a lock by the sweep thread on each pass; while it is null, no frames are taken.
     */
    private FramePool frameSource;
    private PanoramaListener listener;
    private PanoramaCallback finishCallback;
    private Thread thread;
    private boolean running;
    /**
     * Whether engine.start has run for this sweep; start() resets it, and so does the end of
     * stitching.
     */
    private boolean started;
    /**
     * Given to the engine's flip mode when the engine starts, and again to processFile.
     */
    private int mirror;
    private int rotation;

    public PanoramaController(PanoramaEngine engine) {
        this.engine = engine;
    }

    /** The pool whose frame copies are swept (the capture module's, copy enabled in mode 1). */
    public void setFrameSource(FramePool pool) {
        frameSource = pool;
    }

    /**
     * Starts a sweep. effectId is the live effect of the mode (the stitched picture is processed
     * later like any photo), mirror is 1 for the front camera, rotation the device rotation.
     */
    public synchronized void start(int effectId, int mirror, int rotation, PanoramaListener listener) {
        // Retires any running sweep first; that thread sees the field replaced and returns without
        // stitching.
        stopThread();
        this.listener = listener;
        this.mirror = mirror;
        this.rotation = rotation;
        // A callback left from an earlier finishCapture must not receive this sweep's result.
        finishCallback = null;
        started = false;
        running = true;
        thread = new Thread(this, "Panorama");
        thread.start();
    }

    /** Ends the sweep: the frames taken so far are stitched and the result goes to callback. */
    public synchronized void finishCapture(PanoramaCallback callback) {
        finishCallback = callback;
        running = false;
        notifyAll();
        // No sweep thread is alive (never started, or already ended), so stitching runs here on
        // the caller's thread; otherwise the woken thread does it.
        if (thread == null) {
            assemble();
        }
    }

    /** Drops any sweep without a result and frees the engine. */
    public void stop() {
        synchronized (this) {
            finishCallback = null;
            // The callback is cleared before the thread is retired, so no result reaches a caller
            // after stop().
            stopThread();
        }
        synchronized (engine) {
            // Outside the controller's lock, this waits for any native call in progress on the
            // engine before stopping it.
            engine.stop();
        }
    }

    private void stopThread() {
        running = false;
        notifyAll();
        thread = null;
    }

    @Override
    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            synchronized (this) {
                // Another thread has replaced this one through start or stop, so it leaves without
                // stitching.
                if (thread != self) {
                    return;
                }
                if (!running) {
                    // This thread ends the sweep itself, so it gives up ownership before
                    // stitching.
                    thread = null;
                    break;
                }
            }
            Frame frame = frameSource != null ? frameSource.copyFrame() : null;
            if (frame != null && frame.data != null && frame.width > 0 && frame.height > 0) {
                takeFrame(frame);
            }
            synchronized (this) {
                // A timed wait instead of sleep lets finishCapture's notifyAll cut the 100 ms
                // interval short.
                if (running && thread == self) {
                    try {
                        wait(FRAME_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt ends the sweep the same way finishCapture does, stitching
                        // for whatever callback is pending.
                        running = false;
                    }
                }
            }
        }
        assemble();
    }

    private void takeFrame(Frame frame) {
        int rate;
        int status;
        synchronized (engine) {
            // The engine starts on the first usable frame, because only then is the frame size
            // known.
            if (!started) {
                int code = engine.start(frame.width, frame.height, FRAME_STEP, rotation, null);
                if (code != 0) {
                    // The sweep thread keeps running with started still false, so the next frame
                    // tries engine.start again and may report another error.
                    listener.onError(code);
                    return;
                }
                engine.setFlipMode(mirror);
                started = true;
            }
            // Both calls run under one engine lock, so the status read belongs to this frame.
            rate = engine.addFrame(frame.data.array());
            status = engine.getDirection();
        }
        // 0: the view has not moved far enough for a new frame; nothing to report.
        if (rate != 0) {
            // Every negative engine answer is reported as -1; positive counts pass through
            // unchanged.
            listener.onFrameProcessed(status, rate < 0 ? -1 : rate);
        }
    }

    private void assemble() {
        PanoramaCallback callback;
        // The callback is taken and cleared under the lock, so only one of the sweep thread and
        // finishCapture can report a result.
        synchronized (this) {
            callback = finishCallback;
            finishCallback = null;
        }
        if (callback == null) {
            return;
        }
        callback.onCaptureFinished();
        // Each stitch gets a new temp file path, which is reported even when result is an error
        // code.
        String path = AppInfo.createFilePath(AppInfo.getTempDirectory(), AppInfo.MEDIA_TYPE_PHOTO);
        int result;
        synchronized (engine) {
            result = engine.processFile(path, mirror);
            engine.stop();
            // Cleared so that the next sweep's first frame starts the engine again.
            started = false;
        }
        callback.onAssembled(result, path);
    }
}
