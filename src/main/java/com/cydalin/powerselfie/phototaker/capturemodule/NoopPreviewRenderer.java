/*
 * Renderer whose config and GL callbacks all do nothing and which reports no effect engine, so
 * nothing is drawn and no effect is applied.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NoopPreviewRenderer extends AbstractEffectRenderer {
    @Override
    public void onConfigUpdated(String param, Object value) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public EffectEngine getEffectEngine() {
        // Callers asking for the engine must handle null.
        return null;
    }
}
