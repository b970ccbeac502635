/*
 * Edits the brightness, contrast, saturation and hue of a stored box and pushes each change to the
 * device over the network. updateView loads the box by id from BoxDao and sizes the four seek bars
 * from the box's colour ranges. It then places them at the values in the box's settings. Releasing
 * a bar writes its value into mBoxColor and sends all four values through StreamNet. Reset moves
 * the bars to each range's default and sends those. If the device reports an error, the dialog
 * reloads the stored values.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdColor;
import com.lanlefen.streamsdk.bean.boxinfo.NmdColorRange;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxColor;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;

public class ColorDialog extends BaseDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private View mDialogView;
    private NmdBoxColor mDefaultColor;
    private NmdBoxColor mBoxColor;
    /**
     * These offsets map bar progress to real values, since a SeekBar starts at 0. They stay 0 when
     * a channel has no range.
     */
    private int MIN_BRIGHTNESS;
    private int MIN_CONTRAST;
    private int MIN_SATURATION;
    private int MIN_HUE;
    private TextView mBrightnessTv;// 亮度值
    private TextView mContrastTv;// 对比度
    private TextView mSaturationTv;// 饱和度
    private TextView mHueTv;// 色调
    private SeekBar mBrightnessBar;
    private SeekBar mContrastBar;
    private SeekBar mSaturationBar;
    private SeekBar mHueBar;
    private BoxEntity mBoxEntity = null;

    public ColorDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View getView(Activity activity) {
        if (mDialogView == null) {
            mDialogView = LayoutInflater.from(activity).inflate(R.layout.color_dialog_layout, null);

            mDialogView.findViewById(R.id.done).setOnClickListener(this);
            mDialogView.findViewById(R.id.reset).setOnClickListener(this);

            // The range defaults are collected here by the init methods, and this is what the
            // reset button restores.
            mDefaultColor = new NmdBoxColor();
        }
        return mDialogView;
    }


    @Override
    protected void updateView(Object o) {
        // The argument must be the box id string used by BoxDao.
        String boxid = (String) o;
        mBoxEntity = BoxDao.getDao().getEntityById(boxid);

        // Returning here, or at the missing-range check below, leaves the bars unconfigured and
        // mBoxColor untouched.
        if (null == mBoxEntity) {
            return;
        }

        NmdBoxInfo infoBox = mBoxEntity.getInfobox();

        NmdColorRange mColorRange = null;
        if (infoBox != null) {
            mColorRange = infoBox.getColorRange();
        }

        if (mColorRange == null) {
            return;
        }


        initBrightnessView(mColorRange.getBrightness());
        initContrastView(mColorRange.getContrast());
        initSaturationView(mColorRange.getSaturation());
        initHueView(mColorRange.getHue());



        NmdBoxSetting infoSetting = mBoxEntity.getInfosetting();

        // With no settings object, mBoxColor keeps whatever an earlier call left in it. A new
        // zeroed colour is created only if nothing was held.
        if (infoSetting != null) {
            mBoxColor = infoSetting.getColor();
        }


        if (mBoxColor == null) {
            mBoxColor = new NmdBoxColor();
        }

        //亮度
        upDateSeekBarView(MIN_BRIGHTNESS, mBoxColor.getBrightness(), mBrightnessBar, mBrightnessTv);
        // 对比度
        upDateSeekBarView(MIN_CONTRAST, mBoxColor.getContrast(), mContrastBar, mContrastTv);
        // 饱和度
        upDateSeekBarView(MIN_SATURATION, mBoxColor.getSaturation(), mSaturationBar, mSaturationTv);
        // 色调
        upDateSeekBarView(MIN_HUE, mBoxColor.getHue(), mHueBar, mHueTv);
    }

    private void initBrightnessView(NmdColor brightColorRange) {
        mBrightnessTv = (TextView) mDialogView.findViewById(R.id.tv_color_brightness);
        mBrightnessBar = (SeekBar) mDialogView.findViewById(R.id.seekbar_color_brightness);
        mBrightnessBar.setOnSeekBarChangeListener(this);
        if (brightColorRange != null) {
            MIN_BRIGHTNESS = brightColorRange.getMin();
            // Example: with min -50 and max 50, the bar max becomes 100, so progress 30 stands for
            // -20.
            mBrightnessBar.setMax(brightColorRange.getMax() - MIN_BRIGHTNESS);
            mDefaultColor.setBrightness(brightColorRange.getDefault());
        }
    }

    private void initContrastView(NmdColor contrastColorRange) {
        mContrastTv = (TextView) mDialogView.findViewById(R.id.tv_color_contrast);
        mContrastBar = (SeekBar) mDialogView.findViewById(R.id.seekbar_color_contrast);
        mContrastBar.setOnSeekBarChangeListener(this);
        if (contrastColorRange != null) {
            MIN_CONTRAST = contrastColorRange.getMin();
            mContrastBar.setMax(contrastColorRange.getMax() - MIN_CONTRAST);
            mDefaultColor.setContrast(contrastColorRange.getDefault());
        }
    }

    private void initSaturationView(NmdColor saturationColorRange) {
        mSaturationTv = (TextView) mDialogView.findViewById(R.id.tv_color_saturation);
        mSaturationBar = (SeekBar) mDialogView.findViewById(R.id.seekbar_color_saturation);
        mSaturationBar.setOnSeekBarChangeListener(this);
        if (saturationColorRange != null) {
            MIN_SATURATION = saturationColorRange.getMin();
            mSaturationBar.setMax(saturationColorRange.getMax() - MIN_SATURATION);
            mDefaultColor.setSaturation(saturationColorRange.getDefault());
        }
    }

    private void initHueView(NmdColor hueColorRange) {
        mHueTv = (TextView) mDialogView.findViewById(R.id.tv_color_hue);
        mHueBar = (SeekBar) mDialogView.findViewById(R.id.seekbar_color_hue);
        mHueBar.setOnSeekBarChangeListener(this);
        if (hueColorRange != null) {
            MIN_HUE = hueColorRange.getMin();
            mHueBar.setMax(hueColorRange.getMax() - MIN_HUE);
            mDefaultColor.setHue(hueColorRange.getDefault());
        }
    }

    /**
     * Converts a real value to bar progress by subtracting the channel minimum. Example: min 10
     * and value 35 gives progress 25 with label 35.
     */
    private void upDateSeekBarView(int min, int color,
                                   SeekBar seekBar, TextView textView) {
        int value = color - min;
        // Values at or below the minimum pin the bar to 0 and show the minimum. For example, min
        // 10 and value 5 shows 10. Values above the maximum are passed to the bar as is.
        if (value > 0) {
            seekBar.setProgress(value);
            textView.setText(String.valueOf(color));
        } else {
            seekBar.setProgress(0);
            textView.setText(String.valueOf(min));
        }
    }

    @Override
    protected void dimissView() {
        mDialogView = null;
        // Clearing the view makes the error path in setColor skip reloading after dismissal.
        mDefaultColor = null;
        mBoxColor = null;
        mBoxEntity = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reset) {
            // Both objects exist only after updateView has got past its range checks, so reset
            // does nothing on a dialog that never loaded a box.
            if (mDefaultColor != null && mBoxColor != null) {
                //亮度
                upDateSeekBarView(MIN_BRIGHTNESS, mDefaultColor.getBrightness(), mBrightnessBar, mBrightnessTv);
                // 对比度
                upDateSeekBarView(MIN_CONTRAST, mDefaultColor.getContrast(), mContrastBar, mContrastTv);
                // 饱和度
                upDateSeekBarView(MIN_SATURATION, mDefaultColor.getSaturation(), mSaturationBar, mSaturationTv);
                // 色调
                upDateSeekBarView(MIN_HUE, mDefaultColor.getHue(), mHueBar, mHueTv);
                // Reset moves the bars, copies the defaults into mBoxColor and sends them, so the
                // next drag keeps the defaults for the other three fields.
                mBoxColor.setBrightness(mDefaultColor.getBrightness());
                mBoxColor.setContrast(mDefaultColor.getContrast());
                mBoxColor.setSaturation(mDefaultColor.getSaturation());
                mBoxColor.setHue(mDefaultColor.getHue());
                setColor(mBoxColor);
            }
        } else if (view.getId() == R.id.done) {
            dimiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // While dragging, only the labels follow the bar; nothing is stored or sent until the
        // touch ends.
        if (seekBar.getId() == R.id.seekbar_color_brightness) {
            mBrightnessTv.setText(String.valueOf(progress + MIN_BRIGHTNESS));
        } else if (seekBar.getId() == R.id.seekbar_color_contrast) {
            mContrastTv.setText(String.valueOf(progress + MIN_CONTRAST));
        } else if (seekBar.getId() == R.id.seekbar_color_saturation) {
            mSaturationTv.setText(String.valueOf(progress + MIN_SATURATION));
        } else if (seekBar.getId() == R.id.seekbar_color_hue) {
            mHueTv.setText(String.valueOf(progress + MIN_HUE));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.localLog("progress:" + seekBar.getProgress());
        // On release, the real value is progress plus the channel minimum. Example: min -50 and
        // progress 30 stores -20.
        if (seekBar.getId() == R.id.seekbar_color_brightness) {
            mBoxColor.setBrightness(seekBar.getProgress() + MIN_BRIGHTNESS);
            mBrightnessTv.setText(String.valueOf(mBoxColor.getBrightness()));
        } else if (seekBar.getId() == R.id.seekbar_color_contrast) {
            mBoxColor.setContrast(seekBar.getProgress() + MIN_CONTRAST);
            mContrastTv.setText(String.valueOf(mBoxColor.getContrast()));
        } else if (seekBar.getId() == R.id.seekbar_color_saturation) {
            mBoxColor.setSaturation(seekBar.getProgress() + MIN_SATURATION);
            mSaturationTv.setText(String.valueOf(mBoxColor.getSaturation()));
        } else if (seekBar.getId() == R.id.seekbar_color_hue) {
            mBoxColor.setHue(seekBar.getProgress() + MIN_HUE);
            mHueTv.setText(String.valueOf(mBoxColor.getHue()));
        }
        // All four values are sent on every release, not just the one that changed.
        setColor(mBoxColor);
    }

    /**
     * 设置输入设备的亮度,对比度,饱和度,色相
     */
    private void setColor(NmdBoxColor color) {
        // Sends the four values in the order contrast, brightness, saturation, hue, addressed by
        // the box's serial number and its current online IP.
        final String onlineIp = mBoxEntity.getOnlineIp();
        StreamNet.getInstance().setColor(mBoxEntity.getSerialnumber(), onlineIp, color.getContrast(),
                color.getBrightness(), color.getSaturation(), color.getHue(), new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int code, String ip, int errorcode, String extra) {
                        // Replies for other IPs are ignored. A matching reply also clears
                        // StreamNet's control listener.
                        if (onlineIp.equals(ip)) {
                            StreamNet.getInstance().setOnControlListener(null);
                            // On a non-zero error code, and only while the dialog is still open,
                            // the dialog reloads the box. This puts the bars back to the values
                            // stored in its settings.
                            if (errorcode != 0 && mBoxEntity != null && mDialogView != null) {// 设置错误
                                updateView(mBoxEntity.getId());
                            }
                        }
                    }

                });
    }
}
