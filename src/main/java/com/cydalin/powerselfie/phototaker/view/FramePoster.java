/*
 * Queues a Runnable as the object of a message with what 1000, sent 16 ms later to one static
 * FrameHandler shared by every caller.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.os.Handler;
import android.os.Message;

public class FramePoster {

    private static final Handler handler = new FrameHandler();

    public static void postFrame(Runnable r) {
        Message msg = new Message();
        msg.what = 1000;
        msg.obj = r;

        handler.sendMessageDelayed(msg, 16); // approx. 60 fps
    }

}
