/*
 * Binds to the main looper whatever thread creates it, so the callback always runs on the UI
 * thread.
 */
package com.cydalin.powerselfie.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main (UI) thread that hands every message to the given callback.
 */
public class ActivityHandler extends Handler {

    public ActivityHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
