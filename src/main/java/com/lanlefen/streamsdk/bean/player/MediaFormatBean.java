/*
 * Base type holding the codec and bitrate ints shared by the audio and video format beans, and
 * mapping the codec number to a video MIME type.
 */
package com.lanlefen.streamsdk.bean.player;

import android.media.MediaFormat;

public abstract class MediaFormatBean {
    protected int Codec;
    protected int Bitrate;

    public int getCodec() {
        return Codec;
    }

    public void setCodec(int codec) {
        Codec = codec;
    }

    public int getBitrate() {
        return Bitrate;
    }

    public void setBitrate(int bitrate) {
        Bitrate = bitrate;
    }

    /**
     * Only Codec == 1 yields the HEVC MIME type. Every other value, such as the default 0 or 2,
     * yields AVC, including when called on an audio bean.
     */
    public String getMimeTypeByCodec() {
        return Codec == 1 ? MediaFormat.MIMETYPE_VIDEO_HEVC: MediaFormat.MIMETYPE_VIDEO_AVC;
    }
}
