/*
 * Draws camera preview frames on the GL thread. onDrawFrame takes a frame from the listener,
 * converts it with CSConvEngine into an int pixel buffer, optionally runs the current EffectEngine
 * over it or merges an overlay image, then uploads it as a texture and draws it through
 * TextureProgram. Config callbacks swap the engine and pass it parameters. updateTransform fits
 * the frame's aspect ratio into the view, either by cropping texture coordinates or by shrinking
 * the quad. The config and draw methods are synchronized on the renderer, so they don't
 * interleave.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.cydalin.powerselfie.effectengineserver.EffectBitmapCache;
import com.cydalin.powerselfie.effectengineserver.EffectCategory;
import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;
import com.cydalin.powerselfie.jni.CSConvEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.util.GlUtils;
import com.cydalin.powerselfie.phototaker.capturemodule.util.TextureCoords;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;

import java.lang.ref.SoftReference;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class PreviewGlRenderer extends AbstractEffectRenderer {
    private EffectConfig params;
    private EffectEngine engine = null;

    /**
     * Converted frame pixels, one int per pixel, reused across frames of the same size and redrawn
     * when no new frame arrives.
     */
    private IntBuffer pixels;
    private IntBuffer outputPixels;
    /**
     * Overlay pixels held softly, so the garbage collector may clear them; onDrawFrame reloads
     * them on demand.
     */
    private SoftReference<IntBuffer> cachedOverlay = null;
    private int overlayWidth = 0;
    private int overlayHeight = 0;
    private int frameWidth;
    private int frameHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Counts new frames drawn since the last reset.
     */
    private int frameCount = 0;

    /**
     * 变换坐标
     */
    private float flipCoordinate(float mode, float coord) {
        // A non-zero mode measures coord from the far edge: mode 1 with coord 0.2 gives 0.8, while
        // mode 0 keeps 0.2.
        return mode != 0? 1.0f - coord : coord;
    }

    private final TextureProgram textureProgram = new TextureProgram();
    private final ColorProgram colorProgram = new ColorProgram();

    public PreviewGlRenderer() {
        reset();
    }

    /**
     * True when the type has no effect, is not supported, or is an overlay effect; onConfigUpdated
     * uses this to decide whether to reload the overlay.
     */
    private boolean isEffectSupported(int effectType) {
        return !EffectCategory.hasEffect(effectType) ||
                !EffectManager.isSupported(effectType) ||
                EffectCategory.isOverlayEffect(effectType);
    }

    /**
     * Loads the bitmap for the type and converts it to int pixels, keeping them softly along with
     * the bitmap size. Returns null if the bitmap can't be loaded, leaving the cached fields
     * unchanged, and clears those fields if conversion fails.
     */
    private IntBuffer loadOverlay(int type) {
        IntBuffer overlay = null;
        Bitmap bitmap = null;
        try {
            bitmap = EffectBitmapCache.loadBitmap(type);
        } catch (OutOfMemoryError e) {
            Log.e("PreviewGL20Renderer", e.getStackTrace().toString());
            bitmap = null;
        }
        if (bitmap != null) {
            overlay = EffectEngine.toIntBuffer(bitmap);
            if (overlay != null) {
                cachedOverlay = new SoftReference<>(overlay);
                overlayWidth = bitmap.getWidth();
                overlayHeight = bitmap.getHeight();
                overlay = cachedOverlay.get();
            } else {
                cachedOverlay = null;
                overlayWidth = 0;
                overlayHeight = 0;
            }
        }
        return overlay;
    }

    /**
     * Repeat calls do nothing once engine is null.
     */
    private synchronized void releaseEngine() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    /**
     * The same type keeps the current engine. Otherwise the old engine and overlay are dropped,
     * and a new engine is created only for a supported effect. useFilter follows that choice, so
     * it stays true after reset clears engine, and onDrawFrame then recreates the engine.
     */
    private synchronized void setEffect(int effectType) {
        if (engine != null) {
            if (engine.getType() == effectType) {
                // Not changed
                return;
            }
            engine.release();
            engine = null;

            // Clear cached overlay
            cachedOverlay = null;
            overlayWidth = 0;
            overlayHeight = 0;
        }
        if (EffectCategory.hasEffect(effectType) && EffectManager.isSupported(effectType)) {
            // Not NO_EFFECT, create new
            engine = new EffectEngine();
            engine.initWithType(effectType);
            // A new decolor engine starts from the colour parameters already chosen.
            if ((effectType == 63 || effectType == 75) && params != null && params.params != null) {
                engine.setRectParam(params.params.satMin, params.params.hueMax, params.params.hueMin,
                        params.params.satMax);
                engine.setFloatPairParam(params.params.offsetX, params.params.offsetY);
            }
            if (EffectCategory.isOverlayEffect(effectType)) {
                // Overlay-effects, load overlay now
                loadOverlay(effectType);
            }
            textureProgram.useFilter = true;
        } else {
            textureProgram.useFilter = false;
        }
    }

    @Override
    public EffectEngine getEffectEngine() {
        return engine;
    }

    @Override
    public synchronized void setRotation(int rotationIndex) {
        super.setRotation(rotationIndex);
        // Texture coordinates depend on rotation, so they are rebuilt.
        updateTransform();
    }

    @Override
    public synchronized void setSource(EventDispatcher source) {
        super.setSource(source);

        // Check effect
        int effect = ((EffectConfig)source).effectTypeId;
        // setEffect runs before params is replaced, so a decolour engine created here reads its
        // colour values from the previous config; none are applied on the first call, when params
        // is null.
        if (params == null || params.effectTypeId != effect) {
            setEffect(effect);
        }
        params = (EffectConfig) source;
    }

    @Override
    public synchronized void onConfigUpdated(String name, Object valObj) {
        // update engine params
        if (name.equals("ASPECT_ID")) {
            // The value only selects whether to reload; the overlay reloaded belongs to
            // params.effectTypeId, so params must already be set.
            int effectType = ((Integer)valObj).intValue();
            if (isEffectSupported(effectType)) {
                // Reload overlay for the current effect
                loadOverlay(params.effectTypeId);
            }
        }

        if (name.equals("EFFECT_ID")) {
            setEffect((Integer) valObj);
        } else if (name.equals("PERCENT")) {
            // Parameter updates are ignored while no engine exists.
            if (engine != null) {
                int val = ((Integer) valObj).intValue();
                engine.setIntParam(val);
            }
        } else if (name.equals("DECOLOR_PARAM")) {
            if (engine != null && (engine.getType() == 63
                                           || engine.getType() == 75)) {
                // This local shadows the params field, which keeps holding the config object.
                EffectParams params = (EffectParams) valObj;
                if (params != null) {
                    engine.setRectParam(params.satMin, params.hueMax, params.hueMin, params.satMax);
                    engine.setFloatPairParam(params.offsetX, params.offsetY);
                }
            }
        } else if (name.equals("TILTSHIFT_PARAM")) {
            // Applied only when the engine type equals EffectType.NIGHTSHOT.
            if (engine != null && engine.getType() == EffectType.NIGHTSHOT) {
                CaptureHelper tiltIns = (CaptureHelper) valObj;
                if (tiltIns != null) {
                    engine.setIntPairParam(tiltIns.intParamX, tiltIns.intParamY);
                    engine.setFlagParam(tiltIns.flag);
                    engine.setParam1024(tiltIns.param1024);
                    engine.setParam2048(tiltIns.param2048);
                    engine.setFloatParam(tiltIns.floatParam);
                }
            }
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
        frameCount = 0;

        // The constructor calls reset while textureId is still -1, so no GL call is made there;
        // later calls delete the texture and need the GL context to be current.
        if (textureProgram != null && textureProgram.textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{ textureProgram.textureId }, 0);
            textureProgram.textureId = -1;
        }
        // Zeroing the buffers and sizes makes the next frame reallocate pixels and recompute the
        // transform.
        pixels = null;
        outputPixels = null;
        frameWidth = 0;
        frameHeight = 0;
        viewWidth = 0;
        viewHeight = 0;

        if (engine != null) {
            engine.release();
            engine = null;
        }

        cachedOverlay = null;
        overlayWidth = 0;
        overlayHeight = 0;

        // Request garbage collection
        System.gc();
    }

    @Override
    public synchronized void setFlipMode(int mode) {
        super.setFlipMode(mode);
        updateTransform();
    }

    /**
     * 变换显示
     */
    public synchronized void updateTransform() {
        float paneWidth = viewWidth;
        float paneHeight = viewHeight;
        // Rotations 1 and 3 swap the pane's width and height before fitting.
        if (rotation == 3 || rotation == 1) {
            // 对调宽高
            paneWidth = viewHeight;
            paneHeight = viewWidth;
        }
        float xScale = 1.0f;
        float yScale = 1.0f;
        // scale fits the whole frame inside the pane. Example: pane 1080x1920 and frame 1080x1080
        // give scale 1; the width fits, so yScale = 1080/1920 = 0.5625.
        float scale = Math.min(paneWidth / (float)frameWidth,
                                      paneHeight / (float)frameHeight);
        // Only one axis is adjusted, because with the smaller ratio at most one side falls short
        // of the pane.
        if (Math.round((float)frameWidth * scale) != paneWidth) {
            xScale = (float)Math.round((float)frameWidth * scale) / paneWidth;
        } else if (Math.round((float)frameHeight * scale) != paneHeight) {
            yScale = (float)Math.round((float)frameHeight * scale) / paneHeight;
        }
        float[] xyVals = TextureProgram.VERTICES;
        float[] texVals = TextureCoords.forRotation(rotation, flipX, flipY);

        // At zoom level 1 the full quad is kept and the texture coordinates are pulled inward.
        // With yScale 0.5625, yOffset = (1/0.5625 - 1)/2 ≈ 0.389 and goes to the even entries,
        // while xOffset goes to the odd ones.
        if (zoomLevel == 1) {
            float xOffset = (1.0f / xScale - 1.0f) / 2.0f;
            float yOffset = (1.0f / yScale - 1.0f) / 2.0f;
            texVals = new float[] {
                    flipCoordinate(texVals[0], yOffset), flipCoordinate(texVals[1], xOffset),
                    flipCoordinate(texVals[2], yOffset), flipCoordinate(texVals[3], xOffset),
                    flipCoordinate(texVals[4], yOffset), flipCoordinate(texVals[5], xOffset),
                    flipCoordinate(texVals[6], yOffset), flipCoordinate(texVals[7], xOffset),
            };
        } else {
            // Otherwise the quad itself shrinks; with yScale 0.5625 it spans y from -0.5625 to
            // 0.5625, leaving the cleared colour above and below.
            xyVals = new float[]{
                    TextureProgram.VERTICES[0] * xScale, TextureProgram.VERTICES[1] * yScale,
                    TextureProgram.VERTICES[2] * xScale, TextureProgram.VERTICES[3] * yScale,
                    TextureProgram.VERTICES[4] * xScale, TextureProgram.VERTICES[5] * yScale,
                    TextureProgram.VERTICES[6] * xScale, TextureProgram.VERTICES[7] * yScale,
            };
        }

        try {
            // clear resets position and limit so the put writes from index 0; position(0) rewinds
            // the buffer for the next draw.
            textureProgram.vertexBuffer.clear();
            textureProgram.vertexBuffer.put(xyVals).position(0);
            textureProgram.texCoordBuffer.clear();
            textureProgram.texCoordBuffer.put(texVals).position(0);
        } catch (Exception e) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native engine when the renderer is collected.
        releaseEngine();
        super.finalize();
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Without a frame source nothing happens, not even the clear.
        if (listener != null) {
            // Clear color / depth
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

            Frame frame = listener.acquire();
            if (frame != null && frame.data != null) {
                // Check size
                if (frame.width != frameWidth || frame.height != frameHeight) {
                    frameWidth = frame.width;
                    frameHeight = frame.height;
                    updateTransform();
                }

                // Check buffer
                if (pixels != null && pixels.capacity() != frameWidth * frameHeight) {
                    pixels = null;
                }
                if (pixels == null) {
                    try {
                        pixels = IntBuffer.allocate(frameWidth * frameHeight);
                    } catch (OutOfMemoryError e) {
                        pixels = null;
                    }
                    if (pixels == null) {
                        listener.release(frame);
                        return;
                    }
                }

                // Effect path: it uses a different conversion code from the plain path, and the
                // frame goes back to the pool right after conversion so the producer can refill it
                // while the effect runs.
                if (textureProgram.useFilter) {
                    // Convert output pixel format
                    CSConvEngine.convertBI(
                            frame.data.array(), pixels.array(), frame.rotation, 8193,
                            frameWidth, frameHeight);
                    listener.release(frame);

                    // Ensure engine available
                    if (engine == null) {
                        // reset drops the engine while useFilter stays set, so the engine is
                        // rebuilt here from the current config.
                        setEffect(params.effectTypeId);
                    }

                    // Apply effect filter
                    if (EffectCategory.isOverlayEffect(params.effectTypeId)) {
                        System.currentTimeMillis();
                        // With no cached overlay the pixels are drawn unmerged; if the soft
                        // reference was cleared, the overlay is reloaded first.
                        if (cachedOverlay != null) {
                            IntBuffer overlay = cachedOverlay.get();
                            if (overlay == null) {
                                overlay = loadOverlay(params.effectTypeId);
                            }
                            if (overlay != null) {
                                engine.mergePixels(
                                        pixels.array(),
                                        frameWidth,
                                        frameHeight,
                                        overlay.array(),
                                        overlayWidth,
                                        overlayHeight);
                            }
                        }
                    } else {
                        engine.applyEffectPixels(pixels.array(), frameWidth, frameHeight);
                    }
                } else {
                    // Convert output pixel format
                    CSConvEngine.convertBI(
                            frame.data.array(), pixels.array(), frame.rotation, 8209,
                            frameWidth, frameHeight);
                    listener.release(frame);
                }
                // loadTexture receives the previous id so it can reuse that texture; the returned
                // id is kept for draw and reset.
                textureProgram.textureId = GlUtils.loadTexture(pixels, frameWidth, frameHeight, textureProgram.textureId);

                // Draw frame
                textureProgram.draw();

                frameCount++;
            } else if (pixels != null) {
                // Last frame, for paused rendering
                textureProgram.textureId = GlUtils.loadTexture(pixels, frameWidth, frameHeight, textureProgram.textureId);
                textureProgram.draw();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);
        // updateTransform fits the frame into this size.
        viewWidth = width;
        viewHeight = height;
        updateTransform();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The opaque black clear colour shows around a shrunk quad; depth testing is off because
        // only a single quad is drawn.
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        glDisable(GL_DEPTH_TEST);
        // Compiles the shaders now that a context is current; draw does nothing until this has
        // run.
        textureProgram.init();
    }
}
