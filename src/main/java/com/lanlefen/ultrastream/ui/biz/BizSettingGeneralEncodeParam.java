/*
 * Drives the box's video and audio encoding settings. It reads the box's stored settings into
 * editable beans for the main and sub video streams, the stream-assignment choices and the AAC
 * audio bitrate, shows the change or choose dialogs, and sends the applied values to the box
 * through StreamNet. Every edit entry point first checks the box status. If the box is live or
 * recording, it shows a warning dialog tagged with one of the IS_* keys instead of editing. Four
 * cached beans hold in-progress values between dialog opens and are cleared on cancel, after
 * failures and after some replies, so the next read rebuilds them from the box. Each network
 * callback first matches the reply's IP and serial number, then hides the wait dialog and
 * refreshes the view.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Message;
import android.text.TextUtils;

import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdResolution;
import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxParameter;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdSignal;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.ChangeParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChangeParamerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamBean;
import com.lanlefen.ultrastream.ui.view.dialog.ChooseParamerDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * getBox, boxId, mContext, the dialog helpers and checkIpAndSN come from BizSettingBase or its
 * ancestors.
 */
public class BizSettingGeneralEncodeParam extends BizSettingBase {
    //是否直播或者录制中
    public static final String IS_LIVING_RECORDING = "biz.set.usb.is.living.recording";
    //是否录制中
    public static final String IS_RECORDING = "biz.set.usb.is.recording";
    //是否直播中
    public static final String IS_LIVING = "biz.set.usb.is.living";

    /**
     * Created lazily by initChanngeParamerDialog and shared by the main and sub stream edits; the
     * isMain flag in its callback tells the two apart.
     */
    private ChangeParamerDialog channgeDialog;
    /**
     * Created lazily in chooseParemer and reused for the stream and AAC choices; the bean type in
     * its callback decides which setter runs.
     */
    private ChooseParamerDialog choosedialog;
    //主码率 当前数据
    private ChangeParamBean mainCurrent = null;
    //副码率 当前
    private ChangeParamBean subCurrent = null;
    //用户选择的流 或者编码器 的当前的值
    private ChooseParamBean currentChooseBean = null;
    //aac 当前参数
    private ChooseParamBean currentAacChoose = null;
    /**
     * Captured by getAacParamBean from the stored parameters and sent unchanged by
     * saveAacParameter, so it holds the value read when the AAC bean was last built, or 0 before
     * that.
     */
    private int sampleRate;

    public BizSettingGeneralEncodeParam(BaseActivity context) {
        super(context);
    }

    /**
     * Stops whatever the box status reports. Live plus recording stops recording with arg1 = 1.
     * Live only shows the stop dialog and then stops the live. Recording only stops recording with
     * arg1 = 0. An idle box does nothing.
     */
    public void  stopLivingOrRecording(){
        BoxEntity box = getBox();
        boolean isLiving = BoxStatus.isLiving(box.getStatus());
        boolean isRecord = BoxStatus.isRecord(box.getStatus());
        Message message = new Message();
        if (isLiving) {
            if (isRecord) {
                //停止录制
                message.arg1 = 1;
                stopRecord(message, true);
            } else {
                //停止直播
                stopLivingDilog();
                stopLive();
            }
        } else if (isRecord) {
            message.arg1 = 0;
            stopRecord(message, true);
        }
    }

    //从当前盒子判断是否录制或者直播
    private boolean isLivingOrRecording() {
        return isLivingOrRecording(getBox());
    }

    //判断盒子是否录制或者直播
    private boolean isLivingOrRecording(BoxEntity box) {
        boolean isLiving = BoxStatus.isLiving(box.getStatus());
        boolean isRecord = BoxStatus.isRecord(box.getStatus());
        if (isLiving) {
            if (isRecord) {
                //显示录制并直播的警告
                showLivingAndRecordDialog();
            } else {
                //显示直播警告
                showLivingDialog();
            }
            return true;
        } else if (isRecord) {
            //显示录制警告
            showRecordDialog();
            return true;
        } else {
            return false;
        }
    }

