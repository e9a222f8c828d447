/*
 * Runs one background loop for each start/release pair. start() creates the engine and launches
 * the thread. startDetection and stopDetection only swap the volatile frame source the loop reads,
 * and release() ends the loop and frees the engine. The loop keeps polling every 100 ms even with
 * no source, so detection resumes without a new thread. Every native call locks on the engine
 * object, which keeps setSensitivity and release out of the middle of a detect call. Listeners sit
 * in a list guarded by its own lock and are called on the detection thread.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import com.cydalin.powerselfie.jni.FaceEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.Frame;
import com.cydalin.powerselfie.phototaker.capturemodule.FramePool;

import java.util.ArrayList;

/**
 * Runs the face engine over the preview. Between startDetection and stopDetection a thread takes
 * the latest preview frame copy every 100 ms, has the engine find the faces (at most 16, 5 ints
 * each: top, left, height, width, score) and hands the result to every listener.
 */
public class FaceDetectionController implements Runnable {
    private static final int MAX_FACES = 16;
    /**
     * Ints per face in the engine's answer, so 16 faces need an 80-int buffer.
     */
    private static final int FACE_DATA_STRIDE = 5;
    private static final long FRAME_INTERVAL = 100;

    private final FaceEngine engine;
    private final ArrayList<FaceListener> listeners = new ArrayList<FaceListener>();
    private Thread thread;
    /**
     * Volatile because start and release write it on the caller's thread while the detection loop
     * reads it on every pass.
     */
    private volatile boolean running;
    private volatile FramePool frameSource;
    private volatile int orientation;

    public FaceDetectionController(FaceEngine engine) {
        this.engine = engine;
    }

    /** Creates the engine and the detection thread, which waits for startDetection. */
    public synchronized void start() {
        // A second start() while the thread lives does nothing; once release() has cleared thread,
        // start() creates the engine and a thread again.
        if (thread == null) {
            engine.create();
            running = true;
            thread = new Thread(this, "FaceDetection");
            thread.start();
        }
    }

    public void addListener(FaceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(FaceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts finding faces in the frames of source. facing is 1 for the front camera (whose preview
     * the screen mirrors itself); orientation is the rotation the frames are read at.
     */
    public void startDetection(FramePool source, int facing, int orientation) {
        // orientation is written before frameSource, so when the loop sees the new source it also
        // sees the matching orientation.
        this.orientation = orientation;
        frameSource = source;
    }

    /** The lowest face score the engine reports as a smile. */
    public void setSensitivity(int sensitivity) {
        synchronized (engine) {
            engine.setSensitivity(sensitivity);
        }
    }

    public void stopDetection() {
        // Only clears the source; the thread keeps looping and sleeping until release().
        frameSource = null;
    }

    /** Ends the thread and frees the engine. */
    public void release() {
        Thread old;
        synchronized (this) {
            // Cleared under the same lock as start(), so a concurrent start() either sees the old
            // thread or builds a fresh one.
            running = false;
            frameSource = null;
            old = thread;
            thread = null;
        }
        if (old != null) {
            old.interrupt();
            try {
                // Waits at most one second for the loop to notice running is cleared.
                old.join(1000);
            } catch (InterruptedException e) {
            }
        }
        synchronized (engine) {
            engine.release();
        }
    }

    @Override
    public void run() {
        int[] result = new int[MAX_FACES * FACE_DATA_STRIDE];
        while (running) {
            // Read once into a local so a stopDetection() during this pass cannot make it null
            // between the check and copyFrame().
            FramePool source = frameSource;
            Frame frame = source != null ? source.copyFrame() : null;
            if (frame != null && frame.data != null && frame.width > 0 && frame.height > 0) {
                int count;
                synchronized (engine) {
                    count = engine.detect(frame.data.array(), frame.width, frame.height, orientation,
                            frame.width, result);
                }
                // Keeps count inside the buffer: a negative answer gives 0 faces, and an answer of
                // 20 is cut to 16.
                count = Math.max(0, Math.min(count, MAX_FACES));
                // The listener gets its own copy: the next detection reuses the result array.
                int[] faces = new int[count * FACE_DATA_STRIDE];
                System.arraycopy(result, 0, faces, 0, faces.length);
                // Checked again after the detect call so no result is delivered once
                // stopDetection() has run.
                if (frameSource != null) {
                    notifyFaces(count, faces);
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL);
            } catch (InterruptedException e) {
                // release() interrupts the wait; the loop then sees running cleared.
            }
        }
    }

    private void notifyFaces(int count, int[] faces) {
        ArrayList<FaceListener> copy;
        synchronized (listeners) {
            // Listeners are called on a snapshot, without holding the lock, so a listener may add
            // or remove listeners from inside its callback.
            copy = new ArrayList<FaceListener>(listeners);
        }
        for (FaceListener listener : copy) {
            listener.onFacesDetected(count, faces);
        }
    }
}
