/*
 * Declares the listener interfaces a player client implements for playback events: start, pause,
 * stop, error, reconnecting, reset, buffering and audio level, video and surface size changes,
 * photo capture and speed figures. It also defines three int info constants and holds no state.
 */
package com.lanlefen.streamsdk.api;

import android.view.Surface;

/**
 * @brief Player返回值回调方法
 */
public class StreamPlayerCallBack {

    /// 测试信息回调
    public interface OnTestInfo{
        /**
         * OnTest is overloaded, so an implementer must supply both the (int, int) and the (int,
         * String) forms.
         */
        void OnTest(int info, int extra);
        void OnTest(int code, String info);
    }

    /// 错误回调
    public interface OnErrorListener {
        void OnError();
    }

    /// 重连中的回调
    public interface OnReConnectingListener {
        void OnReConnecting();
    }

    /// 重置的回调
    public interface OnResetListener {
        void OnReset();
    }

    /// 帧信息回调
    public interface OnFrameListener {
        void OnAudioVumeter(int audioDB);

        void OnBuffering();

        void OnBufferEndIn1000ms();
    }

    public interface OnSizeChangedListener{
        void OnSizeChanged(int w, int h);
    }

    public interface OnSurfaceSizeChangedListener{
        void OnSurfaceSizeChanged(Surface surface, int w, int h);
    }

    /// 播放暂停回调
    public interface OnPauseListener {
        void OnPause();
    }

    /// 播放停止回调
    public interface OnStopListener {
        void OnStop();
    }

    /// 播放开始回调
    public interface OnStartListener {
        void OnStart();
    }

    /**
     * A photo result comes as either OnTakePhoto with a path or OnTakePhotoError with no detail.
     */
    public interface OnTakePhotoListener{
        void OnTakePhoto(String path);
        void OnTakePhotoError();
    }

    public interface OnTestSpeedListener{
        /**
         * Reports six double values in one call, so a listener receives a complete sample at a
         * time.
         */
        void OnSpeed(double mpp, double video, double audio, double fps, double bytespf, double rate);
    }

    /**
     * Consecutive int codes starting at 1000.
     */
    public static final int INFO_TEST               = 1000;
    public static final int INFO_WIFI_SPEED_LOW     = 1001;
    public static final int INFO_WIFI_SPEED_FULL    = 1002;
}
