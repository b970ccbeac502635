/*
 * Builds the recording-parameter picker and sends the record configuration to the box.
 * chooseParemer turns a type constant into a ChooseParamBean of labels and integer keys through
 * getChooseParamBean and shows it in one reused ChooseParamerDialog. Pickers are refused while the
 * box is recording. For the time-unit picker, the caller-set curMbps estimates each segment's
 * size, and options over the 4096 limit are dropped; updateChooseTimeUnitDialog rebuilds that list
 * in the open dialog. setRecord either shows the loop-recording confirmation or sends all settings
 * in one StreamNet call. closeChooseDialog, also run from onDestroy, drops the dialog and cached
 * state.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/***
 * 录像配置
 *
 */
public class BizSettingRecordConf extends BizSettingBase {
    /**
     * The limit is 4 * 1024 = 4096, in the same unit as the curMbps * value * 60 estimates
     * compared against it.
     */
    private final int MAX_TIME_UNIT_4G = 4 * 1024;
    private ChooseParamerDialog choosedialog = null;
    private ChooseParamBean chooseParamBean = null;
    private ChooseParamerDialog.OnChooseParamerCallBack chooseParamerCallBack = null;

    public static final int TYPE_REC_TO_U = 11;
    public static final int TYPE_REC_TO_SD = 12;
    public static final int TYPE_REC_TIME_UNIT = 13;
    public static final int TYPE_VIDEO_TYPE = 14;
    public static final String LOOPRECORD_LOOP_DURATION_LIMIT2 = "looprecord_loop_duration_limit2";
    public static final String OPEN_LOOP_RECORDING = "biz.set.usb.loop.recording";
    /**
     * Must be set before a time-unit list is built. At 0, every option has an estimate of 0 and
     * none is filtered out.
     */
    private float curMbps;

    public BizSettingRecordConf(BaseActivity host) {
        super(host);
    }

    private boolean isRecording() {
        return isRecording(getBox());
    }

    private boolean isRecording(BoxEntity boxEntity) {
        if (BoxStatus.isRecord(boxEntity.getStatus())) {
            return true;
        }
        return false;
    }

    /***
     * 选择参数弹窗
     * @param type
     * @param selectIndex
     * @param title
     * @param chooseParamerCallBack
     */
    public void chooseParemer(int type, int selectIndex, NmdBoxInfo boxInfo, String title, ChooseParamerDialog.OnChooseParamerCallBack chooseParamerCallBack) {
        // A recording box gets no picker at all, and no feedback is given.
        if (isRecording()) return;
        ChooseParamBean chooseParamBean = getChooseParamBean(type, selectIndex, boxInfo, title);
        if (chooseParamBean == null) return;
        this.chooseParamerCallBack = chooseParamerCallBack;
        // The dialog is created once and reused. The callback is bound only at creation; later
        // calls store a new callback in the field, but the existing dialog keeps the one it was
        // built with until closeChooseDialog clears it.
        if (choosedialog == null) {
            choosedialog = new ChooseParamerDialog(mContext);
            choosedialog.setOnChooseParamerCallBack(this.chooseParamerCallBack);
        }
        choosedialog.show(chooseParamBean);
    }

    public void updateChooseTimeUnitDialog(int type, NmdBoxInfo boxInfo, String s) {
        if (choosedialog == null || !choosedialog.isShowing()) return;
        // Refreshes only when the open dialog is the time-unit picker. Other pickers are left
        // untouched.
        if (choosedialog.getDialogType() != TYPE_REC_TIME_UNIT) return;
        // If recording has started since the dialog opened, it is dismissed instead of refreshed.
        if (isRecording()) {
            choosedialog.dimiss();
            return;
        }
        int selectIndex = choosedialog.getPosition();
        // A negative position from the dialog is clamped to the first entry.
        if (selectIndex < 0) selectIndex = 0;
        ChooseParamBean chooseParamBean = getChooseParamBean(TYPE_REC_TIME_UNIT, selectIndex, boxInfo, s);
        if (chooseParamBean == null) return;
        choosedialog.show(chooseParamBean);
    }

