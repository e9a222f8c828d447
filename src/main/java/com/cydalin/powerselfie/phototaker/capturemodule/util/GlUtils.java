/*
 * Static GLES 2.0 helpers that compile and link shaders and upload RGBA textures. Every failure
 * path logs the driver's info log, deletes what it created and returns 0, so callers only test the
 * returned handle.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import android.util.Log;

import java.nio.IntBuffer;

import static android.opengl.GLES20.*;

/**
 * Shader program and texture helpers for the preview renderers. They must run on the GL thread.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * Compiles both shaders and links them. Returns the program handle, or 0 when a shader does
     * not compile or the program does not link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GL_VERTEX_SHADER, vertexSource);
        // Nothing else exists yet, since loadShader already deleted the failed shader.
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The compiled vertex shader is useless without the fragment one, so it is freed here.
            glDeleteShader(vertexShader);
            return 0;
        }
        int program = glCreateProgram();
        // When glCreateProgram returns 0, no link is tried, and the shaders below are still
        // deleted before 0 is returned.
        if (program != 0) {
            glAttachShader(program, vertexShader);
            glAttachShader(program, fragmentShader);
            glLinkProgram(program);
            int[] linked = new int[1];
            glGetProgramiv(program, GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                Log.e(TAG, "link: " + glGetProgramInfoLog(program));
                // The shaders are flagged for deletion below, so deleting the failed program frees
                // them as well.
                glDeleteProgram(program);
                program = 0;
            }
        }
        // The linked program keeps its own reference to the shaders.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = glCreateShader(type);
        if (shader != 0) {
            glShaderSource(shader, source);
            glCompileShader(shader);
            int[] compiled = new int[1];
            glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
            // A failed compile yields 0 instead of the handle, which is the value createProgram
            // checks for.
            if (compiled[0] == 0) {
                Log.e(TAG, "compile: " + glGetShaderInfoLog(shader));
                glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Uploads width x height RGBA pixels. textureId -1 creates a new texture; any other id is
     * bound and overwritten in place. Returns the id of the texture now holding the pixels.
     */
    public static int loadTexture(IntBuffer pixels, int width, int height, int textureId) {
        // Rewinds the buffer so the upload starts at the first pixel even if the buffer was read
        // or written before.
        pixels.position(0);
        if (textureId == -1) {
            int[] textures = new int[1];
            glGenTextures(1, textures, 0);
            glBindTexture(GL_TEXTURE_2D, textures[0]);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            // In GLES 2.0, a non-power-of-two texture such as a 1280 x 720 frame stays usable only
            // with clamp-to-edge wrapping and non-mipmapped filtering like these.
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
            return textures[0];
        }
        glBindTexture(GL_TEXTURE_2D, textureId);
        // Overwrites the region from (0,0). width and height must fit the size the texture was
        // created with, and the filter and wrap settings from creation are kept.
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        return textureId;
    }
}
