/*
 * Configures an H.264 MediaCodec whose input is a Surface, and has a RenderHandler thread draw the
 * preview's texture into it; the base class drains the output. The calls must come in order:
 * prepare() creates the Surface, setEglContext() points the render thread at it, then each
 * frameAvailableSoon() queues one drain and one draw.
 */
package com.lanlefen.streamsdk.biz.player.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.view.Surface;

import com.lanlefen.nlib.utils.LogUtil;

import java.io.IOException;

/**
 * H.264 encoder fed through its input Surface: a RenderHandler draws the preview's external
 * texture into that Surface on each new frame.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    /**
     * Bits per pixel per frame. 1280x720 at 30 fps gives about 4.1 Mbps.
     */
    private static final float BPP = 0.15f;
    private static final int I_FRAME_INTERVAL = 1;

    private final int mWidth;
    private final int mHeight;
    private final RenderHandler mRenderHandler;
    private volatile Surface mSurface;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
        mRenderHandler = RenderHandler.createHandler("MediaVideoEncoder-render");
    }

    /**
     * The bit rate prepare() configures for width x height, in bits per second.
     */
    public static int getVideoBitrate(int width, int height) {
        // Truncated to an int; for example, 640x480 gives 0.15 × 30 × 307,200 = 1,382,400 bps.
        return (int) (BPP * FRAME_RATE * width * height);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // The surface color format is needed for input through createInputSurface(), which must be
        // called after configure() and before start().
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, getVideoBitrate(mWidth, mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // Asks for a key frame about every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        LogUtil.d("MediaVideoEncoder prepare " + format);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        notifyPrepared();
    }

    /**
     * Called on the preview's GL thread with its current context and the external texture it
     * renders, which the encoder's render thread then draws into the input Surface.
     */
    public void setEglContext(EGLContext sharedContext, int texId) {
        Surface surface = mSurface;
        // Before prepare() there is no Surface, so the call is dropped and nothing will be drawn.
        if (surface == null) {
            LogUtil.e("MediaVideoEncoder: no input surface");
            return;
        }
        mRenderHandler.setEglContext(sharedContext, texId, surface, mWidth, mHeight, true);
    }

    /**
     * Called on the preview's GL thread for each new frame. It only queues work and returns
     * whether the frame is being recorded.
     */
    public boolean frameAvailableSoon(float[] stMatrix, float[] mvpMatrix) {
        // The drain is queued before the draw, and nothing is drawn while not recording.
        boolean recording = super.frameAvailableSoon();
        if (recording) {
            mRenderHandler.draw(stMatrix, mvpMatrix);
        }
        return recording;
    }

    @Override
    protected boolean isVideo() {
        return true;
    }

    @Override
    protected void signalEndOfInputStream() {
        MediaCodec codec = mMediaCodec;
        if (codec != null) {
            codec.signalEndOfInputStream();
        }
    }

    @Override
    protected void release() {
        // The render thread is stopped first, waiting up to 1 s, so it no longer draws into the
        // Surface freed next; the base class then releases the codec.
        mRenderHandler.release();
        Surface surface = mSurface;
        mSurface = null;
        if (surface != null) {
            surface.release();
        }
        super.release();
    }
}
