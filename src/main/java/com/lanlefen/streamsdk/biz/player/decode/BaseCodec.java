/*
 * Runs a MediaCodec decoder over a queue of frames on two worker threads. addData queues a frame
 * and starts or wakes the decode thread, whose loop builds the codec on demand through
 * checkMediaCodec and hands it to the subclass's codecData; the subclasses' codecData then calls
 * startPlayer, whose thread loops over playerData to drain decoded output. Either loop ends when
 * the player is paused, the codec is gone, an exception is thrown, or the shared status becomes
 * 100, 103 or 104, and then clears its running flag so the next start call spawns a fresh thread.
 * setFormat only marks a change; the codec is rebuilt on the next checkMediaCodec call.
 */
package com.lanlefen.streamsdk.biz.player.decode;

import android.media.MediaCodec;

import com.lanlefen.streamsdk.bean.player.FrameInfo;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.player.MediaFormatBean;
import com.lanlefen.streamsdk.biz.player.StreamPlayer;
import com.lanlefen.streamsdk.biz.player.StreamPlayerCallBackWrapper;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseCodec extends StreamPlayerCallBackWrapper {
    /**
     * Timeout in microseconds that the subclasses pass to dequeueInputBuffer and
     * dequeueOutputBuffer, so a loop pass waits at most 1 ms for a buffer.
     */
    protected final long timeoutUs = 1000;
    /**
     * Filled by dequeueOutputBuffer in the subclasses' playerData, which then read its size and
     * presentationTimeUs.
     */
    protected MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Subclasses set this to System.nanoTime() when the first input buffer is queued and reset it
     * to 0 in init.
     */
    public long curentTime = 0;//当前时间
    /**
     * The audio subclass keys this by presentation time in codecData and removes each entry in
     * playerData once the matching output arrives.
     */
    protected LinkedHashMap<Long, FrameInfo> timestampList;
    /**
     * The head frame is only peeked while being fed and is removed after it is queued into the
     * codec, so a frame that found no free input buffer is retried on the next pass.
     */
    private final ConcurrentLinkedQueue<FrameInfo> dataQueue = new ConcurrentLinkedQueue<FrameInfo>();
    private MediaCodec codec = null;
    private MediaFormatBean nFormat = null;
    /**
     * Set by setFormat and consumed by checkMediaCodec, which releases the old codec before
     * building a new one.
     */
    private boolean nFormatChangle = false;
    private Thread decodeThread;
    private int status;
    private int countError = 0;
    private final Object playSync;
    private final Object decodeSync;
    private Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Both worker threads raise their own priority, because they pace decoding and
            // playback.
            android.os.Process.setThreadPriority(-19);
            while (isDecoding()) {

                if (StreamPlayer.getInstance().isPause) {
                    setStatus(103);
                    break;
                }

                try {
                    // Builds the codec if none exists or the format changed; it stays null while
                    // no format is available.
                    checkMediaCodec();
                    if (codec == null) {
                        setStatus(103);
                        break;
                    }
                    codecData(codec, info);

                    // Another thread can release the codec while codecData runs, for example
                    // through setFormat(null), so it is checked again before the next pass.
                    if (codec == null) {
                        setStatus(103);
                        break;
                    }
                } catch (IllegalStateException e) {
                    setStatus(103);
                    LogUtil.e("Video-->decodeRunnable Exception ," + e.toString());
                    break;
                } catch (Exception e) {
                    LogUtil.e("Video-->decodeRunnable Exception", e);
                    setStatus(104);
                    break;
                }

                // 状态为 100、103 或 104 时退出循环
                if (BaseCodec.this.status == 100
                        || BaseCodec.this.status == 103
                        || BaseCodec.this.status == 104) {
                    break;
                }
            }
            // Clearing the flag lets the next startDecode spawn a new thread.
            setDecoding(false);
        }
    };
    //true decodeRunnable正在运行, false decodeRunnable不在运行
    private volatile boolean isDecoding = false;
    //true playerRunnable正在运行, false playerRunnable不在运行
    private volatile boolean isPlaying = false;
    private Runnable playerRunnable = new Runnable() {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(-19);
            while (isPlaying()) {

                if (StreamPlayer.getInstance().isPause) {
                    setStatus(103);
                    break;
                }

                // playerData dereferences the codec directly, so a missing codec ends the loop
                // before the call.
                if (codec == null) {
                    setStatus(103);
                    break;
                }

                try {

                    playerData(codec);

                    if (codec == null) {
                        setStatus(103);
                        break;
                    }
                } catch (IllegalStateException e) {
                    setStatus(103);
                    LogUtil.e("Video-->playerRunnable Exception ," + e.toString());
                    break;
                } catch (Exception e) {
                    setStatus(104);
                    LogUtil.e("Video-->playerRunnable Exception", e);
                    break;
                }

                // 状态为 100、103 或 104 时退出循环
                if (BaseCodec.this.status == 100
                        || BaseCodec.this.status == 103
                        || BaseCodec.this.status == 104) {
                    break;
                }
            }
            // Clearing the flag lets the next startPlayer spawn a new thread.
            setPlaying(false);
        }
    };

    public BaseCodec() {
        timestampList = new LinkedHashMap<>();
        // playSync 与 decodeSync 共用同一个锁对象
        Integer lock = 0;
        playSync = lock;
        decodeSync = lock;
    }

    /**
     * Applies the format on a new background thread, so the caller returns at once. A format equal
     * to the current one is ignored; null releases the codec, and any other value builds one at
     * once through checkMediaCodec, where the change flag forces an existing codec to be replaced.
     * checkMediaCodec builds from getFormat(), which subclasses override, so the value kept here
     * serves the equality check and the null case.
     */
    public void setFormat(final MediaFormatBean format) {
        new Thread(new Runnable() {
            private final Object sync = new Object();

            @Override
            public void run() {
                synchronized (sync) {
                    try {

                        if (nFormat != null && nFormat.equals(format)) {
                            return;
                        }

                        nFormatChangle = true;

                        LogUtil.localLog("Video-->setFormat()"
                                + "  oldFormat:" + (nFormat == null ? "null" : nFormat.toString())
                                + " newformat:" + (format == null ? "null" : format.toString()));

                        nFormat = format;

                        if (nFormat == null) {
                            releaseCodec();
                        } else {
                            checkMediaCodec();
                        }
                    } catch (Exception e) {
                        LogUtil.localLog("Video-->" + " setSurface Exception:" + e.getMessage());
                    }
                }
            }
        }).start();
    }

    public MediaFormatBean getFormat() {
        return nFormat;
    }

    /**
     * startDecode either spawns the decode thread or wakes it from the wait in checkData.
     */
    public void addData(FrameInfo nInfo) {
        synchronized (dataQueue) {
            dataQueue.offer(nInfo);
        }
        startDecode();
    }

    /**
     * Synchronized on this, the same monitor as checkMediaCodec, so a codec is not released while
     * it is being built. The field is cleared even if release throws, so the next checkMediaCodec
     * builds a fresh codec.
     */
    public synchronized void releaseCodec() {
        if (codec == null) {
            return;
        }
        try {
            codec.release();
            codec = null;
        } catch (Throwable exception) {
            codec = null;
        }
    }

    /**
     * The flag is reset only after the release, so a failed release cannot leave the old codec
     * marked as current.
     */
    protected synchronized MediaCodec checkMediaCodec() throws Exception {
        if (nFormatChangle) {
            releaseCodec();
            nFormatChangle = false;
        }

        if (codec == null) {
            codec = createMediaDecoder(getFormat());
        }

        if (codec == null) {
            LogUtil.d("Video-->" + " (codec==null)");
        }

        return codec;
    }

    protected abstract MediaCodec createMediaDecoder(Object format) throws Exception;

    /**
     * startDecode and setDecoding share decodeSync, so the check-and-set cannot race with the loop
     * clearing the flag. A running thread is notified on its own monitor, which cuts short the 100
     * ms wait in checkData.
     */
    protected void startDecode() {
        synchronized (decodeSync) {
            if (!isDecoding) {
                isDecoding = true;
                setStatus(101);
                this.decodeThread = new Thread(decodeRunnable);
                decodeThread.start();
            } else {
                synchronized (decodeThread) {
                    decodeThread.notify();
                }
            }
        }
    }

    /**
     * Unlike startDecode there is no wake-up branch: the playback loop never waits and simply
     * polls.
     */
    protected void startPlayer() {
        synchronized (playSync) {
            if (!isPlaying) {
                isPlaying = true;
                setStatus(101);
                new Thread(playerRunnable).start();
            }
        }
    }

    /**
     * An empty queue sets status 105 and parks the decode thread for up to 100 ms, or until
     * addData notifies it; false tells codecData to skip this pass. Only the decode thread reaches
     * this, since codecData is called only from decodeRunnable.
     */
    protected boolean checkData(FrameInfo nInfo) {

        if (nInfo == null) {
            setStatus(105);
            try {
                synchronized (decodeThread) {
                    decodeThread.wait(100L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the head frame without removing it, or null when the queue is empty.
     */
    protected FrameInfo peakData() {
        synchronized (dataQueue) {
            try {
                if (dataQueue == null || dataQueue.isEmpty()) {
                    return null;
                } else {
                    return dataQueue.peek();
                }
            } catch (Exception e) {
                dataQueue.clear();
                LogUtil.localLog("Video-->" + "peakData Exception: " + e.toString());
            }

            return null;
        }
    }

    /**
     * Called after the peeked frame is queued into the codec, so the frame it removes is the one
     * just fed.
     */
    protected FrameInfo removeData() {
        synchronized (dataQueue) {
            try {

                if (dataQueue == null || dataQueue.isEmpty()) {
                    return null;
                } else {
                    return dataQueue.poll();
                }

            } catch (Exception e) {
                if (dataQueue != null) {
                    dataQueue.clear();
                }

                LogUtil.localLog("Video-->" + "removeData Exception" + e.toString());
            }
            return null;
        }
    }

    /**
     * 清空所有数据
     */
    public void clearAllData() {
        synchronized (dataQueue) {
            if (dataQueue != null) {
                dataQueue.clear();
            }
        }
        // The timestamp map is cleared outside the queue lock.
        timestampList.clear();
    }

    public int getDateSize() {
        synchronized (dataQueue) {
            return dataQueue.size();
        }
    }

    protected abstract void codecData(MediaCodec mCodec, MediaCodec.BufferInfo info) throws InterruptedException;

    protected abstract int playerData(MediaCodec mCodec);

    abstract long getFrameRateNs();

    public int getStatus() {
        return status;
    }

    /**
     * Only consecutive 104s count, and only while a listener is set. For example, five 104s do
     * nothing and the sixth calls OnError once, after which the listener is dropped. Any other
     * status except 101 (thread start) resets the count.
     */
    public void setStatus(int nStatus) {
        if (onErrorListener != null) {
            if (nStatus == 104) {
                countError++;
                if (countError > 5) {
                    onErrorListener.OnError();
                    this.onErrorListener = null;
                }
            } else if (nStatus != 101) {
                countError = 0;
            }
        }

        // The error counting above runs even when the status is unchanged, so repeated 104s keep
        // accumulating.
        if (this.status == nStatus) {
            return;
        }
        synchronized (BaseCodec.this) {
            this.status = nStatus;
        }
    }

    /**
     * The flag is volatile, and it is also read under decodeSync so reads line up with
     * startDecode's check-and-set.
     */
    public boolean isDecoding() {
        synchronized (decodeSync) {
            return isDecoding;
        }
    }

    public void setDecoding(boolean decoding) {
        synchronized (decodeSync) {
            isDecoding = decoding;
        }
    }

    public boolean isPlaying() {
        synchronized (playSync) {
            return isPlaying;
        }
    }

    public void setPlaying(boolean playering) {
        synchronized (playSync) {
            isPlaying = playering;
        }
    }

    /**
     * The audio subclass sets this to the presentation time of the last buffer written; the video
     * subclass sets it to the head frame's timestamp before feeding it.
     */
    private final Object playTimeLock = new Object();
    private long playTimeUs = 0;

    /**
     * @return 播放帧的时间戳
     */
    public long getPlayTimeUs() {
        synchronized (playTimeLock) {
            return playTimeUs;
        }
    }

    /**
     * 设置播放的当前时间戳
     */
    public void setPlayTimeUs(long nPlayTimeUs) {
        synchronized (playTimeLock) {
            playTimeUs = nPlayTimeUs;
        }
    }

}
