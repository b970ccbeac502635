/*
 * A singleton Android player that takes audio and video frames pushed by the native stream layer
 * through StreamJNI callbacks. Each frame gets a local timestamp and goes into one of two cache
 * queues. After a start delay, a timer thread per media type moves frames from those queues into
 * DecodeAudioManager and DecodeVideoManager. Video delivery is paced against its own frame count
 * and against the audio clock. Native status codes are posted to a main-thread Handler and turned
 * into listener callbacks. A format change, a pause or a stop cancels both timers and empties
 * every queue; setSource starts a session, which runs until the native run call returns.
 */
package com.lanlefen.streamsdk.biz.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.lanlefen.streamsdk.api.OnJNIPlayerCallBack;
import com.lanlefen.streamsdk.bean.player.FrameInfo;
import com.lanlefen.streamsdk.jni.StreamJNI;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.bean.player.AudioFormatBean;
import com.lanlefen.streamsdk.bean.player.VideoFormatBean;
import com.lanlefen.streamsdk.biz.player.decode.DecodeAudioManager;
import com.lanlefen.streamsdk.biz.player.decode.DecodeVideoManager;
import com.lanlefen.ultrastream.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * MWS协议播放器
 *
 */
public class StreamPlayer extends StreamPlayerCallBackWrapper implements OnJNIPlayerCallBack {

    private static final long MAX_BUFFER_TIME = 20 * 60;

    private static StreamPlayer instance;
    private volatile Timer mVideoTimer;
    /**
     * Unlike mVideoTimer, this timer is not volatile and its task does not check timer identity;
     * it stops only through isAudioDelivering or isPause.
     */
    private Timer mAudioTimer;


    /**
     * Flow-rate counters, used only while onTestSpeedListener is set: per-window counts reset
     * every two seconds, and the "All" counts accumulate since initTestSpeed.
     */
    private long testThisTime = 0;
    private long testFirstTime = 0;
    private long testLastTime = 0;
    private int testAudioCount = 0;
    private int testVideoCount = 0;
    private long testSize = 0;
    private int testAllAudioCount = 0;
    private int testAllVideoCount = 0;
    private long testAllSize = 0;

    /**
     * Nanoseconds between frames, derived in OnMwsFormatChanged; zero until the first format
     * arrives, and reset by init.
     */
    protected long audioFrameRateNs = 0;
    protected long videoFrameRateNs = 0;

    /**
     * Running local play clocks, advanced by one frame interval per accepted frame and guarded by
     * the two locks below.
     */
    private volatile long audioPlayTimeNs = 0;
    private volatile long videoPlayTimeNs = 0;
    private final Object audioPlayTimeLock = new Object();
    private final Object videoPlayTimeLock = new Object();

    /**
     * 从Mws收到的视频数据，先放入cache队列，再准时的放入DecodeVideoManager.videoQueue进行解码，解码后，准时的在surface中显示
     */
    private final ConcurrentLinkedQueue<FrameInfo> mwsVideoQueueCache = new ConcurrentLinkedQueue();
    /**
     * 从Mws收到的音频数据，先放入cache队列，再准时的放入DecodeAudioManager.audioQueue进行解码，解码后，准时的从AudioTrack中播放
     */
    private final ConcurrentLinkedQueue<FrameInfo> mwsAudioQueueCache = new ConcurrentLinkedQueue<>();

    // 校准计数
    private long beginActualDeliveryNs = 0;
    /**
     * Frames handed to the video decoder since beginActualDeliveryNs; compared with the count the
     * elapsed time implies in order to tune the sleep between frames.
     */
    private long actualFramesNum = 0;

    /**
     * True while a delivery task is scheduled or looping; the frame callbacks start a new timer
     * only when this is false, and clearing it ends the loop.
     */
    private volatile boolean isVideoDelivering = false;
    private volatile boolean isAudioDelivering = false;
    /**
     * 音频缓冲帧数，用于计算投递延时
     */
    private long audioBufferSize = 2;
    /**
     * Delay before the first delivery, in ms, so the cache can fill; e.g. a 21,333,333 ns audio
     * interval times audioBufferSize 2 gives 42 ms.
     */
    private long mBufferTimeMs = 0;

