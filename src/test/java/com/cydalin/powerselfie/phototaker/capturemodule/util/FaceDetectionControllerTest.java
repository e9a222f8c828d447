/*
 * Checks that FaceDetectionController passes faces found in the pool's latest frame to its
 * listeners and stops passing them after stopDetection. The controller runs its own thread with a
 * FaceEngine, reads one plain frame offered with copying enabled, and must report within 3 s.
 * After the stop, results are drained and then a quiet window is checked.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cydalin.powerselfie.jni.FaceEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.FramePool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionControllerTest {

    @Test
    public void facesOfTheLatestFrameGoToTheListenerUntilDetectionStops() throws Exception {
        final BlockingQueue<int[]> results = new LinkedBlockingQueue<int[]>();
        FramePool pool = new FramePool(2);
        pool.setCopyEnabled(true);
        // a bright skin-coloured frame: one face over the whole frame, every pixel of its lower third bright
        pool.offer(Nv21.plain(64, 48, 230, 100, 150), 64, 48, 0);
        FaceDetectionController controller = new FaceDetectionController(new FaceEngine());
        controller.start();
        controller.addListener(new FaceListener() {
            public void onFacesDetected(int faceCount, int[] data) {
                results.add(data);
            }
        });

        controller.startDetection(pool, 1, 0);
        int[] faces = results.poll(3, TimeUnit.SECONDS);
        assertNotNull(faces);
        // The result holds five ints, and the last one is 100.
        assertEquals(5, faces.length);
        assertEquals(100, faces[4]);

        controller.stopDetection();
        // The first pause lets a result already in flight land before the clear. The second pause
        // is the window that must stay empty.
        Thread.sleep(250);
        results.clear();
        Thread.sleep(250);
        assertEquals(0, results.size());
        controller.release();
    }
}
