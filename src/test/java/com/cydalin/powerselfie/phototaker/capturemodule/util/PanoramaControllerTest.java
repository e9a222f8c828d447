/*
 * Drives PanoramaController with a PanoramaEngine reading a FramePool. Recorder implements both
 * the listener and the callback, and turns every call into a string in a queue that tests poll
 * with a 3 s timeout. sweep offers a plain grey frame, starts the controller, and requires two
 * processed-frame events before the test goes on.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import static org.junit.Assert.assertEquals;


import com.cydalin.powerselfie.jni.PanoramaEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.FramePool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanoramaControllerTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private String assembledPath;

    private final Recorder recorder = new Recorder();

    private class Recorder implements PanoramaListener, PanoramaCallback {
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        public void onFrameProcessed(int status, int rate) {
            events.add("frame " + status + " " + rate);
        }

        public void onCaptureFinished() {
            events.add("finished");
        }

        public void onAssembled(int result, String filePath) {
            assembledPath = filePath;
            events.add("assembled " + result);
        }
    }

    private PanoramaController sweep(FramePool pool) throws InterruptedException {
        pool.setCopyEnabled(true);
        // Chroma 128 for both U and V is neutral, so the frame is a flat grey of luma 120.
        pool.offer(Nv21.plain(64, 48, 120, 128, 128), 64, 48, 0);
        PanoramaController controller = new PanoramaController(new PanoramaEngine());
        controller.setFrameSource(pool);
        controller.start(0, 0, 90, recorder);
        // The first two events have status 3 and rates 1 and then 2.
        assertEquals("frame 3 1", events.poll(3, TimeUnit.SECONDS));
        assertEquals("frame 3 2", events.poll(3, TimeUnit.SECONDS));
        return controller;
    }

    @Test
    public void refusedFrameIsReportedWithRateMinusOne() throws Exception {
        FramePool pool = new FramePool(2);
        PanoramaController controller = sweep(pool);
        // 16 bytes is far short of the 4608 that a 64x48 NV21 frame needs.
        pool.offer(new byte[16], 64, 48, 0);

        String next = events.poll(3, TimeUnit.SECONDS);
        // Skips other events until one ends in " -1". A poll that times out returns null, which
        // ends the loop and fails the assertion.
        while (next != null && !next.endsWith(" -1")) {
            next = events.poll(3, TimeUnit.SECONDS);
        }
        assertEquals("frame 3 -1", next);
        controller.stop();
    }
}
