/*
 * Read-only holder of audio and video frame counts; no Java code here sets its fields.
 */
package com.lanlefen.streamsdk.bean.player;

/**
 * Frames queued natively, filled in place by StreamJNI.getFrameCount.
 */
public class FrameCount {
    private int Audio;
    private int Video;

    public int getAudio() {
        return Audio;
    }

    public int getVideo() {
        return Video;
    }
}
