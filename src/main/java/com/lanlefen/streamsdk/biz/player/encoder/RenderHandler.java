/*
 * Runs all EGL and GL work for one target on a private HandlerThread, driven by messages.
 * MSG_SET_EGL builds a context sharing the preview's, plus a surface and a drawer. MSG_DRAW
 * renders the texture with the latest matrices, and MSG_RELEASE frees everything and quits the
 * thread. Callers only write pending matrices and flags under mSync, and the render thread copies
 * them into its own arrays, so GL never reads an array being written. If setup fails no drawer
 * exists, and each later draw only reports a photo error.
 */
package com.lanlefen.streamsdk.biz.player.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.biz.player.display.GLDrawer2D;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Draws the preview's external texture on its own thread, in an EGL context shared with the
 * preview. The target is either a window surface (the video encoder's input Surface) or an
 * off-screen pbuffer of width x height (photo capture). A photo listener set before draw() is
 * called once, on this thread, right after the frame is drawn and while the context is still
 * current, so it can glReadPixels.
 */
public class RenderHandler extends Handler {
    private static final int MSG_SET_EGL = 1;
    private static final int MSG_DRAW = 2;
    private static final int MSG_RELEASE = 3;

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final long RELEASE_WAIT_MS = 1000;

    private final HandlerThread mThread;
    private final Object mSync = new Object();
    /**
     * Latest matrices from draw(), written under mSync; they start as identity, so a draw before
     * any matrix arrives still works.
     */
    private final float[] mStMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];
    /**
     * True while a MSG_DRAW is queued and not yet handled, so repeated draw() calls post one
     * message.
     */
    private boolean mDrawPending;
    /**
     * Once set, setEglContext() and draw() do nothing and release() returns at once.
     */
    private boolean mReleased;
    /**
     * The render thread takes it with getAndSet, so a listener gets exactly one callback, from the
     * next draw.
     */
    private final AtomicReference<StreamPlayerCallBack.OnTakePhotoListener> mTakePhotoListener = new AtomicReference<>();

    // Used on the render thread only
    private final float[] mDrawStMatrix = new float[16];
    private final float[] mDrawMvpMatrix = new float[16];
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private boolean mIsWindowSurface;
    private GLDrawer2D mDrawer;
    private int mTexId = -1;
    private int mWidth;
    private int mHeight;

    private static class EglParams {
        EGLContext sharedContext;
        int texId;
        Object surface;
        int width;
        int height;
        boolean recordable;
    }

    private RenderHandler(HandlerThread thread) {
        super(thread.getLooper());
        mThread = thread;
        Matrix.setIdentityM(mStMatrix, 0);
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    /**
     * Starts a render thread with the given name and returns its handler.
     */
    public static RenderHandler createHandler(String name) {
        // The thread is started first because the Handler needs its Looper.
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new RenderHandler(thread);
    }

    /**
     * Off-screen target: a pbuffer of width x height sharing texId through sharedContext.
     * recordable asks for an EGL config usable with MediaCodec (EGL_RECORDABLE_ANDROID).
     */
    public void setEglContext(EGLContext sharedContext, int texId, int width, int height, boolean recordable) {
        setEglContext(sharedContext, texId, null, width, height, recordable);
    }

    /**
     * surface: a Surface (or SurfaceTexture) to draw into, or null for a pbuffer of width x height.
     */
    void setEglContext(EGLContext sharedContext, int texId, Object surface, int width, int height, boolean recordable) {
        // Only the released check happens here; all EGL calls run on the render thread, where the
        // context will be current.
        synchronized (mSync) {
            if (mReleased) {
                return;
            }
        }
        EglParams params = new EglParams();
        params.sharedContext = sharedContext;
        params.texId = texId;
        params.surface = surface;
        params.width = width;
        params.height = height;
        params.recordable = recordable;
        sendMessage(obtainMessage(MSG_SET_EGL, params));
    }

    public void setTakePhotoListener(StreamPlayerCallBack.OnTakePhotoListener listener) {
        mTakePhotoListener.set(listener);
    }

    /**
     * Asks the render thread to draw the texture. Requests made before it gets to draw are merged,
     * keeping the latest matrices.
     */
    public void draw(float[] stMatrix, float[] mvpMatrix) {
        synchronized (mSync) {
            if (mReleased) {
                return;
            }
            // A null or short array keeps the previous matrix.
            if (stMatrix != null && stMatrix.length >= 16) {
                System.arraycopy(stMatrix, 0, mStMatrix, 0, 16);
            }
            if (mvpMatrix != null && mvpMatrix.length >= 16) {
                System.arraycopy(mvpMatrix, 0, mMvpMatrix, 0, 16);
            }
            // For example, three draw() calls before the render thread runs post one MSG_DRAW,
            // which draws with the third call's matrices.
            if (mDrawPending) {
                return;
            }
            mDrawPending = true;
        }
        sendEmptyMessage(MSG_DRAW);
    }

    /**
     * Frees the EGL objects and ends the thread. From another thread it waits for that (at most
     * 1 s).
     */
    public void release() {
        synchronized (mSync) {
            if (mReleased) {
                return;
            }
            mReleased = true;
        }
        // Pending draws are dropped; a draw already running finishes before MSG_RELEASE is
        // handled.
        removeMessages(MSG_DRAW);
        // On the render thread itself, waiting on the latch would block the thread that must count
        // it down, so cleanup runs inline.
        if (Looper.myLooper() == getLooper()) {
            handleRelease();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // If the looper is already quitting, the message is refused and there is nothing to wait
        // for.
        if (!sendMessage(obtainMessage(MSG_RELEASE, latch))) {
            return;
        }
        try {
            // After a timeout release() returns anyway, and cleanup still runs later on the render
            // thread.
            latch.await(RELEASE_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_EGL:
                handleSetEgl((EglParams) msg.obj);
                break;
            case MSG_DRAW:
                handleDraw();
                break;
            case MSG_RELEASE:
                // Counting down only after cleanup lets release() return once the EGL objects are
                // freed.
                handleRelease();
                ((CountDownLatch) msg.obj).countDown();
                break;
            default:
                break;
        }
    }

    private void handleSetEgl(EglParams params) {
        // Any previous context and surface are freed first, so a second call replaces the target.
        releaseEgl();
        // texId is usable here only through a context that shares objects with the preview's.
        if (params.sharedContext == null || params.sharedContext.equals(EGL14.EGL_NO_CONTEXT)) {
            LogUtil.e("RenderHandler: no shared EGL context");
            return;
        }
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
            LogUtil.e("RenderHandler: no EGL display");
            return;
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            LogUtil.e("RenderHandler: eglInitialize failed " + EGL14.eglGetError());
            return;
        }
        mEglDisplay = display;
        // A surface argument selects a window surface; null selects a pbuffer of the given size.
        boolean window = params.surface != null;
        EGLConfig config = chooseConfig(display, window, params.recordable);
        // If no recordable config exists, a plain one is used instead.
        if (config == null && params.recordable) {
            config = chooseConfig(display, window, false);
        }
        if (config == null) {
            LogUtil.e("RenderHandler: no EGL config");
            releaseEgl();
            return;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(display, config, params.sharedContext, contextAttribs, 0);
        if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
            LogUtil.e("RenderHandler: eglCreateContext failed " + EGL14.eglGetError());
            releaseEgl();
            return;
        }
        mEglContext = context;
        EGLSurface surface;
        // eglCreateWindowSurface rejects unsupported surface types with IllegalArgumentException,
        // which is treated like a failed creation.
        try {
            if (window) {
                surface = EGL14.eglCreateWindowSurface(display, config, params.surface, new int[]{EGL14.EGL_NONE}, 0);
            } else {
                int[] pbufferAttribs = {EGL14.EGL_WIDTH, params.width, EGL14.EGL_HEIGHT, params.height, EGL14.EGL_NONE};
                surface = EGL14.eglCreatePbufferSurface(display, config, pbufferAttribs, 0);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e("RenderHandler: create surface", e);
            surface = null;
        }
        if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)) {
            LogUtil.e("RenderHandler: create surface failed " + EGL14.eglGetError());
            releaseEgl();
            return;
        }
        mEglSurface = surface;
        mIsWindowSurface = window;
        // The size is kept for the viewport, even for a window surface.
        mWidth = params.width;
        mHeight = params.height;
        mTexId = params.texId;
        if (!makeCurrent()) {
            releaseEgl();
            return;
        }
        // The drawer is created only after the new context is current.
        mDrawer = new GLDrawer2D();
    }

    private void handleDraw() {
        synchronized (mSync) {
            // Clearing the flag and copying under the lock lets the next draw() queue another
            // frame while this one renders the copy.
            mDrawPending = false;
            System.arraycopy(mStMatrix, 0, mDrawStMatrix, 0, 16);
            System.arraycopy(mMvpMatrix, 0, mDrawMvpMatrix, 0, 16);
        }
        // The listener is taken before any check, so even a draw that cannot render consumes it
        // and reports an error.
        StreamPlayerCallBack.OnTakePhotoListener listener = mTakePhotoListener.getAndSet(null);
        if (mDrawer == null || !makeCurrent()) {
            if (listener != null) {
                listener.OnTakePhotoError();
            }
            return;
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mDrawer.setMatrix(mDrawMvpMatrix, 0);
        mDrawer.draw(mTexId, mDrawStMatrix);
        // Called before eglSwapBuffers, while the drawn frame is still in the current buffer and
        // can be read.
        if (listener != null) {
            listener.OnTakePhoto("");
        }
        if (mIsWindowSurface) {
            // Stamps the frame with the current monotonic time, which the encoder uses as its
            // timestamp.
            EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, System.nanoTime());
        }
        // A failed swap is only logged, so one frame is lost but the thread keeps running.
        if (!EGL14.eglSwapBuffers(mEglDisplay, mEglSurface)) {
            LogUtil.d("RenderHandler: eglSwapBuffers failed " + EGL14.eglGetError());
        }
    }

    private void handleRelease() {
        releaseEgl();
        // quitSafely still runs messages already due; any draw among them finds no drawer.
        mThread.quitSafely();
    }

    private boolean makeCurrent() {
        if (mEglDisplay == null || mEglSurface == null || mEglContext == null) {
            return false;
        }
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            LogUtil.e("RenderHandler: eglMakeCurrent failed " + EGL14.eglGetError());
            return false;
        }
        return true;
    }

    private static EGLConfig chooseConfig(EGLDisplay display, boolean window, boolean recordable) {
        // Asks for RGBA 8888, ES 2 rendering and the surface type of the target. When recordable
        // is false, the key slot holds EGL_NONE, which ends the list, so the trailing 1 is
        // ignored.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, window ? EGL14.EGL_WINDOW_BIT : EGL14.EGL_PBUFFER_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        // Only the first matching config is requested; null means none matched or the call failed.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            return null;
        }
        return configs[0];
    }

    /**
     * Frees the drawer, surface and context. The display is shared with the preview, so it is
     * not terminated.
     */
    private void releaseEgl() {
        if (mDrawer != null) {
            // The drawer is freed with its context current; if that fails, the reference is just
            // dropped.
            if (makeCurrent()) {
                mDrawer.release();
            }
            mDrawer = null;
        }
        if (mEglDisplay != null) {
            // The context is unbound first so the surface and context can be destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEglSurface != null) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            if (mEglContext != null) {
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            }
            EGL14.eglReleaseThread();
        }
        mEglSurface = null;
        mEglContext = null;
        mEglDisplay = null;
        // The fields are cleared even when setup stopped halfway, so makeCurrent() fails until a
        // new setup succeeds.
        mTexId = -1;
    }
}
