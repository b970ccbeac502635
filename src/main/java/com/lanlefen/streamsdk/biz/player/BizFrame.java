/*
 * Pulls frames from StreamJNI once a stream is open. In play mode it hands encoded frames to the
 * video and audio decode managers; in test mode it only counts them to work out frame rates and
 * data speed. setTest must be called before startGetFrame, because startGetFrame reads isTest once
 * to choose the worker thread. Both workers loop while mIsReceive is set and StreamPlayer is not
 * paused, and both end by calling stopGetFrame, which clears the flag and stops both decode
 * managers. The speed fields are written by the test thread and read through the getters and the
 * OnTestSpeedListener callback.
 */
package com.lanlefen.streamsdk.biz.player;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamPlayerCallBack;
import com.lanlefen.streamsdk.bean.player.FrameCount;
import com.lanlefen.streamsdk.bean.player.FrameInfo;
import com.lanlefen.streamsdk.biz.player.decode.DecodeAudioManager;
import com.lanlefen.streamsdk.biz.player.decode.DecodeVideoManager;
import com.lanlefen.streamsdk.jni.StreamJNI;

/**
 * 在流拉到以后，获取数据帧或者进行测速
 */
public class BizFrame extends StreamPlayerCallBackWrapper {


    //获取帧的状态标识
    private boolean mIsReceive = false;
    //是否测速，true为测速，false为播放
    private boolean isTest = false;
    //网络是否断开，测试时使用
    private boolean nwsoffline = false;
    //视频平均帧率(测速)
    private double aveVideoFps = 0;
    //音频平均帧率(测速)
    private double aveAudioFps = 0;
    //平均数据速率
    private double aveSpeedps = 0;
    //视频帧率(测速)
    private double videoFps = 0;
    //音频帧率(测速)
    private double audioFps = 0;
    //数据速率
    private double speedps = 0;

    /**
     * 是否测速，在流拉到以后设置
     *
     * @param isTest true为测速，false为播放
     */
    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    /**
     * 启动线程获取数据帧或者进行测速
     */
    public boolean startGetFrame() {
        LogUtil.start(mIsReceive + "");
        // Keeps a second worker from starting while one is running; a repeated call just returns
        // true.
        if (!mIsReceive) {
            mIsReceive = true;
            if (isTest) {
                testReceive();
            } else {
                receive();
            }
        }
        LogUtil.end(mIsReceive + "");
        return mIsReceive;
    }

    /**
     * 停止线程获取数据帧或者测速
     */
    public void stopGetFrame() {
        LogUtil.start(mIsReceive + "");
        // Only the first call after a start stops the decode managers; both workers also call this
        // on exit, so a later call does nothing.
        if (mIsReceive) {
            mIsReceive = false;
            try {
                DecodeVideoManager.getInstance().stop();
                DecodeAudioManager.getInstance().stop();
            } catch (Exception e) {
                LogUtil.e("catch Exception", e);
            }
        }
        LogUtil.end(mIsReceive + "");
    }