    /***
     * 构建选择参数数据
     * @param type
     * @param selectIndex
     * @param title
     * @return
     */
    public ChooseParamBean getChooseParamBean(int type, int selectIndex, NmdBoxInfo boxInfo, String title) {
        ArrayList<String> values = new ArrayList<>();
        ArrayList<Integer> keys = new ArrayList<>();
        List<NmdVideoCupValue> vs;
        switch (type) {
            case TYPE_REC_TO_U:
                vs = getUsbOption();
                for (NmdVideoCupValue v : vs) {
                    values.add(v.getName());
                    keys.add(v.getValue());
                }
                break;
            case TYPE_REC_TO_SD:
                vs = getSdOption();
                for (NmdVideoCupValue v : vs) {
                    values.add(v.getName());
                    keys.add(v.getValue());
                }
                break;
            case TYPE_REC_TIME_UNIT:
                vs = boxInfo.getTimeUnit();
                for (NmdVideoCupValue v : vs) {
                    // Example: curMbps 1.5 with value 30 gives 2700, so the option is kept; value
                    // 60 gives 5400, which is over 4096, so it is dropped. The shown labels and
                    // keys stay index-aligned because both skip together.
                    float sizeM = curMbps * v.getValue()*60;
                    if (sizeM > MAX_TIME_UNIT_4G) continue;
                    values.add(String.format(this.getString(R.string.looprecord_time_unit), v.getValue() + "", Utils.getRecFileSize(sizeM)));
                    keys.add(v.getValue());
                }
                break;
            case TYPE_VIDEO_TYPE:
                vs = boxInfo.getFileExt();
                for (NmdVideoCupValue v : vs) {
                    values.add(v.getName());
                    keys.add(v.getValue());
                }
                break;
        }

        int size = values.size();
        // Clamps a stale selection to the last option. For example, index 5 over 3 options becomes
        // 2. An empty list, which an unknown type also produces, yields -1.
        if (selectIndex >= size) {
            selectIndex = size - 1;
        }
        // The bean is also kept in the field until closeChooseDialog clears it.
        chooseParamBean = new ChooseParamBean(type, selectIndex, title, values, keys);
        return chooseParamBean;
    }

    public List<NmdVideoCupValue> getUsbOption() {
        List<NmdVideoCupValue> list = new ArrayList<>();
        // The integers 0, 1 (and 2 for SD) are the keys returned to the caller. The names are only
        // display labels.
        list.add(new NmdVideoCupValue(getString(R.string.record_option_param0), 0));
        list.add(new NmdVideoCupValue(getString(R.string.record_option_param1), 1));
        return list;
    }


    public List<NmdVideoCupValue> getSdOption() {
        List<NmdVideoCupValue> list = new ArrayList<>();
        list.add(new NmdVideoCupValue(getString(R.string.record_option_param0), 0));
        list.add(new NmdVideoCupValue(getString(R.string.record_option_param1), 1));
        list.add(new NmdVideoCupValue(getString(R.string.record_option_param2), 2));
        return list;
    }

    public void closeChooseDialog() {
        if (choosedialog != null && choosedialog.isShowing()) choosedialog.dimiss();
        choosedialog = null;
        chooseParamBean = null;
        chooseParamerCallBack = null;
    }

    public float getCurMbps() {
        return curMbps;
    }

    public void setCurMbps(float curMbps) {
        this.curMbps = curMbps;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeChooseDialog();
    }

    public void setRecord(int usb_option, int sd_option, int file_ext, int time_unit, int separate_mb, String file_prefix, String root_fold, boolean openLoop) {
        BoxEntity boxEntity = getBoxEntityCache();
        // Without a cached box or an online IP, nothing can be sent, so the screen closes at once.
        if (boxEntity == null || TextUtils.isEmpty(boxEntity.getOnlineIp())) {
            finishSelf(0);
            return;
        }
        // When loop recording is being turned on, the other arguments are not sent here. Only the
        // confirmation dialog is shown.
        if(openLoop){
            openLoopRecording();
            return;
        }

        showWaitDialog(getString(R.string.setting_loading));
        LogUtil.localLog("setRecord usb_option:" + usb_option + " sd_option:" + sd_option + " file_ext:" + file_ext + " time_unit:" + time_unit + " separate_mb:" + separate_mb + " file_prefix:" + file_prefix + " root_fold:" + root_fold);
        // The return value only says whether the request was sent. The real outcome arrives in
        // OnSet.
        boolean flag = StreamNet.getInstance().setRecord(boxEntity.getSerialnumber(), boxEntity.getOnlineIp(), usb_option, sd_option, file_ext, time_unit, separate_mb, file_prefix, root_fold, new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String ip, int status, String serialNumber) {
                LogUtil.localLog("setRecord what:" + what + " ip:" + ip + " status:" + status + " sn:" + serialNumber);
                if (checkIpAndSN(ip, serialNumber)) {
                    StreamNet.getInstance().setOnControlListener(null);
                    if (status != 0) {
                        // Both outcomes are posted with a 500 ms delay, matching the delayed hide
                        // of the wait dialog.
                        sendMessageExecuteResult(false, what, status, 500);
                    } else {
                        sendMessageExecuteResult(true, what, status, 500);
                    }
                    hideWaitDialogDelayed(500);
                }
            }
        });
        if (!flag) {
            // A request that could not be sent is reported as code 31 with status -10, and the
            // wait dialog closes immediately.
            sendMessageExecuteResult(false, 31, -10, 10);
            hideWaitDialog();
        }
    }

    private void openLoopRecording() {
        HintDialogBean hintDialogBean = new HintDialogBean(OPEN_LOOP_RECORDING, getString(R.string.setting_warning), getString(R.string.looprecord_open_loop_recording_content));
        showHintDialog(hintDialogBean);
    }

    /**
     * Uses the same estimate as the time-unit filter, and the comparison is strict. Example:
     * curMbps 2 with timeUnit 34 gives 4080, which is false; with 35 it gives 4200, which is true;
     * exactly 4096 is false.
     */
    public boolean isBig4GB(float curMbps,int timeUnit) {
        if (curMbps * timeUnit * 60 > 4*1024) return true;
        return false;
    }
}
