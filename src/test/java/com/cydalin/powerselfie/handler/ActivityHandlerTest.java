/*
 * Checks that an ActivityHandler built with only a callback delivers a message sent from a worker
 * thread to that callback on the main thread. The callback records the message's what value and
 * its current thread; the test compares them after the worker is joined and the main looper has
 * run.
 */
package com.cydalin.powerselfie.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityHandlerTest {

    @Test
    public void messageSentFromAWorkerReachesTheCallbackOnTheMainThread() throws Exception {
        // One-element arrays, because locals captured by the anonymous class must be effectively
        // final but the callback has to record into them.
        final int[] what = { 0 };
        final Thread[] thread = { null };
        final Handler handler = new ActivityHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                what[0] = msg.what;
                thread[0] = Thread.currentThread();
                return true;
            }
        });
        Thread worker = new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(2);
            }
        };
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, what[0]);
        // assertSame on the thread shows the handler is bound to the main looper and not to the
        // thread that sent the message.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }
}
