/*
 * A recording control panel for a stream view: it inflates its layout, fills the pickers for clip
 * length, resolution, time-ruler scale and buffer size, saves each pick through SettingDao, and
 * sends start, stop, photo and album taps to an OnUseRecordCallBack. Starting a recording builds a
 * RecordMp4Bean in getMp4RecordBean, which also sets recordTimeCount; recordUiNotifyStart then
 * uses that count as the progress maximum. While recording, recordUiNotifyRecording updates the
 * progress and, on a timer that shrinks as space runs low, calls checkSDCard, which can stop the
 * recording. The album button shows a rounded thumbnail of the newest album file, cached in
 * albumList; onPause and onDestroy recycle it.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.MediaFile;
import com.lanlefen.nlib.utils.glide.GlideRoundTransform;
import com.lanlefen.nlib.view.LoweImageView;
import com.lanlefen.nlib.view.RoundProgressBar;
import com.lanlefen.streamsdk.bean.recorder.RecordMp4Bean;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.ui.view.api.OnUseRecordCallBack;
import com.lanlefen.ultrastream.ui.view.selectview.SelectButtonBean;
import com.lanlefen.ultrastream.ui.view.selectview.SelectButtons;
import com.lanlefen.ultrastream.utils.Constants;
import com.lanlefen.ultrastream.utils.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class UseRecordLayout extends UseLayout implements View.OnClickListener, SelectButtons.OnSelectListener, TimeRulerView.OnTypeListener {
    public static final String KEY_NO_LOCAL_SPACE = "key_no_local_space";

    /**
     * Shows the storage warning and the Wi-Fi speed warning together; reloadWoring decides its
     * text and visibility.
     */
    private AutoScrollTextView recordWorningTV;
    private AutoScrollTextView recordNoSignalTV;
    private AutoScrollTextView recordMessageTV;
    private TextView downRecordTime, upRecordTime;
    AnimationSet animationSet;
    private LoweImageView useAlbumiv;
    private ImageView useAlbumAnimationiv;
    private ImageView startRecordiv;
    private RoundProgressBar stopRecordProgress;
    private SelectButtons selectRecodeTime, selectRecodeType, selectRularType, selectBufferSize;
    private RulerView rulerView;

    // currentThreshold: recorded bytes per second; free space divided by it gives the remaining seconds
    private long checkTimeThreshold = 3000, currentThreshold = 354943L, lastCheckTime = 0;
    /**
     * The two warning texts that reloadWoring merges; an empty string means that warning is off,
     * and the storage one is cleared on resume, on stop and when space runs out.
     */
    private String recordWorning = "", wifiSpeedWorning = "";
    private int zoomX = 0, zoomY = 0;
    private OnUseRecordCallBack useRecordCallBack;
    /**
     * Clip length in seconds from the last getMp4RecordBean call; 0 means unlimited, and it
     * becomes the progress bar maximum.
     */
    private int recordTimeCount;
    /**
     * Decides whether recordUiNotifyStop shows the buffer-size picker again after a recording.
     */
    private boolean bufferSizeChangeable = false;
    /**
     * -1 means the resolution list has never been filled, and that first fill is passed to setData
     * as isFirst.
     */
    private int lastHeight = -1;
    /**
     * Cache of rounded album thumbnails keyed by absolute path; releaseBitmap empties it before
     * each new entry, so it holds at most one. onDestroy sets it to null, and any reload still
     * pending checks for that and returns early.
     */
    private LinkedHashMap<String, Bitmap> albumList = new LinkedHashMap<>(1);

    public UseRecordLayout(Context context) {
        super(context);
        initView(context);
    }

    public UseRecordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UseRecordLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setOnUseRecordCallBack(OnUseRecordCallBack useRecordCallBack) {
        this.useRecordCallBack = useRecordCallBack;
    }

    private void initView(Context context) {
        // Inflates into this view, so every findViewById below searches the inflated children.
        LayoutInflater.from(context).inflate(R.layout.use_recode_layout, this, true);

        selectRecodeTime = (SelectButtons) findViewById(R.id.select_recode_time);
        setSelectRecodeTimeData();
        selectRecodeTime.setOnSelectListener(this);


        // The resolution picker gets no data here; it is filled only when setSelectRecodeTypeData
        // is called with the stream height.
        selectRecodeType = (SelectButtons) findViewById(R.id.select_recode_type);
        selectRecodeType.setOnSelectListener(this);

        selectRularType = (SelectButtons) findViewById(R.id.select_rular_type);
        setSelectRularData();
        selectRularType.setOnSelectListener(this);

        selectBufferSize = (SelectButtons) findViewById(R.id.select_buffer_size);

        rulerView = (RulerView) findViewById(R.id.use_recording_time_scale_view);
        // Reads the same saved ruler scale as the picker, default "1MIN", so the ruler and its
        // picker start out matching.
        rulerView.setType(SettingDao.getDao().getKeyValue(PrefType.KEY_RULAR_TYPE, "1MIN"));
        rulerView.setOnTypeListener(this);
        startRecordiv = (ImageView) findViewById(R.id.start_record_iv);
        startRecordiv.setOnClickListener(this);
        stopRecordProgress = (RoundProgressBar) findViewById(R.id.stop_record_prb);
        stopRecordProgress.setOnClickListener(this);
        upRecordTime = (TextView) findViewById(R.id.use_recording_time_up);
        // A 12dp size used as square bounds for each icon; setCompoundDrawables draws nothing
        // without bounds.
        int rightPadding = UiUtil.getInstance().dimenToPx(R.dimen.length_12dp);
        recordWorningTV = (AutoScrollTextView) findViewById(R.id.use_recording_worning);
        Drawable drawable = context.getResources().getDrawable(R.drawable.setting_warning_2);
        drawable.setBounds(0, 0, rightPadding, rightPadding);
        recordWorningTV.setCompoundDrawables(drawable, null, null, null);

        recordNoSignalTV = (AutoScrollTextView) findViewById(R.id.use_recording_no_signle);
        recordMessageTV = (AutoScrollTextView) findViewById(R.id.use_recording_message);

        // One message icon drawable is shared by the no-signal line and the message line.
        drawable = context.getResources().getDrawable(R.drawable.player_message_icon);
        drawable.setBounds(0, 0, rightPadding, rightPadding);
        recordNoSignalTV.setCompoundDrawables(drawable, null, null, null);
        recordMessageTV.setCompoundDrawables(drawable, null, null, null);

        downRecordTime = (TextView) findViewById(R.id.use_recording_time_down);
        findViewById(R.id.use_take_photo_iv).setOnClickListener(this);
        useAlbumiv = (LoweImageView) findViewById(R.id.use_album_iv);
        useAlbumiv.setOnClickListener(this);

        useAlbumAnimationiv = (ImageView) findViewById(R.id.use_album_iv_animation);
    }

    /**
     * Passing true shows the buffer picker and fills it again; passing false only clears the flag
     * and does not hide a picker that is already shown.
     */
    public void setBufferSizeChangeable(boolean bufferSizeChangeable) {
        this.bufferSizeChangeable = bufferSizeChangeable;
        if (bufferSizeChangeable) {
            selectBufferSize.setVisibility(VISIBLE);
            setSelectBufferSizeData();
            selectBufferSize.setOnSelectListener(this);
        }
    }

    /**
     * Offers only the resolutions the stream height can give, from highest down, and always
     * includes 360p. For example, height 600 gives 480p and 360p, and height 720 gives all four. A
     * repeated height returns early, so the picker is not reset on every frame-size report.
     */
    public void setSelectRecodeTypeData(int height) {
        if (lastHeight == height) {
            return;
        }
        boolean isFirst = lastHeight == -1;
        lastHeight = height;
        SelectButtonBean button;
        ArrayList<SelectButtonBean> list = new ArrayList<>();

        if (height >= 720) {
            button = new SelectButtonBean(R.string.p720, 1, "720p");
            list.add(button);
        }
        if (height >= 640) {
            button = new SelectButtonBean(R.string.p640, 1, "640p");
            list.add(button);
        }
        if (height >= 480) {
            button = new SelectButtonBean(R.string.p480, 1, "480p");
            list.add(button);
        }

        button = new SelectButtonBean(R.string.p360, 1, "360p");
        list.add(button);
        // The saved choice defaults to "720p"; when the height is lower, that value is not in the
        // list.
        selectRecodeType.setData(list, SettingDao.getDao().getKeyValue(PrefType.KEY_RECORD_SIZE, "720p"), isFirst);
    }

    /**
     * Each value is a clip length in seconds. The last button uses two drawables in place of a
     * label and has value "0", meaning unlimited, which is also the default.
     */
    public void setSelectRecodeTimeData() {
        ArrayList<SelectButtonBean> list = new ArrayList<>();
        SelectButtonBean button = new SelectButtonBean(R.string.s_time_15, 1, "15");
        list.add(button);
        button = new SelectButtonBean(R.string.s_time_30, 1, "30");
        list.add(button);
        button = new SelectButtonBean(R.string.s_time_60, 1, "60");
        list.add(button);
        button = new SelectButtonBean(R.string.s_time_120, 1, "120");
        list.add(button);
        button = new SelectButtonBean(R.string.s_time_300, 1, "300");
        list.add(button);
        button = new SelectButtonBean(R.drawable.unlimited_record_length_green, R.drawable.unlimited_record_length, 0, "0");
        list.add(button);
        selectRecodeTime.setData(list, SettingDao.getDao().getKeyValue(PrefType.KEY_RECORD_TIME, "0"));
    }

    public void setSelectRularData() {
        ArrayList<SelectButtonBean> list = new ArrayList<>();
        SelectButtonBean button = new SelectButtonBean(R.string.rular_time_1min, 1, "1MIN");
        list.add(button);
        button = new SelectButtonBean(R.string.rular_time_10min, 1, "10MIN");
        list.add(button);
        button = new SelectButtonBean(R.string.rular_time_1hour, 1, "1HOUR");
        list.add(button);
        button = new SelectButtonBean(R.string.rular_time_1day, 1, "1DAY");
        list.add(button);
        button = new SelectButtonBean(R.string.rular_time_1month, 1, "1MONTH");
        list.add(button);
        selectRularType.setData(list, SettingDao.getDao().getKeyValue(PrefType.KEY_RULAR_TYPE, "1MIN"));
    }


    /**
     * Values run from "0" to "16" in steps of 2, and the saved value defaults to "16".
     */
    private void setSelectBufferSizeData() {
        ArrayList<SelectButtonBean> list = new ArrayList<>();
        SelectButtonBean button = new SelectButtonBean(R.string.buffer_size_0, 1, "0");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_2, 1, "2");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_4, 1, "4");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_6, 1, "6");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_8, 1, "8");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_10, 1, "10");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_12, 1, "12");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_14, 1, "14");
        list.add(button);
        button = new SelectButtonBean(R.string.buffer_size_16, 1, "16");
        list.add(button);
        selectBufferSize.setData(list, SettingDao.getDao().getKeyValue(PrefType.KEY_VIDEO_BUFFER_SIZE, "16"));
    }

    /**
     * Runs its setup only while bubbleLayouts is empty, so the six help bubbles are added once.
     * For each bubble it first makes the placeholder id visible and then looks up the bubble's own
     * layout id. Every bubble gets this view as its click listener.
     */
    @Override
    protected void initBubbleLayouts() {
        if (bubbleLayouts.size() == 0) {
            findViewById(R.id.local_bubble_layout_back_vs).setVisibility(VISIBLE);
            bubbleLayouts.add(findViewById(R.id.local_bubble_layout_back));
            findViewById(R.id.local_bubble_layout_recode_time_vs).setVisibility(VISIBLE);
            bubbleLayouts.add(findViewById(R.id.local_bubble_layout_recode_time));
            findViewById(R.id.local_bubble_layout_recode_type_vs).setVisibility(VISIBLE);
            bubbleLayouts.add(findViewById(R.id.local_bubble_layout_recode_type));
            findViewById(R.id.local_bubble_layout_take_photo_vs).setVisibility(VISIBLE);
            bubbleLayouts.add(findViewById(R.id.local_bubble_layout_take_photo));
            findViewById(R.id.local_bubble_layout_vu_meter_vs).setVisibility(VISIBLE);
            bubbleLayouts.add(findViewById(R.id.local_bubble_layout_vu_meter));
            findViewById(R.id.local_bubble_layout_album_vs).setVisibility(VISIBLE);
            bubbleLayouts.add(findViewById(R.id.local_bubble_layout_album));
            for (View view : bubbleLayouts) {
                view.setOnClickListener(this);
            }
        }
    }

    public void setNoSignal(boolean noSignal) {
        recordNoSignalTV.setVisibility(noSignal ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {

        // The help listener gets the first chance at every click; if it takes the click, help is
        // hidden and the button's own action does not run.
        if (onHelpListener != null && onHelpListener.OnHelpClick(v.getId())) {
            hideHelp();
            return;
        }
        switch (v.getId()) {
            case R.id.start_record_iv:
                // Every button first checks hideHelp, so a tap while help is showing only
                // dismisses it.
                if (hideHelp()) {
                    break;
                }
                // The static canRecord flag blocks both recording and photos; the photo button
                // still closes the pickers before this check.
                if (!StreamVideoViewController.canRecord) {
                    break;
                }
                // This also sets recordTimeCount, which recordUiNotifyStart uses later.
                RecordMp4Bean mp4BeanHd = getMp4RecordBean();
                useRecordCallBack.startRecord(mp4BeanHd);
                break;
            case R.id.stop_record_prb:
                if (hideHelp()) {
                    break;
                }
                useRecordCallBack.stopRecord();
                break;
            case R.id.use_album_iv:
                if (hideHelp()) {
                    break;
                }
                useRecordCallBack.goToAlbum();
                break;
            case R.id.use_take_photo_iv:
                if (hideHelp()) {
                    break;
                }
                closeSelectButtons();
                if (!StreamVideoViewController.canRecord) {
                    break;
                }
                useRecordCallBack.takePhoto();
                break;
        }
    }

    /**
     * Turns free external storage into remaining recording seconds and sets how often the check
     * runs again: more than 1200 s gives 20000 ms, more than 600 s gives 3000 ms, and otherwise
     * 200 ms. For example, 150,000,000 free bytes at 354943 bytes per second gives 422 s. That is
     * under 600, so the warning says 7 min 2 s (422/60 = 7, 422 - 420 = 2) and the method returns
     * true. At 300 s or less it raises the no-space alert, stops recording and returns false.
     */
    public boolean checkSDCard() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // remaining recording time in seconds
        int min = currentThreshold > 0 ? (int) (statFs.getAvailableBytes() / currentThreshold) : Integer.MAX_VALUE;
        if (min > 1200) {
            checkTimeThreshold = 20000;
        } else if (min > 600) {
            checkTimeThreshold = 3000;
        } else {
            checkTimeThreshold = 200;
        }
        if (min <= 300) {
            // The low-space line is cleared because the alert dialog takes over from it.
            recordWorning = "";
            reloadWoring();
            onNotifyUiListener.OnWorning(0, getContext().getString(R.string.err_no_space_title), getContext().getString(R.string.no_room_sd));
            useRecordCallBack.stopRecord();
            return false;
        } else if (min <= 600) {
            int m = min / 60;
            int s = min - m * 60;
            recordWorning = String.format(getContext().getString(R.string.low_room_sd), "" + m, "" + s);
            reloadWoring();
            return true;
        }
        recordWorning = "";
        reloadWoring();
        return true;
    }

    /**
     * Maps the selected time button to seconds; the unlimited button matches no case and gives 0.
     */
    private int getRecordTime() {
        SelectButtonBean selectButtonBean = selectRecodeTime.getSelectData();
        switch (selectButtonBean.getSourceId()) {
            case R.string.s_time_120:
                return 120;
            case R.string.s_time_15:
                return 15;
            case R.string.s_time_30:
                return 30;
            case R.string.s_time_300:
                return 300;
            case R.string.s_time_60:
                return 60;

        }
        return 0;
    }

    public void recordUiNotifyStart() {
        // The stop button's visibility marks a recording in progress, so repeated start notices do
        // nothing.
        if (stopRecordProgress.getVisibility() != VISIBLE) {
            selectRecodeTime.setVisibility(GONE);
            selectRecodeType.setVisibility(GONE);
            // The buffer picker is hidden whether or not it can be changed.
            if (selectBufferSize.getVisibility() != GONE) {
                selectBufferSize.setVisibility(GONE);
            }
            closeSelectButtons();
            startRecordiv.setVisibility(GONE);
            useAlbumiv.setVisibility(GONE);
            stopRecordProgress.setMax(recordTimeCount);
            stopRecordProgress.setProgress(0);
            stopRecordProgress.setVisibility(VISIBLE);
            upRecordTime.setText(DateUtil.formatSTimeTOHHMMSS(0));
            upRecordTime.setVisibility(VISIBLE);
            downRecordTime.setText(recordTimeCount + "");
            // The countdown only shows for a timed clip; with unlimited length (0) the bar's
            // maximum is 0 and the countdown is hidden.
            downRecordTime.setVisibility(recordTimeCount > 0 ? VISIBLE : GONE);
        }
    }

    public void recordUiNotifyStop() {
        // Runs only if a recording was showing; the album thumbnail below is refreshed in either
        // case.
        if (stopRecordProgress.getVisibility() == VISIBLE) {
            selectRecodeTime.setVisibility(VISIBLE);
            selectRecodeType.setVisibility(VISIBLE);
            if (bufferSizeChangeable) {
                selectBufferSize.setVisibility(VISIBLE);
            }
            startRecordiv.setVisibility(VISIBLE);
            useAlbumiv.setVisibility(VISIBLE);
            stopRecordProgress.setProgress(stopRecordProgress.getMax());
            stopRecordProgress.setVisibility(GONE);
            upRecordTime.setText(DateUtil.formatSTimeTOHHMMSS(stopRecordProgress.getMax()));
            upRecordTime.setVisibility(GONE);
            downRecordTime.setVisibility(GONE);
            recordWorning = "";
            reloadWoring();
        }
        // An empty path makes the refresh pick the newest file in the album folder, which should
        // be the clip just finished.
        reloadAlbumView("", false, 0);
    }

    /**
     * currentTime comes in milliseconds and threshold is the current write rate. The progress and
     * countdown move only for a timed clip, and only when the whole second changes.
     */
    public void recordUiNotifyRecording(int currentTime, long threshold) {
        currentTime /= 1000;
        if (stopRecordProgress.getMax() > 0 && stopRecordProgress.getProgress() != currentTime) {
            stopRecordProgress.setProgress(currentTime);
            downRecordTime.setText((recordTimeCount - currentTime) + "");
        }
        upRecordTime.setText(DateUtil.formatSTimeTOHHMMSS(currentTime));
        // A rate change over 6144 takes effect at once, and setting lastCheckTime to 0 forces a
        // storage check on this call. For example, a change from 354943 to 362000 (a gap of 7057)
        // triggers one.
        if (Math.abs(currentThreshold - threshold) > 1024 * 6) {
            setCurrentThreshold(threshold);
            lastCheckTime = 0;
        }
        if (System.currentTimeMillis() - lastCheckTime > checkTimeThreshold) {
            lastCheckTime = System.currentTimeMillis();
            // When the timer fires, a smaller change over 3072 is also taken up before space is
            // checked.
            if (Math.abs(currentThreshold - threshold) > 1024 * 3) {
                setCurrentThreshold(threshold);
            }
            checkSDCard();
        }
    }

    /**
     * Closes all four pickers, including the buffer picker when it is hidden.
     */
    private void closeSelectButtons() {
        selectRecodeTime.close();
        selectRecodeType.close();
        selectRularType.close();
        selectBufferSize.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the panel closes an open picker and then goes on to the normal touch
        // handling.
        closeSelectButtons();
        return super.onTouchEvent(event);
    }

    @Override
    public void showHelp() {
        closeSelectButtons();
        super.showHelp();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the storage warning is cleared; the Wi-Fi warning stays until setPlayerMessage
        // changes it.
        recordWorning = "";
        reloadWoring();
        reloadAlbumView("", false, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        closeSelectButtons();
        // The image is removed from the view before the cached bitmaps are recycled, so the view
        // does not keep drawing a recycled bitmap.
        useAlbumiv.setImageDrawable(null);
        releaseBitmap();
    }

    @Override
    public void onDestroy() {
        // A photo animation still waiting would otherwise run after teardown.
        useAlbumAnimationiv.removeCallbacks(animAction);
        animAction = null;
        super.onDestroy();
        setOnUseRecordCallBack(null);
        releaseBitmap();
        // Set to null after release so that reload runnables still queued by postDelayed return
        // early.
        albumList = null;
    }

    /**
     * Runs on the UI thread after delay ms. An empty path picks the last file listed in the album
     * folder. A cache hit reuses the stored thumbnail. Otherwise a video thumbnail is made; if
     * that fails, one retry runs after 1000 ms with retry set, and a second failure shows the
     * error image.
     */
    public void reloadAlbumView(final String path, final boolean retry, long delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (albumList == null) return;
                String absolutePath = null;
                if (TextUtils.isEmpty(path)) {
                    File[] files = MediaFile.getFilesFromPath(AndroidUtil.getFilePath(Constants.ALBUM));
                    if (files != null && files.length > 0) {
                        absolutePath = files[files.length - 1].getAbsolutePath();
                    }
                } else {
                    absolutePath = path;
                }

                if (TextUtils.isEmpty(absolutePath)) {
                    useAlbumiv.setImageResource(R.drawable.alum_error_image);
                } else {
                    if (albumList.containsKey(absolutePath)) {
                        useAlbumiv.setImageBitmap(albumList.get(absolutePath));
                        LogUtil.localLog("absolutePath:", absolutePath);
                    } else {
                        Bitmap videoThumb = MediaFile.getVideoThumb(absolutePath);
                        if (videoThumb == null) {
                            if (!retry) {
                                reloadAlbumView(absolutePath, true, 1000);
                            } else {
                                useAlbumiv.setImageResource(R.drawable.alum_error_image);
                            }
                        } else {
                            // The previous thumbnail is recycled and the cache cleared before the
                            // new one is stored, so only the current thumbnail stays in memory.
                            releaseBitmap();
                            // Crops to a 44dp square with 5dp rounded corners to fit the album
                            // button.
                            Bitmap bitmap = GlideRoundTransform.roundCrop(videoThumb, getResources().getDimensionPixelSize(R.dimen.length_44dp),
                                    getResources().getDimensionPixelSize(R.dimen.length_44dp), getResources().getDimensionPixelSize(R.dimen.length_5dp));
                            albumList.put(absolutePath, bitmap);
                            useAlbumiv.setImageBitmap(bitmap);
                            // The unrounded thumbnail is recycled once the rounded one is stored
                            // and shown.
                            if (!videoThumb.isRecycled()) {
                                videoThumb.recycle();
                            }
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * Recycles every cached bitmap not yet recycled and then empties the map. It is called before
     * each new thumbnail, on pause and before onDestroy sets the map to null.
     */
    private void releaseBitmap() {
        for (Map.Entry<String, Bitmap> item : albumList.entrySet()) {
            Bitmap bitmap = item.getValue();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        albumList.clear();
    }

    /**
     * Sets recordTimeCount as a side effect, then maps the selected resolution to a frame size.
     * The clip duration is in milliseconds, so 60 s becomes 60000 and unlimited stays 0. The 720p
     * button and any unmatched choice fall to the default 1280x720.
     */
    public RecordMp4Bean getMp4RecordBean() {
        recordTimeCount = getRecordTime();
        RecordMp4Bean mp4BeanHd;
        SelectButtonBean selectButtonBean = selectRecodeType.getSelectData();
        switch (selectButtonBean.getSourceId()) {
            case R.string.p360:
                mp4BeanHd = new RecordMp4Bean(640, 360, recordTimeCount * 1000, AndroidUtil.getFilePath(Constants.ALBUM));
                break;
            case R.string.p480:
                mp4BeanHd = new RecordMp4Bean(640, 480, recordTimeCount * 1000, AndroidUtil.getFilePath(Constants.ALBUM));
                break;
            case R.string.p640:
                mp4BeanHd = new RecordMp4Bean(960, 640, recordTimeCount * 1000, AndroidUtil.getFilePath(Constants.ALBUM));
                break;
            case R.string.p1080:
                mp4BeanHd = new RecordMp4Bean(1920, 1072, recordTimeCount * 1000, AndroidUtil.getFilePath(Constants.ALBUM));
                break;
            default:
                mp4BeanHd = new RecordMp4Bean(1280, 720, recordTimeCount * 1000, AndroidUtil.getFilePath(Constants.ALBUM));
        }
        return mp4BeanHd;
    }

    public void setCurrentThreshold(long currentThreshold) {
        this.currentThreshold = currentThreshold;
    }

    /**
     * Saves each pick under its own setting key. A ruler pick also changes the ruler at once, and
     * a buffer pick is passed to the callback so it takes effect now.
     */
    @Override
    public void OnSelect(SelectButtons view, String data) {
        switch (view.getId()) {
            case R.id.select_recode_time:
                SettingDao.getDao().setKeyValue(PrefType.KEY_RECORD_TIME, data);
                break;
            case R.id.select_recode_type:
                SettingDao.getDao().setKeyValue(PrefType.KEY_RECORD_SIZE, data);
                break;
            case R.id.select_rular_type:
                SettingDao.getDao().setKeyValue(PrefType.KEY_RULAR_TYPE, data);
                rulerView.setType(data);
                break;
            case R.id.select_buffer_size:
                SettingDao.getDao().setKeyValue(PrefType.KEY_VIDEO_BUFFER_SIZE, data);
                useRecordCallBack.setVideoBufferSize(data);
                break;
        }
    }

    /**
     * Opening one picker closes the other three, so only one list is open at a time. It returns
     * false when hideHelp reports that help was dismissed, and true otherwise.
     */
    @Override
    public boolean OnOpen(SelectButtons view) {
        if (hideHelp()) return false;
        switch (view.getId()) {
            case R.id.select_recode_time:
                selectRecodeType.close();
                selectRularType.close();
                selectBufferSize.close();
                break;
            case R.id.select_recode_type:
                selectRecodeTime.close();
                selectRularType.close();
                selectBufferSize.close();
                break;
            case R.id.select_rular_type:
                selectRecodeTime.close();
                selectRecodeType.close();
                selectBufferSize.close();
                break;
            case R.id.select_buffer_size:
                selectRecodeTime.close();
                selectRecodeType.close();
                selectRularType.close();
                break;
        }
        return true;
    }

    public void setPlayerMessage(boolean isWorning, int width, String message) {
        // A warning is stored as the Wi-Fi part of the warning line and merged by reloadWoring;
        // any other message replaces the message line's text, or hides the line when the message
        // is empty.
        if (isWorning) {
            wifiSpeedWorning = message;
            reloadWoring();
        } else {
            if (TextUtils.isEmpty(message)) {
                if (recordMessageTV.getVisibility() != GONE) {
                    recordMessageTV.setVisibility(GONE);
                }
            } else {
                recordMessageTV.addSingleText(message);
                recordMessageTV.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Hidden when both warnings are empty. Otherwise the Wi-Fi warning is set as the only text
     * with the storage warning added after it, or the storage warning alone is set as the only
     * text.
     */
    public void reloadWoring() {
        if (TextUtils.isEmpty(wifiSpeedWorning) && TextUtils.isEmpty(recordWorning)) {
            recordWorningTV.setVisibility(GONE);
        } else {
            recordWorningTV.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(wifiSpeedWorning)) {
                recordWorningTV.addSingleText(wifiSpeedWorning);
                if (!TextUtils.isEmpty(recordWorning)) {
                    recordWorningTV.addText(recordWorning);
                }
            } else if (!TextUtils.isEmpty(recordWorning)) {
                recordWorningTV.addSingleText(recordWorning);
            }
        }
    }

    public void setPlayerTime(long playerTime) {
        // Passes the same time as both values, so the ruler shows one point in time.
        rulerView.setValue(playerTime, playerTime);
    }

    public void setTimeZone(String zome) {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not know.
        rulerView.setTimeZone(TimeZone.getTimeZone(zome));
    }

    /**
     * Called when the ruler changes its own scale. The scale is saved first, and the picker then
     * reads it back on a posted runnable so it shows the same scale.
     */
    @Override
    public void OnTypeChannged(String type) {
        SettingDao.getDao().setKeyValue(PrefType.KEY_RULAR_TYPE, type);
        post(new Runnable() {
            @Override
            public void run() {
                selectRularType.setData(SettingDao.getDao().getKeyValue(PrefType.KEY_RULAR_TYPE, "1MIN"));
            }
        });
    }

    public void takePhotoSuccess(String filePaAth) {
        // Loads the new photo into the overlay image with disk caching turned off, showing a
        // translucent colour while loading or on error.
        Glide.with(getContext()).load(filePaAth)
                .placeholder(R.color.color_4d000000)
                .error(R.color.color_4d000000)
                .crossFade(100)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(useAlbumAnimationiv);
        // Removing the pending start first means a burst of photos runs one animation, not several
        // stacked ones.
        useAlbumAnimationiv.removeCallbacks(animAction);
        useAlbumAnimationiv.postDelayed(animAction, 50);
        // The album button is refreshed 300 ms later, using the photo's path in place of a folder
        // scan.
        reloadAlbumView(filePaAth, false, 300);
    }

    private Runnable animAction = new Runnable() {
        @Override
        public void run() {
            useAlbumAnimationiv.startAnimation(getAnimationSet());
        }
    };

    /**
     * Built once and reused. The pivot comes from the album button's position at the first build,
     * so later layout moves are not picked up. It scales the overlay over 300 ms from full size to
     * a 44dp share of the screen width and height, toward the album button. The overlay is shown
     * when the animation starts and is hidden and cleared when it ends.
     */
    private AnimationSet getAnimationSet() {
        if (animationSet != null) {
            return animationSet;
        }
        Point p = AndroidUtil.getDeviceSize(getContext());
        float size = 1.0f * getResources().getDimensionPixelSize(R.dimen.length_44dp);
        animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, size / p.x, 1.0f, size / p.y, Animation.ABSOLUTE,
                useAlbumiv.getX() + size, Animation.ABSOLUTE, useAlbumiv.getY() + 0.8f * size);
        scaleAnimation.setDuration(300);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                useAlbumAnimationiv.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                useAlbumAnimationiv.setVisibility(GONE);
                useAlbumAnimationiv.setImageDrawable(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationSet.addAnimation(scaleAnimation);
        return animationSet;

    }
}
