/*
 * Tests how PreviewGlRenderer works with its FramePool listener and EffectConfig source. A helper
 * builds a renderer and runs its surface lifecycle with null GL arguments and a 480x640 size.
 * Tests offer NV21 frames to the pool, draw, and then check the pool's queues, the effect engine,
 * and the texture coordinates read by reflection.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;

/**
 * There is no GL here (no GL thread ever draws), so the renderer is driven by hand the way the GL
 * thread would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewGlRendererTest {

    private static PreviewGlRenderer renderer(FramePool pool, EffectConfig config) {
        // Calls the lifecycle in GL order, created and then changed. The 480x640 surface is
        // portrait for a 640x480 landscape frame.
        PreviewGlRenderer renderer = new PreviewGlRenderer();
        renderer.setListener(pool);
        renderer.setSource(config);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        return renderer;
    }

    @Test
    public void drawTakesTheCameraFrameFromThePoolAndGivesItBack() {
        // Two slots, so two successful offers after the draw show that the drawn frame was
        // returned.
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
        // Changing the type on the config reaches the renderer asynchronously. The loop polls for
        // up to 100 × 10 ms until the engine exists and carries type 153.
        config.setEffectTypeId(153);
        // Each change is sent on its own thread, which sets the engine before its type.
        for (int i = 0; i < 100 && (renderer.getEffectEngine() == null || renderer.getEffectEngine().getType() != 153); i++) {
            Thread.sleep(10);
        }
        assertNotNull(renderer.getEffectEngine());
        assertEquals(153, renderer.getEffectEngine().getType());
    }

    /** The texture coordinates the renderer draws the screen's corners with (bottom-left, bottom-right, top-left, top-right). */
    private static float[] cornerCoords(PreviewGlRenderer renderer) {
        // textureProgram is private, so it is read by reflection.
        TextureProgram program = ReflectionHelpers.getField(renderer, "textureProgram");
        // duplicate gives the copy its own position, so reading it leaves the program's buffer
        // where it was.
        FloatBuffer coords = program.texCoordBuffer.duplicate();
        coords.position(0);
        float[] values = new float[8];
        coords.get(values);
        return values;
    }

    @Test
    public void previewPutsEachFrameCornerWhereThePhotoHasIt() {
        FramePool pool = new FramePool(2);
        PreviewGlRenderer renderer = renderer(pool, new EffectConfig(0, false));
        pool.offer(ShadowCameraDevice.sceneNv21(640, 480), 640, 480, 0);
        renderer.onDrawFrame(null);
        renderer.setRotation(1);
        // Back camera: the frame turned a quarter clockwise, its first pixel (u 0, v 0) top-right.
        renderer.setFlipMode(0);
        // Pairs are (u, v) for bottom-left, bottom-right, top-left and top-right, so (0, 0) sits
        // in the last, top-right, slot.
        assertArrayEquals(new float[] {1, 1, 1, 0, 0, 1, 0, 0}, cornerCoords(renderer), 0f);
        // Front camera: mirrored, then turned, as its photo is; the first pixel ends bottom-right.
        renderer.setFlipMode(1);
        // Against the back camera, each screen corner takes the texture coordinate of its
        // left-right mirror; for example, bottom-left now has (0, 1), which bottom-right had
        // before.
        assertArrayEquals(new float[] {0, 1, 0, 0, 1, 1, 1, 0}, cornerCoords(renderer), 0f);
    }
}
