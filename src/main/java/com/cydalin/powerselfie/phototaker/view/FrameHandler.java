/*
 * Because the constructor binds it to the main looper, it can be created on any thread; messages
 * with codes other than 1000 are dropped.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the Runnable that FramePoster queues as message 1000, on the main thread.
 */
class FrameHandler extends Handler {

    FrameHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1000) {
            ((Runnable) msg.obj).run();
        }
    }
}
