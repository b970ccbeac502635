/*
 * Moves a MediaCodec's encoded output into a shared muxer, using one worker thread per encoder.
 * Other threads only set flags guarded by mSync. startRecording() enables capture, each
 * frameAvailableSoon() adds one pending drain pass, and stopRecording() makes run() leave its wait
 * loop. On stop, run() flushes the codec, signals end of input, drains to end of stream and
 * releases. Samples are written only once the muxer has every track, and video resumes only at a
 * key frame after any drop. release() always ends in the muxer's encoderReleased().
 */
package com.lanlefen.streamsdk.biz.player.encoder;

import android.media.MediaCodec;
import android.os.Bundle;

import com.lanlefen.nlib.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the video and audio encoders. Each encoder registers with its muxer when created and
 * runs its own thread, which drains the MediaCodec output into the muxer whenever
 * frameAvailableSoon() asks it to. After stopRecording() the thread ends the stream, drains the
 * rest and releases the codec; onStopped is called once the muxer has closed the file.
 */
public abstract class MediaEncoder implements Runnable {
    /**
     * Timeout of one dequeue, in microseconds (10 ms).
     */
    protected static final int TIMEOUT_USEC = 10000;
    /**
     * Empty dequeues allowed while waiting for the end of stream, about 1 s in all.
     */
    private static final int MAX_EMPTY_DEQUEUES = 100;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        /**
         * Called after each sample written, with the milliseconds since this encoder's first
         * sample in the current file.
         */
        void onEncode(MediaEncoder encoder, long encodeTimeMs);

