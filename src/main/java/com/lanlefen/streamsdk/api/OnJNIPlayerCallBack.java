/*
 * Callback interface passed to StreamJNI.mwsOpen; native player code uses it to report events and
 * format changes, and to deliver decoded video and audio frames as ByteBuffers.
 */
package com.lanlefen.streamsdk.api;

import java.nio.ByteBuffer;

public interface OnJNIPlayerCallBack {

    /**
     * 播放器事件回调
     */
    void OnMwsCallBack(int what, int arg1, int arg2);

    /**
     * 视频格式变化通知
     */
    void OnMwsFormatChanged(ByteBuffer content);

    /**
     * 获取视频解码数据
     */
    void OnMwsVideoFrame(ByteBuffer buf, ByteBuffer ext);

    /**
     * 获取音频解码数据
     */
    void OnMwsAudioFrame(ByteBuffer buf, ByteBuffer ext, int vuMeter1, int vuMeter2);

}
