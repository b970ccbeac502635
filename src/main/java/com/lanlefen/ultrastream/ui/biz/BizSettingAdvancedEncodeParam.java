/*
 * Lets the user change a box's encoding parameters: profile, GOP, full range, CBR and codec.
 * Changes are refused while the box is streaming live or recording. chooseParemer checks that
 * state first, then builds a choice list from the box's capability lists and shows it in a reused
 * dialog. apply sends the chosen values together with the stored width, height, duration and
 * bitrate, then either closes the screen or reports the result. advanceType, read from the intent,
 * picks which stored parameter set is used. stopLivingOrRecording stops whatever is running.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Message;

import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxParameter;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

import java.util.ArrayList;
import java.util.List;

public class BizSettingAdvancedEncodeParam extends BizSettingBase {
    /**
     * Item type numbers that getChooseParamBean switches on to pick the box capability list.
     */
    public static final int TYPE_PROFILE_PARAM = 11;
    public static final int TYPE_GOP_PARAM = 12;
    public static final int TYPE_VEDIO_FULL_RANGE_PARAM = 13;
    public static final int TYPE_CBR_PARAM = 14;
    public static final int TYPE_CODE_TYPE_PARAM = 15;

    /**
     * Tags given to HintDialogBean so the three blocking hints can be told apart.
     */
    public static final String IS_LIVING = "biz.set.usb.is.living";
    public static final String IS_LIVING_RECORDING = "biz.set.usb.is.living.recording";
    public static final String IS_RECORDING = "biz.set.usb.is.recording";

    private ChooseParamBean chooseParamBean = null;
    private ChooseParamerDialog choosedialog;
    private ChooseParamerDialog.OnChooseParamerCallBack chooseParamerCallBack;
    /**
     * This is -1 when the intent has no "extra_type" extra. In apply, only 0 uses the main
     * parameter; every other value uses the second parameter2 entry.
     */
    private int advanceType = -1;

    public BizSettingAdvancedEncodeParam(BaseActivity self) {
        super(self);
        advanceType = self.getIntent().getIntExtra("extra_type", -1);
    }

    public int getAdvanceType() {
        return advanceType;
    }

    /**
     * If the box is both live and recording, only stopRecord runs, with arg1 = 1, and the method
     * returns. If it is only live, the stop dialog is shown and the live stream is stopped. If it
     * is only recording, stopRecord runs with arg1 = 0. If neither, nothing happens.
     */
    public void stopLivingOrRecording() {
        BoxEntity entity = getBox();
        boolean isLiving = BoxStatus.isLiving(entity.getStatus());
        boolean isRecording = BoxStatus.isRecord(entity.getStatus());
        Message msg = new Message();
        //关闭直播
        if (isLiving) {
            //关闭录制
            if (isRecording) {
                msg.arg1 = 1;
                stopRecord(msg, true);
                return;
            }
            stopLivingDilog();
            stopLive();
        } else if (isRecording) {
            msg.arg1 = 0;
            stopRecord(msg, true);
            return;
        }
    }


    private boolean isLivingOrRecording() {
        return isLivingOrRecording(getBox());
    }

    /**
     * Returns true and shows the matching stop hint when either mode is on. When both are on, the
     * combined hint is shown. Callers abort on true.
     */
    private boolean isLivingOrRecording(BoxEntity entity) {
        boolean isLiving = BoxStatus.isLiving(entity.getStatus());
        boolean isReording = BoxStatus.isRecord(entity.getStatus());

        //直播开启
        if (isLiving) {

            if (isReording) {
                showLivingAndRecordDialog();
                return true;
            }
            showLivingDialog();
            return true;
        }
        if (isReording) {
            //禁止项  提示框
            showRecordDialog();
            return true;
        }
        return false;
    }

    private void showLivingAndRecordDialog() {
        HintDialogBean bean = new HintDialogBean(IS_LIVING_RECORDING, getString(R.string.setting_warning), getString(R.string.setting_general_encoding_living_recording_worning));
        bean.setWarning(true);
        bean.setYes(getString(R.string.stop));
        bean.setNo(getString(R.string.cancel));
        showHintDialog(bean);
    }

    private void showRecordDialog() {
        HintDialogBean bean = new HintDialogBean(IS_RECORDING, getString(R.string.setting_warning), getString(R.string.setting_general_encoding_recording_worning));
        bean.setWarning(true);
        bean.setYes(getString(R.string.stop));
        bean.setNo(getString(R.string.cancel));
        showHintDialog(bean);
    }

    private void showLivingDialog() {
        HintDialogBean bean = new HintDialogBean(IS_LIVING, getString(R.string.setting_warning), getString(R.string.setting_general_encoding_living_worning));
        bean.setWarning(true);
        bean.setYes(getString(R.string.stop));
        bean.setNo(getString(R.string.cancel));
        showHintDialog(bean);
    }

    public void chooseParemer(int itemType, int paramIndex, NmdBoxInfo boxInfo, String title, ChooseParamerDialog.OnChooseParamerCallBack chooseParamerCallBack) {
        //判断 直播;录制是否有一个开启;开启不能进入,关闭允许修改参数
        if (isLivingOrRecording()) {
            return;
        }
        ChooseParamBean bean = getChooseParamBean(itemType, paramIndex, boxInfo, title);
        if (bean == null) {
            return;
        }

        // The callback is stored each time, but only a newly created dialog receives it. An
        // existing dialog keeps its first callback until closeChooseDialog sets the dialog to
        // null.
        this.chooseParamerCallBack = chooseParamerCallBack;
        if (choosedialog == null) {
            choosedialog = new ChooseParamerDialog(mContext);
            choosedialog.setOnChooseParamerCallBack(this.chooseParamerCallBack);
        }
        choosedialog.show(bean);
    }

    /**
     * Each case copies names and values in the same order, so params index i matches values index
     * i. An unknown item type leaves both lists empty. The result is also cached in
     * chooseParamBean.
     */
    public ChooseParamBean getChooseParamBean(int itemType, int paramIndex, NmdBoxInfo boxInfo, String title) {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        switch (itemType) {
            case TYPE_PROFILE_PARAM:
                List<NmdVideoCupValue> pros = boxInfo.getProfile();
                for (NmdVideoCupValue par : pros) {
                    params.add(par.getName());
                    values.add(par.getValue());
                }
                break;
            case TYPE_GOP_PARAM:
                List<NmdVideoCupValue> gops = boxInfo.getGOP();
                for (NmdVideoCupValue par : gops) {
                    params.add(par.getName());
                    values.add(par.getValue());
                }
                break;
            case TYPE_VEDIO_FULL_RANGE_PARAM:
                List<NmdVideoCupValue> fulls = boxInfo.getFullRange();
                for (NmdVideoCupValue par : fulls) {
                    params.add(par.getName());
                    values.add(par.getValue());
                }
                break;
            case TYPE_CBR_PARAM:
                List<NmdVideoCupValue> cbrs = boxInfo.getCBRStat();
                for (NmdVideoCupValue par : cbrs) {
                    params.add(par.getName());
                    values.add(par.getValue());
                }
                break;
            case TYPE_CODE_TYPE_PARAM:
                List<NmdVideoCupValue> codecs = boxInfo.getCodec();
                for (NmdVideoCupValue par : codecs) {
                    params.add(par.getName());
                    values.add(par.getValue());
                }
                break;
            default:
                break;
        }
        chooseParamBean = new ChooseParamBean(itemType, paramIndex, title, params, values);
        return chooseParamBean;
    }


    public void apply(NmdBoxParameter parameter) {

        BoxEntity boxEntity = getBox();
        //返回前进行判断:直播、录制 还没有开始
        if (isLivingOrRecording(boxEntity)) {
            return;
        }
        int applyParamerType = 0;
        NmdBoxSetting infoSetting = boxEntity.getInfosetting();
        NmdBoxParameter boxParameter = null;
        // In mode 0 the stored main parameter is used. If its autoSet is 1, the view is only
        // refreshed and nothing is sent.
        if (advanceType == 0) {
            boxParameter = infoSetting.getParameter();
            if (boxParameter.getAutoSet() == 1) {
                //当 autoSet=1 表示勾选了 自动，不会做修改
                updateView();
                return;
            }
        } else {
            // In any other mode the type sent is 1 and the second parameter2 entry is used, so
            // that list needs at least two entries. The user's codec value is also forced to 0.
            applyParamerType = 1;
            ArrayList<NmdBoxParameter> parameter2 = infoSetting.getParameter2();
            //高级显示的是录制界面的高级属性。
            boxParameter = parameter2.get(1);
            parameter.setVideoCodec(0);
        }
        showWaitDialog(getString(R.string.setting_loading));
        // Width, height, duration and bitrate come from the stored parameter. GOP, profile, CBR,
        // full range and codec come from the passed parameter. The fourth argument is always 0.
        StreamNet.getInstance().setParameter(getOnlineIp(), getSN()
                , applyParamerType
                , 0
                , boxParameter.getWidth()
                , boxParameter.getHeight()
                , boxParameter.getDuration()
                , boxParameter.getVideoBitrate()
                , parameter.getGOP()
                , parameter.getProfile()
                , parameter.getCBRStat()
                , parameter.getFullRange()
                , parameter.getVideoCodec()
                , new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int what, String Ip, int status, String sn) {
                        if (checkIpAndSN(Ip, sn)) {
                            StreamNet.getInstance().setOnSetParameterListener(null);
                            // Status 0 finishes the screen with 100 and hides the dialog after 100
                            // ms. Status -32 shows the codec-limit warning. Any other status
                            // reports the error and drops the cached choice.
                            if (status == 0) {
                                finishSelf(100);
                                hideWaitDialogDelayed(100L);
                            } else if (status == -32){
                                hideWaitDialog();
                                showWarningDialog("biz.set.set_param_error", R.string.setting_advanced_codec_limit);
                            }else{
                                sendMessageNetResultError(what, status);
                                chooseParamBean = null;
                                hideWaitDialog();
                            }
                        }
                    }
                });
    }

    /**
     * Resets the dialog, the choice and the callback, so the next chooseParemer builds a new
     * dialog with the current callback.
     */
    public void closeChooseDialog() {
        if (choosedialog != null) {
            if (choosedialog.isShowing()) {
                choosedialog.dimiss();
            }
        }
        choosedialog = null;
        chooseParamBean = null;
        chooseParamerCallBack = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeChooseDialog();
    }

}