        /**
         * Called after the codec is released and the muxer has finished the file.
         */
        void onStopped(MediaEncoder encoder);
    }

    /**
     * Guards the three flags below, which caller threads set and the encoder thread reads;
     * notifyAll on it wakes run().
     */
    private final Object mSync = new Object();
    private boolean mIsCapturing;
    private boolean mRequestStop;
    /**
     * Count of drain requests not yet served; run() consumes one per pass, so three
     * frameAvailableSoon() calls before the thread wakes give three passes.
     */
    private int mRequestDrain;

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected volatile MediaCodec mMediaCodec;

    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Muxer track taken from the first output-format change; while it is negative, every sample is
     * dropped.
     */
    private int mTrackIndex = -1;
    /**
     * Set again whenever samples are dropped because the muxer has not started, so that video
     * resumes at a key frame.
     */
    private boolean mWaitKeyFrame = true;
    private boolean mSyncFrameRequested;
    private long mFirstPtsUs = -1;

    /**
     * The encoder registers before its thread starts. addEncoder throws once any track exists, so
     * all encoders of a file must be built before the first output format arrives. The new thread
     * only waits in run() until a drain or stop is requested.
     */
    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        if (muxer == null) {
            throw new NullPointerException("muxer is null");
        }
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
        new Thread(this, getClass().getSimpleName()).start();
    }

    /**
     * Creates and starts the codec, then calls onPrepared.
     */
    abstract void prepare() throws IOException;

    /**
     * Tells the codec that no more input follows.
     */
    protected abstract void signalEndOfInputStream();

    /**
     * Video waits for a key frame before writing; audio frames are all independent.
     */
    protected boolean isVideo() {
        return false;
    }

    void startRecording() {
        synchronized (mSync) {
            // A start after a stop is ignored, so a stopped encoder never captures again.
            if (mRequestStop) {
                return;
            }
            mIsCapturing = true;
            mSync.notifyAll();
        }
    }

    /**
     * Asynchronous: the encoder thread finishes the stream and releases.
     */
    void stopRecording() {
        synchronized (mSync) {
            if (mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    protected boolean isCapturing() {
        synchronized (mSync) {
            return mIsCapturing && !mRequestStop;
        }
    }

    /**
     * Asks the encoder thread to drain. Returns false when not recording.
     */
    protected boolean frameAvailableSoon() {
        synchronized (mSync) {
            // No drain is queued before startRecording() or after stopRecording(), so frames
            // offered then never reach the file.
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mRequestDrain++;
            mSync.notifyAll();
            return true;
        }
    }

    protected void notifyPrepared() {
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                boolean stop;
                synchronized (mSync) {
                    // The loop guards against spurious wakeups, and an interrupt counts as a stop
                    // request.
                    while (!mRequestStop && mRequestDrain <= 0) {
                        try {
                            mSync.wait();
                        } catch (InterruptedException e) {
                            mRequestStop = true;
                        }
                    }
                    // A stop wins over pending drains; the drains at the end below still take all
                    // the output.
                    stop = mRequestStop;
                    if (mRequestDrain > 0) {
                        mRequestDrain--;
                    }
                }
                if (stop) {
                    break;
                }
                drain(false);
            }
            // started is false if startRecording() was never called, for example after a failed
            // prepare; then no end of stream is signalled and the thread only releases.
            boolean started;
            synchronized (mSync) {
                started = mIsCapturing;
                mIsCapturing = false;
            }
            // 结束：送入结束标志，取完剩余数据
            if (started && mMediaCodec != null) {
                // Takes what is ready, then signals end of input, then drains until the
                // end-of-stream buffer arrives or about 1 s of empty dequeues has passed.
                drain(false);
                signalEndOfInputStream();
                drain(true);
            }
        } catch (Exception e) {
            LogUtil.e(getClass().getSimpleName() + " run", e);
        } finally {
            // Runs even after an exception, so the muxer always learns that this encoder released.
            release();
        }
    }

    /**
     * With untilEos false it returns at the first empty dequeue. With true it keeps polling and
     * returns at the buffer marked end of stream or at the 101st empty dequeue.
     */
    private void drain(boolean untilEos) {
        MediaCodec codec = mMediaCodec;
        if (codec == null) {
            return;
        }
        int empty = 0;
        while (true) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            } catch (IllegalStateException e) {
                LogUtil.e(getClass().getSimpleName() + " dequeueOutputBuffer", e);
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Only the first format change adds a track. start() starts the muxer only once
                // every registered encoder has a track, so with two encoders the first one's
                // samples are dropped until the second reports its format.
                if (mTrackIndex < 0) {
                    mTrackIndex = mMuxer.addTrack(codec.getOutputFormat());
                    mMuxer.start();
                }
            } else if (index >= 0) {
                writeSample(codec, index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!untilEos || ++empty > MAX_EMPTY_DEQUEUES) {
                // INFO_TRY_AGAIN_LATER (or the old INFO_OUTPUT_BUFFERS_CHANGED)
                return;
            }
        }
    }

    /**
     * Every path, including skips and exceptions, gives the buffer back to the codec in finally;
     * otherwise the codec would run out of output buffers.
     */
    private void writeSample(MediaCodec codec, int index) {
        try {
            ByteBuffer data = codec.getOutputBuffer(index);
            int flags = mBufferInfo.flags;
            // The codec config (csd) already went to the muxer in the output format.
            if (data == null || mBufferInfo.size <= 0 || mTrackIndex < 0
                    || (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                return;
            }
            if (!mMuxer.isMuxerStarted()) {
                // Waiting for the other track; what is dropped here must restart at a key frame.
                mWaitKeyFrame = true;
                return;
            }
            // Non-key video frames are dropped while waiting. A sync frame is requested once per
            // wait, since the flag is cleared only when a frame is written.
            if (mWaitKeyFrame && isVideo() && (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                requestSyncFrame(codec);
                return;
            }
            mWaitKeyFrame = false;
            mSyncFrameRequested = false;
            data.position(mBufferInfo.offset);
            data.limit(mBufferInfo.offset + mBufferInfo.size);
            mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
            if (mFirstPtsUs < 0) {
                mFirstPtsUs = mBufferInfo.presentationTimeUs;
            }
            if (mListener != null) {
                // For example, a first sample at 5,000,000 µs and a later one at 5,033,000 µs give
                // 33 ms.
                mListener.onEncode(this, (mBufferInfo.presentationTimeUs - mFirstPtsUs) / 1000);
            }
        } catch (Exception e) {
            LogUtil.e(getClass().getSimpleName() + " writeSample", e);
        } finally {
            codec.releaseOutputBuffer(index, false);
        }
    }

    private void requestSyncFrame(MediaCodec codec) {
        if (mSyncFrameRequested) {
            return;
        }
        mSyncFrameRequested = true;
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
    }

    /**
     * Runs on the encoder thread when it ends. Subclasses free their own parts first.
     */
    protected void release() {
        // stop and release are tried separately, so a failed stop still releases the codec.
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (Exception e) {
                LogUtil.d(getClass().getSimpleName() + " codec stop: " + e);
            }
            try {
                mMediaCodec.release();
            } catch (Exception e) {
                LogUtil.d(getClass().getSimpleName() + " codec release: " + e);
            }
            mMediaCodec = null;
        }
        // Called even without a codec, so the muxer's count of released encoders always reaches
        // its total.
        mMuxer.encoderReleased();
    }

    /**
     * Called by the muxer after the file is closed; a throwing listener is only logged, so the
     * other encoders are still notified.
     */
    void notifyStopped() {
        if (mListener != null) {
            try {
                mListener.onStopped(this);
            } catch (Exception e) {
                LogUtil.e(getClass().getSimpleName() + " onStopped", e);
            }
        }
    }
}
