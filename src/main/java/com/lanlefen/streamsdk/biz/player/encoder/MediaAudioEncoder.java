/*
 * Feeds PCM from the playing stream into an AAC MediaCodec for recording. prepare builds and
 * starts the codec at the stream's sample rate. startRecording registers a PCM listener on
 * DecodeAudioManager and starts a feed thread. The listener copies each buffer into a bounded
 * queue, and the feed thread takes from it, or times out and writes silence, passing the bytes to
 * encode with running timestamps. signalEndOfInputStream stops the thread and queues end of
 * stream; stopRecording and release drop the listener, which one encoder at a time holds under the
 * class lock.
 */
package com.lanlefen.streamsdk.biz.player.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.player.AudioFormatBean;
import com.lanlefen.streamsdk.bean.player.FrameDataBean;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.streamsdk.biz.player.decode.DecodeAudioManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AAC-LC encoder of the sound being played: the 16-bit stereo PCM that DecodeAudioManager decodes
 * from the box's stream. While no PCM arrives (no sound in the stream), silence is encoded so
 * that the audio track exists and the muxer can start.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int DEFAULT_SAMPLE_RATE = 48000;
    private static final int DEFAULT_BIT_RATE = 64 * 1024;
    /**
     * DecodeAudioManager's AudioTrack plays the PCM as 16-bit stereo.
     */
    private static final int CHANNEL_COUNT = 2;
    /**
     * Four bytes per sample frame, two channels of two bytes; sizes are kept to multiples of this
     * so no sample is split.
     */
    private static final int BYTES_PER_FRAME = CHANNEL_COUNT * 2;
    private static final int MAX_INPUT_SIZE = 16384;
    /**
     * Up to 50 PCM buffers may wait; beyond that the listener drops new data rather than block the
     * decoder's thread.
     */
    private static final int MAX_QUEUED = 50;
    /**
     * Limits both the waits for an input buffer inside encode and the end-of-stream attempts, each
     * wait lasting TIMEOUT_USEC.
     */
    private static final int MAX_INPUT_TRIES = 10;
    /**
     * After this long without PCM, silence is encoded for the time the track is behind the clock
     * (at most this long, at least one AAC frame).
     */
    private static final long SILENCE_MS = 100;
    private static final int AAC_FRAME_SAMPLES = 1024;
    /**
     * Timestamps follow the samples written, and jump ahead to the clock when they fall this far
     * behind it.
     */
    private static final long RESYNC_US = 200000;

    /**
     * The encoder that DecodeAudioManager's (single) PCM listener belongs to.
     */
    private static MediaAudioEncoder sListening;

    private final int mBitrate;
    private int mSampleRate = DEFAULT_SAMPLE_RATE;
    private byte[] mSilence;
    private final LinkedBlockingQueue<byte[]> mPcmQueue = new LinkedBlockingQueue<>(MAX_QUEUED);
    private volatile Thread mFeedThread;
    /**
     * Holds -1 until the first encode; after that it is the microsecond timestamp, on the
     * System.nanoTime clock, for the next sample written.
     */
    private long mNextPtsUs = -1;

    /**
     * Runs on DecodeAudioManager's output thread, which reuses its array, so the bytes are copied.
     */
    private final DecodeAudioManager.OnCodecDataListenter mPcmListener = new DecodeAudioManager.OnCodecDataListenter() {
        @Override
        public void OnCodecData(FrameDataBean frameData) {
            if (frameData == null || frameData.getData() == null) {
                return;
            }
            byte[] data = frameData.getData();
            int offset = frameData.getOffset();
            // The size is capped at what the array holds past offset; e.g. offset 100 and size
            // 4096 in a 4000-byte array queue 3900 bytes.
            int size = Math.min(frameData.getSize(), data.length - offset);
            // A negative offset or nothing to copy returns before the copy could throw.
            if (offset < 0 || size <= 0) {
                return;
            }
            // offer never blocks, so a full queue loses audio rather than stalling decoding.
            if (!mPcmQueue.offer(Arrays.copyOfRange(data, offset, offset + size))) {
                LogUtil.d("MediaAudioEncoder: queue full, pcm dropped");
            }
        }
    };

    private final Runnable mFeedRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (isCapturing()) {
                    // The poll timeout is also the silence trigger: 100 ms with no PCM counts as a
                    // silent stream.
                    byte[] pcm = mPcmQueue.poll(SILENCE_MS, TimeUnit.MILLISECONDS);
                    if (pcm != null) {
                        encode(pcm, pcm.length);
                    } else {
                        // silenceLength may return 0, which encode ignores, so silence is added
                        // only while the track lags the clock.
                        encode(mSilence, silenceLength());
                    }
                    frameAvailableSoon();
                }
            } catch (InterruptedException e) {
                // stopping
            } catch (Exception e) {
                // Any other failure ends only the feed thread, after logging; capturing itself is
                // not stopped here.
                LogUtil.e("MediaAudioEncoder feed", e);
            }
        }
    };

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int bitrate) {
        super(muxer, listener);
        // A bitrate of 0 or less falls back to 65536 bits per second.
        mBitrate = bitrate > 0 ? bitrate : DEFAULT_BIT_RATE;
    }

    @Override
    void prepare() throws IOException {
        AudioFormatBean audioFormat = StreamPlayer.getInstance().getAudioFormatBean();
        // Without a known positive rate from the stream, the codec runs at 48000 Hz.
        if (audioFormat != null && audioFormat.getSamplerate() > 0) {
            mSampleRate = audioFormat.getSamplerate();
        }
        // This is 100 ms of silence: at 48000 Hz, 4800 frames or 19200 bytes, which is also the
        // most silenceLength returns.
        mSilence = new byte[(int) (mSampleRate * SILENCE_MS / 1000) * BYTES_PER_FRAME];

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        // encode splits PCM to whatever each input buffer holds, so longer PCM buffers still fit.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
        LogUtil.d("MediaAudioEncoder prepare " + format);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        notifyPrepared();
    }

    @Override
    void startRecording() {
        super.startRecording();
        // Nothing is registered when the base class did not start capturing or prepare left no
        // codec.
        if (!isCapturing() || mMediaCodec == null) {
            return;
        }
        // PCM left over from an earlier session is dropped so the first timestamps follow the
        // clock.
        mPcmQueue.clear();
        // The class lock ties the static field to DecodeAudioManager's single listener slot. A
        // newer encoder replaces an older one, and the older one's later unregister then leaves it
        // alone.
        synchronized (MediaAudioEncoder.class) {
            sListening = this;
            DecodeAudioManager.getInstance().setOnCodecDataListenter(mPcmListener);
        }
        Thread thread = new Thread(mFeedRunnable, "MediaAudioEncoder-feed");
        mFeedThread = thread;
        thread.start();
    }

    @Override
    void stopRecording() {
        // The listener is removed first, so no more PCM is queued while the base class stops.
        unregisterPcm();
        super.stopRecording();
    }

    private void unregisterPcm() {
        synchronized (MediaAudioEncoder.class) {
            if (sListening == this) {
                sListening = null;
                DecodeAudioManager.getInstance().setOnCodecDataListenter(null);
            }
        }
    }

    /**
     * Bytes of silence that bring the track up to the clock, or 0 when it is less than a frame
     * behind. Filling only the gap keeps the inserted silence from pushing the sound ahead.
     */
    private int silenceLength() {
        // E.g. at 48000 Hz, 50 ms behind gives 2400 frames or 9600 bytes, while 10 ms gives 480
        // frames, under one 1024-sample AAC frame, so 0. Before any encode, the full 100 ms is
        // used.
        long behindUs = mNextPtsUs < 0 ? SILENCE_MS * 1000 : System.nanoTime() / 1000 - mNextPtsUs;
        long frames = Math.min(behindUs, SILENCE_MS * 1000) * mSampleRate / 1000000;
        if (frames < AAC_FRAME_SAMPLES) {
            return 0;
        }
        return (int) frames * BYTES_PER_FRAME;
    }

    /**
     * Queues length bytes of pcm into the codec, split to fit its input buffers, with timestamps
     * that advance by the samples written.
     */
    private void encode(byte[] pcm, int length) {
        MediaCodec codec = mMediaCodec;
        if (codec == null || length <= 0) {
            return;
        }
        // E.g. 19200 bytes at 48000 Hz is 4800 frames, or 100000 us.
        long durationUs = (length / BYTES_PER_FRAME) * 1000000L / mSampleRate;
        // This is the clock time of the buffer's first sample, taking its last sample as arriving
        // now.
        long clockPtsUs = System.nanoTime() / 1000 - durationUs;
        // Timestamps normally run on from the previous buffer for gapless audio. They jump to the
        // clock only on the first buffer or when more than 200 ms behind, and never move
        // backwards.
        if (mNextPtsUs < 0 || clockPtsUs - mNextPtsUs > RESYNC_US) {
            mNextPtsUs = clockPtsUs;
        }
        int offset = 0;
        int tries = 0;
        while (offset < length && isCapturing()) {
            int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
            // A negative index means no buffer freed up within TIMEOUT_USEC; after ten such waits,
            // the rest of this PCM is dropped.
            if (index < 0) {
                if (++tries > MAX_INPUT_TRIES) {
                    LogUtil.d("MediaAudioEncoder: no input buffer, pcm dropped");
                    return;
                }
                continue;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            int size = 0;
            if (buffer != null) {
                buffer.clear();
                size = Math.min(length - offset, buffer.remaining());
                // Rounding down to whole frames keeps left and right samples paired; e.g. 16383
                // bytes free gives 16380.
                size -= size % BYTES_PER_FRAME;
                buffer.put(pcm, offset, size);
            }
            // A dequeued buffer has to go back to the codec even with size 0, after which encode
            // gives up on the rest.
            codec.queueInputBuffer(index, 0, size, mNextPtsUs, 0);
            if (size <= 0) {
                return;
            }
            offset += size;
            // The timestamp advances by the samples just queued; e.g. 16380 bytes at 48000 Hz adds
            // 85312 us.
            mNextPtsUs += (size / BYTES_PER_FRAME) * 1000000L / mSampleRate;
        }
    }

    private void stopFeeding() {
        Thread thread = mFeedThread;
        mFeedThread = null;
        // When the feed thread itself gets here, it does not join, because it would be waiting on
        // itself.
        if (thread != null && thread != Thread.currentThread()) {
            // The interrupt ends a poll wait with InterruptedException, and join waits at most 500
            // ms, so stopping cannot hang long.
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                // If the caller's own wait is interrupted, its interrupt flag is set again.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void signalEndOfInputStream() {
        // The feed thread stops first so no PCM is queued after the end-of-stream flag.
        stopFeeding();
        MediaCodec codec = mMediaCodec;
        if (codec == null) {
            return;
        }
        for (int i = 0; i < MAX_INPUT_TRIES; i++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                // The end flag carries the next timestamp so it never comes before audio already
                // queued, or 0 if nothing was encoded.
                codec.queueInputBuffer(index, 0, 0, Math.max(mNextPtsUs, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
        }
        LogUtil.d("MediaAudioEncoder: end of stream not queued");
    }

    @Override
    protected void release() {
        // Unregistering here covers a release without stopRecording, and does nothing if another
        // encoder holds the listener.
        unregisterPcm();
        stopFeeding();
        mPcmQueue.clear();
        super.release();
    }
}
