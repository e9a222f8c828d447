/*
 * Consumer loop over a first-in-first-out queue guarded by the worker's own monitor: enqueue
 * appends and notifies, and run takes the oldest item, processes it outside the lock and sends the
 * result to the handler as message 1 with arg1 set to 1 or 0. Without a handler it commits or
 * deletes the item's files itself. requestStop(true) ends after the current item and leaves queued
 * ones; requestStop(false) drains the queue first.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Generate images in background
 *
 */
final class ImageProcessWorker implements Runnable {

    private final AtomicBoolean running;
    private final AtomicBoolean finishing;
    private final List queue;
    final ImageProcessManager manager;
    private final Handler handler;

    protected ImageProcessWorker(ImageProcessManager manager, Handler handler) {
        this.manager = manager;
        queue = new ArrayList();
        running = new AtomicBoolean(true);
        finishing = new AtomicBoolean(false);
        this.handler = handler;
    }
    
    protected void enqueue(ImageItem item) {
        synchronized (this) {
            queue.add(item);
            notify();
        }
    }
    
    /**
     * notify wakes a waiting run loop so it rechecks the flags at once.
     */
    protected void requestStop(boolean force) {
        synchronized (this) {
            if (force) {
                running.set(false);
            } else {
                finishing.set(true);
            }
            notify();
        }
    }

    @Override
    public void run() {
        while (running.get()) {
            ImageItem item = null;
            synchronized (this) {
                if (!queue.isEmpty()) {
                    item = (ImageItem) queue.remove(0);
                } else {
                    // finishing is checked only when the queue is empty, so pending items are
                    // never skipped. The loop then ends without waiting again.
                    if (finishing.get()) {
                        running.set(false);
                        continue;
                    }
                    // Woken by enqueue, requestStop or an interrupt; the interrupt is swallowed
                    // and the loop simply rechecks.
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                }
            }

            if (item == null) {
                continue;
            }

            // Runs outside the lock so enqueue is not blocked during a long render.
            boolean result = item.process();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = item;
                msg.what = 1;
                msg.arg1 = result ? 1 : 0;
                msg.sendToTarget();
            } else {
                if (result) {
                    item.commit();
                } else {
                    item.deleteFiles();
                }
            }
        }
    }

}
