/*
 * A RelativeLayout control overlay that inflates a playback bar around an NVideoView and keeps it
 * in step with the player. Player callbacks (reset, prepared, buffering, progress, completion,
 * error) drive the wait spinner, cover image, play switch and time labels. User input returns to
 * the player through the play switch, the seek bar, media keys and vertical swipes, which change
 * the music volume. The flag showStart is set in onReset and cleared by prepared, completion or
 * error, and it changes how the button and pause behave. A local broadcast receiver, registered on
 * attach and unregistered on detach, lets any code stop every attached instance.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.RotateView;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.nlib.view.videoview.NVideoView;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.utils.UiUtil;

public class AlbumVideoViewController extends RelativeLayout
        implements SeekBar.OnSeekBarChangeListener, SwitchButton.OnCheckedChangeListener,
        NVideoView.OnVideoViewListener {


    /**
     * Code passed to the listener's onInfo whenever the play switch toggles; if the listener
     * returns true, the toggle is dropped and the button is re-synced to the player.
     */
    public static final int BUTEL_VIDEO_VIEW_FIRST_CLICK_PLAY = 10004;
    /**
     * Code passed to the listener's onInfo at the end of a drag during which a seek was refused
     * because the duration was not yet known.
     */
    public static final int BUTEL_VIDEO_VIEW_CANNOT_FAST_FORWARD = 10005;


    private View bottomViews;
    private SwitchButton mPlay;
    private TextView mPlayTime;
    private TextView mPlayTimeLand;
    private TextView mTotalTime;
    private SeekBar mTimeBar;
    private RotateView mWaitBar;
    private ImageView mVideoImage;
    private String videoImagePath = "";
    /**
     * When false, progress callbacks leave the bar untouched and a user drag snaps it back to 0.
     */
    private boolean isTimeBarEnable = true;
    /**
     * Set to true at the start of each drag and cleared if any move in that drag could not seek;
     * read in onStopTrackingTouch.
     */
    private boolean mDoFastForward = true;//是否能快进快退
    /**
     * Lets the listener's onError run once per play attempt; cleared again by a play click or
     * onReset.
     */
    private boolean isDoError = false;

    /**
     * Last progress set from code rather than by the user, used to put the bar back when a seek is
     * refused.
     */
    private int mSeekBarProgress = 0;//记录拖动时的进度条刻度
    /**
     * True from onReset until prepared, completion or error; while true the button shows as
     * checked and doPause leaves the player alone.
     */
    private boolean showStart = false;

    private NVideoView mVideo;
    private OnVideoViewControllerListener mVideoControllerListener;

    private OnClickListener onClickListener;
    /**
     * Posted five seconds after show(); it fires the click listener only while the video plays, so
     * a paused video keeps its controls.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVideo.isPlaying()) {
                onClickListener.onClick(AlbumVideoViewController.this);
            }
        }
    };
    private boolean isShow = true;

    public static final String STOP_VIDEO_KEY = "albumvideoviewcontroller.stop.video.key";
    public static final String STOP_VIDEO_BROADCAST = "albumvideoviewcontroller.stop.video.broadcast";
    /**
     * Stops this player when the stop broadcast arrives: the player is paused through its
     * activity-paused hook and hidden, then the controls refresh without zeroing the time.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(STOP_VIDEO_BROADCAST)) {
                mVideo.onActivityPaused();
                mVideo.setVisibility(INVISIBLE);
                resetUpdateView(false);
            }

        }
    };

    /**
     * 滑动屏幕用到的变量
     */
    public float startX = 0, startY = 0;
    /**
     * Used by onTouchEvent to step the music stream volume.
     */
    private AudioManager audioManager = null;

    public AlbumVideoViewController(Context context) {
        super(context, null);
        initBtn(context);
    }

    public AlbumVideoViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBtn(context);
    }

    public AlbumVideoViewController(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBtn(context);
    }

    /**
     * initView must run first because initListener and resetUpdateView use the views it looks up.
     */
    private void initBtn(Context context) {
        LogUtil.start("");

        initView();
        initListener();
        resetUpdateView(true);


        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        LogUtil.end("");
    }

    private void initView() {
        LogUtil.start("");
        LayoutInflater.from(getContext()).inflate(R.layout.album_video_view_controller, this, true);

        mPlay = findViewById(R.id.detail_video_player_or_pause);
        mPlayTime = findViewById(R.id.album_player_time);
        mPlayTimeLand = findViewById(R.id.album_player_time_land);
        // The landscape label is filled from an HTML format string, seeded with a zero time until
        // progress arrives.
        mPlayTimeLand.setText(Html.fromHtml(String.format(getResources().getString(R.string.player_time_land),
                "00:00:00")));
        mTotalTime = findViewById(R.id.album_total_time);
        mTimeBar = findViewById(R.id.album_player_seekbar);

        mWaitBar = findViewById(R.id.album_wait_rv);
        mVideoImage = findViewById(R.id.album_backgroud_iv);
        mVideo = findViewById(R.id.album_nvideoview);
        mVideo.setFullScreen(true);
        bottomViews = findViewById(R.id.album_buttom_view);

        // The time bar and its labels stay hidden until onReset shows them.
        setTimesSeekBarVisibility(GONE);
        LogUtil.end("");
    }


    private void initListener() {
        LogUtil.start("");

        mPlay.setOnCheckedChangeListener(this);//播放按钮
        mTimeBar.setOnSeekBarChangeListener(this);//进度条
        mVideo.setOnVideoViewListener(this);//播放器回调监听

        LogUtil.end("");
    }

    public void setVideoImagePath(String videoImagePath) {
        LogUtil.start("");
        this.videoImagePath = videoImagePath;
        loadImage();
        LogUtil.end("");
    }

    /**
     * Disk caching is off, so every call fetches the cover again; the same drawable is used while
     * loading and on failure.
     */
    private void loadImage() {
        Glide.with(getContext())
                .load(videoImagePath)
                .placeholder(R.drawable.alum_error_image)
                .error(R.drawable.alum_error_image)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mVideoImage);
    }

    /**
     * 切换页面或其他状态时，控制条显示默认样式
     */
    private void resetUpdateView(boolean isInit) {
        LogUtil.start("");
        // Only the first-time reset zeros the time label, total time and both bar progresses; the
        // broadcast stop keeps the current position text.
        if (isInit) {
            setPlayTimeUI(DateUtil.formatSTimeTOHHMMSS(0));
            setTotalTime();
            mTimeBar.setProgress(0);
            mTimeBar.setSecondaryProgress(0);
        }
        doUpdateButtonView();
        setWaitbarVisibility(GONE);
        setVideoImageVisibility();
        loadImage();
        LogUtil.end("");
    }

    /**
     * In landscape the bar gets a tinted background while visible and uses the HTML label; in
     * portrait the plain label follows the given visibility.
     */
    private void setTimesSeekBarVisibility(int visible) {
        LogUtil.start("visible=" + visible);
        if (mTimeBar != null) {
            mTimeBar.setVisibility(visible);
            mTotalTime.setVisibility(visible);

            if (UiUtil.getInstance().isLandscape(this.getContext().getResources().getConfiguration())) {
                bottomViews.setBackgroundColor(visible == View.VISIBLE ?
                        getResources().getColor(R.color.color_4d000000) :
                        getResources().getColor(R.color.color_00000000));
                mPlayTimeLand.setVisibility(visible);
                mPlayTime.setVisibility(View.GONE);
            } else {
                mPlayTimeLand.setVisibility(View.GONE);
                mPlayTime.setVisibility(visible);
            }

        }
        LogUtil.end("");
    }

    private void setSeekBarEnable(boolean timeBarEnable) {
        LogUtil.start("enable=" + timeBarEnable);
        isTimeBarEnable = timeBarEnable;
        LogUtil.end("");
    }

    public void setOnVideoViewControllerListener(OnVideoViewControllerListener onVideoViewControllerListener) {
        LogUtil.start("");
        mVideoControllerListener = onVideoViewControllerListener;
        LogUtil.end("");
    }

    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.detail_video_player_or_pause) {
            onClickPlay(isChecked);
        }
    }

    /**
     * The listener gets the first say on every toggle; when it returns true, the player is not
     * started or paused.
     */
    private void onClickPlay(boolean isChecked) {
        LogUtil.d(isChecked + "");

        mVideo.setVisibility(VISIBLE);
        isDoError = false;
        if (mVideoControllerListener != null &&
                mVideoControllerListener.onInfo(mVideo, BUTEL_VIDEO_VIEW_FIRST_CLICK_PLAY)) {
            doUpdateButtonView();
            return;
        }

        if (isChecked) {
            doStart();
        } else {
            doPause();
        }
    }

    /**
     * While showStart is set the player is not touched and only the button is re-synced, which
     * keeps it checked. A live stream is released instead of paused, and doStart reloads it.
     */
    private void doPause() {
        if (!showStart) {
            if (isLive()) {// 直播流时直接停止
                LogUtil.d("直播直接停止");
                if (mVideo != null) {
                    mVideo.release();
                }
            } else {// 其余回放时暂停
                LogUtil.d("直播暂停");
                if (mVideo != null) {
                    mVideo.pause();
                }
            }
            setWaitbarVisibility(GONE);
        }
        doUpdateButtonView();
    }

    private void doStart() {
        LogUtil.d("");
        if (isLive()) {
            if (mVideo != null) {
                mVideo.reLoad();
            }
        } else {
            if (mVideo != null) {
                mVideo.start();
            }
        }
        doUpdateButtonView();
        // The button is hidden after starting; setVideoImageVisibility shows it again whenever the
        // player is not playing.
        mPlay.setVisibility(GONE);
    }

    /**
     * 更新播放按钮图片
     */
    private void doUpdateButtonView() {
        // A null player shows unchecked, a loading player shows checked, and otherwise the button
        // mirrors isPlaying.
        if (mVideo == null) {
            mPlay.setChecked(false);
        } else if (showStart) {
            mPlay.setChecked(true);
        } else {
            mPlay.setChecked(mVideo.isPlaying());
        }
    }

    // media type 1 is a live stream
    private boolean isLive() {
        return mVideo != null && mVideo.getMediaType() == 1;
    }


    /**
     * Duration comes in milliseconds and is passed on in whole seconds, e.g. 125000 ms becomes
     * 125; with no player it shows 0.
     */
    private void setTotalTime() {
        int time = 0;
        if (mVideo != null) {
            time = mVideo.getDuration();
        }
        mTotalTime.setText(DateUtil.formatSTimeTOHHMMSS(time / 1000));
    }


    /**
     * Headset hook and play/pause toggle playback and are consumed; stop is consumed only while
     * playing, and any other key returns false.
     */
    @Override
    public boolean onKeyDown(NVideoView nVideoView, int keyCode, KeyEvent event) {
        LogUtil.start("keyCode=" + keyCode);
        if (mVideo == null) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            //播放暂停
            if (mVideo.isPlaying()) {
                doPause();
            } else {
                doStart();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mVideo.isPlaying()) {//暂停
            doPause();
            return true;
        }
        return false;
    }

    /**
     * The player is loading new media, so the controls are zeroed and the spinner, cover and time
     * bar are shown until onPrepared.
     */
    @Override
    public void onReset(NVideoView nVideoView) {
        LogUtil.start("");

        isDoError = false;
        showStart = true;
        resetUpdateView(true);

        setWaitbarVisibility(VISIBLE);
        mVideoImage.setVisibility(VISIBLE);
        setTimesSeekBarVisibility(VISIBLE);
        LogUtil.end("");
    }

    /**
     * Playback starts as soon as the media is ready, with no further click, and the cover hides
     * because isPlaying is now true.
     */
    @Override
    public void onPrepared(NVideoView nVideoView) {
        LogUtil.start("");
        showStart = false;
        setTotalTime();
        mVideo.requestFocus();
        mVideo.start();
        mPlay.setChecked(true);
        setWaitbarVisibility(GONE);
        setVideoImageVisibility();
        LogUtil.end("");
    }

    /**
     * The bar is filled to 100 and the label set to the full duration so the end position stays on
     * screen.
     */
    @Override
    public void onCompletion(NVideoView nVideoView) {
        LogUtil.start("");
        showStart = false;
        mPlay.setChecked(false);
        setWaitbarVisibility(GONE);
        setVideoImageVisibility();

        if (isTimeBarEnable) {
            mTimeBar.setProgress(100);
            setPlayTimeUI(DateUtil.formatSTimeTOHHMMSS(nVideoView.getDuration() / 1000));
        }

        // If the controls are hidden, the click listener fires, the same path the hide timer uses.
        if (onClickListener != null && !isShow) {
            onClickListener.onClick(this);
        }
        LogUtil.end("");
    }

    /**
     * Only the first error of a play attempt reaches the listener and its result is returned;
     * later errors, or any error with no listener, return true.
     */
    @Override
    public boolean onError(NVideoView nVideoView, int what, int extra) {
        LogUtil.start("what=" + what + "extra=" + extra);
        showStart = false;
        setWaitbarVisibility(GONE);
        setVideoImageVisibility();

        if (mVideoControllerListener != null && !isDoError) {
            isDoError = true;
            return mVideoControllerListener.onError(nVideoView, what, extra);
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(NVideoView nVideoView, int percent) {
        LogUtil.d("percent=" + percent);
        mTimeBar.setSecondaryProgress(percent);
    }

    @Override
    public boolean onMediaTypeChanged(NVideoView nVideoView, int mediaType) {
        return false;
    }

    @Override
    public boolean onInfo(NVideoView nVideoView, int what, int extra) {
        LogUtil.start("what=" + what + "extra=" + extra);
        if (what == 701) {// buffering start
            setWaitbarVisibility(VISIBLE);
            setVideoImageVisibility();
        } else if (what == 702) {// buffering end
            setWaitbarVisibility(GONE);
            setVideoImageVisibility();
        }
        // Every info event is reported as handled, including codes other than the two buffering
        // ones.
        return true;
    }

    /**
     * Visibility is set only when it differs, which avoids relayout on the frequent buffering
     * callbacks.
     */
    private void setWaitbarVisibility(int visibility) {
        if (mWaitBar.getVisibility() != visibility) {
            mWaitBar.setVisibility(visibility);
        }
    }

    /**
     * The cover image and the play button appear together whenever nothing plays and both hide
     * while playback runs.
     */
    private void setVideoImageVisibility() {
        int visibility = mVideo != null && mVideo.isPlaying() ? GONE : VISIBLE;

        if (mVideoImage.getVisibility() != visibility) {
            mVideoImage.setVisibility(visibility);
        }

        mPlay.setVisibility(visibility);
    }

    @Override
    public void onReleased(NVideoView nVideoView) {

    }

    @Override
    public void onStart(NVideoView nVideoView) {
        doUpdateButtonView();
    }

    @Override
    public void onPaused(NVideoView nVideoView) {
        doUpdateButtonView();
        setWaitbarVisibility(GONE);
    }

    /**
     * Once the position passes 300 ms with the cover still shown, the cover is re-evaluated and
     * hides if the player is playing.
     */
    @Override
    public void onCompletedProgress(NVideoView nVideoView, int progress, long currentPosition) {
        if (currentPosition > 300 && mVideoImage.getVisibility() == View.VISIBLE) {
            setVideoImageVisibility();
        }

        // Work is skipped until the whole-second text changes, e.g. ticks at 61200 ms and 61800 ms
        // both give 61 s, so only the first updates the label, bar and total time.
        String time = DateUtil.formatSTimeTOHHMMSS(currentPosition / 1000);
        if (!mPlayTime.getText().equals(time)) {
            setPlayTimeUI(time);
            if (isTimeBarEnable) {
                mTimeBar.setProgress(progress);
            }
            setTotalTime();
        }
    }

    /**
     * A user move maps percent to milliseconds and seeks, e.g. 40 on a 200000 ms video gives 80000
     * ms and a label of 80 s. With no duration yet the seek is refused and the bar is restored.
     * Changes made from code are only recorded.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (isTimeBarEnable) {
                if (mVideo.getDuration() > 0) {
                    int currentPosition = progress * mVideo.getDuration() / 100;
                    setPlayTimeUI(DateUtil.formatSTimeTOHHMMSS(currentPosition / 1000));
                    mVideo.seekTo(currentPosition);
                } else {
                    mDoFastForward = false;
                    mTimeBar.setProgress(mSeekBarProgress);
                }
            } else {
                mTimeBar.setProgress(0);
            }
        } else {
            mSeekBarProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mDoFastForward = true;
    }

    /**
     * The refusal is reported once per drag, after the finger lifts, rather than on every move.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!mDoFastForward && mVideoControllerListener != null) {
            mVideoControllerListener.onInfo(mVideo, BUTEL_VIDEO_VIEW_CANNOT_FAST_FORWARD);
        }
    }

    /**
     * The listener is also kept for hideRunnable and onCompletion, which fire it directly.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        onClickListener = l;
    }

    public void hide() {
        hide(true);
    }

    /**
     * A forced hide always removes the play button; a toggle hide keeps it visible while paused so
     * the user can still resume.
     */
    private void hide(boolean isMust) {
        removeCallbacks(hideRunnable);
        isShow = false;
        if (isMust || mVideo.isPlaying()) {
            mPlay.setVisibility(View.GONE);
        } else {
            mPlay.setVisibility(View.VISIBLE);
        }
        bottomViews.setVisibility(View.GONE);
    }

    /**
     * Each show cancels any pending hide and restarts the five-second timer.
     */
    public void show() {
        isShow = true;
        mPlay.setVisibility(View.VISIBLE);
        bottomViews.setVisibility(View.VISIBLE);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 5000);
    }

    /**
     * Toggling hides without force, so a paused video keeps its play button.
     */
    public void hideOrShow() {
        if (isShow) {
            hide(false);
        } else {
            show();
        }
    }

    public SwitchButton getPlay() {
        return mPlay;
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * Pairs with the registration in onAttachedToWindow so a detached view no longer receives stop
     * broadcasts.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StreamArtApplication.unregisterLocalReceiver(mReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The bottom bar layout is applied here as well because the orientation may have changed
        // while the view was detached.
        updateBottomViewByConfiguration(this.getContext().getResources().getConfiguration().orientation);

        IntentFilter filter = new IntentFilter();
        filter.addAction(STOP_VIDEO_BROADCAST);
        StreamArtApplication.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * Every instance attached at that moment receives it and stops, including the one that sent
     * it.
     */
    public static void sendStopVideoBroadCast() {
        Intent intent = new Intent();
        intent.setAction(STOP_VIDEO_BROADCAST);
        StreamArtApplication.sendLocalBroadcast(intent);

    }

    /**
     * Raw screen coordinates are used, and the anchor moves every 40 px of travel, so each 40 px
     * of vertical swipe is one volume step. For example, a finger moving up 45 px gives offsetY 45
     * and raises the volume. A horizontal move of more than 40 px only moves the anchor.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                float offsetX = startX - event.getRawX();
                float offsetY = startY - event.getRawY();

                // 水平滑动
                if (Math.abs(offsetX) > 40) {
                    startX = event.getRawX();
                    startY = event.getRawY();
                }

                //竖直滑动
                else if (Math.abs(offsetY) > 40) {
                    startX = event.getRawX();
                    startY = event.getRawY();

                    if (Math.abs(offsetY) > Math.abs(offsetX)) {
                        if (offsetY > 0) {
                            audioManager.adjustStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_RAISE,
                                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                        } else {
                            audioManager.adjustStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER,
                                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND
                            );
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                startX = 0;
                startY = 0;
                break;
        }
        // The event still goes to the superclass so taps reach the click listener.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d("");

        // The cover reloads 100 ms after the change, while the bottom bar is adjusted at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadImage();
            }
        }, 100);

        updateBottomViewByConfiguration(newConfig.orientation);
    }

    /**
     * Portrait lifts the bar by a 45dp bottom margin with no tint; landscape removes the margin
     * and tints it only while the time bar is visible. In both, the active time label follows the
     * time bar's visibility.
     */
    public void updateBottomViewByConfiguration(int orientation) {
        if (bottomViews == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            LayoutParams layoutParams = (LayoutParams) bottomViews.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, (int) getContext().getResources().getDimension(R.dimen.length_45dp));
            bottomViews.setLayoutParams(layoutParams);
            bottomViews.setBackgroundColor(getResources().getColor(R.color.color_00000000));
            mPlayTime.setVisibility(mTimeBar.getVisibility());
            mPlayTimeLand.setVisibility(View.GONE);
        } else {
            LayoutParams layoutParams = (LayoutParams) bottomViews.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            bottomViews.setLayoutParams(layoutParams);
            bottomViews.setBackgroundColor(mTimeBar.getVisibility() == View.VISIBLE ?
                    getResources().getColor(R.color.color_4d000000) :
                    getResources().getColor(R.color.color_00000000));
            mPlayTimeLand.setVisibility(mTimeBar.getVisibility());
            mPlayTime.setVisibility(View.GONE);
        }
    }


    /**
     * Both labels are written only when the text changes, with the landscape one rendered through
     * the HTML format string.
     */
    private void setPlayTimeUI(String timeStr) {
        if (!mPlayTime.getText().equals(timeStr)) {
            mPlayTime.setText(timeStr);
            mPlayTimeLand.setText(Html.fromHtml(String.format(getResources().getString(R.string.player_time_land), timeStr)));
        }
    }

    /**
     * onError's result is returned from the player's error callback, and onInfo returning true for
     * the first-click code cancels that toggle.
     */
    public interface OnVideoViewControllerListener {
        boolean onError(NVideoView nVideoView, int what, int extra);

        boolean onInfo(NVideoView nVideoView, int what);
    }


}