    /**
     * 主线程handler
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so every listener called here is called on the UI thread.
        @Override
        public void handleMessage(Message msg) {

            // Messages are ignored once mwsClose has cleared the source (isEmpty also accepts
            // null), which keeps late native callbacks from reaching listeners.
            if (TextUtils.isEmpty(serverIdAddress)) {
                return;
            }

            switch (msg.what) {

                // 重连
                case 1: {
                    if (onReConnectingListener != null) {
                        // The first connection of a source does not count as a reconnect; the flag
                        // is cleared right after, so later code-1 messages do notify.
                        if (!isFirstSetSource) {
                            onReConnectingListener.OnReConnecting();
                        }
                        // Speed stats are reset only when a reconnect listener exists;
                        // initTestSpeed itself also does nothing without a speed listener.
                        initTestSpeed();
                    }
                    isFirstSetSource = false;
                }
                break;
                // 连接成功
                case 2: {
                    initTestSpeed();
                    isFirstSetSource = false;
                }
                break;
                // 缓冲
                case 3: {
                    if (onFrameListener != null) {
                        onFrameListener.OnBuffering();
                    }
                }
                break;
                // 错误
                case 401: {
                    if (onErrorListener != null) {
                        onErrorListener.OnError();
                    }
                }
                break;
                // 开始缓冲，记录缓冲开始时间
                case 4: {
                    if (onFrameListener != null) {
                        // bufferEndIn1000ms reads this start time when the next video frame
                        // arrives.
                        bufferTime = System.currentTimeMillis();
                        onFrameListener.OnBuffering();
                    }
                }
                break;
                // 音频测试信息
                case 301: {
                    if (onTestInfo != null) {
                        onTestInfo.OnTest(1001, msg.arg1);
                    }
                }
                break;
                // 开始播放
                case 2002: {
                    if (onStartListener != null) {
                        onStartListener.OnStart();
                    }
                }
                break;
                // 音量表
                case 2003: {
                    if (onFrameListener != null) {
                        // arg1 is the averaged level computed in handleVuMeter.
                        onFrameListener.OnAudioVumeter(msg.arg1);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    private String serverIdAddress = "";
    private boolean isFirstSetSource = true;

    private StreamPlayer() {
    }

    /**
     * Lazily creates the single instance, locking on the class only while it is still null.
     */
    public static StreamPlayer getInstance() {
        if (instance == null) {
            synchronized (StreamPlayer.class) {
                if (instance == null)
                    instance = new StreamPlayer();
            }
        }
        return instance;
    }

