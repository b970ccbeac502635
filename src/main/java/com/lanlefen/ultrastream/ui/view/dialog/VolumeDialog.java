/*
 * Shows a dialog for a streaming box's audio, with a switch and slider each for the HDMI/SDI
 * input, the microphone and the headset, plus reset and done buttons. getView inflates and wires
 * the layout once and builds an empty defaultVolume. updateView then loads the box by serial
 * number, sets slider ranges and defaults from the box's reported ranges, and positions the
 * controls from the stored volume. Switch toggles, finished slider drags and reset each send a
 * full volume object to the box through StreamNet.setVolume. Sliders count from zero, so every
 * gain is stored as slider progress plus that channel's minimum.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdRange;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxVolume;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;

/**
 * 音量调节控制
 */

public class VolumeDialog extends BaseDialog implements View.OnClickListener, SwitchButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Inflated layout, cached so getView reuses it; dimissView clears it so the next getView
     * inflates a fresh one.
     */
    private View mDialogView;

    /**
     * Box loaded in updateView by serial number; setVolume reads its online IP and serial from it.
     */
    private BoxEntity boxEntity = null;

    // 设备类型
    private TextView productTypeTV;

    // hdmi/sdi进行音量调控
    private SwitchButton hdmiSB;
    /**
     * Progress runs from 0 to the HDMI max minus hdmi_min, so progress 0 stands for the lowest
     * gain rather than gain 0.
     */
    private SeekBar hdmiBar;

    // 麦克风音量调控
    private SwitchButton microphoneSB;
    private SeekBar microphoneBar;

    // 耳机音量调控
    private SwitchButton headsetSB;
    private SeekBar headsetBar;

    // 最小hdmi值，初始化为-30
    private float hdmi_min = -30f;
    // 最小mic值，每个设备返回值不一样
    private float mic_min;
    // 耳机最小值，每个设备返回值不一样
    private float headset_min;

    //默认音量大小
    private NmdBoxVolume defaultVolume;

    //音量大小
    private NmdBoxVolume volumeBean;

    public VolumeDialog(Activity context) {
        super(context);
    }

    /**
     * Every switch, slider and the two buttons report to this dialog, so the listener methods
     * below tell them apart by view id.
     */
    @Override
    protected View getView(Activity context) {
        if (mDialogView == null) {
            mDialogView = LayoutInflater.from(context).inflate(R.layout.volume_dialog_layout, null);
            this.productTypeTV = (TextView) mDialogView.findViewById(R.id.setting_volum_product_type);
            this.hdmiSB = (SwitchButton) mDialogView.findViewById(R.id.setting_volum_hdmi_sb);
            this.hdmiSB.setOnCheckedChangeListener(this);

            this.hdmiBar = (SeekBar) mDialogView.findViewById(R.id.setting_volum_hdmi_seekbar);
            this.hdmiBar.setOnSeekBarChangeListener(this);

            this.microphoneSB = (SwitchButton) mDialogView.findViewById(R.id.setting_volum_microphone_sb);
            this.microphoneSB.setOnCheckedChangeListener(this);

            this.microphoneBar = (SeekBar) mDialogView.findViewById(R.id.setting_volum_microphone_seekbar);
            this.microphoneBar.setOnSeekBarChangeListener(this);

            this.headsetSB = (SwitchButton) mDialogView.findViewById(R.id.setting_volum_headset_sb);
            this.headsetSB.setOnCheckedChangeListener(this);

            this.headsetBar = (SeekBar) mDialogView.findViewById(R.id.setting_volum_headset_seekbar);
            this.headsetBar.setOnSeekBarChangeListener(this);

            mDialogView.findViewById(R.id.done).setOnClickListener(this);
            mDialogView.findViewById(R.id.reset).setOnClickListener(this);
        }

        // A new object on every call, even when the view is reused, so defaults from an earlier
        // box are not kept; updateView's init methods write into it, so getView must run before
        // updateView.
        defaultVolume = new NmdBoxVolume();

        return mDialogView;
    }

    /**
     * The data is a box serial number; when no box matches, the controls are left as they were.
     */
    @Override
    protected void updateView(Object data) {

        String sn = (String) data;

        boxEntity = BoxDao.getDao().getEntityById(sn);

        if (boxEntity == null) {
            return;
        }

        NmdBoxInfo nmdBoxInfo = boxEntity.getInfobox();
        NmdBoxSetting nmdBoxSetting = boxEntity.getInfosetting();
        // Falls back to an empty NmdBoxVolume when the setting or its volume is missing, so the
        // listeners always have an object to write into.
        if (nmdBoxSetting == null || (volumeBean = nmdBoxSetting.getVolume()) == null) {
            volumeBean = new NmdBoxVolume();
        }

        // Without box info no ranges or defaults are set and the sliders keep their current
        // positions.
        if (nmdBoxInfo != null) {
            // Ranges are set before upDateSeekBarView because SeekBar.setProgress clamps to the
            // current max; setting progress first could cut it short.
            initHDMIView(nmdBoxInfo);
            initMicrophoneView(nmdBoxInfo.getMic());
            initHeadsetView(nmdBoxInfo.getPhone());

            // Example: with hdmi_min -30 a stored SPI gain of -10 gives progress 20, and a gain of
            // -100 gives -70, which upDateSeekBarView clamps to 0.
            upDateSeekBarView((volumeBean.getSPIGain() - (int) hdmi_min), volumeBean.getSPIEnable() == 1, hdmiBar, hdmiSB);
            upDateSeekBarView((volumeBean.getMICGain() - (int) mic_min), volumeBean.getMICEnable() == 1, microphoneBar, microphoneSB);
            upDateSeekBarView((volumeBean.getPhoneGain() - (int) headset_min), volumeBean.getPhoneEnable() == 1, headsetBar, headsetSB);
        }
    }

    /**
     * Product ID 0x0302 switches the label to the SDI drawable and text; otherwise the layout's
     * label stays. The minimum is the fixed -30, not read from the range: an HDMI max of 10 gives
     * a slider max of 40.
     */
    private void initHDMIView(NmdBoxInfo nmdBoxInfo) {
        // 产品类型
        if (nmdBoxInfo.getProductID() == 0x0302) {
            Drawable drawable = mDialogView.getResources().getDrawable(R.drawable.dialog_sdi);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            this.productTypeTV.setCompoundDrawables(drawable, null, null, null);
            this.productTypeTV.setText(R.string.volume_sdi);
        }
        hdmiBar.setMax((int) (nmdBoxInfo.getHDMI().getMax() - hdmi_min));
        defaultVolume.setSPIEnable(1);
        defaultVolume.setSPIGain((int) nmdBoxInfo.getHDMI().getDefault());
    }

    /**
     * When the box reports no mic range, mic_min keeps its earlier value (0 at first) and the mic
     * defaults are not set. Example: min -20, max 10 gives a slider max of 30.
     */
    private void initMicrophoneView(NmdRange nmdRange) {

        if (nmdRange != null) {
            mic_min = nmdRange.getMin();
            microphoneBar.setMax((int) (nmdRange.getMax() - mic_min));
            defaultVolume.setMICEnable(1);
            defaultVolume.setMICGain((int) nmdRange.getDefault());
        }
    }

    /**
     * Same scheme as the microphone: the range minimum becomes headset_min and progress 0 maps to
     * it.
     */
    private void initHeadsetView(NmdRange nmdRange) {
        if (nmdRange != null) {
            headset_min = nmdRange.getMin();
            headsetBar.setMax((int) (nmdRange.getMax() - headset_min));
            defaultVolume.setPhoneEnable(1);
            defaultVolume.setPhoneGain((int) nmdRange.getDefault());
        }
    }

    /**
     * Negative progress is clamped to 0. The switch is set first and the bar's enabled state is
     * read back from it; the progress is set even on a disabled bar so it still shows the stored
     * gain.
     */
    private void upDateSeekBarView(int progress, boolean isEnabled, SeekBar seekBar, SwitchButton switchButton) {

        if (progress < 0) {
            progress = 0;
        }
        switchButton.setChecked(isEnabled);
        seekBar.setEnabled(switchButton.isChecked());
        seekBar.setProgress(progress);
        LogUtil.localLog("progress:", seekBar.getProgress(), progress, " enable:", isEnabled);
    }

    /**
     * Drops the view and the box state so the next open reloads them; mic_min and headset_min are
     * not reset here.
     */
    @Override
    protected void dimissView() {
        mDialogView = null;
        boxEntity = null;
        defaultVolume = null;
        volumeBean = null;
    }

    // SwitchButton Check listen
    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        // Only the toggled channel's enable flag changes, but the whole volumeBean is sent,
        // carrying the other channels' current values with it.
        int id = buttonView.getId();

        if (id == R.id.setting_volum_hdmi_sb) {
            volumeBean.setSPIEnable(isChecked ? 1 : 0);
            upDateSeekBarView((volumeBean.getSPIGain() - (int) hdmi_min), volumeBean.getSPIEnable() == 1, hdmiBar, hdmiSB);
        } else if (id == R.id.setting_volum_microphone_sb) {
            volumeBean.setMICEnable(isChecked ? 1 : 0);
            upDateSeekBarView((volumeBean.getMICGain() - (int) mic_min), volumeBean.getMICEnable() == 1, microphoneBar, microphoneSB);
        } else if (id == R.id.setting_volum_headset_sb) {
            volumeBean.setPhoneEnable(isChecked ? 1 : 0);
            upDateSeekBarView((volumeBean.getPhoneGain() - (int) headset_min), volumeBean.getPhoneEnable() == 1, headsetBar, headsetSB);
        }
        setVolume(volumeBean);
    }

    /**
     * Reset copies every default field into volumeBean so later edits start from the defaults,
     * redraws all three pairs, then sends the defaults. Done dismisses without sending anything.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.reset) {
            volumeBean.setSPIEnable(defaultVolume.getSPIEnable());
            volumeBean.setSPIGain(defaultVolume.getSPIGain());
            volumeBean.setMICEnable(defaultVolume.getMICEnable());
            volumeBean.setMICGain(defaultVolume.getMICGain());
            volumeBean.setPhoneEnable(defaultVolume.getPhoneEnable());
            volumeBean.setPhoneGain(defaultVolume.getPhoneGain());
            upDateSeekBarView((defaultVolume.getSPIGain() - (int) hdmi_min), defaultVolume.getSPIEnable() == 1, hdmiBar, hdmiSB);
            upDateSeekBarView((defaultVolume.getMICGain() - (int) mic_min), defaultVolume.getMICEnable() == 1, microphoneBar, microphoneSB);
            upDateSeekBarView((defaultVolume.getPhoneGain() - (int) headset_min), defaultVolume.getPhoneEnable() == 1, headsetBar, headsetSB);
            setVolume(defaultVolume);

        } else if (id == R.id.done) {
            dimiss();
        }
    }

    /**
     * Left empty, so nothing is sent while a slider is dragged; only onStopTrackingTouch sends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Turns progress back into gain as progress plus the channel minimum, e.g. mic_min -20 and
     * progress 5 give a gain of -15.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.localLog("progress:" + seekBar.getProgress());
        int id = seekBar.getId();
        if (id == R.id.setting_volum_hdmi_seekbar) {
            // HDMI at progress 0 sends -100 instead of hdmi_min (-30); the microphone and headset
            // at 0 send their minimum.
            if (seekBar.getProgress() <= 0) {
                volumeBean.setSPIGain(-100);
            } else {
                volumeBean.setSPIGain(seekBar.getProgress() + (int) hdmi_min);
            }
        } else if (id == R.id.setting_volum_microphone_seekbar) {
            volumeBean.setMICGain(seekBar.getProgress() + (int) mic_min);
        } else if (id == R.id.setting_volum_headset_seekbar) {
            volumeBean.setPhoneGain(seekBar.getProgress() + (int) headset_min);
        }
        setVolume(volumeBean);
    }

    /**
     * Sends to the box's current online IP and serial. The callback does not check errcode or
     * status; it only clears StreamNet's volume listener by passing null when the reply's IP
     * matches.
     */
    private void setVolume(NmdBoxVolume volume) {
        final String onlineIp = boxEntity.getOnlineIp();
        StreamNet.getInstance().setVolume(onlineIp, boxEntity.getSerialnumber(), volume,
            new StreamNetCallBack.OnSetListener() {

                @Override
                public void OnSet(int errcode, String ip, int status, String string) {
                    // onlineIp was captured when the request was sent, so the reply is compared
                    // with that IP rather than the box's current one.
                    if (onlineIp.equals(ip)) {
                        StreamNet.getInstance().setOnSetVolumeListener(null);
                    }
                }
            });
    }
}