    //显示录制并直播的警告
    private void showLivingAndRecordDialog() {
        // The IS_LIVING_RECORDING tag tells this warning apart from the live-only and record-only
        // ones; its Yes button is labelled with the stop text.
        HintDialogBean dialogBean = new HintDialogBean(IS_LIVING_RECORDING, getString(R.string.setting_warning),
                getString(R.string.setting_general_encoding_living_recording_worning));
        dialogBean.setWarning(true);
        dialogBean.setYes(getString(R.string.stop));
        dialogBean.setNo(getString(R.string.cancel));
        showHintDialog(dialogBean);
    }

    //显示录制警告
    private void showRecordDialog() {
        HintDialogBean dialogBean = new HintDialogBean(IS_RECORDING, getString(R.string.setting_warning),
                getString(R.string.setting_general_encoding_recording_worning));
        dialogBean.setWarning(true);
        dialogBean.setYes(getString(R.string.stop));
        dialogBean.setNo(getString(R.string.cancel));
        showHintDialog(dialogBean);
    }

    //显示直播警告
    private void showLivingDialog() {
        HintDialogBean dialogBean = new HintDialogBean(IS_LIVING, getString(R.string.setting_warning),
                getString(R.string.setting_general_encoding_living_worning));
        dialogBean.setWarning(true);
        dialogBean.setYes(getString(R.string.stop));
        dialogBean.setNo(getString(R.string.cancel));
        showHintDialog(dialogBean);
    }

    /**
     * 关闭参数对话框
     */
    public void closeParamerDialog() {
        // Dialogs are dismissed and dropped only while showing; a hidden dialog object is kept.
        // The four cached beans are cleared either way, so the next open reads fresh values from
        // the box.
        if (channgeDialog != null && channgeDialog.isShowing()) {
            channgeDialog.dimiss();
            channgeDialog = null;
        }
        if (choosedialog != null && choosedialog.isShowing()) {
            choosedialog.dimiss();
            choosedialog = null;
        }
        mainCurrent = null;
        subCurrent = null;
        currentChooseBean = null;
        currentAacChoose = null;
    }


    //初始化改变分辨率帧率码流的对象
    private void initChanngeParamerDialog() {
        // Built once and kept until closeParamerDialog or onDestroy nulls it, so the box info
        // passed in is the one looked up by boxId on first use.
        if (channgeDialog == null) {
            channgeDialog = new ChangeParamerDialog(mContext, BoxDao.getDao().getNmdBoxInfoById(boxId));
            channgeDialog.setOnChangeParamerCallBack(new ChangeParamerDialog.OnChangeParamerCallBack() {
                @Override
                public void OnChangeParamerCallBack(boolean isMain, boolean isApply, ChangeParamBean changeParamBean) {
                    // Apply sends operation 0 with the edited bean for the chosen stream; cancel
                    // drops that stream's cached bean so updateView shows the stored values again.
                    if (isMain) {
                        //主码率
                        if (isApply) {
                            //设置主码率配置
                            setMainParameter(0, changeParamBean);
                        } else {
                            //恢复缓存
                            mainCurrent = null;
                            updateView();
                        }
                    } else {
                        //副码率
                        if (isApply) {
                            //设置副码率配置
                            setSubParameter(0, changeParamBean);
                        } else {
                            //恢复缓存
                            subCurrent = null;
                            updateView();
                        }
                    }
                }
            });
        }
    }

    //改变主码流参数
    public boolean changeMainParamer() {
        // Returns false when the box is busy, with the warning already shown. Otherwise it opens
        // the shared dialog in main mode with the cached or freshly read main values.
        if (isLivingOrRecording()) {
            return false;
        }
        initChanngeParamerDialog();
        channgeDialog.show(true, getMainCurrent());
        return true;
    }

    /**
     * 获取主码率当前值
     */
    public ChangeParamBean getMainCurrent() {
        // The cache keeps the user's unsent edits across reopenings of the dialog until something
        // sets mainCurrent back to null.
        if (mainCurrent == null) {
            mainCurrent = getChangeMainParamBean();
        }
        return mainCurrent;
    }

