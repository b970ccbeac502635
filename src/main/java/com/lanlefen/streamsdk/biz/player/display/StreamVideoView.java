/*
 * Renders decoded video from the StreamPlayer singleton in a GLSurfaceView, with photo capture,
 * encoding and touch controls. onSurfaceCreated wraps an external texture in a SurfaceTexture and
 * Surface and hands the Surface to the player. Each onFrameAvailable sets a flag and requests a
 * render; onDrawFrame then latches the image, passes its transform to the optional encoder and to
 * CaptureImage, and draws it. Most listener setters forward to StreamPlayer, but the start
 * listener waits for the first drawn frame. Horizontal drags pan the view through RelativeLayout
 * margins, and vertical swipes change the music volume.
 */
package com.lanlefen.streamsdk.biz.player.display;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.streamsdk.biz.player.StreamPlayerCallBackInfo;
import com.lanlefen.streamsdk.biz.player.decode.DecodeAudioManager;
import com.lanlefen.streamsdk.biz.player.decode.DecodeVideoManager;
import com.lanlefen.streamsdk.biz.player.encoder.MediaVideoEncoder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StreamVideoView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, StreamPlayerCallBackInfo {
    private GLDrawer2D mDirectDrawer;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private int moveDirection = DIRECTION_NONE;
    /**
     * Bit flags for the axes a horizontal drag may pan the view along; DIRECTION_ALL is 0x3, both
     * bits set.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_LAR = 0x1;
    public static final int DIRECTION_TAB = 0x1 << 1;
    public static final int DIRECTION_ALL = DIRECTION_LAR | DIRECTION_TAB;

    private int mTextureID = -1;
    /**
     * Volatile because onFrameAvailable writes it and onDrawFrame reads and clears it, and these
     * may run on different threads; it marks a new image waiting in the SurfaceTexture.
     */
    private volatile boolean requesrUpdateTex = false;

    /**
     * Stays the identity matrix: it is reset in the constructor and in onSurfaceChanged, and is
     * shared with the encoder, the capture and the drawer.
     */
    private final float[] mMvpMatrix = new float[16];
    private final float[] mStMatrix = new float[16];

    private MediaVideoEncoder mediaVideoEncoder;
    private StreamPlayerCallBack.OnStartListener onStartListener;
    private AudioManager audioManager = null;
    private boolean audioControl = true;
    /**
     * True until the first new image is drawn after construction or setSource, so the start
     * latency is logged once per source.
     */
    private boolean first = true;

    public StreamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // GLSurfaceView requires the client version to be set before setRenderer, which starts the
        // render thread; an OpenGL ES 2.0 context is requested.
        setEGLContextClientVersion(2);
        setRenderer(this);
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    /**
     * 移动的方向
     */
    public void setMoveDirection(int moveDirection) {
        this.moveDirection = moveDirection;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The texture, SurfaceTexture and Surface are created on the render thread while its EGL
        // context is current; the decoder's output then arrives through this Surface via
        // StreamPlayer.
        mTextureID = GLDrawer2D.initTex();
        mSurfaceTexture = new SurfaceTexture(mTextureID);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        StreamPlayer.getInstance().setSurface(mSurface);
        mDirectDrawer = new GLDrawer2D();
        // A 1280x720 capture so captureImage is non-null right after creation; onSurfaceChanged
        // replaces it with one sized to the view.
        captureImage = new CaptureImage(1280, 720);
        captureImage.setEglContext(EGL14.eglGetCurrentContext(), mTextureID);
        LogUtil.localLog("Video-->onSurfaceCreated() ");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);
        Matrix.setIdentityM(mMvpMatrix, 0);
        mDirectDrawer.setMatrix(mMvpMatrix, 0);
        // A new CaptureImage is built on every size change so its readback matches the viewport;
        // the listener and any pending request on the previous instance are not carried over.
        captureImage = new CaptureImage(width, height);
        captureImage.setEglContext(EGL14.eglGetCurrentContext(), mTextureID);
        LogUtil.localLog("Video-->onSurfaceChanged() ", width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        // With no new image, the last texture is redrawn with the last transform, so extra render
        // requests do not advance the video.
        if (requesrUpdateTex) {
            requesrUpdateTex = false;
            // update texture
            mSurfaceTexture.updateTexImage();
            // get texture matrix
            mSurfaceTexture.getTransformMatrix(mStMatrix);
            if (mediaVideoEncoder != null) {
                mediaVideoEncoder.frameAvailableSoon(mStMatrix, mMvpMatrix);
            }
            // A start listener fires once, on the first image latched after it was set, and is
            // then handed to StreamPlayer and cleared.
            if (onStartListener != null) {
                onStartListener.OnStart();
                StreamPlayer.getInstance().setOnStartListener(onStartListener);
                StreamPlayer.getInstance().onVideoSizeChange();
                onStartListener = null;
            }
            if (first) {
                first = false;
                // Logs microseconds since the decoder's curentTime; a gap of 5,000,000 ns prints
                // 5000.
                LogUtil.localLog("Video-->onDrawFrame() " + (System.nanoTime() - DecodeVideoManager.getInstance().curentTime) / 1000);
            }
        }
        // Called on every draw; the capture only renders when a photo request is pending.
        if (captureImage != null)
            captureImage.frameAvailableSoon(mStMatrix, mMvpMatrix);
        // draw to preview screen
        mDirectDrawer.draw(mTextureID, mStMatrix);

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
        requesrUpdateTex = true;
    }

    public void setVideoEncoder(final MediaVideoEncoder encoder) {
        // Queued to the render thread so eglGetCurrentContext returns the context that owns
        // mTextureID; a null encoder just stops frames being forwarded.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (encoder != null) {
                        encoder.setEglContext(EGL14.eglGetCurrentContext(), mTextureID);
                    }
                    mediaVideoEncoder = encoder;
                }
            }
        });
    }

    private CaptureImage captureImage;

    public void takePhoto(String path, StreamPlayerCallBack.OnTakePhotoListener listener) {
        // Requires the surface to exist, since captureImage is null until onSurfaceCreated; if a
        // capture is already pending the path is ignored, but the listener is still replaced.
        captureImage.setPhotoPath(path);
        captureImage.setOnTakePhotoListener(listener);
    }

    public void setOnTakePhotoListener(StreamPlayerCallBack.OnTakePhotoListener onTakePhotoListener) {
        if (captureImage != null) {
            captureImage.setOnTakePhotoListener(onTakePhotoListener);
        }
    }

    public void setSource(String source, boolean useLocalScreen) {
        // Resetting both lets the start latency be logged again and discards a frame flag left
        // over from the previous source.
        first = true;
        requesrUpdateTex = false;
        StreamPlayer.getInstance().setSource(source, useLocalScreen);
    }

    public String getSource() {
        return StreamPlayer.getInstance().getSource();
    }

    public void stop() {
        StreamPlayer.getInstance().stop();
    }

    private StreamPlayerCallBack.OnSurfaceSizeChangedListener OnSurfaceSizeChangedListener;

    public void setOnSurfaceSizeChangedListener(StreamPlayerCallBack.OnSurfaceSizeChangedListener l) {
        OnSurfaceSizeChangedListener = l;
    }

    @Override
    public void setOnFrameListener(StreamPlayerCallBack.OnFrameListener onFrameListener) {
        StreamPlayer.getInstance().setOnFrameListener(onFrameListener);
    }

    @Override
    public void setOnErrorListener(StreamPlayerCallBack.OnErrorListener onErrorListener) {
        StreamPlayer.getInstance().setOnErrorListener(onErrorListener);
    }

    @Override
    public void setOnPauseListener(StreamPlayerCallBack.OnPauseListener onPauseListener) {
        StreamPlayer.getInstance().setOnPauseListener(onPauseListener);
    }

    @Override
    public void setOnReConnectingListener(StreamPlayerCallBack.OnReConnectingListener onReConnectingListener) {
        StreamPlayer.getInstance().setOnReConnectingListener(onReConnectingListener);
    }

    @Override
    public void setOnResetListener(StreamPlayerCallBack.OnResetListener onResetListener) {
        StreamPlayer.getInstance().setOnResetListener(onResetListener);
    }

    @Override
    public void setOnStartListener(StreamPlayerCallBack.OnStartListener onStartListener) {
        // A non-null listener is held in this view until a frame is drawn; null clears the
        // player's listener at once.
        this.onStartListener = onStartListener;
        if (onStartListener == null)
            StreamPlayer.getInstance().setOnStartListener(null);
    }

    @Override
    public void setOnStopListener(StreamPlayerCallBack.OnStopListener onStopListener) {
        StreamPlayer.getInstance().setOnStopListener(onStopListener);
    }

    @Override
    public void setOnSizeChangedListener(StreamPlayerCallBack.OnSizeChangedListener onSizeChangedListener) {
        StreamPlayer.getInstance().setOnSizeChangedListener(onSizeChangedListener);
    }

    @Override
    public void setOnTestInfo(StreamPlayerCallBack.OnTestInfo onTestInfo) {
        StreamPlayer.getInstance().setOnTestInfo(onTestInfo);
    }

    @Override
    public void setOnTestSpeedListener(StreamPlayerCallBack.OnTestSpeedListener onTestSpeedListener) {
        StreamPlayer.getInstance().setOnTestSpeedListener(onTestSpeedListener);
    }

    /**
     * Margins and the raw touch point saved at ACTION_DOWN or at the last re-base; pan offsets are
     * added to these, not to the current params.
     */
    private int top;
    private int left;
    private int right;
    private int bottom;


    private float startX = 0;
    private float startY = 0;
    /**
     * Holds the posted copy only while onTouchEventRunable runs; the copy is recycled right
     * afterwards.
     */
    private MotionEvent event;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The framework may recycle the event after dispatch, so a copy is posted to the UI queue;
        // returning true keeps the rest of the gesture coming to this view.
        final MotionEvent copy = MotionEvent.obtain(event);
        post(new Runnable() {
            @Override
            public void run() {
                StreamVideoView.this.event = copy;
                onTouchEventRunable.run();
                copy.recycle();
            }
        });
        return true;
    }

    private Runnable onTouchEventRunable = new Runnable() {
        @Override
        public void run() {
            // Expects RelativeLayout layout params, and the cast throws for any other kind;
            // offsets are measured from the point and margins captured on ACTION_DOWN.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) getLayoutParams();
                    top = params2.topMargin;
                    left = params2.leftMargin;
                    right = params2.rightMargin;
                    bottom = params2.bottomMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int movex = (int) (event.getRawX() - startX);
                    int movey = (int) (event.getRawY() - startY);
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    // A move counts as vertical only when its vertical offset is strictly larger;
                    // ties go to the panning branch.
                    boolean TAB = Math.abs(movey) > Math.abs(movex);
                    if (TAB) {
                        // mostly vertical swipe: adjusts the volume, otherwise only resets the start point
                        if (Math.abs(movex) > 60) {
                            startX = event.getRawX();
                            startY = event.getRawY();
                            top = params.topMargin;
                            left = params.leftMargin;
                            right = params.rightMargin;
                            bottom = params.bottomMargin;

                        } else if (audioControl && Math.abs(movey) > 60) {
                            // Dragging down (movey >= 0) lowers STREAM_MUSIC, and dragging up
                            // raises it.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, movey >= 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                            startX = event.getRawX();
                            startY = event.getRawY();
                            top = params.topMargin;
                            left = params.leftMargin;
                            right = params.rightMargin;
                            bottom = params.bottomMargin;
                        }
                    } else {
                        // Opposite margins change by opposite amounts, so the view keeps its size
                        // while it slides.
                        int _top = top + movey;
                        int _left = left + movex;
                        int _bottom = bottom - movey;
                        int _right = right - movex;
                        switch (moveDirection) {
                            // No panning; the unchanged params are still reapplied below.
                            case DIRECTION_NONE:

                                break;
                            case DIRECTION_LAR:
                                // Applied only while both new margins stay at or below zero; left
                                // -100 and right -100 with movex 50 give -50 and -150, which are
                                // applied, but movex 150 gives left 50, which is rejected.
                                if (_left > 0 || _right > 0) {
                                    break;
                                }
                                params.leftMargin = _left;
                                params.rightMargin = _right;
                                break;
                            case DIRECTION_TAB:
                                if (_top > 0 || _bottom > 0) {
                                    break;
                                }
                                params.topMargin = _top;
                                params.bottomMargin = _bottom;
                                break;
                            // Each axis is checked and applied on its own, so a blocked axis does
                            // not stop the other.
                            case DIRECTION_ALL:
                                if (_top > 0 || _bottom > 0) {
                                } else {
                                    params.topMargin = _top;
                                    params.bottomMargin = _bottom;
                                }
                                if (_left > 0 || _right > 0) {
                                } else {
                                    params.leftMargin = _left;
                                    params.rightMargin = _right;
                                }
                                break;
                        }
                        setLayoutParams(params);
                        invalidate();
                    }
                    break;
            }
        }
    };

    /**
     * 设置播放器是否响应手机音量变化，默认是响应的
     */
    public void setAudioControl(boolean audioControl) {
        // Only gates the vertical-swipe volume gesture; panning is unaffected.
        this.audioControl = audioControl;
    }

    /**
     * 获取播放器当前的播放时间
     */
    public long getPlayerTime() {
        // The play time is read from the audio decoder singleton, not from the video path.
        return DecodeAudioManager.getInstance().getTime();
    }
}
