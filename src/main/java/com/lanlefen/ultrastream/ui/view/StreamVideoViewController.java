/*
 * Embeds the stream player view and a thumbnail image in a RelativeLayout, and turns player
 * callbacks into status text, a play-time tick, letterbox margins, automatic restarts after errors
 * and segmented MP4 recording. Player callbacks mostly just queue messages on mHandler, and
 * handleMessage does the real work on that handler's thread. onResume registers this object as
 * every player listener, and onPause clears them and stops playback. setSource does not switch at
 * once but queues MSG_SET_SOURCE after a delay. Recording runs through a muxer whose encoder
 * callbacks report time, split files past a size limit by restarting through MSG_RECORD, and stop
 * at an optional time limit.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.bean.recorder.RecordMp4Bean;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.streamsdk.biz.player.display.StreamVideoView;
import com.lanlefen.streamsdk.biz.player.display.TextureVideoViewOutlineProvider;
import com.lanlefen.streamsdk.biz.player.encoder.MediaAudioEncoder;
import com.lanlefen.streamsdk.biz.player.encoder.MediaEncoder;
import com.lanlefen.streamsdk.biz.player.encoder.MediaMuxerWrapper;
import com.lanlefen.streamsdk.biz.player.encoder.MediaVideoEncoder;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.ui.view.api.OnNotifyUiListener;
import com.lanlefen.ultrastream.ui.view.api.OnPlayTimeListener;
import com.lanlefen.ultrastream.ui.view.api.OnRecordListener;
import com.lanlefen.ultrastream.utils.Constants;

import java.io.File;

public class StreamVideoViewController extends RelativeLayout implements StreamPlayerCallBack.OnSurfaceSizeChangedListener, StreamPlayerCallBack.OnResetListener
        , StreamPlayerCallBack.OnFrameListener, StreamPlayerCallBack.OnReConnectingListener
        , StreamPlayerCallBack.OnPauseListener, StreamPlayerCallBack.OnStartListener, StreamPlayerCallBack.OnStopListener
        , StreamPlayerCallBack.OnErrorListener, StreamPlayerCallBack.OnTestInfo, StreamPlayerCallBack.OnSizeChangedListener
        , StreamPlayerCallBack.OnTakePhotoListener, MediaEncoder.MediaEncoderListener {

    /**
     * Handler message codes; MSG_BUFFER, MSG_RESET and MSG_RECONNECT are also compared as the type
     * argument of both OnTest callbacks.
     */
    public static final int MSG_RESET = 1000;
    public static final int MSG_BUFFER = 1001;
    public static final int MSG_RECONNECT = 1002;
    public static final int MSG_START = 1003;
    public static final int MSG_PAUSE = 1004;
    public static final int MSG_STOP = 1005;
    public static final int MSG_ERROR = 1006;
    // 网络差
    public static final int MSG_NET_NOT_GOOD = 1013;

    /**
     * Carries the OnTest type in arg1 and its text in obj.
     */
    public static final int MSG_TEST = 1008;
    public static final int MSG_ON_VIDEO_SIZE = 1009;
    public static final int MSG_SET_SOURCE = 1010;
    public static final int MSG_RECORD = 1011;
    public static final int MSG_PLAYER_TIME = 1012;
    /**
     * Carries the source string to re-apply once a restart after an error is due.
     */
    public static final int MSG_SET_SOURCE_AFTER_ERROR = 1014;
    /**
     * Size split limit: 3 * 1024 * 1024 * 1024 = 3,221,225,472 bytes; the L on the last factor
     * makes the final multiply long.
     */
    private static final long lengthThreshold = 3 * 1024 * 1024 * 1024L;
    /**
     * Static, so shared by every instance; set true only by MSG_START and set false by reset,
     * reconnect, error and deviceOffline; gates recording, photos and the buffering and network
     * warnings.
     */
    public static boolean canRecord = false;
    // 填充情况
    public static final int FILL_ALL = 0;
    /**
     * Fill modes read by MSG_ON_VIDEO_SIZE; FILL_ALL, the default of videoFill, leaves all margins
     * at zero.
     */
    public static final int FILL_LAR = 1;
    public static final int FILL_TAB = 2;
    public static final int FILL_SIZE = 3;
    private TextView testInfo;
    private StreamVideoView viewPlayer;
    private OnNotifyUiListener onNotifyUiListener;
    private MediaMuxerWrapper mMuxer = null;
    private RecordMp4Bean recordMp4Bean = null;
    private File recordFile = null;
    /**
     * Encode time of the current segment; stopRecordRunable deletes a segment when this is below
     * 1000.
     */
    private long currentRecordTime = 0;
    /**
     * Encode time summed over segments already closed by a size split, so the time shown keeps
     * counting across files.
     */
    private long cumRecordTime = 0;
    /**
     * Last total reported to the listener; compared in whole seconds to send at most one update
     * per second.
     */
    private long lastRecordTime = 0;
    /**
     * Total time reported to the UI: cumRecordTime plus the current segment's encode time.
     */
    private long toUiRecordTime = 0;
    /**
     * Bytes per second of the current file, computed in onEncode.
     */
    private long recordBPS = 0;
    /**
     * True while a size split is in progress, so the stop callbacks restart recording instead of
     * reporting a finished one.
     */
    private boolean startNext = false;
    private OnRecordListener onRecordListener;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoFill = 0;
    /**
     * Network byte count and time captured on the first buffering test; the speed shown by
     * MSG_TEST averages from this point.
     */
    private long lastUsedNetSize = 0;
    private long lastTimes = 0;
    public boolean bufferSizeChangeable = false;
    /**
     * OnTest(int, int) warns when a value falls below one third of this.
     */
    private long wifiThreshold = 0;
    /**
     * Corner radius handed to the outline providers of both the player and the thumbnail.
     */
    private float roundPx = getResources().getDimensionPixelSize(R.dimen.length_5dp);
    /**
     * A Handler built without a Looper uses the looper of the thread that creates the view, so
     * every case below runs on that thread in queue order.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Self-rescheduling tick: reports play time and queues itself again in 600 ms; if
                // no listener is set, the chain ends.
                case MSG_PLAYER_TIME:
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.OnPlayerTime(viewPlayer.getPlayerTime());
                        mHandler.removeMessages(MSG_PLAYER_TIME);
                        mHandler.sendEmptyMessageDelayed(MSG_PLAYER_TIME, 600);
                    }
                    break;
                // Reconnect and reset both disable recording, show a status text and stop the
                // play-time tick.
                case MSG_RECONNECT:
                    canRecord = false;
                    if (onNotifyUiListener != null) {
                        onNotifyUiListener.OnMessage(2, msg.what, StreamArtApplication.getResourcesString(R.string.video_stream_reconnecting));
                    }

                    mHandler.removeMessages(MSG_PLAYER_TIME);
                    break;
                case MSG_RESET:
                    canRecord = false;
                    if (onNotifyUiListener != null) {
                        onNotifyUiListener.OnMessage(2, msg.what, StreamArtApplication.getResourcesString(R.string.video_stream_connecting));
                    }

                    mHandler.removeMessages(MSG_PLAYER_TIME);
                    break;
                // Playback began: enable recording and photos, clear the status text with an empty
                // string, drop the thumbnail and start the tick after 500 ms.
                case MSG_START: {
                    canRecord = true;
                    if (onNotifyUiListener != null) {
                        onNotifyUiListener.OnMessage(2, msg.what, "");
                    }

                    hideVideoThumbImage();

                    mHandler.removeMessages(MSG_PLAYER_TIME);
                    mHandler.sendEmptyMessageDelayed(MSG_PLAYER_TIME, 500);
                }
                break;
                case MSG_STOP:
                case MSG_PAUSE:
                    mHandler.removeMessages(MSG_PLAYER_TIME);
                    break;
                // Network warnings are only shown once playback has started.
                case MSG_NET_NOT_GOOD:
                    if (canRecord && onNotifyUiListener != null) {
                        onNotifyUiListener.OnMessage(2, msg.what, StreamArtApplication.getResourcesString(R.string.video_stream_network_status_bad));
                    }
                    break;
                // Arrives 1000 ms after OnBuffering unless OnStart or OnBufferEndIn1000ms removed
                // it first, so a brief stall shows nothing.
                case MSG_BUFFER:
                    if (canRecord && onNotifyUiListener != null) {
                        onNotifyUiListener.OnMessage(2, msg.what, StreamArtApplication.getResourcesString(R.string.video_stream_buffering));
                    }

                    mHandler.removeMessages(MSG_PLAYER_TIME);
                    break;
                case MSG_ERROR:
                    // Skipped while a restart is already queued. The source is read before
                    // onPauseForRestart, because that call stops the player and removes any queued
                    // MSG_SET_SOURCE_AFTER_ERROR; the restart is queued afterwards for 1200 ms.
                    if (mHandler != null && !mHandler.hasMessages(MSG_SET_SOURCE_AFTER_ERROR)) {
                        canRecord = false;
                        mHandler.removeMessages(MSG_PLAYER_TIME);

                        String source = viewPlayer.getSource();
                        onPauseForRestart();
                        if (!TextUtils.isEmpty(source)) {
                            mHandler.removeMessages(MSG_SET_SOURCE_AFTER_ERROR);
                            Message setSourceMessage = new Message();
                            setSourceMessage.what = MSG_SET_SOURCE_AFTER_ERROR;
                            setSourceMessage.obj = source;
                            mHandler.sendMessageDelayed(setSourceMessage, 1000 + 200L);
                        }
                    } else {
                        return;
                    }
                    break;
                // Centers the player with margins computed from the view size and the video size;
                // with unknown video size all margins stay zero.
                case MSG_ON_VIDEO_SIZE: {
                    int viewHeight = getHeight();
                    int viewWidth = getWidth();
                    int height = 0;
                    int width = 0;
                    if (videoWidth > 0 && videoHeight > 0) {
                        switch (videoFill) {
                            case FILL_LAR:
                                // Fit to width, bars above and below. Example: view 1080x1080,
                                // video 1920x1080 gives 1080*1080/1920 = 607 (integer division),
                                // so height = 473 and top and bottom margins are 236.
                                height = (viewHeight - (viewWidth * videoHeight / videoWidth));
                                break;
                            case FILL_TAB:
                                width = (viewWidth - (viewHeight * videoWidth / videoHeight));
                                break;
                            case FILL_SIZE: {
                                // Cross-multiplication compares aspect ratios without division: a
                                // wider video gets bars above and below, a taller one gets side
                                // bars, and an equal ratio keeps zero margins.
                                if (videoWidth * viewHeight > videoHeight * viewWidth) {
                                    height = (viewHeight - (viewWidth * videoHeight / videoWidth));
                                } else if (videoWidth * viewHeight < videoHeight * viewWidth) {
                                    width = (viewWidth - (viewHeight * videoWidth / videoHeight));
                                }
                            }
                            break;
                        }
                    }
                    // The same params object is applied to the thumbnail so it covers exactly the
                    // area of the video.
                    RelativeLayout.LayoutParams layoutParams = (LayoutParams) viewPlayer.getLayoutParams();
                    layoutParams.setMargins(width / 2, height / 2, width / 2, height / 2);
                    viewPlayer.setLayoutParams(layoutParams);
                    videoviewIV.setLayoutParams(layoutParams);
                }
                break;
                case MSG_TEST: {
                    if (msg.arg1 == MSG_BUFFER) {
                        // Bytes used since the baseline divided by the milliseconds elapsed, then
                        // scaled by 8 and 1.024. Example: 1,000,000 bytes over 2000 ms gives 500,
                        // shown as 4096.
                        long netSize = AndroidUtil.getUsedNetSize(getContext());
                        long times = System.currentTimeMillis();
                        long netNow = (netSize - lastUsedNetSize) / (times - lastTimes);
                        if (onNotifyUiListener != null) {
                            onNotifyUiListener.OnWorning(2, "", String.format(getContext().getString(R.string.wifi_speed_low), "" + (long) (netNow * 8L * 1.024)));
                        }
                    } else if (msg.arg1 == MSG_RESET) {
                        // For the reset type, the text is written to the on-screen test info view.
                        testInfo.setText((String) msg.obj);
                    }
                }
                break;
                case MSG_SET_SOURCE: {
                    // Applied only while the player singleton is not paused; a pending change made
                    // obsolete by onPause is dropped here.
                    if (!StreamPlayer.getInstance().isPause) {
                        viewPlayer.setSource((String) msg.obj, bufferSizeChangeable);
                        viewPlayer.setOnErrorListener(StreamVideoViewController.this);
                    }
                }
                break;
                case MSG_RECORD: {
                    // Starts the next segment with the same settings; isNext true keeps the
                    // accumulated counters.
                    startRecord(recordMp4Bean, true);
                }
                break;
                case MSG_SET_SOURCE_AFTER_ERROR: {
                    // Re-registers all listeners and sets the saved source; setSource itself then
                    // waits again before switching.
                    mHandler.removeMessages(MSG_SET_SOURCE_AFTER_ERROR);
                    String source = (String) msg.obj;
                    if (!TextUtils.isEmpty(source)) {
                        LogUtil.localLog("Video--> MSG_ERROR MSG_SET_SOURCE_AFTER_ERROR...setSoutce::" + source);
                        onResume();
                        setSource(source);
                    }
                }
                break;
            }
        }
    };
    /**
     * Thumbnail shown over the player until the first MSG_START hides it.
     */
    private ImageView videoviewIV;
    /**
     * Ensures the thumbnail is chosen at most once for this instance.
     */
    private boolean isSetVedioImg = false;
    /**
     * Latest source given to setSource, even when it matched the current one; used to build the
     * snapshot URL.
     */
    private String askedSource;
    /**
     * Bitmap loaded from local storage; recycled when the thumbnail is hidden.
     */
    private Bitmap videoThumbImage = null;
    private StreamPlayerCallBack.OnTakePhotoListener onTakePhotoListener;
    private OnPlayTimeListener onPlayTimeListener;

    public StreamVideoViewController(Context context) {
        super(context);
        initView(context);
    }

    public StreamVideoViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StreamVideoViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending start and the player-time tick are dropped here; other queued messages still run.
        mHandler.removeMessages(MSG_START);
        mHandler.removeMessages(MSG_PLAYER_TIME);
    }

    /**
     * Inflates the layout into this view and gives the player and thumbnail rounded outlines;
     * clipping to them is switched by setVideoRound.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.stream_video_view_layout, this, true);
        videoviewIV = (ImageView) findViewById(R.id.stream_player_view_background_iv);
        testInfo = findViewById(R.id.stream_player_vaa_count);
        viewPlayer = (StreamVideoView) findViewById(R.id.stream_player_view);

        viewPlayer.setOutlineProvider(new TextureVideoViewOutlineProvider(roundPx));
        videoviewIV.setOutlineProvider(new TextureVideoViewOutlineProvider(roundPx));
    }

    /**
     * Rounded mode uses a drawable background and outline clipping; otherwise a black background
     * with no clipping. The thumbnail is only changed while visible.
     */
    public void setVideoRound(boolean round) {
        if (round) {
            setBackgroundResource(R.drawable.stream_video_bg);
        } else {
            setBackgroundColor(getResources().getColor(R.color.color_000000));
        }
        viewPlayer.setClipToOutline(round);
        if (videoviewIV.getVisibility() == VISIBLE) {
            videoviewIV.setClipToOutline(round);
        }
    }

    private void hideVideoThumbImage() {
        // Runs once; after GONE later calls do nothing. The drawable is detached before the bitmap
        // is recycled so the view no longer holds it.
        if (videoviewIV.getVisibility() != GONE) {
            videoviewIV.setVisibility(GONE);
            videoviewIV.setImageDrawable(null);
            if (videoThumbImage != null) {
                videoThumbImage.recycle();
                videoThumbImage = null;
            }
        }
    }

    /**
     * Does nothing unless the thumbnail is visible and the name is non-empty. Non-negative sizes
     * update the video size first; isDefault stops after that without loading any image.
     */
    public void setBackImage(final String imgName, int width, int height, boolean isDefault) {
        if (videoviewIV != null && videoviewIV.getVisibility() == VISIBLE && !TextUtils.isEmpty(imgName)) {
            if (width >= 0 && height >= 0) {
                OnSizeChanged(width, height);
            }

            if (isDefault) {
                return;
            }
            // Looks for "<imgName>.jpeg" under the "boxImages" external files folder.
            final String path = AndroidUtil.getExternalFilePath(StreamArtApplication.getContext(), "boxImages", imgName + ".jpeg");
            // Deferred with post, so visibility is checked again when it runs and MSG_START may
            // have hidden the thumbnail by then.
            post(new Runnable() {
                @Override
                public void run() {
                    if (videoviewIV != null && videoviewIV.getVisibility() == VISIBLE) {
                        // The image is set only once per instance. The local file is tried first,
                        // then a snapshot fetched from the source last asked for (the player
                        // switches to it only later).
                        if (!isSetVedioImg) {
                            isSetVedioImg = true;
                            if (videoThumbImage == null) {
                                videoThumbImage = AndroidUtil.getLoacalBitmap(path);
                            }
                            // No usable local bitmap: load the snapshot over HTTP from the last
                            // requested source with Glide, bypassing memory and disk caches and
                            // showing the fallback drawable while loading or on error.
                            if (videoThumbImage == null) {
                                // 设置视频播放图
                                videoviewIV.setScaleType(ImageView.ScaleType.CENTER);
                                Glide.with(getContext()).load("http://" + askedSource + "/tmp/sbox-snapshot/sbox-quarter.jpg")
                                        .placeholder(R.drawable.box_image_list_item_bg).error(R.drawable.box_image_list_item_bg).skipMemoryCache(true).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).into(videoviewIV);
                            } else {
                                videoviewIV.setImageBitmap(videoThumbImage);
                                LogUtil.localLog(videoThumbImage.getByteCount(), videoThumbImage.getWidth(), videoThumbImage.getHeight());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Player callbacks below mostly queue a handler message instead of touching views directly.
     */
    @Override
    public void OnReset() {
        mHandler.sendEmptyMessage(MSG_RESET);
    }

    @Override
    public void OnBuffering() {
        // Debounce: at most one MSG_BUFFER is pending, and it fires one second later.
        if (mHandler != null && !mHandler.hasMessages(MSG_BUFFER)) {
            mHandler.sendEmptyMessageDelayed(MSG_BUFFER, 1000);
        }
    }

    @Override
    public void OnBufferEndIn1000ms() {
        // Cancels the pending buffering notice and replaces any pending network warning with one
        // due in 10 ms.
        mHandler.removeMessages(MSG_BUFFER);
        mHandler.removeMessages(MSG_NET_NOT_GOOD);
        mHandler.sendEmptyMessageDelayed(MSG_NET_NOT_GOOD, 10);
    }

    @Override
    public void OnAudioVumeter(int vumeter) {
        if (onNotifyUiListener != null) {
            onNotifyUiListener.onAudioVumeter(vumeter);
        }
    }

    @Override
    public void OnReConnecting() {
        mHandler.sendEmptyMessage(MSG_RECONNECT);
    }

    @Override
    public void OnStart() {
        // Start cancels a buffering notice that has not fired yet.
        mHandler.removeMessages(MSG_BUFFER);
        mHandler.sendEmptyMessageDelayed(MSG_START, 0);
    }

    @Override
    public void OnPause() {
        mHandler.sendEmptyMessage(MSG_PAUSE);
    }

    @Override
    public void OnStop() {
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void OnError() {
        // Several errors in a row collapse into one pending MSG_ERROR.
        if (!mHandler.hasMessages(MSG_ERROR)) {
            mHandler.sendEmptyMessageDelayed(MSG_ERROR, 1);
        }
    }

    @Override
    public void OnSurfaceSizeChanged(Surface surface, int width, int height) {
        LogUtil.localLog("Video-->" + "MSG_ON_VIDEO_SIZE " + " " + width + "||" + height);
        mHandler.removeMessages(MSG_ON_VIDEO_SIZE);
        mHandler.sendEmptyMessage(MSG_ON_VIDEO_SIZE);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        LogUtil.localLog("Video-->" + "MSG_ON_VIDEO_SIZE " + " " + videoWidth + "||" + videoHeight);
        mHandler.removeMessages(MSG_ON_VIDEO_SIZE);
        mHandler.sendEmptyMessageDelayed(MSG_ON_VIDEO_SIZE, 200);
    }

    /**
     * Same as the current source: nothing changes. A different current source is stopped first and
     * the switch waits 1000 ms; with none set it waits 150 ms. Only the latest pending switch is
     * kept.
     */
    public synchronized void setSource(String source) {
        askedSource = source;
        String setedSource = viewPlayer.getSource();
        long delay = 150;
        if (!TextUtils.isEmpty(setedSource)) {
            if (setedSource.equals(source)) {
                return;
            }
            viewPlayer.stop();
            delay = 1000;
        }
        mHandler.removeMessages(MSG_SET_SOURCE);
        Message msg = new Message();
        msg.what = MSG_SET_SOURCE;
        msg.obj = source;
        mHandler.sendMessageDelayed(msg, delay);
    }

    public String getSource() {
        return viewPlayer.getSource();
    }

    /**
     * Must run before playback callbacks are wanted; registers this object for every player event,
     * then resumes the player singleton.
     */
    public void onResume() {
        viewPlayer.setOnResetListener(this);
        viewPlayer.setOnFrameListener(this);
        viewPlayer.setOnReConnectingListener(this);
        viewPlayer.setOnStartListener(this);
        viewPlayer.setOnPauseListener(this);
        viewPlayer.setOnStopListener(this);
        viewPlayer.setOnErrorListener(this);
        viewPlayer.setOnSurfaceSizeChangedListener(this);
        viewPlayer.setOnSizeChangedListener(this);
        viewPlayer.setOnTakePhotoListener(this);

        StreamPlayer.getInstance().onResume();
    }


    /**
     * Pauses and immediately shows the buffering text under the MSG_BUFFER code.
     */
    public void onPauseForRestart() {
        onPause();
        if (onNotifyUiListener != null) {
            onNotifyUiListener.OnMessage(2, MSG_BUFFER, StreamArtApplication.getResourcesString(R.string.video_stream_buffering));
        }
    }

    /**
     * 设备离线
     */
    public void deviceOffline() {
        // Unlike onPause, the player is not stopped and listeners stay registered.
        canRecord = false;
        if (onNotifyUiListener != null) {
            onNotifyUiListener.OnMessage(2, MSG_BUFFER, StreamArtApplication.getResourcesString(R.string.video_stream_buffering));
        }
        mHandler.removeMessages(MSG_PLAYER_TIME);
    }

    /**
     * Clears all player listeners so no more callbacks reach this view, stops the tick, drops
     * pending source switches, stops the player and pauses the singleton, in that order.
     */
    public void onPause() {
        viewPlayer.setOnResetListener(null);
        viewPlayer.setOnFrameListener(null);
        viewPlayer.setOnReConnectingListener(null);
        viewPlayer.setOnStartListener(null);
        viewPlayer.setOnPauseListener(null);
        viewPlayer.setOnStopListener(null);
        viewPlayer.setOnErrorListener(null);
        viewPlayer.setOnSurfaceSizeChangedListener(null);
        viewPlayer.setOnSizeChangedListener(null);
        viewPlayer.setOnTakePhotoListener(null);

        mHandler.removeMessages(MSG_PLAYER_TIME);
        stop();
        StreamPlayer.getInstance().onPause();
    }

    public void stop() {
        // Pending switches are removed before stopping, so a queued source cannot restart the
        // player afterwards.
        mHandler.removeMessages(MSG_SET_SOURCE);
        mHandler.removeMessages(MSG_SET_SOURCE_AFTER_ERROR);
        viewPlayer.stop();
    }

    public void takePhoto(String path) {
        // Only while playing; the result returns through OnTakePhoto or OnTakePhotoError.
        if (canRecord) {
            viewPlayer.takePhoto(path, this);
        }
    }

    public void setOnTakePhotoListener(StreamPlayerCallBack.OnTakePhotoListener onTakePhotoListener) {
        this.onTakePhotoListener = onTakePhotoListener;
    }

    public void setOnNotifyUiListener(OnNotifyUiListener notifyUiListener) {
        this.onNotifyUiListener = notifyUiListener;
    }

    /**
     * 开启录制，可分卷
     */
    public void startRecord(RecordMp4Bean recordMp4Bean) {
        // Ignored unless playback has started; resets all time counters for a fresh recording
        // before opening the first segment.
        if (canRecord) {
            cumRecordTime = 0;
            lastRecordTime = 0;
            toUiRecordTime = 0;
            recordBPS = 0;
            startRecord(recordMp4Bean, false);
        }
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        this.stopRecord(false);
    }

    /**
     * 获取录制状态
     */
    public boolean isRecordStarted() {
        // True only while a muxer exists and reports started.
        return mMuxer != null && mMuxer.isStarted();
    }

    /**
     * Stops the current segment with startNext set; onStopped then queues MSG_RECORD to open the
     * next file.
     */
    private void startNextRecord() {
        this.stopRecord(true);
    }

    /**
     * Takes the next file name from Constants and saves its path in settings, which
     * stopRecordRunable or a failure clears again; then builds video and audio encoders on the
     * muxer and starts it.
     */
    private void startRecord(RecordMp4Bean recordMp4Bean, boolean isNext) {
        try {
            startNext = isNext;
            this.recordMp4Bean = recordMp4Bean;
            this.recordFile = new File(recordMp4Bean.getPath() + File.separator + Constants.getNextVideoName());

            SettingDao.getDao().setKeyValue(PrefType.KEY_RECORD_VIDEO_PATH, this.recordFile.getPath());

            mMuxer = new MediaMuxerWrapper(recordFile.getPath());
            new MediaVideoEncoder(mMuxer, StreamVideoViewController.this, recordMp4Bean.getWidth(), recordMp4Bean.getHeight());
            new MediaAudioEncoder(mMuxer, StreamVideoViewController.this, recordMp4Bean.getAudioBitrate());
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (Exception e) {
            // 开启录制失败，删除临时文件
            if (recordFile != null && recordFile.exists()) {
                Constants.removeCurrentVideoName();
                recordFile.delete();
                AndroidUtil.scanFileAsync(StreamArtApplication.getContext(), recordFile.getPath());
                recordFile = null;
            }

            SettingDao.getDao().setKeyValue(PrefType.KEY_RECORD_VIDEO_PATH, "");
            LogUtil.e(" exception:" + e.toString());
            if (onRecordListener != null) {
                onRecordListener.OnRecordError("");
            }
            mMuxer = null;
        }
    }

    private void stopRecord(boolean isNext) {
        // recordFile is cleared first so onEncode ignores further frames until the next segment
        // sets it again.
        recordFile = null;
        startNext = isNext;
        if (mMuxer != null) {
            mMuxer.stopRecording();
        }
        mMuxer = null;
    }

    @Override
    public void onPrepared(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            viewPlayer.setVideoEncoder((MediaVideoEncoder) encoder);
            currentRecordTime = 0;
            if (onRecordListener != null && !startNext) {
                post(startRecordRunable);
            }
        }
    }

    @Override
    public synchronized void onEncode(MediaEncoder encoder, long encodeTime) {
        if (encoder instanceof MediaVideoEncoder) {
            if (recordFile == null) {
                return;
            }
            toUiRecordTime = cumRecordTime + encodeTime;
            if (recordMp4Bean.getTime() > 0 && recordMp4Bean.getTime() < toUiRecordTime) {
                if (onRecordListener != null) {
                    post(recordingRunable);
                }
                stopRecord();
                return;
            }
            // 大小切割
            if (recordFile.length() > lengthThreshold) {
                startNextRecord();
                // Adds the finished segment's time; later frames are ignored until MSG_RECORD
                // opens the next file.
                cumRecordTime += encodeTime;
                return;
            }
            currentRecordTime = encodeTime;
            int lastTempPushTime = (int) (lastRecordTime / 1000);
            int tempPushTime = (int) (toUiRecordTime / 1000);
            if (tempPushTime > lastTempPushTime) {
                long encodeTimeTemp = encodeTime / 1000;
                if (recordFile.length() > 0 && encodeTimeTemp >= 1) {
                    // File bytes divided by whole seconds encoded; skipped under one second to
                    // avoid dividing by zero.
                    recordBPS = recordFile.length() / (encodeTimeTemp);
                }
                lastRecordTime = toUiRecordTime;
                if (onRecordListener != null) {
                    post(recordingRunable);
                }
            }
        }
    }

    @Override
    public void onStopped(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            viewPlayer.setVideoEncoder(null);
            post(stopRecordRunable);
            if (startNext) {
                mHandler.sendEmptyMessage(MSG_RECORD);
            }
        }
    }

    /**
     * 开始录制runnable
     */
    private Runnable startRecordRunable = new Runnable() {
        @Override
        public void run() {
            onRecordListener.OnRecordStart();
        }
    };
    /**
     * 录制中runnable
     */
    private Runnable recordingRunable = new Runnable() {
        @Override
        public void run() {
            onRecordListener.OnRecordingTime((int) toUiRecordTime, recordBPS);
        }
    };
    /**
     * 结束录制runnable
     */
    private Runnable stopRecordRunable = new Runnable() {
        @Override
        public void run() {
            File currentFile = new File(recordMp4Bean.getPath() + File.separator + Constants.getCurrentVideoName());
            if (currentFile.exists()) {
                boolean isOk = true;
                if (currentRecordTime >= 1000) {
                    AndroidUtil.scanFileAsync(StreamArtApplication.getContext(), currentFile.getPath());
                } else {
                    isOk = cumRecordTime > 1000;
                    //录制尾部的文件小于1S，直接删除
                    Constants.removeCurrentVideoName();
                    currentFile.delete();
                    AndroidUtil.scanFileAsync(StreamArtApplication.getContext(), currentFile.getPath());
                }

                SettingDao.getDao().setKeyValue(PrefType.KEY_RECORD_VIDEO_PATH, "");
                if (onRecordListener != null && !startNext) {
                    onRecordListener.OnRecordStop(isOk);
                }
            }
        }
    };

    public void setOnRecordListener(OnRecordListener recordListener) {
        this.onRecordListener = recordListener;
    }

    @Override
    public void OnTest(int type, String msg) {
        Message message = new Message();
        message.what = MSG_TEST;
        message.arg1 = type;
        message.obj = msg;
        if (type == MSG_BUFFER) {
            if (lastTimes == 0) {
                lastUsedNetSize = AndroidUtil.getUsedNetSize(getContext());
                lastTimes = System.currentTimeMillis();
            }
            mHandler.sendMessageDelayed(message, 1000);
        } else if (type == MSG_RECONNECT) {
            if (onNotifyUiListener != null) {
                onNotifyUiListener.OnWorning(2, "", "");
            }
        } else {
            mHandler.sendMessage(message);
        }
    }

    public void setWifiThreshold(long wifiThreshold) {
        this.wifiThreshold = wifiThreshold;
    }

    @Override
    public void OnTest(int type, int value) {
        if (type == MSG_BUFFER) {
            if (onNotifyUiListener != null) {
                if (value < wifiThreshold / 3) {
                    onNotifyUiListener.OnWorning(2, "", String.format(getContext().getString(R.string.wifi_speed_low), "" + ((value * 8) / 1024)));
                } else {
                    onNotifyUiListener.OnWorning(2, "", "");
                }
            }
        }
    }

    @Override
    public void OnSizeChanged(int videoWidth, int videoHeight) {
        if (videoWidth != this.videoWidth || videoHeight != this.videoHeight) {
            LogUtil.localLog("Video-->" + "MSG_ON_VIDEO_SIZE " + " " + videoWidth + "||" + videoHeight);
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            mHandler.removeMessages(MSG_ON_VIDEO_SIZE);
            mHandler.sendEmptyMessage(MSG_ON_VIDEO_SIZE);
            if (onRecordListener != null && isRecordStarted()) {
                stopRecord();
                onRecordListener.OnRecordError(getResources().getString(R.string.substream_encoding_format_changed));
            }
        }
    }

    /**
     * Returns 0 until both sizes are known. Example: 1920x1080 gives about 1.78.
     */
    public float getWidthAndHeightRatio() {
        if (videoWidth > 0 && videoHeight > 0) {
            return (videoWidth * 1.0F) / videoHeight;
        }
        return 0;
    }

    /**
     * 设置声音，true为开启
     */
    public void setAudioControl(boolean isContro) {
        viewPlayer.setAudioControl(isContro);
    }

    public void setMoveDirection(int value) {
        viewPlayer.setMoveDirection(value);
    }

    /**
     * Takes effect at the next MSG_ON_VIDEO_SIZE; nothing is recomputed here.
     */
    public void setVideoFill(int value) {
        videoFill = value;
    }

    public void setOnPlayTimeListener(OnPlayTimeListener onPlayTimeListener) {
        this.onPlayTimeListener = onPlayTimeListener;
    }

    @Override
    public void OnTakePhoto(final String path) {
        post(new Runnable() {
            @Override
            public void run() {
                if (onTakePhotoListener != null) {
                    onTakePhotoListener.OnTakePhoto(path);
                }
            }
        });
    }

    @Override
    public void OnTakePhotoError() {
        post(new Runnable() {
            @Override
            public void run() {
                if (onTakePhotoListener != null) {
                    onTakePhotoListener.OnTakePhotoError();
                }
            }
        });
    }

    /**
     * Read when the next queued MSG_SET_SOURCE applies a source.
     */
    public void setBufferSizeChangeable(boolean bufferSizeChangeable) {
        this.bufferSizeChangeable = bufferSizeChangeable;
    }
}
