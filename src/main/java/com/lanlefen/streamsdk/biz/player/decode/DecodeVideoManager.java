/*
 * Decodes video frames straight onto a Surface, as a single shared instance over BaseCodec's
 * decode and playback threads. Nothing is decoded until setSurface supplies a target: setFormat is
 * ignored and createMediaDecoder returns null while the surface is null, which makes the decode
 * loop stop with status 103. codecData pushes queued frames into the decoder, and playerData
 * renders each non-empty output buffer to the surface.
 */
package com.lanlefen.streamsdk.biz.player.decode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.lanlefen.streamsdk.bean.player.FrameInfo;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.player.MediaFormatBean;
import com.lanlefen.streamsdk.bean.player.VideoFormatBean;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;

import java.nio.ByteBuffer;

public class DecodeVideoManager extends BaseCodec {

    private Surface surface;
    private static DecodeVideoManager instance;

    public static DecodeVideoManager getInstance() {
        if (instance == null) {
            synchronized (DecodeVideoManager.class) {
                if (instance == null) {
                    instance = new DecodeVideoManager();
                }
            }
        }
        return instance;
    }

    public void init() throws Exception {
        init(100);
    }

    /**
     * With no surface, the setFormat(null) here is dropped by the override below, so no codec is
     * released through it.
     */
    private void init(int state) throws Exception {
        this.curentTime = 0;
        setStatus(state);
        setFormat(null);
    }

    public void setSurface(Surface surface) {
        LogUtil.localLog("Video-->" + " setSurface " + surface + " " + getFormat());
        this.surface = surface;
        // The decoder draws to the surface it was built with, so it is released and the next
        // decode pass builds it for the new one. An equal format is then ignored by the base class.
        releaseCodec();
        setFormat(getFormat());
    }

    @Override
    public void setFormat(final MediaFormatBean format) {
        // Without a surface there is nothing to render to, so format changes are dropped until
        // setSurface supplies one.
        if(surface==null){
            return;
        }

        super.setFormat(format);
    }

    @Override
    protected synchronized MediaCodec createMediaDecoder(Object nFormat) throws Exception {
        if (surface == null || nFormat == null) {
            return null;
        }

        VideoFormatBean format = (VideoFormatBean) nFormat;

        MediaCodec nMediaCodec;

        // The MIME type comes from the format's codec, and the same value configures both the
        // decoder and its MediaFormat.
        nMediaCodec = MediaCodec.createDecoderByType(format.getMimeTypeByCodec());
        MediaFormat mediaFormat =
                MediaFormat.createVideoFormat(format.getMimeTypeByCodec(), format.getWidth(), format.getHeight());

        // Configured with the surface, so releaseOutputBuffer with render set draws the frame
        // there.
        nMediaCodec.configure(mediaFormat, surface, null, 0);
        nMediaCodec.start();

        return nMediaCodec;
    }

    class LogTimeObject {
        public int type;
        public long startDecodeTime_us;
        public long receive_decode;
        public long decodeTime;
        public long timestamp_us;
        public long pre_timestamp_us;
    }

    private long preBufferInfoUs = 0;
    private long playInterval = 0;

    private LogTimeObject logTimeObj=new LogTimeObject();

    @Override
    protected synchronized void codecData(MediaCodec mCodec, MediaCodec.BufferInfo info) {
        FrameInfo nInfo = peakData();

        if (!checkData(nInfo)) {
            return;
        }

        // Set before an input buffer is known to be free, so it reflects the head frame being
        // attempted, even if the frame is retried.
        setPlayTimeUs(nInfo.getLocalTimestampUs());

        final int size = nInfo.getSize();

        int inIndex = mCodec.dequeueInputBuffer(timeoutUs);
        if (inIndex >= 0) {

            if (curentTime == 0) {
                curentTime = System.nanoTime();
            }

            ByteBuffer byteBuffer = mCodec.getInputBuffer(inIndex);
            byteBuffer.clear();
            byteBuffer.put(nInfo.getData(), 0, size);

            mCodec.queueInputBuffer(inIndex, 0, size, nInfo.getLocalTimestampUs(), 0);

            // Only now is the frame dropped from the queue, after the codec has accepted it.
            removeData();
            startPlayer();
        }
    }

    @Override
    protected int playerData(MediaCodec mCodec) {
        int outIndex = mCodec.dequeueOutputBuffer(info, timeoutUs);

        if (outIndex >= 0) {
            // 有数据时渲染到 Surface
            mCodec.releaseOutputBuffer(outIndex, info.size != 0);
        }

        return outIndex;
    }

    public synchronized void stop() throws Exception {
        // setFormat(null) releases the codec only when a surface is set.
        init(103);
    }

    @Override
    public long getFrameRateNs() {
        return StreamPlayer.getInstance().getVideoFrameRateNs();
    }

    /**
     * 每帧播放间隔(ms)
     */
    public long getStepPlayerTime() {
        // Integer division from nanoseconds to milliseconds; for example, 33,333,333 ns gives 33.
        return getFrameRateNs() / 1000000;
    }

    @Override
    public VideoFormatBean getFormat() {
        // checkMediaCodec builds from this, so the decoder follows StreamPlayer's current video
        // format.
        return StreamPlayer.getInstance().getVideoFormatBean();
    }
}
