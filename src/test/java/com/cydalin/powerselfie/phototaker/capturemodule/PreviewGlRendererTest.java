package com.cydalin.powerselfie.phototaker.capturemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;

import com.cydalin.powerselfie.jni.CSConvEngine;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * There is no GL here (no GL thread ever draws), so the renderer is driven by hand the way the GL
 * thread would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewGlRendererTest {

    private static PreviewGlRenderer renderer(FramePool pool, EffectConfig config) {
        PreviewGlRenderer renderer = new PreviewGlRenderer();
        renderer.setListener(pool);
        renderer.setSource(config);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        return renderer;
    }

    @Test
    public void drawTakesTheCameraFrameFromThePoolAndGivesItBack() {
        FramePool pool = new FramePool(2);
        PreviewGlRenderer renderer = renderer(pool, new EffectConfig(0, false));
        assertTrue(pool.offer(ShadowCameraDevice.sceneNv21(640, 480), 640, 480,
                CSConvEngine.toNativeFormat(ImageFormat.NV21)));
        renderer.onDrawFrame(null);
        // Drawn and back in the free queue: nothing is left to draw, and two more frames fit.
        assertNull(pool.acquire());
        assertTrue(pool.offer(ShadowCameraDevice.sceneNv21(640, 480), 640, 480, 0));
        assertTrue(pool.offer(ShadowCameraDevice.sceneNv21(640, 480), 640, 480, 0));
    }

    @Test
    public void chosenEffectReachesTheRendererEngine() throws Exception {
        EffectConfig config = new EffectConfig(0, false);
        PreviewGlRenderer renderer = renderer(new FramePool(2), config);
        assertNull(renderer.getEffectEngine());
        config.setEffectTypeId(153);
        // Each change is sent on its own thread, which sets the engine before its type.
        for (int i = 0; i < 100 && (renderer.getEffectEngine() == null || renderer.getEffectEngine().getType() != 153); i++) {
            Thread.sleep(10);
        }
        assertNotNull(renderer.getEffectEngine());
        assertEquals(153, renderer.getEffectEngine().getType());
    }
}
