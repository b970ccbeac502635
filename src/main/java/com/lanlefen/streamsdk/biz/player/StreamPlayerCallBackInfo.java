/*
 * Defines how a player accepts one callback for each playback event, each set through its own
 * method. It also adds two no-argument lifecycle hooks so an implementation can track whether
 * playback is paused.
 */
package com.lanlefen.streamsdk.biz.player;

import com.lanlefen.streamsdk.api.StreamPlayerCallBack;

public interface StreamPlayerCallBackInfo {

    void setOnFrameListener(StreamPlayerCallBack.OnFrameListener onFrameListener);

    void setOnErrorListener(StreamPlayerCallBack.OnErrorListener onErrorListener);

    void setOnPauseListener(StreamPlayerCallBack.OnPauseListener onPauseListener);

    void setOnReConnectingListener(StreamPlayerCallBack.OnReConnectingListener onReConnectingListener);

    void setOnResetListener(StreamPlayerCallBack.OnResetListener onResetListener);

    void setOnStartListener(StreamPlayerCallBack.OnStartListener onStartListener);

    void setOnStopListener(StreamPlayerCallBack.OnStopListener onStopListener);

    void setOnSizeChangedListener(StreamPlayerCallBack.OnSizeChangedListener onSizeChangedListener);

    void setOnTestInfo(StreamPlayerCallBack.OnTestInfo onTestInfo);

    void setOnTestSpeedListener(StreamPlayerCallBack.OnTestSpeedListener onTestSpeedListener);

    /**
     * These hooks take no arguments. In StreamPlayerCallBackWrapper they only flip a public pause
     * flag.
     */
    void onResume();

    void onPause();
}
