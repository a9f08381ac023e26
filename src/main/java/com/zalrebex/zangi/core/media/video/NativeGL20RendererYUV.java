/*
 * A GLSurfaceView that serves as its own renderer and draws only on request. drawFrame stores the
 * newest frame under the view's lock and asks for a render. onDrawFrame, on the GL thread, takes
 * that frame, clears to black, uploads the Y, U and V planes into three textures, and draws a
 * full-view quad through a shader that turns YUV into RGB. onSurfaceCreated builds the program and
 * textures before any frame is drawn.
 */
package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the remote video: each I420 frame is uploaded as three luminance textures and converted
 * to RGB in the fragment shader. Only the latest frame is kept; a null frame clears the view.
 */
public class NativeGL20RendererYUV extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Passes the clip-space position through and hands the texture coordinate on to the fragment
     * stage.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * Each plane is a one-channel texture read from .r, and U and V are centred by subtracting
     * 0.5. For example, y = 0.5 with u = v = 0.5 gives zero chroma and a grey of (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTex;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform sampler2D vTex;\n" +
            "void main() {\n" +
            "  float y = texture2D(yTex, vTexCoord).r;\n" +
            "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n" +
            "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.770 * u, 1.0);\n" +
            "}\n";

    /**
     * Four vertices of a triangle strip, each given as x, y, then s, t. The top corners have t =
     * 0, so the first uploaded row appears at the top.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
    };

    /**
     * Direct buffer in native byte order, because GL reads vertex data outside the Java heap.
     */
    private final FloatBuffer vertices;
    private final int[] textures = new int[3];
    private int program;
    /**
     * Newest frame, handed from the caller of drawFrame to the GL thread. It is accessed only
     * inside synchronized (this).
     */
    private VideoFrame frame;

    public NativeGL20RendererYUV(Context context) {
        this(context, null);
    }

    public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four bytes per float: 16 floats take 64 bytes.
        vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(VERTICES).position(0);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws only after requestRender, so nothing is redrawn between frames.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Replaces the stored frame rather than queuing it. Frames arriving faster than the GL thread
     * draws are skipped, and only the newest is shown.
     */
    public void drawFrame(VideoFrame frame) {
        synchronized (this) {
            this.frame = frame;
        }
        requestRender();
    }

    /**
     * A null frame makes onDrawFrame stop after clearing, leaving the view black.
     */
    public void clearFrame() {
        drawFrame(null);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Texture indices 0, 1 and 2 hold Y, U and V. They match the texture units that
        // uploadPlane binds.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering without mipmaps, plus clamp-to-edge wrapping, lets GLES 2.0 accept
            // frame sizes that are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface, so the video is stretched to the view's shape.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Copies the reference under the lock, so drawFrame can replace it while this frame is
        // being uploaded.
        VideoFrame current;
        synchronized (this) {
            current = frame;
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The screen is already cleared, so a missing frame or missing data shows black.
        if (current == null || current.getData() == null) {
            return;
        }
        int width = current.getWidth();
        int height = current.getHeight();
        // I420 sizes: for 640x480, Y takes 307200 bytes and each chroma plane 76800, so at least
        // 460800 bytes are needed.
        int ySize = width * height;
        int uvSize = ySize / 4;
        // A buffer shorter than the three planes is skipped, leaving black, rather than reading
        // past the array.
        if (current.getData().length < ySize + 2 * uvSize) {
            return;
        }
        GLES20.glUseProgram(program);
        ByteBuffer data = ByteBuffer.wrap(current.getData());
        uploadPlane(0, "yTex", data, 0, width, height);
        // U starts right after Y, and V right after U. Both chroma planes are half the width and
        // half the height of Y.
        uploadPlane(1, "uTex", data, ySize, width / 2, height / 2);
        uploadPlane(2, "vTex", data, ySize + uvSize, width / 2, height / 2);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertices.position(0);
        // The stride is 16 bytes, four floats per vertex. Position reads two floats from float 0
        // and the texture coordinate two floats from float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices drawn as a strip make two triangles that fill the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void uploadPlane(int unit, String uniform, ByteBuffer data, int offset, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // Rows are tightly packed. The default alignment of 4 would misread any plane whose width
        // is not a multiple of 4, for example a chroma plane 90 bytes wide.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        data.position(offset);
        // slice makes GL read from the plane's offset. glTexImage2D redefines the texture's
        // storage on every frame, so the frame size may change between frames.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data.slice());
        // Points the shader's sampler at the same texture unit the plane was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniform), unit);
    }

    /**
     * Creates and compiles one shader of the given type and returns its handle for attaching to
     * the program.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
