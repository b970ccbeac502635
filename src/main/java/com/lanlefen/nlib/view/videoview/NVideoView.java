/*
 * Plays one URI, on-demand or live, in a SurfaceView by wrapping a MediaPlayer and tracking two
 * states: the state the player has reached and the state the caller asked for. setVideoPath or a
 * restart releases the player and posts a delayed reset; the reset opens a new player with
 * prepareAsync, and onPrepared starts playback if the target is playing. The surface callbacks tie
 * the player to the surface's lifetime: it is opened on creation and released, keeping the path
 * and position, on destruction. A Handler loop every 500 ms reports progress and infers buffering,
 * and every event is forwarded to one OnVideoViewListener.
 */
package com.lanlefen.nlib.view.videoview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;

public class NVideoView extends SurfaceView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback {

    private Context mContext;
    /**
     * State codes shared by mCurrentState and mTargetState; AGAIN marks a live stream whose
     * restart found no network, so the next start() retries through restartVideo.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;
    private static final int STATE_AGAIN = 6;

    /**
     * mCurrentState is what the player has reached; mTargetState is what the caller last asked
     * for, which onPrepared, start and onCompletion consult to decide what to do next.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    /**
     * Default aspect ratio used by doAdapterSize until onPrepared replaces it with the real video
     * size.
     */
    private int mVideoWidth = 848;
    private int mVideoHeight = 480;
    private int mCurrentBufferPercentage = 0;
    private int mDuration = 0;
    /**
     * Position in ms that normalStart seeks to before playing; written by pause, release, seekTo
     * and onCompletion, and zeroed by release(true) and real completion.
     */
    private int mReStartTime = 0;

    private boolean mIsFullScreen = false;
    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;
    private OnVideoViewListener mOnVideoViewListener;

    private static final int MSG_NORMAL_START = 300;

    private static final int UPDATE_PROGRESS = 100;
    private static final int RESET_MEDIA_PLAYER = 200;
    /**
     * Wall-clock time of the last resetMediaPlayer, used to report elapsed time when the duration
     * is 0 and the position stays 0.
     */
    private long getSetVideoPathTime = -1;

    private String uriPath = "";
    public static final int TYPE_ON_LIVE = 1;
    public static final int TYPE_ON_DEMAND = 3;
    private int mediaType = TYPE_ON_DEMAND;

    /**
     * Position reported on the previous progress tick; an equal value on the next tick is taken as
     * buffering.
     */
    private long lastTime = 0;

    public NVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    public NVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public NVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    /**
     * Runs the delayed reset, progress and normal-start messages on the looper of the thread that
     * built the view, so every player call made through it happens on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESET_MEDIA_PLAYER:
                    resetMediaPlayer();
                    break;

                case UPDATE_PROGRESS:
                    updateProcess();
                    break;

                case MSG_NORMAL_START:
                    normalStart();
                    break;

            }
        }
    };

    /**
     * Runs 1 s after restartVideo; stamping the time here makes faked live progress count from the
     * reopen, not from the call.
     */
    private void resetMediaPlayer() {
        getSetVideoPathTime = System.currentTimeMillis();
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Reports progress as a percentage plus a position, then reschedules itself. With duration
     * 200000 and position 50000, progress is 50000*100/200000 = 25. With duration 0, progress
     * stays 0, and a zero position is replaced by the ms elapsed since the reset. On the first
     * tick lastTime is 0, so BUFFERING_END is sent.
     */
    private void updateProcess() {
        int duration = getDuration();
        long currentProgress = getCurrentPosition();
        // Position unchanged since the last tick means the player is buffering
        if (mTargetState == STATE_PLAYING) {
            if (lastTime != 0 && lastTime == currentProgress) {
                onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, MediaPlayer.MEDIA_INFO_BUFFERING_START);
            } else {
                onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, MediaPlayer.MEDIA_INFO_BUFFERING_END);
            }
        }
        if (isPlaying()) {
            int progress = 0;
            if (duration != 0) {
                progress = getCurrentPosition() * 100 / getDuration();
            } else {
                if (currentProgress == 0) {
                    currentProgress = System.currentTimeMillis() - getSetVideoPathTime;
                }
            }
            lastTime = currentProgress;
            if (mOnVideoViewListener != null) {
                mOnVideoViewListener.onCompletedProgress(this, progress, currentProgress);
            }
        }

