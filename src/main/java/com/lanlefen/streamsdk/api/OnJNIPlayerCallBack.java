package com.lanlefen.streamsdk.api;

import java.nio.ByteBuffer;

/**
 * Passed to StreamJNI.mwsOpen; the native player reports events, format changes and decoded frames
 * through it.
 */
public interface OnJNIPlayerCallBack {

    /**
     * 播放器事件回调
     */
    void OnPlayerJNIBack(int event, int code);

    void OnPlayerJNIBack(int event);

    /**
     * 视频格式变化通知
     */
    void OnPlayerFormatChangle(ByteBuffer format);

    /**
     * 获取视频解码数据
     */
    void OnVideoFrame(int len, long fmt, ByteBuffer extra);

    /**
     * 获取音频解码数据
     */
    void OnAudioFrame(int len, long fmt, ByteBuffer extra);

}
