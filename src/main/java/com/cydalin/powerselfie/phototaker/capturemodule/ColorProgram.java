/*
 * Holds a flat-colour GLSL program. The vertex shader multiplies each position by the uMVPMatrix
 * uniform, and the fragment shader paints every pixel with the vColor uniform. The constructor
 * packs a four-corner square and its two-triangle index list into native-order direct buffers.
 * onInit, reached through GlProgram.init, compiles the shaders and looks up the attribute and
 * uniform handles.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.powerselfie.phototaker.capturemodule.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;

class ColorProgram extends GlProgram {
    private int program;
    private int positionHandle;
    private int colorHandle;
    private int mvpHandle;
    private final float[] mvpMatrix = new float[16];
    /**
     * Corners of the full clip-space square as x,y pairs, in the order top-left, bottom-left,
     * bottom-right, top-right.
     */
    private static float[] VERTICES = {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
             1.0f, -1.0f,
             1.0f, 1.0f
    };

    private final FloatBuffer vertexBuffer;
    /**
     * Two triangles sharing the 0–2 diagonal, which together cover the square given by VERTICES.
     */
    private final short[] indices = {
            0, 1, 2,
            0, 2, 3,
    };
    private final int indexCount = 8;
    private final ShortBuffer indexBuffer;
    /**
     * RGBA components, each in the 0 to 1 range.
     */
    float[] color = { 0.2f, 0.70980394f, 0.8980392f, 1.0f };

    public ColorProgram() {
        this(
                // Vertex shader source
                "uniform mat4 uMVPMatrix;" +
                "attribute vec4 vPosition;" +
                "void main() {" +
                "  gl_Position = uMVPMatrix * vPosition;" +
                "}",
                // Fragment shader source
                "precision mediump float;" +
                "uniform vec4 vColor;" +
                "void main() {" +
                "  gl_FragColor = vColor;" +
                "}"
        );
    }

    private ColorProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        // init vertices
        vertexBuffer = ByteBuffer
                .allocateDirect(VERTICES.length * Float.SIZE/8)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTICES);
        // Rewound after the put so that reads start at the first vertex.
        vertexBuffer.position(0);

        // init indices
        indexBuffer = ByteBuffer
                .allocateDirect(indices.length * Short.SIZE / 8)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
    }

    @Override
    protected void onInit() {
        // Needs a current GL context, so it runs from init on the render thread; the handles are
        // valid only for this program object.
        program = GlUtils.createProgram(vertexShader, fragmentShader);
        positionHandle = glGetAttribLocation(program, "vPosition");
        colorHandle = glGetUniformLocation(program, "vColor");
        mvpHandle = glGetUniformLocation(program, "uMVPMatrix");
    }

    @Override
    protected void onInitialized() {
    }

    @Override
    protected void onDestroyed() {
    }
}