    /**
     * 从当前盒子中，获取主码率对象
     */
    public ChangeParamBean getChangeMainParamBean() {
        // Builds the main-stream bean from the stored settings. Without stored settings it returns
        // an empty bean rather than null.
        BoxEntity box = getBox();
        NmdBoxSetting boxSetting = box.getInfosetting();
        ChangeParamBean bean = new ChangeParamBean();
        if (boxSetting != null) {
            NmdBoxParameter boxParamer = boxSetting.getParameter();
            bean.setResolution(new NmdResolution(boxParamer.getWidth(), boxParamer.getHeight()));
            NmdBoxInfo boxInfo = box.getInfobox();
            String frameName = "";
            // 帧率名称
            for (NmdVideoCupValue duration : boxInfo.getDurations()) {
                if (duration.getValue() == boxParamer.getDuration()) {
                    frameName = duration.getName();
                    break;
                }
            }
            // Fallback name treats the duration as a divisor of 10000000, for example 400000 gives
            // "25.00 FPS". It is skipped for 0, where the division would print Infinity, and the
            // name stays empty.
            if (TextUtils.isEmpty(frameName) && boxParamer.getDuration() != 0) {
                frameName = String.format("%.2f FPS", 10000000.0 / boxParamer.getDuration());
            }
            bean.setFps(new NmdVideoCupValue(frameName, boxParamer.getDuration()));

            //跟随输入帧率判断
            NmdSignal signalInfo = box.getInfostatus().getSignal();
            // Any non-zero signal status counts as a live input; a missing signal object counts as
            // none.
            boolean hasSource = signalInfo != null && signalInfo.getSignalStatus() != 0;
            if (!hasSource) {
                // With no input the follow-input entry reuses the current frame name with the
                // fixed value 333333 instead of a measured one.
                bean.setFollowInput(new NmdVideoCupValue(frameName, 333333));
            } else {
                // 隔行信号按半帧时长计算
                double rate = signalInfo.getInterlaced() == 1 ? 0.5 : 1;
                int follow_framename = (int) (rate * signalInfo.getDuration());
                bean.setFollowInput(new NmdVideoCupValue("Follow Input", follow_framename));
            }
            //码率 名称
            String mbsName = boxParamer.getVideoBitrate() > 1024 ? boxParamer.getVideoBitrate() / 1024 + " Mbps" : boxParamer.getVideoBitrate() + " Kbps";
            // The default name uses integer division and a strict test. 5000 shows as "4 Mbps",
            // while 1024 shows as "1024 Kbps". A matching entry in the box's bitrate list replaces
            // it.
            for (NmdVideoCupValue value : boxInfo.getBitrates()) {
                if (value.getValue() == boxParamer.getVideoBitrate()) {
                    mbsName = value.getName();
                    break;
                }
            }
            bean.setMbs(new NmdVideoCupValue(mbsName, boxParamer.getVideoBitrate()));
            // A cached bean keeps the enable flag the user toggled. A fresh read takes it from the
            // first parameter2 entry, enabled unless autoSet is 1. With other than two entries the
            // bean's default is left.
            if (mainCurrent != null) {
                bean.setEnable(mainCurrent.isEnable());
            } else {
                if (boxSetting.getParameter2Count() == 2) {
                    NmdBoxParameter param = boxSetting.getParameter2().get(0);
                    bean.setEnable(param.getAutoSet() != 1);
                }
            }
        }
        return bean;
    }

    /**
     * 设置主码率参数
     */
    public boolean setMainParameter(boolean speed) {
        // True opens the edit dialog. False resends the stored main values with operation 1,
        // clearing the cache first so the enable flag is also reread from the box.
        if (speed) {
            return changeMainParamer();
        } else {
            mainCurrent = null;
            return setMainParameter(1, getChangeMainParamBean());
        }
    }

