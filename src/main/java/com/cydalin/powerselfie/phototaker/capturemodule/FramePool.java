/*
 * Recycles a fixed set of frames between a camera producer and a renderer. offer takes a free
 * frame, or reclaims the head of the ready queue, fills it and queues it as ready. acquire hands a
 * ready frame to the consumer, which gives it back with release so it returns to the free queue.
 * While copying is enabled, each offered frame is also copied into one shared target, from which
 * copyFrame hands out snapshots.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.common.Logger;
import com.cydalin.common.ObjectQueue;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Fixed size frame pool
 */
public class FramePool {
    public final Logger logger = new Logger(getClass().getSimpleName() + "+" + hashCode());

    final int capacity;
    private final ArrayBlockingQueue freeFrames;
    private final ObjectQueue usedFrames;
    private Frame copyTarget;
    private boolean copyEnabled;

    public FramePool() {
        this(1);
    }

    public FramePool(int count) {
        copyEnabled = false;
        copyTarget = null;
        capacity = count;
        // Fair ordering, starting full with count frames; add throws IllegalStateException once
        // the queue already holds capacity frames, so each frame must be released only once.
        freeFrames = new ArrayBlockingQueue(capacity, true);
        usedFrames = new ObjectQueue();
        for (int i = 0; i < count; ++i) {
            freeFrames.add(new Frame());
        }
    }

    /**
     * Returns null when no frame is ready; the returned frame is marked in use, so fill skips it
     * until release.
     */
    public Frame acquire() {
        Frame fr;
        synchronized (usedFrames) {
            fr = (Frame) usedFrames.poll();
        }
        if (fr != null) {
            fr.markInUse();
        }
        return fr;
    }

    /**
     * Clears the frame's flags before putting it back in the free queue; null is ignored.
     */
    public void release(Frame frame) {
        if (frame != null) {
            frame.markFree();
            synchronized (freeFrames) {
                freeFrames.add(frame);
            }
        }
    }

    /**
     * Enabling always starts from a fresh, empty target, so copyFrame returns a frame with no data
     * until the next offer.
     */
    public void setCopyEnabled(boolean enabled) {
        copyEnabled = enabled;
        if (copyEnabled) {
            copyTarget = new Frame();
        } else {
            copyTarget = null;
        }
    }

    /**
     * Returns false only when the free queue is empty and the ready queue has no head.
     */
    public boolean offer(byte[] data, int width, int height, int rotation) {
        boolean res = false;
        Frame frame;
        synchronized (freeFrames) {
            frame = (Frame)freeFrames.poll();
        }
        // With no free frame, the head of the ready queue is reused; it leaves that queue here
        // only if no consumer has it marked in use.
        if (frame == null) {
            synchronized (usedFrames) {
                frame = (Frame) usedFrames.peek();
                if (frame != null && !frame.inUse) {
                    usedFrames.remove();
                }
            }
        }
        if (frame != null) {
            frame.width = width;
            frame.height = height;
            frame.rotation = rotation;
            frame.fill(data);
            synchronized (usedFrames) {
                usedFrames.add(frame);
            }
            // Read once into a local so that a concurrent setCopyEnabled(false) can't null it
            // between the check and the copy.
            Frame target = copyTarget;
            if (copyEnabled && target != null) {
                synchronized (target) {
                    frame.copyTo(target);
                }
            }
            res = true;
        }
        return res;
    }

    /**
     * Returns null while copying is disabled; otherwise returns a new frame, copied under the
     * target's lock so that offer can't change it mid-copy.
     */
    public Frame copyFrame() {
        Frame res = null;
        Frame target = copyTarget;
        if (target != null) {
            synchronized (target) {
                res = new Frame();
                target.copyTo(res);
            }
        }
        return res;
    }

    /**
     * Moves every ready frame back to the free queue; release never adds to the ready queue, so
     * the loop ends once that queue is empty.
     */
    public void drain() {
        Frame frame;
        while ((frame = acquire()) != null) {
            release(frame);
        }
    }
}
