/*
 * A six-digit HH:MM:SS clock for a device's record or live duration that ticks on its own every
 * 500 ms and is steered toward time reports from StreamManager. setData picks the mode and seeds
 * the time, and OnRateRecord and OnRateLiving feed later reports into caculateTime. That method
 * either forces a reseed on a gap of 8 seconds or more or sets a speed factor for one tick.
 * bizHandler owns the tick loop, and all timing fields are shared with caculateTime under
 * timeLock.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLiving;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.manager.StreamManager;

public class TimeLayout extends LinearLayout {
    public final static int TYPE_TIMEVIEW_RECORD = 0;
    public final static int TYPE_TIMEVIEW_LIVING = 1;

    /**
     * Hour, minute and second digits, two each, in display order.
     */
    private DigitalView digitals[];
    private ImageView iconImage;
    private ImageView hPointImage;
    private ImageView mPointImage;
    private int type = -1;
    private String SN;
    /**
     * Displayed duration in ms, already advanced to the value expected at the next tick.
     */
    private long displayTime = 0;
    private float displayTimeScale = 1;
    private final static int STEP = 500;
    /**
     * Time at which the pending tick was scheduled.
     */
    private long sendDelayMsgTime = 0; //0表示不需要延时
    private final static long PAUSE_DELAY_TIME = 8000; //录播暂停时，8秒不对时
    private long pauseDelayTime = PAUSE_DELAY_TIME;
    private long pauseStartTime = 0; //0表示不需要延时
    private final Object timeLock = new Object();
    /**
     * Set by setPause; blocks corrections and switches ticking to the paused rule.
     */
    private boolean pause = false;
    /**
     * While true, each tick is dropped without rescheduling, so the loop stays stopped until
     * refreshTimeUI sends again.
     */
    private boolean isUiPause = false;


    public TimeLayout(Context context) {
        super(context);
        initView(context, null);
    }

    public TimeLayout(Context context, AttributeSet set) {
        super(context, set);
        initView(context, set);
    }

    public TimeLayout(Context context, AttributeSet set, int style) {
        super(context, set, style);
        initView(context, set);
    }

    private void initView(Context context, AttributeSet set) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.time_layout, this, true);
        digitals = new DigitalView[6];
        digitals[0] = (DigitalView) findViewById(R.id.hour_0);
        digitals[1] = (DigitalView) findViewById(R.id.hour_1);
        digitals[2] = (DigitalView) findViewById(R.id.min_0);
        digitals[3] = (DigitalView) findViewById(R.id.min_1);
        digitals[4] = (DigitalView) findViewById(R.id.sec_0);
        digitals[5] = (DigitalView) findViewById(R.id.sec_1);

        iconImage = (ImageView) findViewById(R.id.digital_icon);
        hPointImage = (ImageView) findViewById(R.id.hour_point);
        mPointImage = (ImageView) findViewById(R.id.min_point);
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        for (DigitalView d : digitals) {
            d.setEnabled(enable);
        }
        hPointImage.setEnabled(enable);
        mPointImage.setEnabled(enable);
        iconImage.setEnabled(enable);
    }

    /**
     * SN and type decide which reports are accepted later. The seed is 0 when StreamManager
     * returns nothing, and isUse false forces a reseed that replaces any pending tick.
     */
    public void setData(String sn, String ip, boolean isUse, int type) {
        this.SN = sn;
        this.type = type;
        if (type == TYPE_TIMEVIEW_RECORD) {
            NmdRateRecord nmdRateRecord = StreamManager.getInstance().getRateRecord(sn, ip, isUse);
            long recordTime = 0;
            if (nmdRateRecord != null) {
                recordTime = nmdRateRecord.getRecord_MilliSecond();
            }
            refreshTimeUI(recordTime, !isUse);
            caculateTime(sn, recordTime);
        } else if (type == TYPE_TIMEVIEW_LIVING) {
            NmdRateLiving nmdRateLiving = StreamManager.getInstance().getRateLiving(sn, ip, isUse);
            long liveTime = 0;
            if (nmdRateLiving != null) {
                liveTime = nmdRateLiving.getLiving_MilliSecond();
            }
            refreshTimeUI(liveTime, !isUse);
            caculateTime(sn, liveTime);
        }
    }

    /**
     * A forced call cancels pending ticks, while an unforced one gives way to a tick already
     * queued. The message carries the time as a Long, which the handler treats as a reseed.
     */
    private void refreshTimeUI(long time, boolean isInit) {
        synchronized (timeLock) {
            if (!isInit) { //初始化强刷
                if (bizHandler.hasMessages(MSG_TIME_COUNT)) {
                    return;
                }
            } else {
                bizHandler.removeMessages(MSG_TIME_COUNT);
            }
            Message msg = new Message();
            msg.obj = time;
            msg.what = MSG_TIME_COUNT;
            bizHandler.sendMessage(msg);
        }
    }


    public void OnRateRecord(String cmd, NmdRateRecord data, final String SN, String mac) {
        if (SN.equals(this.SN) && type == TYPE_TIMEVIEW_RECORD) {
            caculateTime(SN, data.getRecord_MilliSecond());
        }
    }

    public void OnRateLiving(String cmd, NmdRateLiving data, final String SN, String mac) {
        if (SN.equals(this.SN) && type == TYPE_TIMEVIEW_LIVING) {
            caculateTime(SN, data.getLiving_MilliSecond());
        }
    }


    /**
     * Ignored while paused or for non-positive times. delay is the time left before the queued
     * tick, and subtracting it from displayTime estimates what the clock shows now. E.g.
     * displayTime 10,000 and 200 ms since scheduling give delay 300 and an estimate of 9,700; a
     * report of 10,600 gives subDtime 900 and scale 1.25, so the next tick adds 625 ms.
     */
    private void caculateTime(String sn, long currentTime) {
        synchronized (timeLock) {
            if (pause) {
                return;
            }
            if (currentTime <= 0) {
                return;
            }
            long delay = 0;
            if (sendDelayMsgTime > 0) {
                delay = System.currentTimeMillis() - sendDelayMsgTime;
                if (delay < STEP) {
                    delay = STEP - delay;
                } else {
                    delay = 0;
                }
            }

            long subDtime = currentTime - (displayTime - delay);
            // A gap of 8 s or more either way reseeds; smaller gaps pick a symmetric speed factor
            // from the bands below.
            if (Math.abs(subDtime) >= PAUSE_DELAY_TIME) {
                refreshTimeUI(currentTime, true);
            } else {
                if (subDtime >= 3000) {
                    displayTimeScale = 1.5f;
                } else if (subDtime <= -3000) {
                    displayTimeScale = 0.5f;
                } else if (subDtime >= 800) {
                    displayTimeScale = 1.25f;
                } else if (subDtime <= -800) {
                    displayTimeScale = 0.75f;
                } else if (subDtime >= 300) {
                    displayTimeScale = 1.1f;
                } else if (subDtime <= -300) {
                    displayTimeScale = 0.9f;
                } else if (subDtime >= 200) {
                    displayTimeScale = 1.05f;
                } else if (subDtime <= -200) {
                    displayTimeScale = 0.95f;
                } else {
                    displayTimeScale = 1f;
                }
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the view.
     */
    protected Handler bizHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIME_COUNT) {
                synchronized (timeLock) {
                    if (isUiPause) {
                        return;
                    }
                    // Clearing queued ticks keeps only one loop running, however many sends
                    // arrived.
                    removeMessages(MSG_TIME_COUNT);
                    if (msg.obj instanceof Long) {
                        displayTime = (long) msg.obj;
                        sendDelayMsgTime = 0;
                        displayTimeScale = 1f;
                        pauseDelayTime = PAUSE_DELAY_TIME;
                        pauseStartTime = 0;
                    }

                    int[] dv = new int[6];
                    // A disabled or unbound view stops the loop, resets the tracking fields and
                    // shows all zeros.
                    if (isEnabled() && !TextUtils.isEmpty(SN)) {
                        if (sendDelayMsgTime > 0) {
                            // This is the lateness of the tick beyond 500 ms; it is added only
                            // when between 0 and 499 ms, so late ticks do not drift behind.
                            long delay = System.currentTimeMillis() - sendDelayMsgTime - STEP;
                            if (delay < 0 || delay >= STEP) {
                                delay = 0;
                            }
                            displayTime += delay;
                        }
                        dv = DateUtil.formatSTimeTOHHMMSSInt(displayTime / 1000);

                        if (!pause) {
                            pauseDelayTime = PAUSE_DELAY_TIME;
                            pauseStartTime = 0;
                            // The scale set by caculateTime applies to this one step only.
                            displayTime += STEP * displayTimeScale;
                            displayTimeScale = 1;
                        } else {
                            // While paused, the clock advances at normal speed only as long as
                            // pauseDelayTime stays above 1000. Each later tick subtracts the whole
                            // time since pauseStartTime, and once the value falls to 1000 or below
                            // the display holds still.
                            if (pauseDelayTime > 1000) { //最多等8秒不去对时间，恢复所想在1秒左右
                                displayTime += STEP;
                                long currentMsTime = System.currentTimeMillis();
                                if (pauseDelayTime == PAUSE_DELAY_TIME) {
                                    pauseStartTime = currentMsTime;
                                    pauseDelayTime = pauseDelayTime - STEP;
                                } else {
                                    if (pauseStartTime < currentMsTime) {
                                        pauseDelayTime = pauseDelayTime - (currentMsTime - pauseStartTime);
                                    }
                                }
                            }
                        }
                        sendDelayMsgTime = System.currentTimeMillis();
                        sendEmptyMessageDelayed(MSG_TIME_COUNT, STEP);
                    } else {
                        pauseDelayTime = PAUSE_DELAY_TIME;
                        pauseStartTime = 0;
                        sendDelayMsgTime = 0;
                    }

                    for (int i = 0; i < 6; i++) {
                        digitals[i].setDigital(dv[i]);
                    }
                }
            }
        }
    };

    /**
     * Shows the icon, which stays hidden until it is first set.
     */
    public void setIcon(int resId) {
        iconImage.setVisibility(VISIBLE);
        iconImage.setImageResource(resId);
    }

    private final static int MSG_TIME_COUNT = 1000;

    /**
     * Does not stop the tick loop; it changes the tick rule and blocks corrections.
     */
    public void setPause(boolean isPause) {
        pause = isPause;
    }

    public void onUiPause(boolean isPause) {
        isUiPause = isPause;
    }
}
