/*
 * Holds the display transform a GL renderer subclass applies, which is a zoom level, a rotation
 * index and horizontal and vertical flips, along with a frame sink and an event source. The
 * renderer registers itself with that source as a ConfigListener. Setters and reset share the
 * instance monitor, so they can be called from another thread than the one the renderer runs on.
 * Subclasses supply the EffectEngine.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.opengl.GLSurfaceView;

import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractEffectRenderer implements GLSurfaceView.Renderer, ConfigListener {
    protected FramePool listener;
    protected EventDispatcher source;

    protected int zoomLevel = 1;
    /**
     * This is an index, not degrees: CameraPreviewController maps 90 to 0, 180 to 3, 270 to 2 and
     * any other value to 1, which is the default here.
     */
    protected int rotation = 1;
    protected boolean flipX = false;
    protected boolean flipY = false;

    public abstract EffectEngine getEffectEngine();


    public AbstractEffectRenderer() {
        reset();
    }

    public synchronized void setRotation(int rotationIndex) {
        rotation = rotationIndex;
    }

    public synchronized void setListener(FramePool sink) {
        listener = sink;
    }

    public synchronized void setSource(EventDispatcher src) {
        // Unregisters from the previous dispatcher first, so this renderer is never attached to
        // two sources at once.
        if (source != null) {
            source.removeListener(this);
        }

        source = src;
        source.addListener(this);
    }

    public synchronized void reset() {
        zoomLevel = 1;
        rotation = 1;
        flipX = false;
        flipY = false;
    }

    // 0: no flip, 1: flip X, 2: flip Y, 3: flip both
    public synchronized void setFlipMode(int mode) {
        switch (mode) {
            case 0:
                flipX = false;
                flipY = false;
                break;
            case 1:
                flipX = true;
                flipY = false;
                break;
            case 2:
                flipX = false;
                flipY = true;
                break;
            case 3:
                flipX = true;
                flipY = true;
                break;

            // Any other mode leaves both flags as they were.
            default:
                break;
        }
    }
}
