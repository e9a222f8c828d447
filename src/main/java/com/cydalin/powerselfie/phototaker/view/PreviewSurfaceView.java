/*
 * A GLSurfaceView that picks an OpenGL ES version for the device and accepts only
 * AbstractEffectRenderer renderers. Before the renderer is attached it sets an 8-bit RGBA config
 * with a 16-bit depth buffer, and the renderer is kept in a public field.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.cydalin.common.DeviceCompat;
import com.cydalin.powerselfie.phototaker.capturemodule.AbstractEffectRenderer;

import java.security.InvalidParameterException;

public class PreviewSurfaceView extends GLSurfaceView
{
    private int glVersion;
    public AbstractEffectRenderer renderer;

    public PreviewSurfaceView(Context context)
    {
        super(context);
        configureGl(context);
    }

    public PreviewSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        configureGl(context);
    }

    private void configureGl(Context context)
    {
        // Either check leads to version 2; version 1 is used only when both are false.
        if (DeviceCompat.isGles2Preferred(context))
        {
            glVersion = 2;
        }
        else if (DeviceCompat.isGles2Supported(context))
        {
            glVersion = 2;
        }
        else
        {
            glVersion = 1;
        }
        // GLSurfaceView requires this call before setRenderer.
        setEGLContextClientVersion(glVersion);
    }

    public void setRenderer(GLSurfaceView.Renderer r)
    {
        // Any other renderer type is rejected with an exception before anything is configured.
        if (r instanceof AbstractEffectRenderer == false)
        {
            throw new InvalidParameterException("Only support OpenGLRenderer");
        }

        // The config chooser must be set before super.setRenderer: 8 bits each of red, green, blue
        // and alpha, 16-bit depth, no stencil.
        super.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        super.setRenderer(r);
        this.renderer = (AbstractEffectRenderer) r;
    }
}