    /**
     * 获取帧
     */
    private void receive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FrameCount count = new FrameCount();
                // Polls the number of queued frames; once paused, the thread ends, so resuming
                // needs a new startGetFrame call.
                while (mIsReceive && !StreamPlayer.getInstance().isPause) {
                    try {
                        //获取视频帧和音频帧总的个数
                        StreamJNI.getInstance().getFrameCount(count);
                        int total = count.getAudio() + count.getVideo();
                        if (total > 0) {//如果大于0就进行解码,否则跳过
                            // Drains exactly the frames just counted and rechecks pause before
                            // each one; if a stop clears mIsReceive mid-drain, the thread returns
                            // at once.
                            while (total > 0 && !StreamPlayer.getInstance().isPause) {
                                if (mIsReceive) {
                                    total--;
                                    // Unlike the test loop, which reuses one object, each frame
                                    // here gets its own FrameInfo, which is then handed to a
                                    // decode manager.
                                    FrameInfo info = new FrameInfo();
                                    //获取帧并进行信息填充
                                    StreamJNI.getInstance().getFrame(info);
                                    //当帧的大小大于0时进行解码
                                    if (info.getSize() > 0) {
                                        // Types 1 and 2 go to the video decoder and type 3 to
                                        // audio; any other type, and any frame of size 0 or less,
                                        // is dropped.
                                        switch (info.getType()) {
                                            case 1://视频帧（包含I、P帧）
                                            case 2:
                                                //编码视频帧入队
                                                DecodeVideoManager.getInstance().addData(info);
                                                break;
                                            case 3://音频帧

                                                //音频帧入队
                                                DecodeAudioManager.getInstance().addData(info);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    return;
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(count.getVideo() * DecodeVideoManager.getInstance().getStepPlayerTime()/2);
                            } catch (Exception e) {
                                LogUtil.e("catch sleep Exception", e);
                            }
                        }
                    } catch (Exception e) {
                        // An exception in one poll is logged and the loop carries on rather than
                        // ending the thread.
                        LogUtil.e("catch Exception", e);
                    }
                }
                // Reached after a pause or a stop, so the decode managers are stopped and
                // startGetFrame can start a new worker.
                stopGetFrame();
            }
        }).start();
    }

    /**
     * 测速帧率、速度信息
     */
    private void testReceive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int audioFps_total = 0;//音频帧总个数
                int videoFps_total = 0;//视频帧总个数
                // Bytes received since tStart, used for the average speed.
                long speedps_total = 0;

                // Millisecond times are held as doubles so the rate divisions below are done in
                // floating point.
                double tStart = System.currentTimeMillis();
                double tLast = System.currentTimeMillis();
                double tEnd = 0;
                double t_this = 0;

                FrameCount count = new FrameCount();
                FrameInfo info = new FrameInfo();
                while (mIsReceive && !StreamPlayer.getInstance().isPause) {
                    // Set by nwsOffline from another thread; this restarts every measurement so
                    // the averages leave out the outage.
                    if (nwsoffline) {//若网络中断断开
                        nwsoffline = false;
                        //初始化所有变量，重新计算
                        tStart = System.currentTimeMillis();
                        tLast = System.currentTimeMillis();
                        videoFps = 0;
                        audioFps = 0;
                        speedps = 0;
                        aveVideoFps = 0;
                        aveAudioFps = 0;
                        aveSpeedps = 0;
                        audioFps_total = 0;
                        videoFps_total = 0;
                        speedps_total = 0;
                    }
                    // Reads the listener once into a local so it cannot change between the null
                    // check and the call; it reports the previous cycle's values, which are all
                    // zero on the first pass.
                    StreamPlayerCallBack.OnTestSpeedListener listener = BizFrame.this.onTestSpeedListener;
                    if (null != listener) {
                        //速度值回调到UI层，修改界面显示
                        listener.OnSpeed(videoFps, audioFps, speedps, aveVideoFps, aveAudioFps, aveSpeedps);
                    }
                    try {
                        // Each cycle waits about two seconds, then reads how many frames arrived
                        // and drains them.
                        Thread.sleep(2000);
                        StreamJNI.getInstance().getFrameCount(count);
                        audioFps_total += count.getAudio();
                        videoFps_total += count.getVideo();

                        int total = count.getAudio() + count.getVideo();
                        tEnd = System.currentTimeMillis();
                        // Uses the measured interval rather than 2000, because the sleep and the
                        // native calls make each cycle a little longer.
                        t_this = tEnd - tLast;
                        tLast = tEnd;
                        if (total > 0) {//若帧个数大于0进行
                            // Example: 50 video frames over 2000 ms gives 50 * 1000 / 2000 = 25
                            // fps.
                            videoFps = count.getVideo() * 1000 / t_this;//计算已传输的视频帧率
                            audioFps = count.getAudio() * 1000 / t_this;//计算已传输的音频帧率
                            int speedps_this = 0;
                            // Frames are pulled only so their sizes can be summed; each one
                            // overwrites the same FrameInfo and is then discarded.
                            while (total > 0) {
                                total--;
                                StreamJNI.getInstance().getFrame(info);
                                //累加本次获取的帧数据长度
                                speedps_this += info.getSize();
                            }
                            // Example: 512000 bytes in 2000 ms gives speedps = 512000 / (2000 *
                            // 1024) * 1000 = 250 KB/s.
                            speedps_total += speedps_this;//本次的数据长度加到总的数据长度
                            /**
                             * 用获取的帧数据长度和时间计算当前的速度
                             * 因为要转换为B到KB，所以再除以1024
                             * 时间单位为毫秒，所以再乘以1000转换为每秒
                             */
                            speedps = speedps_this / (t_this * 1024) * 1000;
                        } else {//否则初始化
                            // Only the current rates drop to zero when nothing arrived; the
                            // averages below are still recomputed over the longer span.
                            videoFps = 0;
                            audioFps = 0;
                            speedps = 0;
                        }
                        /**
                         * 用总的数据长度除以所用时间再转换单位，计算平均速度
                         */
                        aveSpeedps = speedps_total / ((tEnd - tStart) * 1024) * 1000;
                        // Averages divide running totals by the time since tStart; for example,
                        // 100 video frames over 4000 ms gives 25 fps.
                        aveVideoFps = videoFps_total / (tEnd - tStart) * 1000;
                        aveAudioFps = audioFps_total / (tEnd - tStart) * 1000;
                    } catch (Exception e) {
                        // A failed cycle is logged and the next one starts, so one native error
                        // does not end the measurement.
                        LogUtil.e("catch Exception", e);
                    }
                }
                // Stops the decode managers and clears mIsReceive so a later startGetFrame can run
                // again.
                stopGetFrame();
            }
        }).start();
    }


    /**
     * 更改网络断开标识
     */
    public void nwsOffline() {
        // Only the test loop reads this flag; it clears the flag and resets its counters on its
        // next cycle.
        nwsoffline = true;
    }

    /**
     * 获取平均音频帧率
     */
    public double getAveAudioFps() {
        // Holds the last value the test thread computed; it is 0 before the first cycle finishes
        // and after a reset.
        return aveAudioFps;
    }

    /**
     * 获取平均信息速率
     */
    public double getAveSpeedps() {
        return aveSpeedps;
    }

    /**
     * 获取平均视频帧率
     */
    public double getAveVideoFps() {
        return aveVideoFps;
    }
}
