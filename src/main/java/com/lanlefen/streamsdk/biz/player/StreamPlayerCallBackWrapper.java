/*
 * Stores the player callbacks, one slot per event, and keeps a simple paused/resumed flag. Each
 * setter overwrites its slot, and passing null clears it. The lifecycle hooks only change the flag
 * and never invoke a listener. The fields are protected so subclasses can read them to fire
 * events.
 */
package com.lanlefen.streamsdk.biz.player;

import com.lanlefen.streamsdk.api.StreamPlayerCallBack;

public class StreamPlayerCallBackWrapper implements StreamPlayerCallBackInfo {

    protected StreamPlayerCallBack.OnFrameListener onFrameListener;
    protected StreamPlayerCallBack.OnErrorListener onErrorListener;
    protected StreamPlayerCallBack.OnPauseListener onPauseListener;
    protected StreamPlayerCallBack.OnReConnectingListener onReConnectingListener;
    protected StreamPlayerCallBack.OnResetListener onResetListener;
    protected StreamPlayerCallBack.OnStartListener onStartListener;
    protected StreamPlayerCallBack.OnStopListener onStopListener;
    protected StreamPlayerCallBack.OnSizeChangedListener onSizeChangedListener;
    protected StreamPlayerCallBack.OnTestInfo onTestInfo;
    protected StreamPlayerCallBack.OnTestSpeedListener onTestSpeedListener;
    /**
     * Starts true, so a new wrapper reads as paused until onResume() is called. Because the field
     * is public, callers can read or write it directly without going through the hooks.
     */
    public boolean isPause = true;

    @Override
    public void setOnFrameListener(StreamPlayerCallBack.OnFrameListener onFrameListener) {
        this.onFrameListener = onFrameListener;
    }

    @Override
    public void setOnErrorListener(StreamPlayerCallBack.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Override
    public void setOnPauseListener(StreamPlayerCallBack.OnPauseListener onPauseListener) {
        this.onPauseListener = onPauseListener;
    }

    @Override
    public void setOnReConnectingListener(StreamPlayerCallBack.OnReConnectingListener onReConnectingListener) {
        this.onReConnectingListener = onReConnectingListener;
    }

    @Override
    public void setOnResetListener(StreamPlayerCallBack.OnResetListener onResetListener) {
        this.onResetListener = onResetListener;
    }

    @Override
    public void setOnStartListener(StreamPlayerCallBack.OnStartListener onStartListener) {
        this.onStartListener = onStartListener;
    }

    @Override
    public void setOnStopListener(StreamPlayerCallBack.OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    @Override
    public void setOnSizeChangedListener(StreamPlayerCallBack.OnSizeChangedListener onSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener;
    }

    @Override
    public void setOnTestInfo(StreamPlayerCallBack.OnTestInfo onTestInfo) {
        this.onTestInfo = onTestInfo;
    }

    @Override
    public void setOnTestSpeedListener(StreamPlayerCallBack.OnTestSpeedListener onTestSpeedListener) {
        this.onTestSpeedListener = onTestSpeedListener;
    }

    @Override
    public void onResume() {
        isPause = false;
    }

    @Override
    public void onPause() {
        // Sets only the flag. onPauseListener is not called here, so anything that should notify
        // it has to do so separately.
        isPause = true;
    }
}
