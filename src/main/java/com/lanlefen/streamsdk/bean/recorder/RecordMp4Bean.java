/*
 * Plain carrier for a recording request: output size, length limit, target folder and AAC bitrate.
 * After construction, only the width and the audio bitrate can change.
 */
package com.lanlefen.streamsdk.bean.recorder;

/**
 * Parameters of one local recording. The path is the folder the MP4 files go into; the caller
 * appends a file name from Constants.getNextVideoName() for each part.
 */
public class RecordMp4Bean {
    /**
     * Same default as StreamPlayer.getAudioBitrate_bps() when the stream reports none.
     */
    private static final int DEFAULT_AUDIO_BITRATE = 64 * 1024;

    private int width;
    private int height;
    /**
     * Maximum length in milliseconds; 0 or less means no limit.
     */
    private int time;
    private String path;
    /**
     * Set outside the constructor, so a request built without a bitrate still carries 65536 bits
     * per second.
     */
    private int audioBitrate = DEFAULT_AUDIO_BITRATE;

    public RecordMp4Bean(int width, int height, int time, String path) {
        this.width = width;
        this.height = height;
        this.time = time;
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public int getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }
}