    //设置主码率
    public boolean setMainParameter(int operation, ChangeParamBean changeParamBean) {
        // Returns false without sending when the box is missing or busy. True only means the
        // request went out; the result arrives later in the callback.
        BoxEntity box = getBox();
        if (box == null || isLivingOrRecording(box)) {
            return false;
        }

        final NmdBoxParameter oldParamer = box.getInfosetting().getParameter();

        showWaitDialog(getString(R.string.setting_loading));
        // Stream index 0 carries the edited resolution, frame duration and bitrate. GOP, profile,
        // CBR, full range and codec are copied from the stored main parameters, so only the edited
        // fields change.
        StreamNet.getInstance().setParameter(getOnlineIp(), getSN(), 0, operation,
                changeParamBean.getResolution().getWidth(), changeParamBean.getResolution().getHeight(), changeParamBean.getFps().getValue(),
                changeParamBean.getMbs().getValue(), oldParamer.getGOP(), oldParamer.getProfile(), oldParamer.getCBRStat(), oldParamer.getFullRange(), oldParamer.getVideoCodec(),
                new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int cmd, String onlineIp, int code, String sn) {
                        // A reply for another IP or serial number returns early and leaves the
                        // wait dialog up.
                        if (!checkIpAndSN(onlineIp, sn)) {
                            return;
                        }
                        hideWaitDialog();
                        if (code != 0) {
                            // Known codes get specific warnings, and -33 includes the requested
                            // bitrate formatted by Utils.getParamRate. Any other non-zero code
                            // goes to the generic network error.
                            if (code == -29) {
                                showWarningDialog("biz.set.set_param_error", R.string.setting_live_more_2_stream_error);
                            } else if (code == -30) {
                                showWarningDialog("biz.set.set_param_error", R.string.setting_live_2_stream_outrange1);
                            } else if (code == -33) {
                                showWarningDialog("biz.set.set_param_error", String.format(getString(R.string.looprecord_loop_duration_limit1), Utils.getParamRate(changeParamBean.getMbs().getValue())));
                            } else if (code == -41) {
                                showWarningDialog("biz.set.set_param_error", R.string.setting_live_rtsp_error);
                            } else if (code == -42) {
                                showWarningDialog("biz.set.set_param_error", R.string.setting_live_stream_rtsp_err1);
                            } else {
                                sendMessageNetResultError(cmd, code);
                            }
                        }
                        // Cleared on success and failure alike, so the next read rebuilds the main
                        // bean from the box.
                        mainCurrent = null;
                        updateView();//恢复码率设置框
                    }
                });
        return true;
    }


    public ChangeParamBean getSubCurrent() {
        // getChangeSubParamBean can return null, and then the cache stays null and is rebuilt on
        // every call.
        if (subCurrent == null) {
            subCurrent = getChangeSubParamBean();
        }
        return subCurrent;
    }

    /**
     * 从当前盒子中，获取次码率对象
     */
    public ChangeParamBean getChangeSubParamBean() {
        // Clears subCurrent as a side effect, so calling it drops any pending sub-stream edit.
        // Returns null without stored settings. With other than two parameter2 entries it returns
        // an empty bean; otherwise index 1 supplies the values. No follow-input or enable value is
        // set here.
        BoxEntity box = getBox();
        subCurrent = null;
        ChangeParamBean bean = null;
        NmdBoxSetting boxSetting = box.getInfosetting();
        if (boxSetting != null) {
            bean = new ChangeParamBean();
            if (boxSetting.getParameter2Count() == 2) {
                NmdBoxParameter boxParamer = boxSetting.getParameter2().get(1);
                bean.setResolution(new NmdResolution(boxParamer.getWidth(), boxParamer.getHeight()));
                NmdBoxInfo boxInfo = box.getInfobox();
                String frameName = "";
                // 帧率名称
                for (NmdVideoCupValue duration : boxInfo.getDurations()) {
                    if (duration.getValue() == boxParamer.getDuration()) {
                        frameName = duration.getName();
                        break;
                    }
                }
                // Same fallback as the main stream: a duration with no listed name is shown as
                // 10000000 divided by it, skipped at 0.
                if (TextUtils.isEmpty(frameName) && boxParamer.getDuration() != 0) {
                    frameName = String.format("%.2f FPS", 10000000.0 / boxParamer.getDuration());
                }
                bean.setFps(new NmdVideoCupValue(frameName, boxParamer.getDuration()));
                //码率 名称
                String mbsName = boxParamer.getVideoBitrate() > 1024 ? boxParamer.getVideoBitrate() / 1024 + " Mbps" : boxParamer.getVideoBitrate() + " Kbps";
                for (NmdVideoCupValue value : boxInfo.getBitrates()) {
                    if (value.getValue() == boxParamer.getVideoBitrate()) {
                        mbsName = value.getName();
                        break;
                    }
                }
                bean.setMbs(new NmdVideoCupValue(mbsName, boxParamer.getVideoBitrate()));
                return bean;
            }
        }
        return bean;
    }


    /**
     * Same busy check and shared dialog as changeMainParamer, opened in sub mode.
     */
    public boolean changeSubParamer() {
        if (isLivingOrRecording()) {
            return false;
        }
        initChanngeParamerDialog();
        channgeDialog.show(false, getSubCurrent());
        return true;
    }

    /**
     * Unlike the main version it does not null the cache itself; getChangeSubParamBean does that
     * before rebuilding.
     */
    public boolean setSubParameter(boolean speed) {
        if (speed) {
            return changeSubParamer();
        } else {
            return setSubParameter(1, getChangeSubParamBean());
        }
    }

    /**
     * Returns false when the box is missing or busy, otherwise sends the request and returns true.
     */
    private boolean setSubParameter(int operation, ChangeParamBean info) {
        BoxEntity box = getBox();
        if (box == null || isLivingOrRecording(box)) {
            return false;
        }

        showWaitDialog(getString(R.string.setting_loading));
        final NmdBoxParameter oldParamer = box.getInfosetting().getParameter2().get(1);
        // Stream index 1, with the untouched fields copied from the second parameter2 entry rather
        // than the main parameters.
        StreamNet.getInstance().setParameter(getOnlineIp(), getSN(), 1, operation,
                info.getResolution().getWidth(), info.getResolution().getHeight(), info.getFps().getValue(),
                info.getMbs().getValue(), oldParamer.getGOP(), oldParamer.getProfile(), oldParamer.getCBRStat(), oldParamer.getFullRange(), oldParamer.getVideoCodec(),
                new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int cmd, String onlineIp, int result, String sn) {
                        if (!checkIpAndSN(onlineIp, sn)) {
                            return;
                        }
                        hideWaitDialog();
                        StreamNet.getInstance().setOnSetParameterListener(null);
                        // Failures get only the generic error, without the code-specific warnings
                        // used for the main stream, and the cache is dropped. On success
                        // subCurrent keeps the values the user sent.
                        if (result != 0) {
                            sendMessageNetResultError(cmd, result);
                            subCurrent = null;
                        }
                        updateView();//恢复码率设置框
                    }
                });
        return true;
    }


    /**
     * While the cached type matches, the cached bean is returned and the new position is ignored,
     * so the user's pending selection survives reopening. A different type rebuilds it from the
     * given position.
     */
    public ChooseParamBean getCurrentChooseBean(int type, int postion) {
        if (currentChooseBean == null) {
            currentChooseBean = new ChooseParamBean(type, postion);
        } else {
            if (currentChooseBean.getType() != type) {
                currentChooseBean = new ChooseParamBean(type, postion);
            }
        }
        return currentChooseBean;
    }

    public ChooseParamBean getCurrentAacChoose() {
        // Null when the box offers no AAC list; in that case it is retried on every call.
        if (currentAacChoose == null) {
            currentAacChoose = getAacParamBean();
        }
        return currentAacChoose;
    }

    /**
     * 获取AAC 设置对象
     */
    public ChooseParamBean getAacParamBean() {
        // Builds a type-3 choice from every AAC bitrate the box lists. The selected position is
        // the last entry equal to the stored audio bitrate, or 0 if none matches. Returns null
        // without stored settings or without a list; an empty list still yields a bean with no
        // entries.
        BoxEntity box = getBox();
        NmdBoxSetting boxSetting = box.getInfosetting();
        if (boxSetting != null) {
            NmdBoxParameter boxParamer = boxSetting.getParameter();
            int current = boxParamer.getAudioBitrate();
            // Stored here so saveAacParameter can send the box's current sample rate alongside the
            // new bitrate.
            sampleRate = boxParamer.getSampleRate();
            int position = 0;
            ArrayList<String> name_list = new ArrayList<>();
            ArrayList<Integer> value_list = new ArrayList<>();

            List<NmdVideoCupValue> bpm_list = box.getInfobox().getAACBitrate();
            if (bpm_list != null) {
                int bpm_sum = bpm_list.size();
                for (int i = 0; i < bpm_sum; i++) {
                    NmdVideoCupValue aacValue = bpm_list.get(i);
                    if (aacValue.getValue() == current) {
                        position = i;
                    }
                    name_list.add(aacValue.getName());
                    value_list.add(aacValue.getValue());
                }
                ChooseParamBean chooseParamBean = new ChooseParamBean(3, position, getString(R.string.setting_general_change_aac), name_list, value_list);
                return chooseParamBean;
            }
        }
        return null;
    }

    /**
     * Type codes map to stored fields: 0 uses getRecStream, 1 getLiveStream, 4 getAppStream and 3
     * the AAC bean. Positions come from getBoxEntityCache rather than getBox. Other types, or an
     * AAC bean that cannot be built, return without showing anything.
     */
    public void chooseParemer(int type) {
        if (isLivingOrRecording()) {
            return;
        }
        ChooseParamBean bean = null;
        switch (type) {
            case 1:
                bean = getCurrentChooseBean(type, getBoxEntityCache().getInfosetting().getLiveStream());
                break;
            case 0:
                bean = getCurrentChooseBean(type, getBoxEntityCache().getInfosetting().getRecStream());
                break;
            case 4:
                bean = getCurrentChooseBean(type, getBoxEntityCache().getInfosetting().getAppStream());
                break;
            case 3:
                bean = getCurrentAacChoose();
                break;
        }
        if (bean == null) {
            return;
        }
        // The dialog and its callback are created once. Cancel clears both choice caches whichever
        // type was open.
        if (choosedialog == null) {
            choosedialog = new ChooseParamerDialog(mContext);
            choosedialog.setOnChooseParamerCallBack(new ChooseParamerDialog.OnChooseParamerCallBack() {
                @Override
                public void OnChooseParamerCallBack(boolean isApply, ChooseParamBean chooseParamBean) {
                    if (isApply) {
                        // Type 3 goes to the audio setter; every other type goes to
                        // setStreamParameter, which rejects types it does not know.
                        if (chooseParamBean.getType() == 3) {
                            saveAacParameter(chooseParamBean);
                        } else {
                            setStreamParameter(chooseParamBean);
                        }
                    } else {
                        currentChooseBean = null;
                        currentAacChoose = null;
                    }
                }
            });
        }
        choosedialog.show(bean);
    }

    /**
     * 设置音频
     */
    private void saveAacParameter(ChooseParamBean bean) {
        // The live/record check ran in chooseParemer before the dialog opened and is not repeated
        // here.
        showWaitDialog(getString(R.string.setting_loading));
        StreamNet.getInstance().setAudio(getOnlineIp(), getSN(), sampleRate, bean.getSelectValue(),
                new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int cmd, String onlineIp, int result, String sn) {
                        if (!checkIpAndSN(onlineIp, sn)) {
                            return;
                        }
                        StreamNet.getInstance().setOnSetAudioListener(null);
                        hideWaitDialog();
                        // On failure it reports the generic result and drops the cache. On success
                        // the chosen bitrate stays cached until something clears it.
                        if (result != 0) {
                            sendMessageExecuteResult(false, cmd, result, 0);
                            currentAacChoose = null;
                        }
                        updateView();

                    }
                });
    }


    /**
     * 设置直播和其它按钮设置
     */
    private void setStreamParameter(ChooseParamBean bean) {
        // Loads settings through BoxDao and writes the chosen position into the field for the
        // bean's type. All three stream assignments are then sent, so the two unchanged ones are
        // resent as stored. An unknown type clears the cache and sends nothing.
        final NmdBoxSetting boxSetting = BoxDao.getDao().getNmdBoxSettingById(boxId);
        // Captured before the call so the callback knows whether the live assignment was the one
        // changed.
        boolean isLives = bean.getType() == 1;
        if (bean.getType() == 0) {
            boxSetting.setRecStream(bean.getPosition());
        } else if (isLives) {
            boxSetting.setLiveStream(bean.getPosition());
        } else if (bean.getType() == 4) {
            boxSetting.setAppStream(bean.getPosition());
        } else {
            currentChooseBean = null;
            return;
        }

        showWaitDialog(getString(R.string.setting_loading));
        StreamNet.getInstance().setStream(getOnlineIp(), getSN(), boxSetting.getRecStream(), boxSetting.getLiveStream(),
                boxSetting.getAppStream(), new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int cmd, String onlineIp, int code, String sn) {
                        if (!checkIpAndSN(onlineIp, sn)) {
                            return;
                        }
                        StreamNet.getInstance().setOnSetStreamListener(null);
                        hideWaitDialog();
                        if (code == 0) {
                            if (isLives) {
                                // 增加关键帧提示
                                NmdBoxParameter param = boxSetting.getParameter2Count() == 2 && boxSetting.getLiveStream() == 1 ? boxSetting.getParameter2().get(1) : boxSetting.getParameter();
                                if (param.getGOP() > 2) {
                                    showWarningDialog("biz.set.set_param_error", R.string.setting_keyframe_lessthan_2sec);
                                }
                            }
                        } else if (code == -32) {
                            showWarningDialog("biz.set.set_param_error", R.string.setting_advanced_codec_limit);
                        } else if (code == -29) {
                            showWarningDialog("biz.set.set_param_error", R.string.setting_live_more_2_stream_error);
                        } else if (code == -30) {
                            showWarningDialog("biz.set.set_param_error", R.string.setting_live_2_stream_outrange1);
                        } else if (code == -33) {
                            // Same selection as for live, but keyed on the record stream, so the
                            // warning shows the bitrate of the stream being recorded.
                            int videoBitRate = boxSetting.getParameter2Count() == 2 && boxSetting.getRecStream() == 1 ? boxSetting.getParameter2().get(1).getVideoBitrate() : boxSetting.getParameter().getVideoBitrate();
                            showWarningDialog("biz.set.set_param_error", String.format(getString(R.string.looprecord_loop_duration_limit1), Utils.getParamRate(videoBitRate)));
                        } else if (code == -41) {
                            showWarningDialog("biz.set.set_param_error", R.string.setting_live_rtsp_error);
                        } else if (code == -42) {
                            showWarningDialog("biz.set.set_param_error", R.string.setting_live_stream_rtsp_err1);
                        } else {
                            sendMessageExecuteResult(false, cmd, code, 0);
                        }
                        // The choice cache is cleared after every reply, success or failure.
                        currentChooseBean = null;
                        updateView();
                    }
                });

    }

    /**
     * 多路直播使用中时，码率超过4M不让执行
     */
    private boolean check4MAction(NmdBoxSetting boxSetting, int bit) {
        // Warns and returns false only when bit is above 4096 while multi-stream live is in use;
        // exactly 4096 passes.
        if (bit > 4096) {
            if (boxSetting.isMoreStreamLiveUsed()) {
                showWarningDialog("biz.set.set_param_error", R.string.setting_live_2_stream_outrange1);
                return false;
            }
        }
        return true;
    }

    /**
     * rtsp 限制4M以上不让设置
     */
    private boolean checkRtspBig4MAction(NmdBoxSetting boxSetting, int bit) {
        // Same 4096 threshold, but the warning fires while an RTSP live stream is in use.
        if (bit > 4096) {
            if (boxSetting.isRtspStreamLiveUsed()) {
                showWarningDialog("biz.set.set_param_error", R.string.setting_live_stream_rtsp_err1);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (channgeDialog != null) {
            channgeDialog.onDestroy();
            channgeDialog = null;
        }
        if (choosedialog != null) {
            choosedialog.onDestroy();
            choosedialog = null;
        }
    }
}
