/*
 * Collects the samples of several encoders into one MPEG-4 file through a single MediaMuxer. The
 * wrapper's own lock guards it, because each encoder writes from its own thread. Tracks are added
 * as each encoder's output format arrives, and the muxer starts with the last one.
 * encoderReleased() counts releases; the last one closes the file and then calls every onStopped
 * outside the lock. After a failed prepare the file is still closed, but no onStopped is sent.
 */
package com.lanlefen.streamsdk.biz.player.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lanlefen.nlib.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One MP4 file. The encoders created with this wrapper register themselves; the MediaMuxer starts
 * once every encoder has added its track and is stopped and released after every encoder has
 * released. Only then are the encoders' onStopped callbacks made.
 */
public class MediaMuxerWrapper {
    private final MediaMuxer mMediaMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<>(2);
    private int mTrackCount;
    private int mReleasedCount;
    private boolean mMuxerStarted;
    private boolean mMuxerReleased;
    private boolean mPrepareFailed;
    /**
     * True from startRecording() until stopRecording().
     */
    private volatile boolean mIsStarted;

    public MediaMuxerWrapper(String path) throws IOException {
        mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Prepares every registered encoder. If one fails, all of them are stopped (so their threads
     * end and the file is closed, without onStopped) and the error is thrown on.
     */
    public void prepare() throws IOException {
        try {
            // Encoders are prepared in the order they registered; if one fails, those already
            // prepared hold running codecs, which their threads release once stopped.
            for (MediaEncoder encoder : getEncoders()) {
                encoder.prepare();
            }
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                mPrepareFailed = true;
            }
            for (MediaEncoder encoder : getEncoders()) {
                // startRecording() was never called, so each thread skips the end-of-stream steps
                // and only releases, which still closes the muxer.
                encoder.stopRecording();
            }
            throw e;
        }
    }

    public void startRecording() {
        mIsStarted = true;
        for (MediaEncoder encoder : getEncoders()) {
            encoder.startRecording();
        }
    }

    /**
     * Asynchronous: each encoder ends its stream on its own thread, then onStopped follows.
     */
    public void stopRecording() {
        mIsStarted = false;
        for (MediaEncoder encoder : getEncoders()) {
            encoder.stopRecording();
        }
    }

    /**
     * Whether recording was started and not yet stopped.
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Returns a copy, so callers iterate and call into encoders without holding the lock.
     */
    private synchronized List<MediaEncoder> getEncoders() {
        return new ArrayList<>(mEncoders);
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        if (mTrackCount > 0) {
            throw new IllegalStateException("muxer already has tracks");
        }
        mEncoders.add(encoder);
    }

    synchronized int addTrack(MediaFormat format) {
        // MediaMuxer accepts tracks only before it starts.
        if (mMuxerStarted || mMuxerReleased) {
            throw new IllegalStateException("muxer already started or released");
        }
        int track = mMediaMuxer.addTrack(format);
        mTrackCount++;
        LogUtil.d("MediaMuxerWrapper addTrack " + track + " " + format);
        return track;
    }

    /**
     * Starts the muxer when every encoder has added its track. Returns whether it is started.
     */
    synchronized boolean start() {
        // For example, with video and audio registered, the first addTrack leaves the count at 1
        // of 2 and nothing starts; the second makes it 2 of 2 and starts the muxer.
        if (!mMuxerStarted && !mMuxerReleased && mTrackCount == mEncoders.size()) {
            mMediaMuxer.start();
            mMuxerStarted = true;
            LogUtil.d("MediaMuxerWrapper started");
        }
        return mMuxerStarted;
    }

    synchronized boolean isMuxerStarted() {
        return mMuxerStarted;
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        // The lock serialises writes from both encoder threads; a write before start or after
        // release is dropped.
        if (mMuxerStarted) {
            mMediaMuxer.writeSampleData(trackIndex, data, info);
        }
    }

    /**
     * Called by each encoder thread once its codec is released. The last one closes the file and
     * reports every encoder stopped (not after a failed prepare, which the caller already handles).
     */
    void encoderReleased() {
        List<MediaEncoder> stopped;
        synchronized (this) {
            mReleasedCount++;
            // Calls made after the file is closed return here.
            if (mReleasedCount < mEncoders.size() || mMuxerReleased) {
                return;
            }
            // stop() is called only on a started muxer; release() runs either way.
            if (mMuxerStarted) {
                try {
                    mMediaMuxer.stop();
                } catch (Exception e) {
                    LogUtil.e("MediaMuxerWrapper stop", e);
                }
            }
            try {
                mMediaMuxer.release();
            } catch (Exception e) {
                LogUtil.e("MediaMuxerWrapper release", e);
            }
            mMuxerStarted = false;
            mMuxerReleased = true;
            mIsStarted = false;
            if (mPrepareFailed) {
                return;
            }
            stopped = new ArrayList<>(mEncoders);
        }
        // The callbacks run without the lock held.
        for (MediaEncoder encoder : stopped) {
            encoder.notifyStopped();
        }
    }
}
