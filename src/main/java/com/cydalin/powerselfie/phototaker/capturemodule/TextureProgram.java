/*
 * Draws a texture on a quad using one of two GLSL programs that share a pass-through vertex
 * shader: a plain copy, or a filter that swaps red and blue. useFilter chooses between them on
 * each draw. Quad positions and texture coordinates live in native-order direct buffers that the
 * renderer rewrites. textureId names the texture the renderer uploaded, with -1 meaning none yet.
 * init must run on the GL thread before draw, which does nothing otherwise.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.powerselfie.phototaker.capturemodule.util.GlUtils;
import com.cydalin.powerselfie.phototaker.capturemodule.util.TextureCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

class TextureProgram extends GlProgram {
    /**
     * Selects the red/blue swapping program in draw; set by the renderer.
     */
    boolean useFilter = false;

    private int program;
    private int positionHandle;
    private int textureHandle;
    private int texCoordHandle;

    private int filterProgram;
    private int filterPositionHandle;
    private int filterTextureHandle;
    private int filterTexCoordHandle;

    /**
     * Corners ordered bottom-left, bottom-right, top-left, top-right, the order a four-vertex
     * triangle strip needs to cover the square.
     */
    static final float[] VERTICES = {
            -1.0f, -1.0f,
             1.0f, -1.0f,
            -1.0f,  1.0f,
             1.0f,  1.0f
    };
    /**
     * Package-visible so the renderer can rewrite the quad and its coordinates; draw reads both
     * from position 0.
     */
    final FloatBuffer vertexBuffer;
    final FloatBuffer texCoordBuffer;
    /**
     * -1 means no texture, in which case draw skips binding.
     */
    int textureId = -1;

    public TextureProgram() {
        this(
                // Vertex shader source
                "attribute vec4 position;" +
                "attribute vec4 inputTextureCoordinate;" +
                "varying vec2 textureCoordinate;" +
                "void main() {" +
                "    gl_Position = position;" +
                "    textureCoordinate = inputTextureCoordinate.xy;" +
                "}",
                // Fragment shader source
                "varying highp vec2 textureCoordinate;" +
                "uniform sampler2D inputImageTexture; " +
                "void main() {" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                " }"
        );
    }

    public TextureProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        vertexBuffer = ByteBuffer
                .allocateDirect(VERTICES.length * Float.SIZE / 8)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);

        // Sized like TextureCoords.TEXTURE_COORDS but not filled here. allocateDirect zero-fills
        // it, so until updateTransform writes coordinates every fragment samples texture
        // coordinate (0,0).
        texCoordBuffer = ByteBuffer
                .allocateDirect(TextureCoords.TEXTURE_COORDS.length * Float.SIZE / 8)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    @Override
    protected void onInit() {
        // Both programs are built here, so switching useFilter needs no recompilation; handles are
        // looked up per program because each link assigns its own locations.
        program = GlUtils.createProgram(vertexShader, fragmentShader);
        positionHandle = glGetAttribLocation(program, "position");
        textureHandle = glGetUniformLocation(program, "inputImageTexture");
        texCoordHandle = glGetAttribLocation(program, "inputTextureCoordinate");

        filterProgram = GlUtils.createProgram(
                vertexShader,       // Vertex shader source
                // Fragment shader that swaps the red and blue channels
                "varying highp vec2 textureCoordinate;" +
                "uniform sampler2D inputImageTexture; " +
                "void main() {" +
                "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" +
                "     gl_FragColor = vec4(textureColor.bgr, textureColor.w); " +
                "}");
        filterPositionHandle = glGetAttribLocation(filterProgram, "position");
        filterTextureHandle = glGetUniformLocation(filterProgram, "inputImageTexture");
        filterTexCoordHandle = glGetAttribLocation(filterProgram, "inputTextureCoordinate");
    }

    @Override
    protected void onInitialized() {
    }

    @Override
    protected void onDestroyed() {
    }

    /**
     * OnDraw handler
     */
    protected void onDraw() {
    }

    /**
     * Does nothing before init. Each draw selects a program by useFilter and runs queued tasks
     * with it current. It points the two 2-float attributes at the buffers, binds the texture to
     * unit 0 and calls onDraw. It then draws the strip and undoes the attribute and texture state.
     */
    public void draw() {
        if (initialized) {
            int usePgm;
            int posHandle;
            int texHandle;
            int texCoordH;
            if (useFilter) {
                usePgm = filterProgram;
                posHandle = filterPositionHandle;
                texHandle = filterTextureHandle;
                texCoordH = filterTexCoordHandle;
            } else {
                usePgm = program;
                posHandle = positionHandle;
                texHandle = textureHandle;
                texCoordH = texCoordHandle;
            }
            glUseProgram(usePgm);

            // Tasks run after glUseProgram so they act on the chosen program.
            runPendingTasks();

            // Vertex coord
            vertexBuffer.position(0);
            // glVertexAttribPointer reads from the buffer's current position, hence the rewind;
            // stride 0 means tightly packed x,y pairs.
            glVertexAttribPointer(posHandle, 2, GL_FLOAT, false, 0, vertexBuffer);
            glEnableVertexAttribArray(posHandle);

            // textureIn
            texCoordBuffer.position(0);
            glVertexAttribPointer(texCoordH, 2, GL_FLOAT, false, 0, texCoordBuffer);
            glEnableVertexAttribArray(texCoordH);

            if (textureId != -1) {
                // Bind only when a texture has been loaded
                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, textureId);
                // The sampler is set to unit 0, matching the glActiveTexture call above.
                glUniform1i(texHandle, 0);
            }

            // On drawing
            onDraw();

            // Four vertices drawn as a strip form the two triangles of the quad.
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Disabling the attributes and unbinding the texture leaves no state behind for other
            // GL code on this context.
            glDisableVertexAttribArray(posHandle);
            glDisableVertexAttribArray(texCoordH);
            glBindTexture(GL_TEXTURE_2D, 0);
        }
    }
}
