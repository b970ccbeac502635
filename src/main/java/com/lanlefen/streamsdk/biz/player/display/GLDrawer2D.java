/*
 * Renders a video frame held in an external OES texture, the kind a SurfaceTexture fills, onto the
 * current GL surface. The constructor builds the vertex and texture-coordinate buffers, compiles
 * and links the shader pair, and looks up the attribute and uniform locations once. initTex
 * creates the texture to attach to a SurfaceTexture. Each draw binds the program, matrices,
 * attributes and texture, draws a four-vertex strip, then unbinds it all. setMatrix may move or
 * scale the quad between draws, and after release, draw does nothing.
 */
package com.lanlefen.streamsdk.biz.player.display;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lanlefen.nlib.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a GL_TEXTURE_EXTERNAL_OES texture as a quad filling the viewport. It must be created, used
 * and released on a thread whose GLES 2.0 context is current.
 */
public class GLDrawer2D {
    /**
     * Positions pass through the MVP matrix and texture coordinates through the texture matrix, so
     * the SurfaceTexture's flips and crops apply per vertex.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute highp vec4 aPosition;\n" +
            "attribute highp vec4 aTextureCoord;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * Sampling needs samplerExternalOES and the extension line; a plain sampler2D cannot read an
     * external texture.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Triangle strip: bottom-left, bottom-right, top-left, top-right
    private static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Each pair belongs to the vertex at the same index, so texture (0,0) meets the bottom-left
     * corner before uTexMatrix is applied.
     */
    private static final float[] TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    private static final int VERTEX_COUNT = 4;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoordBuffer;
    /**
     * This starts as identity, so without setMatrix the quad covers the whole viewport, -1 to 1 on
     * both axes.
     */
    private final float[] mMvpMatrix = new float[16];
    /**
     * Holds 0 when building failed and -1 after release; draw and release treat any value of 0 or
     * less as no program.
     */
    private int mProgram;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;

    public GLDrawer2D() {
        mVertexBuffer = toBuffer(VERTICES);
        mTexCoordBuffer = toBuffer(TEX_COORDS);
        Matrix.setIdentityM(mMvpMatrix, 0);

        // A failed build leaves 0 here, which makes every later draw return at once.
        mProgram = loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    /**
     * Creates an external texture for a SurfaceTexture and returns its id.
     */
    public static int initTex() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        // External textures allow only clamp-to-edge wrapping and no mipmaps, hence clamp and
        // linear filtering.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Unbinding leaves no external texture bound on the active unit for later GL code.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return tex[0];
    }

    /**
     * Copies 16 floats from mvp, starting at offset, as the model-view-projection matrix.
     */
    public void setMatrix(float[] mvp, int offset) {
        // A null or too-short array is ignored and the previous matrix kept; e.g. offset 16 needs
        // at least 32 floats.
        if (mvp != null && mvp.length >= offset + 16) {
            System.arraycopy(mvp, offset, mMvpMatrix, 0, 16);
        }
    }

    /**
     * Draws texture texId, sampled through texMatrix (the SurfaceTexture transform).
     */
    public void draw(int texId, float[] texMatrix) {
        // Drawing is skipped after release or a failed build, when there is no usable program.
        if (mProgram <= 0) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMvpMatrix, 0);
        // texMatrix must hold at least 16 floats from index 0, normally the array filled by
        // SurfaceTexture.getTransformMatrix.
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Two floats per vertex with stride 0 means tightly packed x,y pairs, read from the
        // buffer's position, which is 0.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        // Four vertices as a strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);

        // Unbinding and disabling afterwards returns the shared context to its state before this
        // draw.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (mProgram > 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        // Setting -1 means a second release skips glDeleteProgram, and later draws return early.
        mProgram = -1;
    }

    private static FloatBuffer toBuffer(float[] data) {
        // GL reads client-side vertex arrays straight from memory, so the buffer must be direct
        // and in native byte order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // flip sets the position back to 0, so glVertexAttribPointer starts at the first float.
        buffer.put(data).flip();
        return buffer;
    }

    private static int loadProgram(String vss, String fss) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vss);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fss);
        // A failed shader stops the build before any program object is created.
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // The shaders are kept alive by the program once linked.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // On link failure the program is deleted and 0 returned, which draw treats as no program.
        if (linked[0] != GLES20.GL_TRUE) {
            LogUtil.e("GLDrawer2D link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            LogUtil.e("GLDrawer2D glCreateShader failed, type " + type);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // Compile errors are logged with the driver's info log, and the shader is deleted so only
        // 0 comes back.
        if (compiled[0] == 0) {
            LogUtil.e("GLDrawer2D compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