        // Removing before sending keeps at most one pending tick, even when normalStart calls this
        // while a tick is already queued.
        mHandler.removeMessages(UPDATE_PROGRESS);
        mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 500);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LogUtil.d("");
        if (doFullScreen()) {
            return;
        }
        int width = getDefaultSize(getWidth(), widthMeasureSpec);
        int height = getDefaultSize(getHeight(), heightMeasureSpec);
        doAdapterSize(width, height);
    }

    /**
     * 全屏
     *
     * @return
     */
    private boolean doFullScreen() {
        if (mIsFullScreen) {
            Point point = AndroidUtil.getDeviceSize(getContext());
            doAdapterSize(point.x, point.y);
            return true;
        }
        return false;
    }

    /**
     * 适配尺寸
     *
     * @param screenWidth
     * @param screenHeight
     */
    private void doAdapterSize(int screenWidth, int screenHeight) {
        int width = screenWidth;
        int height = screenHeight;
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
        getHolder().setFixedSize(width, height);
    }

    //*****************************对外接口************************//

    public void onActivityPaused() {
        release(false);
    }

    public void onActivityResume() {
        // When playback was wanted, a synthetic BUFFERING_START lets the listener show loading
        // while the player is rebuilt.
        if (mTargetState == STATE_PLAYING && mOnVideoViewListener != null) {
            onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, MediaPlayer.MEDIA_INFO_BUFFERING_START);
        }
        // openVideo returns at once while there is no surface; surfaceCreated calls this method
        // again once one exists.
        openVideo();
        setFullScreen(mIsFullScreen);
    }

    /**
     * 设置是否需要全屏显示
     *
     * @param isFullScreen
     */
    public void setFullScreen(boolean isFullScreen) {
        LogUtil.d("");
        this.mIsFullScreen = isFullScreen;
        if (!doFullScreen()) {
            doAdapterSize(0, 0);
        }
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Registering this view as the holder callback is what makes the surface lifecycle open and
     * release the player.
     */
    private void initVideoView(Context context) {
        LogUtil.start("");
        mContext = context;
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);// 这个自定义的view获取焦点
        setFocusableInTouchMode(true);
        requestFocus();
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        LogUtil.end("");
    }

    public String getVideoPath() {
        return uriPath;
    }

    /**
     * Resets the cached duration and both states. A live stream with no network only stores the
     * path and type; nothing is opened and the listener is not told to reset.
     */
    public void setVideoPath(String path, int type) {
        LogUtil.start("path=" + path);
        uriPath = path;
        mediaType = type;
        mDuration = 0;
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;

        if (mediaType == TYPE_ON_DEMAND || NetWorkUtil.isNetworkConnected(mContext)) {
            if (mOnVideoViewListener != null) {
                mOnVideoViewListener.onReset(this);
            }
            restartVideo();
        }
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * release(true) wipes uriPath, so the path is saved and put back before scheduling the reopen
     * 1 s later. Without a network, a live stream is parked in AGAIN and reported as paused.
     */
    private void restartVideo() {
        LogUtil.start("");
        mHandler.removeMessages(UPDATE_PROGRESS);
        if (mediaType == TYPE_ON_DEMAND || NetWorkUtil.isNetworkConnected(mContext)) {
            String path = uriPath;
            release(true);
            uriPath = path;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
            mHandler.removeMessages(RESET_MEDIA_PLAYER);
            mHandler.sendEmptyMessageDelayed(RESET_MEDIA_PLAYER, 1000);
        } else {
            if (mOnVideoViewListener != null) {
                mOnVideoViewListener.onPaused(this);
            }
            mCurrentState = STATE_AGAIN;
            mTargetState = STATE_AGAIN;
        }
        LogUtil.end("");
    }

    /**
     * Needs both a non-empty path and a surface. A new player is built only when none exists, with
     * every listener pointing back at this view.
     */
    private void openVideo() {
        LogUtil.start("");
        if (TextUtils.isEmpty(uriPath) || mSurfaceHolder == null) {
            LogUtil.d("error");
            return;
        }
        // Broadcasts a pause command with this action so that a music player listening for it
        // stops its audio first.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);
        try {
            mCurrentBufferPercentage = 0;
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnInfoListener(this);
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.setDataSource(mContext, Uri.parse(uriPath));
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                // prepareAsync returns at once; the outcome arrives later through onPrepared or
                // onError.
                mMediaPlayer.prepareAsync();
            }
            mCurrentState = STATE_PREPARING;
        } catch (Exception ex) {
            // Failures from setDataSource, setDisplay or prepareAsync are reported as an unknown
            // error, but only if the player object was created.
            doError(ex);
        }
        LogUtil.end("");
    }

    private void doError(Exception ex) {
        LogUtil.e("Error", ex);
        if (mMediaPlayer != null) {
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setOnVideoViewListener(OnVideoViewListener l) {
        LogUtil.d("");
        this.mOnVideoViewListener = l;
    }

    public void release() {
        release(true);
    }

    /**
     * The listener hears onReleased even when there is no player. The position is saved before
     * reset so a later start resumes there; with cleartargetstate the path, target state and
     * position are all wiped.
     */
    private void release(boolean cleartargetstate) {
        if (mOnVideoViewListener != null) {
            mOnVideoViewListener.onReleased(this);
        }
        if (mMediaPlayer != null) {
            mReStartTime = getCurrentPosition();
            mHandler.removeMessages(UPDATE_PROGRESS);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                uriPath = "";
                mTargetState = STATE_IDLE;
                mReStartTime = 0;
            }
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d("keyCode=" + keyCode);
        if (mOnVideoViewListener != null) {
            return mOnVideoViewListener.onKeyDown(this, keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void reLoad() {
        setVideoPath(uriPath, mediaType);
    }

    /**
     * After an error or a parked live stream the player is rebuilt; after completion the start is
     * delayed 1 s through MSG_NORMAL_START; otherwise playback starts at once.
     */
    public void start() {
        LogUtil.start("");
        if (mTargetState == STATE_AGAIN || mTargetState == STATE_ERROR) {
            restartVideo();
        } else if (mTargetState == STATE_COMPLETED) {
            mHandler.sendEmptyMessageDelayed(MSG_NORMAL_START, 1000);
        } else {
            normalStart();
            LogUtil.end("");
        }
    }

    /**
     * When the player is not yet prepared, only the target is set to PLAYING, and onPrepared calls
     * this method again. When it is prepared, it seeks to the saved position, starts, and begins
     * the progress loop.
     */
    private void normalStart() {
        LogUtil.start("");
        if (isInPlaybackState()) {
            try {
                seekTo(mReStartTime);
                mMediaPlayer.start();
                updateProcess();
                mCurrentState = STATE_PLAYING;

                if (mOnVideoViewListener != null) {
                    mOnVideoViewListener.onStart(this);
                }
            } catch (Exception ex) {
                LogUtil.e("start Exception", ex);
            }
        }
        mTargetState = STATE_PLAYING;
        LogUtil.end("");
    }

    /**
     * The target becomes PAUSED even when nothing is playing, which stops onPrepared from
     * auto-starting. Returns true only when the player was actually paused.
     */
    public boolean pause() {
        LogUtil.start("");
        boolean isPause = false;
        if (isPlaying()) {
            try {
                mMediaPlayer.pause();
                mReStartTime = getCurrentPosition();
                mHandler.removeMessages(UPDATE_PROGRESS);
                mCurrentState = STATE_PAUSED;
                if (mOnVideoViewListener != null) {
                    mOnVideoViewListener.onPaused(this);
                }
                isPause = true;
            } catch (Exception ex) {
                LogUtil.e("pause Exception", ex);
            }
        }
        mTargetState = STATE_PAUSED;
        LogUtil.end("isdo=" + isPause);
        return isPause;
    }

    /**
     * Keeps the last positive duration in mDuration and returns it whenever the player is
     * unprepared or reports zero or less; setVideoPath resets the cache to 0.
     */
    public int getDuration() {
        int duration = 0;
        if (isInPlaybackState()) {
            duration = mMediaPlayer.getDuration();
        }
        LogUtil.d("mMediaPlayer.getDuration()=" + duration + "|mDuration=" + mDuration);
        if (duration > 0 && duration != mDuration) {
            mDuration = duration;
        }
        return mDuration;
    }

    /**
     * Queries any existing player, whatever its state; returns 0 only when there is none.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (mMediaPlayer != null) {
            currentPosition = mMediaPlayer.getCurrentPosition();
        }
        LogUtil.start("currentPosition=" + currentPosition);
        return currentPosition;
    }

    /**
     * Clamps the target to the duration. With duration 120000, seekTo(150000) stores and seeks
     * 120000. With duration 0, any non-negative value becomes 0 and mReStartTime is left as it
     * was. The stored value is applied by normalStart even if the seek itself cannot run yet.
     */
    public boolean seekTo(int msec) {
        boolean isDo = false;

        int duration = getDuration();
        if (msec >= duration) {
            msec = duration;
        }

        if (duration > 0) {
            mReStartTime = msec;
            LogUtil.d("msec=" + msec);
        }

        if (isInPlaybackState()) {
            try {
                mMediaPlayer.seekTo(msec);
                isDo = true;
            } catch (Exception ex) {
                LogUtil.e("seekTo Exception", ex);
            }
        }
        LogUtil.d("isdo=" + isDo);
        return isDo;
    }

    public int getCurrentStatus() {
        return mCurrentState;
    }

    public boolean isPlaying() {
        boolean isDo = isInPlaybackState() && mMediaPlayer.isPlaying();
        LogUtil.d("" + isDo);
        return isDo;
    }

    /**
     * Returns the last percentage from onBufferingUpdate, which openVideo resets to 0, or 0 when
     * there is no player.
     */
    public int getBufferPercentage() {
        LogUtil.d("");
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    /**
     * Called when the media file is ready for playback.
     *
     * @param mp the MediaPlayer that is ready for playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.start("");
        setFullScreen(mIsFullScreen);
        mCurrentState = STATE_PREPARED;
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        measure(0, 0);

        if (mTargetState == STATE_IDLE) {
            if (mOnVideoViewListener != null) {
                mOnVideoViewListener.onPrepared(this);
            }
        } else if (mTargetState == STATE_PLAYING) {
            normalStart();
        }
    }

    /**
     * On-demand media counts as finished whenever the player is in a playback state; live media
     * counts only when buffering had reached 100 percent.
     */
    private boolean isReallyComplete() {
        return isInPlaybackState() && ((mCurrentBufferPercentage == 100 && mediaType == TYPE_ON_LIVE) || mediaType == TYPE_ON_DEMAND);
    }

    /*
     * 未真正播放完成时重新播放
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.start("");
        if (mTargetState == STATE_ERROR) {
            LogUtil.d("已收到错误消息，不在处理完成事件");
            return;
        }
        boolean isReallyComplete = isReallyComplete();
        if (isReallyComplete) {
            if (mOnVideoViewListener != null) {
                mOnVideoViewListener.onCompletion(this);
            }
            mHandler.removeMessages(UPDATE_PROGRESS);
            mCurrentState = STATE_COMPLETED;
            mTargetState = STATE_COMPLETED;
            mReStartTime = 0;
        } else {
            if (mediaType == TYPE_ON_LIVE) {
                mReStartTime = 0;
                restartVideo();
            } else {
                mReStartTime = getCurrentPosition();
                restartVideo();
            }
        }
        LogUtil.end("");
    }

    /**
     * Called to indicate an error.
     *
     * @param mp    the MediaPlayer the error pertains to
     * @param what  the type of error that has occurred:
     * @param extra an extra code, specific to the error. Typically
     *              implementation dependant.
     * @return True if the method handled the error, false if it didn't.
     * Returning false, or not having an OnErrorListener at all, will
     * cause the OnCompletionListener to be called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.d("what=" + what + "|extra=" + extra);
        if (extra == -1004 || what == -1004) {
            onCompletion(mp);
            return true;
        }
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        mHandler.removeMessages(UPDATE_PROGRESS);
        if (mOnVideoViewListener != null) {
            if (mOnVideoViewListener.onError(this, what, extra)) {
                return true;
            }
        }
        release(false);
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mCurrentBufferPercentage == percent) {
            return;
        }
        mCurrentBufferPercentage = percent;
        if (mOnVideoViewListener != null) {
            mOnVideoViewListener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LogUtil.start("");
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (!isDoBufferingStart) {
                isDoBufferingStart = true;
                isDoBufferingEnd = false;
                if (mOnVideoViewListener != null) {
                    return mOnVideoViewListener.onInfo(this, what, extra);
                }
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (!isDoBufferingEnd) {
                isDoBufferingEnd = true;
                isDoBufferingStart = false;
                if (mOnVideoViewListener != null) {
                    return mOnVideoViewListener.onInfo(this, what, extra);
                }
            }
        } else {
            if (mOnVideoViewListener != null) {
                return mOnVideoViewListener.onInfo(this, what, extra);
            }
        }
        return true;
    }

    /**
     * Buffering edge flags read and flipped only by onInfo; both start false, so the first start
     * or end is always forwarded.
     */
    private boolean isDoBufferingStart = false;
    private boolean isDoBufferingEnd = false;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        boolean isValidState = (mTargetState == STATE_PLAYING);
        boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
        if (mMediaPlayer != null && isValidState && hasValidSize) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.start("");
        mSurfaceHolder = holder;
        onActivityResume();
        LogUtil.end("");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.start("");
        mSurfaceHolder = null;
        onActivityPaused();
        LogUtil.end("");
    }


    /**
     * True only for PREPARED, PLAYING, PAUSED and COMPLETED with a live player object; most player
     * calls in this class are guarded by it.
     */
    private boolean isInPlaybackState() {
        boolean isDo = mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING && mCurrentState != STATE_AGAIN;
        LogUtil.d("" + isDo);
        return isDo;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        LogUtil.d("" + player.getCurrentPosition());
    }

    /**
     * Callbacks the view sends to its single listener; onInfo, onError and onKeyDown return values
     * decide whether the view's default handling continues.
     */
    public interface OnVideoViewListener {
        void onPrepared(NVideoView player);

        boolean onInfo(NVideoView player, int what, int extra);

        boolean onError(NVideoView player, int what, int extra);

        void onCompletion(NVideoView player);

        void onReleased(NVideoView player);

        void onReset(NVideoView player);

        void onBufferingUpdate(NVideoView player, int percent);

        boolean onKeyDown(NVideoView player, int keyCode, KeyEvent event);

        void onCompletedProgress(NVideoView player, int progress, long currentProgress);

        void onStart(NVideoView player);

        void onPaused(NVideoView player);

        boolean onMediaTypeChanged(NVideoView player, int mediaType);
    }

}