    /**
     * 初始化流速测试
     */
    private void initTestSpeed() {
        if (onTestSpeedListener != null) {
            // Starts both windows at the same moment and reports all zeros, so the UI shows a
            // reset before the first two-second window closes.
            testFirstTime = testThisTime = testLastTime = System.currentTimeMillis();
            testSize = testAudioCount = testVideoCount = 0;
            testAllSize = testAllAudioCount = testAllVideoCount = 0;
            onTestSpeedListener.OnSpeed(0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * 停止播放，需要同步操作
     */
    private synchronized void mwsClose() {
        // An empty or null source means nothing is open, so a second stop is a no-op.
        if (TextUtils.isEmpty(serverIdAddress)) {
            return;
        }
        // Drops pending status messages so no callback fires after OnStop.
        mHandler.removeCallbacksAndMessages(null);
        LogUtil.localLog("Video-->StreamPlayer mwsClose() ");
        try {
            // The native stop lets the blocking mwsRun in setSource return, and that thread then
            // calls the native close.
            StreamJNI.getInstance().mwsStop();
            DecodeVideoManager.getInstance().stop();
            DecodeAudioManager.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Run in its own try so a decoder failure above still lets the timers and queues be
            // cleared.
            stopBufferCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (onStopListener != null) {
            onStopListener.OnStop();
        }

        audioFormatBean = null;
        videoFormatBean = null;
        // Setting null rather than empty makes a later setSource with any id differ from the
        // current source.
        serverIdAddress = null;
    }

    /**
     * 初始化播放器
     */
    public void init(final String ra, final String rv) {

        LogUtil.localLog("Video-->StreamPlayer init... ");
        // 耗时操作使用线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resetting the intervals makes the frame callbacks stop advancing the play
                    // clocks until a new format arrives.
                    audioFrameRateNs = 0;
                    videoFrameRateNs = 0;
                    DecodeVideoManager.getInstance().init();
                    DecodeAudioManager.getInstance().init();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void setSurface(Surface surface) {
        DecodeVideoManager.getInstance().setSurface(surface);
    }

    /**
     * Returns at once; the worker thread blocks in mwsRun for the whole session.
     */
    public void setSource(String id, final boolean isLowLatencyMode) {
        final String pId = id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Re-setting the current source does nothing, so no reset callback fires and no
                // second session starts.
                if (pId.equals(serverIdAddress)) {
                    return;
                }
                if (onResetListener != null) {
                    onResetListener.OnReset();
                }
                // Stored before opening, so Handler messages from the new session pass its
                // empty-source check.
                serverIdAddress = pId;
                // An empty id just clears the current source without opening anything.
                if (!TextUtils.isEmpty(pId)) {
                    boolean open = StreamJNI.getInstance().mwsOpen(pId, StreamPlayer.this);
                    // Read by OnMwsFormatChanged to compute mBufferTimeMs, so it must be set
                    // before the format arrives.
                    audioBufferSize = Utils.getCacheBufferSize(isLowLatencyMode);
                    LogUtil.d("Video-->StreamPlayer setSource() open: " + open + " bufferSize(C):1 audioBufferSize:" + audioBufferSize);
                    if (open) {
                        StreamJNI.getInstance().setBufferSize(1);
                        // 客户端运行期间提高线程优先级，结束后降到最低
                        Thread.currentThread().setPriority(10);
                        StreamJNI.getInstance().mwsRun();
                        StreamJNI.getInstance().mwsClose();
                        Thread.currentThread().setPriority(1);
                    }
                }
            }
        }).start();
    }

    public String getSource() {
        return serverIdAddress;
    }

    public void stop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mwsClose();
            }
        }).start();
    }

    /**
     * Scales the format's bitrate by 1024, e.g. 128 gives 131072; with no format or a non-positive
     * bitrate it falls back to 64 * 1024 = 65536.
     */
    public int getAudioBitrate_bps() {
        if (audioFormatBean != null && audioFormatBean.getBitrate() > 0) {
            return audioFormatBean.getBitrate() * 1024;
        }
        return 64 * 1024;
    }

    /**
     * Same scaling as the audio getter, but returns 0 when no usable video bitrate is known.
     */
    public int getVideoBitrate_bps() {
        if (videoFormatBean != null && videoFormatBean.getBitrate() > 0) {
            return videoFormatBean.getBitrate() * 1024;
        }
        return 0;
    }

    public AudioFormatBean getAudioFormatBean() {
        return audioFormatBean;
    }

    public VideoFormatBean getVideoFormatBean() {
        return videoFormatBean;
    }

    /**
     * 初始化状态标志
     */
    private void initMwsFlag() {
        // Zeroing beginActualDeliveryNs makes the next video task restart its pacing count from
        // its first loop pass.
        videoArriveTimeNs = 0;
        audioArriveTimeNs = 0;

        beginActualDeliveryNs = 0;
        actualFramesNum = 0;
        mVideoFirstMwsTimestampMs = 0;
        mAudioFirstMwsTimestampMs = 0;
    }

    @Override
    public void OnMwsCallBack(int what, int arg1, int arg2) {
        // Native callbacks arrive off the main thread; forwarding through the Handler moves
        // listener calls to the UI thread.
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        mHandler.sendMessage(message);

        // Any status event makes the next audio and video frames record new first stream
        // timestamps.
        mVideoFirstMwsTimestampMs = 0;
        mAudioFirstMwsTimestampMs = 0;
    }

    private int preW = 0;
    private int preH = 0;

    /**
     * Notifies only when the dimensions differ from the last ones reported, so repeated calls with
     * the same format are silent.
     */
    public void onVideoSizeChange() {
        if (onSizeChangedListener != null && !TextUtils.isEmpty(serverIdAddress) && videoFormatBean != null) {
            if (preW == videoFormatBean.getWidth() && preH == videoFormatBean.getHeight()) {
                return;
            }
            onSizeChangedListener.OnSizeChanged(videoFormatBean.getWidth(), videoFormatBean.getHeight());
            preW = videoFormatBean.getWidth();
            preH = videoFormatBean.getHeight();
        }
    }

    private VideoFormatBean videoFormatBean = null;
    private AudioFormatBean audioFormatBean = null;

    @Override
    public synchronized void OnMwsFormatChanged(ByteBuffer content) {
        System.nanoTime();
        // format发生变化，重新设置mwsFormatVideo,mwsFormatAudio
        String oldFormat = getFormatStr(videoFormatBean, audioFormatBean);
        videoFormatBean = new VideoFormatBean(content);
        audioFormatBean = new AudioFormatBean(content);

        // An identical format keeps the running pipeline; only a real change tears down buffering
        // and reconfigures the decoders.
        if (!oldFormat.equals(getFormatStr(videoFormatBean, audioFormatBean))) {
            // Timers and queues are cleared before the new intervals and formats apply, so no
            // frame of the old format reaches the new decoder setup.
            stopBufferCache();
            // 计算音视频帧间隔
            videoFrameRateNs = videoFormatBean.getFrameDuration() * 100;
            // E.g. a 48000 sample rate gives 1.024e6 / 48000 * 1e6 ≈ 21,333,333 ns, about 21.3 ms
            // per audio frame.
            audioFrameRateNs = (long) (1.024E06F / audioFormatBean.getSamplerate() * 1000000f);

            // 设置视频格式，并开启视频解码
            DecodeVideoManager.getInstance().setFormat(videoFormatBean);
            // 设置音频格式，并开启音频解码
            DecodeAudioManager.getInstance().setFormat(audioFormatBean);

            mBufferTimeMs = audioFrameRateNs * audioBufferSize / 1000000;
            // Zero makes the next handleVuMeter call send its level at once instead of averaging.
            vuMeterReceiveTime = 0;
        }

    }

    private long videoArriveTimeNs = 0;
    private long mwsVideoFramesNum = 0;
    private long preArriveTimeMs = 0;
    private long preMwsTimestampMs = 0;
    private long mVideoFirstMwsTimestampMs = 0;
    private long mAudioFirstMwsTimestampMs = 0;

    @Override
    public void OnMwsVideoFrame(ByteBuffer buf, ByteBuffer ext) {

        // Both the speed-test and playback paths wrap the native buffers in a FrameInfo first.
        FrameInfo frameInfo = new FrameInfo(buf, ext);

        // 返回流速测试回调
        if (onTestSpeedListener != null) {
            testSize += frameInfo.getSize();
            testVideoCount++;
            // Rates are reported about every two seconds; e.g. 100 video frames in a 2.5 s window
            // give 40 frames per second, and sizes are divided by 1024 before reporting.
            if (System.currentTimeMillis() - testLastTime > 2000) {
                testThisTime = System.currentTimeMillis();
                double intervalTime = (double) (testThisTime - testLastTime) / 1000;
                double allTime = (double) (testThisTime - testFirstTime) / 1000;
                double realVideoFrameRate = testVideoCount / intervalTime;
                double realAudioFrameRate = testAudioCount / intervalTime;
                double realSpeedRate = testSize / intervalTime;
                testLastTime = testThisTime;

                testAllSize += testSize;
                testAllVideoCount += testVideoCount;
                testAllAudioCount += testAudioCount;

                double allVideoFrameRate = testAllVideoCount / allTime;
                double allAudioFrameRate = testAllAudioCount / allTime;
                double allSpeedRate = testAllSize / allTime;
                if (onTestSpeedListener != null) {
                    onTestSpeedListener.OnSpeed(realVideoFrameRate, realAudioFrameRate, realSpeedRate / 1024, allVideoFrameRate, allAudioFrameRate, allSpeedRate / 1024);
                }
                // Only the window counters reset; the "All" totals keep growing until
                // initTestSpeed.
                testSize = testVideoCount = testAudioCount = 0;
            }
            return;
        }

        /**
         * 根据视频帧率计算本地画面播放时间，如果设置了本地缓存，解码播放时，
         * 则根据时间的连续性更方便的做帧数的丢弃
         */
        synchronized (videoPlayTimeLock) {
            // 暂停不操作
            if (isPause) {
                return;
            }
            // Before a format is known the clock stays still, so those frames share one local
            // timestamp.
            if (videoFrameRateNs > 0) {
                videoPlayTimeNs += videoFrameRateNs;
            }
            // E.g. with a 40 ms interval, successive frames get 40000, 80000, 120000 µs.
            frameInfo.setLocalTimestampUs(videoPlayTimeNs / 1000);
            frameInfo.setReceiveTimeUs(System.nanoTime() / 1000);

            // Synchronized on the queue so the first timestamp and the enqueue stay consistent
            // with stopBufferCache, which clears under the same lock.
            synchronized (mwsVideoQueueCache) {
                if (mVideoFirstMwsTimestampMs == 0) {
                    mVideoFirstMwsTimestampMs = frameInfo.getMwsTimestampMs();
                }
                mwsVideoQueueCache.offer(frameInfo);
            }

            // 从队列中去的数据解码
            if (!isVideoDelivering) {
                LogUtil.localLog("Video-->VideoFrame post delivery thread ......delay:", mBufferTimeMs);
                isVideoDelivering = true;
                // Any earlier timer is cancelled before it is replaced, and the old task exits
                // because its captured timer no longer equals mVideoTimer.
                if (mVideoTimer != null) {
                    mVideoTimer.purge();
                    mVideoTimer.cancel();
                    mVideoTimer = null;
                }
                mVideoTimer = new Timer();
                // The task is built after mVideoTimer is reassigned, so its captured timer field
                // is the new timer.
                mVideoTimer.schedule(new VideoDeliverTimerTask(), mBufferTimeMs);
            }

            // Called on every accepted frame, so the first frame after a buffering start both ends
            // and clears that buffering interval.
            bufferEndIn1000ms();
        }
    }

    @Override
    public void OnMwsAudioFrame(ByteBuffer buf, ByteBuffer ext, int vuMeter1, int vuMeter2) {

        FrameInfo frameInfo = new FrameInfo(buf, ext);

        // 流速测试时只统计
        if (onTestSpeedListener != null) {
            testSize += frameInfo.getSize();
            testAudioCount++;
            return;
        }

        synchronized (audioPlayTimeLock) {
            // 暂停不操作
            if (isPause) {
                return;
            }
            // Same clock rule as video, using the audio frame interval.
            if (audioFrameRateNs > 0) {
                audioPlayTimeNs += audioFrameRateNs;
            }
            frameInfo.setLocalTimestampUs(audioPlayTimeNs / 1000);
            frameInfo.setReceiveTimeUs(System.nanoTime() / 1000);
            // The level values travel with the frame into the audio decoder manager.
            frameInfo.setAudioVuMeter1(vuMeter1);
            frameInfo.setAudioVuMeter2(vuMeter2);

            synchronized (mwsAudioQueueCache) {
                if (mAudioFirstMwsTimestampMs == 0) {
                    mAudioFirstMwsTimestampMs = frameInfo.getMwsTimestampMs();
                }
                mwsAudioQueueCache.add(frameInfo);
            }

            // 从队列中去的数据解码
            if (!isAudioDelivering) {
                LogUtil.localLog("Video-->AudioFrame post delivery thread ......delay:", mBufferTimeMs);
                isAudioDelivering = true;
                if (mAudioTimer != null) {
                    mAudioTimer.purge();
                    mAudioTimer.cancel();
                    mAudioTimer = null;
                }
                mAudioTimer = new Timer();
                // Starts after the same mBufferTimeMs delay as video, so both streams fill for an
                // equal time before delivery.
                mAudioTimer.schedule(new AudioDeliverTimerTask(), mBufferTimeMs);
            }
        }
    }


    /**
     * Guards the level accumulators, which are updated only from runnables posted to the main
     * thread.
     */
    private final Object vuMeterLock = new Object();
    private int vuMeterCount = 0;
    private int vuMeterTotalValue = 0;
    private long vuMeterReceiveTime = 0;

    private long audioArriveTimeNs = 0;
    private long mwsAudioFramesNum = 0;
    private long preAudioArriveTimeMs = 0;
    private long preAudioTimestampMs = 0;

    /**
     * Set by Handler message 4 and consumed by bufferEndIn1000ms; zero means no buffering interval
     * is open.
     */
    private long bufferTime = 0;

    /**
     * 缓冲开始后42~1000ms内收到视频帧时，通知缓冲结束
     */
    private boolean bufferEndIn1000ms() {

        // bufferTime is cleared whether or not the interval qualifies, so each buffering start
        // yields at most one check.
        if (bufferTime != 0 && onFrameListener != null) {
            long intervalTime = System.currentTimeMillis() - bufferTime;
            bufferTime = 0;
            // E.g. a frame 300 ms after buffering began notifies; one at 1500 ms or at 30 ms does
            // not.
            if (42 < intervalTime && intervalTime < 1000) {
                LogUtil.localLog("Video-->StreamPlayer intervalTime: " + intervalTime);
                onFrameListener.OnBufferEndIn1000ms();
                return true;
            }
        }
        return false;
    }

    /**
     * 更新音量表显示，每隔200ms获取音量表的值的平均值返回，并刷新UI
     *
     * @param chnl1VuMeter 通道1音量
     * @param chnl2VuMeter 通道2音量
     */
    public void handleVuMeter(final int chnl1VuMeter, final int chnl2VuMeter) {

        // Posting to the main thread serializes all accumulation with the Handler's own messages.
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (vuMeterLock) {
                    // Inside a one-second window, levels build up until more than 200 ms have
                    // passed, then their average is sent and the window restarts.
                    if (vuMeterReceiveTime != 0 && System.currentTimeMillis() - vuMeterReceiveTime <= 1000) {
                        if (System.currentTimeMillis() - vuMeterReceiveTime > 200) {
                            vuMeterTotalValue += (chnl1VuMeter + chnl2VuMeter);
                            vuMeterCount += 2;
                            Message message = new Message();
                            message.what = 2003;
                            // E.g. levels 10,20 at t and 30,40 at t+250 ms: the first pair sends
                            // 15 at once; the second gives total 100, count 4 and sends 25.
                            message.arg1 = vuMeterTotalValue / vuMeterCount;
                            mHandler.sendMessage(message);
                            vuMeterTotalValue = vuMeterCount = 0;
                            vuMeterReceiveTime = System.currentTimeMillis();
                        } else {
                            vuMeterTotalValue += (chnl1VuMeter + chnl2VuMeter);
                            vuMeterCount += 2;
                        }
                    } else {
                        // The first call, or one after more than a second of silence, sends this
                        // pair's average at once and opens a new window.
                        vuMeterReceiveTime = System.currentTimeMillis();
                        Message message = new Message();
                        message.what = 2003;
                        message.arg1 = (chnl1VuMeter + chnl2VuMeter) / 2;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * remote deliver data for audio
     */
    private class AudioDeliverTimerTask extends TimerTask {

        @Override
        public void run() {
            // -19 is Android's THREAD_PRIORITY_URGENT_AUDIO level, applied to the timer's thread.
            android.os.Process.setThreadPriority(-19);
            // The loop ends when delivery is cleared by stopBufferCache or pause is set;
            // Timer.cancel alone does not stop a task that is already running.
            while (isAudioDelivering && !isPause) {
                try {
                    FrameInfo mwsFrame = null;
                    // Audio is not paced here; frames go to the decoder as soon as they are
                    // present, with a 2 ms sleep when the cache is empty.
                    mwsFrame = mwsAudioQueueCache.poll();
                    if (mwsFrame == null) {
                        Thread.sleep(2);
                        continue;
                    }

                    long audioBuf = getAudioFrameRateNs() / 1000000;

                    // Estimated backlog in ms, e.g. 50 cached plus 8 in the decoder at 21 ms each
                    // is 1218 ms, which exceeds 1200.
                    long audioSize = (getAudioQueueSize() + DecodeAudioManager.getInstance().getDateSize()) * audioBuf;
                    if (audioSize > 1200 && onErrorListener != null) {
                        LogUtil.localLog("Video--> MSG_ERROR AudioFrame_Deliver......audio size big 1200 ms");
                        onErrorListener.OnError();
                        // On overflow the polled frame is not passed to the decoder, so it is
                        // dropped after the error is reported.
                        continue;
                    }
                    DecodeAudioManager.getInstance().addData(mwsFrame);
                } catch (Exception e) {
                    // Any exception ends delivery, so the next audio frame schedules a new timer.
                    isAudioDelivering = false;
                    break;
                }
            }
            isAudioDelivering = false;
        }
    }

    /**
     * remote deliver data for video
     */
    private class VideoDeliverTimerTask extends TimerTask {

        /**
         * 延时时间
         */
        private long intervalTime = 0;

        /**
         * 创建本任务时的视频定时器，定时器被替换后本任务退出
         */
        private final Timer timer = mVideoTimer;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(-19);
            // Besides the flag and pause, the loop exits once a newer timer replaces the one this
            // task was created with.
            while (isVideoDelivering && !isPause && timer == mVideoTimer) {
                try {

                    // The pacing baseline is set on the first loop pass after initMwsFlag cleared
                    // it.
                    if (beginActualDeliveryNs == 0) {
                        beginActualDeliveryNs = System.nanoTime();
                        actualFramesNum = 0;
                    }

                    FrameInfo mwsFrame;
                    synchronized (mwsVideoQueueCache) {
                        mwsFrame = mwsVideoQueueCache.poll();
                    }
                    if (mwsFrame == null) {
                        // An empty cache is reported as buffering on every 2 ms poll until a frame
                        // arrives.
                        if (onFrameListener != null) {
                            onFrameListener.OnBuffering();
                        }
                        Thread.sleep(2);
                        continue;
                    }

                    if (onStartListener != null) {
                        // Fires for every delivered frame, not only the first.
                        onStartListener.OnStart();
                    }

                    // 帧间隔大概有多少毫秒
                    long videoBuf = getVideoFrameRateNs() / 1000000;

                    // Backlog in ms over cache and decoder queue; e.g. 25 plus 6 frames at 40 ms
                    // is 1240 ms, which triggers the error and drops this frame.
                    long videoSize = (getVideoQueueSize() + DecodeVideoManager.getInstance().getDateSize()) * videoBuf;
                    if (videoSize > 1200 && onErrorListener != null) {
                        LogUtil.localLog("Video--> MSG_ERROR VideoFrame_Deliver......video size big  1200 ms");
                        onErrorListener.OnError();
                        continue;
                    }

                    //将视频数据给解码器
                    DecodeVideoManager.getInstance().addData(mwsFrame);

                    // Frames the elapsed time calls for, counting the current one; e.g. 200 ms at
                    // 40 ms per frame gives 5 + 1 = 6. A zero interval makes this division throw,
                    // and the catch below then ends delivery.
                    int shouldBeFramesNum = (int) ((System.nanoTime() - beginActualDeliveryNs) / getVideoFrameRateNs() + 1);
                    actualFramesNum++;
                    /**
                     * 用期望的帧数量减去实际显示的帧数量
                     * 大于0，实际显示太慢，应该加快，
                     * 小于0，实际显示太快，应该减慢
                     */
                    long shouldBeDelayTime = shouldBeFramesNum - actualFramesNum;


                    long realFrameCount = 0;
                    long mwsTimeDiffMs = 0;
                    // Without an audio clock the difference stays 0, so a large drift falls into
                    // the middle branch and sleeps exactly one frame.
                    if (DecodeAudioManager.getInstance().getTime() > 0) {
                        //根据音频播放时间与视频帧时间戳，计算音视频的时间差及相差的帧数
                        mwsTimeDiffMs = DecodeAudioManager.getInstance().getTime() - mwsFrame.getMwsTimestampMs();
                        // E.g. audio at 1060 ms and a frame stamped 1000 ms give 60 ms, which is 1
                        // frame at 40 ms.
                        realFrameCount = mwsTimeDiffMs / videoBuf;
                    }


                    // 投递已停止则退出
                    if (!isVideoDelivering) {
                        return;
                    }

                    // Local drift of up to two frames is corrected first; audio sync is consulted
                    // only when local pacing is off by more than two frames.
                    if (shouldBeDelayTime == 0) {
                        //本地播放速度准确不需要调整
                        Thread.sleep(videoBuf);
                    } else if (shouldBeDelayTime == 1) {
                        //本地播放速度慢
                        Thread.sleep((long) (videoBuf * 0.98));
                    } else if (shouldBeDelayTime == 2) {
                        //本地播放速度慢
                        Thread.sleep((long) (videoBuf * 0.95));
                    } else if (shouldBeDelayTime == -1) {
                        //本地播放速度快
                        Thread.sleep((long) (videoBuf * 1.02) + 1);
                    } else if (shouldBeDelayTime == -2) {
                        //本地播放速度快
                        Thread.sleep((long) (videoBuf * 1.05) + 1);
                    } else if (mwsTimeDiffMs >= -100 && mwsTimeDiffMs <= 40) {
                        //音频和视频的时间差在正常范围内，按相差帧数微调
                        if (realFrameCount >= 1) {
                            Thread.sleep((long) (videoBuf * 0.98));
                        } else if (realFrameCount <= -2) {
                            Thread.sleep((long) (videoBuf * 1.02) + 1);
                        } else {
                            Thread.sleep(videoBuf);
                        }
                    } else if (mwsTimeDiffMs > 500) {
                        Thread.sleep((long) (videoBuf * 0.5));
                    } else if (mwsTimeDiffMs < -500) {
                        Thread.sleep(videoBuf * 2 + 1);
                    } else if (mwsTimeDiffMs > 40) {
                        if (realFrameCount < 2) {
                            Thread.sleep((long) (videoBuf * 0.95));
                        } else if (realFrameCount == 2) {
                            Thread.sleep((long) (videoBuf * 0.92));
                        } else {
                            Thread.sleep((long) (videoBuf * 0.8));
                        }
                    } else {
                        if (realFrameCount > -2) {
                            Thread.sleep((long) (videoBuf * 1.05) + 1);
                        } else if (realFrameCount == -2) {
                            Thread.sleep((long) (videoBuf * 1.08) + 1);
                        } else {
                            Thread.sleep((long) (videoBuf * 1.2));
                        }
                    }

                } catch (Exception e) {
                    LogUtil.localLog("Video-->VideoFrame_Deliver Exception: " + e.toString());
                    // Only the current timer's task may clear the flag, so an old task that fails
                    // cannot stop the delivery a newer timer started.
                    if (timer == mVideoTimer) {
                        isVideoDelivering = false;
                    }
                    break;
                }
            }
            if (timer == mVideoTimer) {
                isVideoDelivering = false;
            }
        }
    }

    /**
     * Locked on the same queue as the poll and offer blocks so the count matches their critical
     * sections.
     */
    public int getVideoQueueSize() {
        synchronized (mwsVideoQueueCache) {
            return mwsVideoQueueCache.size();
        }
    }

    public int getAudioQueueSize() {
        synchronized (mwsAudioQueueCache) {
            return mwsAudioQueueCache.size();
        }
    }

    @Override
    public void setOnStartListener(StreamPlayerCallBack.OnStartListener onStartListener) {
        super.setOnStartListener(onStartListener);
        // 接口监听设置
        DecodeAudioManager.getInstance().setOnStartListener(onStartListener);
    }

    @Override
    public void setOnErrorListener(StreamPlayerCallBack.OnErrorListener onErrorListener) {
        super.setOnErrorListener(onErrorListener);
        DecodeAudioManager.getInstance().setOnErrorListener(onErrorListener);
        DecodeVideoManager.getInstance().setOnErrorListener(onErrorListener);
    }

    @Override
    public void setOnTestInfo(StreamPlayerCallBack.OnTestInfo onTestInfo) {
        super.setOnTestInfo(onTestInfo);
        DecodeAudioManager.getInstance().setOnTestInfo(onTestInfo);
    }

    @Override
    public void setOnFrameListener(StreamPlayerCallBack.OnFrameListener onFrameListener) {
        super.setOnFrameListener(onFrameListener);
        DecodeAudioManager.getInstance().setOnFrameListener(onFrameListener);
    }

    /**
     * Passing true zeros both play clocks, so timestamps for the next source restart from one
     * frame interval; passing false keeps them running.
     */
    public void setFirstSetSource(boolean isFirstSetSource) {
        this.isFirstSetSource = isFirstSetSource;
        synchronized (audioPlayTimeLock) {
            // 首次设置源时重新开始计算播放时间
            audioPlayTimeNs = isFirstSetSource ? 0 : audioPlayTimeNs;
        }
        synchronized (videoPlayTimeLock) {
            videoPlayTimeNs = isFirstSetSource ? 0 : videoPlayTimeNs;
        }
    }

    public long getAudioFrameRateNs() {
        return audioFrameRateNs;
    }

    public long getVideoFrameRateNs() {
        return videoFrameRateNs;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing drops every buffered frame, so playback after resume restarts from newly
        // received data after the buffer delay.
        stopBufferCache();
    }

    public void stopBufferCache() {
        if (mVideoTimer != null) {
            // The flag is cleared before cancel so a running delivery loop exits on its next
            // check; nulling mVideoTimer also fails the video task's timer test.
            isVideoDelivering = false;
            mVideoTimer.cancel();
            mVideoTimer = null;
        }

        if (mAudioTimer != null) {
            isAudioDelivering = false;
            mAudioTimer.cancel();
            mAudioTimer = null;
        }

        synchronized (mwsAudioQueueCache) {
            mwsAudioQueueCache.clear();
        }
        synchronized (mwsVideoQueueCache) {
            mwsVideoQueueCache.clear();
        }
        // Decoder queues are emptied too, so the backlog estimates in the delivery tasks restart
        // from zero.
        DecodeVideoManager.getInstance().clearAllData();
        DecodeAudioManager.getInstance().clearAllData();
        // Resets the pacing baseline and first stream timestamps for the next delivery run.
        initMwsFlag();
    }

    //拼接音视频格式参数，用于判断格式是否变化
    private String getFormatStr(VideoFormatBean videoFormat, AudioFormatBean audioFormat) {
        // Fields are concatenated in a fixed order; a change in any of them gives a different
        // string, and OnMwsFormatChanged uses that difference to decide whether to reset the
        // pipeline.
        StringBuilder sb = new StringBuilder();
        if (videoFormat != null) {
            sb.append(videoFormat.getCodec());
            sb.append(videoFormat.getBitrate());
            sb.append(videoFormat.getWidth());
            sb.append(videoFormat.getHeight());
            sb.append(videoFormat.getFrameDuration());
            sb.append(videoFormat.getGOPSize());
        }
        if (audioFormat != null) {
            sb.append(audioFormat.getCodec());
            sb.append(audioFormat.getBitrate());
            sb.append(audioFormat.getChannels());
            sb.append(audioFormat.getSamplerate());
            sb.append(audioFormat.getSamplePerFrame());
        }
        return sb.toString();
    }
}
