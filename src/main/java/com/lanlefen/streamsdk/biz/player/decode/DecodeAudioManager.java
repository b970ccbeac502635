/*
 * Decodes an AAC stream and plays the PCM through an AudioTrack, as a single shared instance on
 * top of BaseCodec's two threads. createMediaDecoder builds the track and the decoder together
 * from the AudioFormatBean held by StreamPlayer. codecData feeds queued frames to the decoder and
 * saves each frame's meter levels and timestamp under its presentation time. playerData writes the
 * decoded PCM to the track, uses that saved entry to pass the levels to StreamPlayer, and hands
 * the PCM to an optional listener. stop sets status 103, releases the codec through
 * setFormat(null) and tears down the track.
 */
package com.lanlefen.streamsdk.biz.player.decode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.lanlefen.streamsdk.bean.player.FrameCount;
import com.lanlefen.streamsdk.bean.player.FrameInfo;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.player.AudioFormatBean;
import com.lanlefen.streamsdk.bean.player.FrameDataBean;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;

import java.nio.ByteBuffer;

public class DecodeAudioManager extends BaseCodec {

    private static DecodeAudioManager instance;

    private FrameCount frameCount = new FrameCount();
    private AudioTrack nAudioTrack;
    private byte[] outData;

    private long time;

    public static DecodeAudioManager getInstance() {
        if (instance == null) {
            synchronized (DecodeAudioManager.class) {
                if (instance == null) {
                    instance = new DecodeAudioManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized on this, like playerData's write block and stop, so the track is never swapped
     * while PCM is being written. Any previous track is released before the new one is built.
     */
    @Override
    protected synchronized MediaCodec createMediaDecoder(Object nFormat) throws Exception {

        if (nFormat == null) {
            return null;
        }

        MediaCodec nMediaCodec;
        AudioFormatBean format = (AudioFormatBean) nFormat;

        stopPlayAudio();

        // The track is 16-bit PCM at the format's sample rate, mono or stereo to match the
        // format's channel count, which also configures the decoder.
        int channelConfig = format.getChannels() == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The track buffer uses the platform minimum for this rate and channel layout.
        int nMinBuffsize = AudioTrack.getMinBufferSize(format.getSamplerate(),
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        nAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                format.getSamplerate(),
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                nMinBuffsize,
                AudioTrack.MODE_STREAM);

        nAudioTrack.play();

        // Marker at frame 1, so onMarkerReached fires once, when the first frame plays.
        nAudioTrack.setNotificationMarkerPosition(1);
        nAudioTrack.setPlaybackPositionUpdateListener(
                new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack audioTrack) {
                        // Elapsed microseconds since the first input was queued; for example, a
                        // nanoTime difference of 25,000,000 gives 25000.
                        long preetime = (System.nanoTime() - curentTime) / 1000;
                        LogUtil.localLog("Video-->" + "AudioTrack onMarkerReached() " + preetime);
                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack audioTrack) {

                    }
                }
        );

        // The decoder takes ADTS-framed AAC at the bit rate StreamPlayer reports, and a fixed
        // two-byte csd-0 is supplied.
        nMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        String MIMETYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(
                MIMETYPE, format.getSamplerate(), format.getChannels());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, StreamPlayer.getInstance().getAudioBitrate_bps());
        mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        byte[] data = new byte[]{(byte) 0x11, (byte) 0x90};
        ByteBuffer csd0 = ByteBuffer.wrap(data);
        mediaFormat.setByteBuffer("csd-0", csd0);

        // No output surface; decoded PCM is read back in playerData.
        nMediaCodec.configure(mediaFormat, null, null, 0);
        nMediaCodec.start();

        return nMediaCodec;
    }

    public interface OnCodecDataListenter {
        public void OnCodecData(FrameDataBean frameData);
    }

    public void init() throws Exception {
        init(100);
    }

    /**
     * Resetting curentTime lets the next first input restart the marker timing; setFormat(null)
     * releases the codec on a background thread.
     */
    private void init(int state) throws Exception {
        LogUtil.d("" + state);
        time = 0;
        curentTime = 0;
        setStatus(state);
        setFormat(null);
    }

    private OnCodecDataListenter onCodecDataListenter;

    @Override
    protected void codecData(MediaCodec mCodec, MediaCodec.BufferInfo info) throws InterruptedException {
        // Peek rather than remove, so the frame stays queued if no input buffer is free.
        FrameInfo nInfo = peakData();
        if (!checkData(nInfo)) {
            return;
        }

        int inIndex = mCodec.dequeueInputBuffer(timeoutUs);
        if (inIndex >= 0) {
            if (curentTime == 0) {
                curentTime = System.nanoTime();
            }

            ByteBuffer byteBuffer = mCodec.getInputBuffer(inIndex);
            byteBuffer.clear();
            byteBuffer.put(nInfo.getData(), 0, nInfo.getSize());

            //存储 时间戳
            FrameInfo timestamp = new FrameInfo();
            timestamp.setAudioVuMeter1(nInfo.getAudioVuMeter1());
            timestamp.setAudioVuMeter2(nInfo.getAudioVuMeter2());
            // The entry is keyed by the local timestamp, which is also the presentation time
            // queued below, so playerData can find it by info.presentationTimeUs. Its
            // localTimestampUs field holds the frame's getMwsTimestampMs value instead; for
            // example, a frame at 40000 µs is stored under 40000 and is found when an output with
            // presentationTimeUs 40000 arrives.
            timestamp.setLocalTimestampUs(nInfo.getMwsTimestampMs());
            timestampList.put(nInfo.getLocalTimestampUs(), timestamp);

            mCodec.queueInputBuffer(inIndex, 0, nInfo.getSize(), nInfo.getLocalTimestampUs(), 0);
            removeData();
            // Starts the playback thread after the first queued input; later calls do nothing
            // while it runs.
            startPlayer();
        }
    }

    @Override
    protected int playerData(MediaCodec mCodec) {
        int outIndex = mCodec.dequeueOutputBuffer(info, timeoutUs);

        if (outIndex >= 0) {
            ByteBuffer outByteBuffer = mCodec.getOutputBuffer(outIndex);
            // Allocated from the output buffer's size, reused, and grown when a larger one comes.
            if (outData == null || outData.length < info.size) {
                outData = new byte[info.size];
            }
            // Copies info.size bytes out, so only the start of outData is valid when it is larger.
            outByteBuffer.get(outData, 0, info.size);
            outByteBuffer.clear();

            try {
                synchronized (this) {
                    if (nAudioTrack != null) {
                        nAudioTrack.write(outData, 0, info.size);
                        //拿到 时间戳
                        FrameInfo timestamp = timestampList.get(info.presentationTimeUs);
                        if (timestamp != null) {
                            time = timestamp.getLocalTimestampUs();
                            int audioVuMeter1 = timestamp.getAudioVuMeter1();
                            int audioVuMeter2 = timestamp.getAudioVuMeter2();
                            //处理 声音大小
                            StreamPlayer.getInstance().handleVuMeter(audioVuMeter1, audioVuMeter2);

                            timestampList.remove(info.presentationTimeUs);
                        }

                        // Set even when no saved entry matched.
                        setPlayTimeUs(info.presentationTimeUs);
                    }
                }
            } catch (Exception exception) {
                // Write or lookup failures are only logged; the output buffer is still released
                // below.
                LogUtil.d("playerData::Audio Exception:" + exception.toString());
            }

            if (onCodecDataListenter != null) {
                // outData is reused by the next call, so a listener that keeps the PCM must copy
                // it.
                onCodecDataListenter.OnCodecData(new FrameDataBean(outData, 0, info.size, info.presentationTimeUs));
            }

            // Audio buffers are never rendered; the PCM has already been copied out.
            mCodec.releaseOutputBuffer(outIndex, false);
        }

        return outIndex;
    }

    public synchronized void stop() throws Exception {

        init(103);

        stopPlayAudio();
    }

    /**
     * Called from createMediaDecoder and from stop, both synchronized, so the track is not
     * released during a write.
     */
    private void stopPlayAudio() {
        if (nAudioTrack != null) {
            nAudioTrack.stop();
            nAudioTrack.release();
            nAudioTrack = null;
        }
    }

    public void setOnCodecDataListenter(OnCodecDataListenter onCodecDataListenter) {
        this.onCodecDataListenter = onCodecDataListenter;
    }

    /**
     * Holds the getMwsTimestampMs value from the last output whose saved entry was found, or 0
     * after init.
     */
    public long getTime() {
        return time;
    }

    @Override
    long getFrameRateNs() {
        return StreamPlayer.getInstance().getAudioFrameRateNs();
    }

    /**
     * checkMediaCodec builds from this, so the codec always follows StreamPlayer's current audio
     * format rather than the value passed to setFormat.
     */
    @Override
    public AudioFormatBean getFormat() {
        return StreamPlayer.getInstance().getAudioFormatBean();
    }
}
