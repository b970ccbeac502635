/*
 * Backs a device-use screen: starting recording to USB or SD storage, starting live streaming, and
 * the warning dialogs both produce. startRecordToUSB and startLiveToServer first check cached box
 * settings and status. They then register a one-shot listener on the StreamNet singleton before
 * sending the start command, so the device's reply maps to silence on success, or to a specific
 * warning plus updateView. A listener clears itself only after a reply passes checkIpAndSN. The
 * class also owns volume and color dialogs, and posts delayed messages on the shared handler for
 * offline and network-notice updates.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.os.Message;

import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdDisk;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.ColorDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.ui.view.dialog.VolumeDialog;

import java.util.ArrayList;

public class BizUseDevice extends BizSettingBase {

    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TAKE_PHOTO = 4000;//授权页面使用写读权限
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TAKE_RECORD = 4001;//授权开始录制使用写读权限
    /**
     * Default event key for plain warnings shown through the three-argument showWorning.
     */
    public static final String USEDEVICE_WORNING = "use.device.worning";
    public static final String USEDEVICE_WARNING_STOP_RECORD = "use.device.warning.stop.record";
    public static final String USEDEVICE_WARNING_STOP_LIVING = "use.device.warning.stop.living";
    public static final String USEDEVICE_WARNING_FB_OUTRANGE = "use.device.warning.fb.outrange";
    /**
     * Also used as the event key for the authorization-failure, need-authorization and
     * connection-failure dialogs. A handler keyed on it therefore sees all of these, not only a
     * missing configuration.
     */
    public static final String NO_CONFIGURATION = "use.device.living.no.configuration";//no living configuraton
    public static final int MSG_UPDATE_BOX_OFFLINE_VIEW = 4004;
    public static final int MSG_DISMISS_NETWORK_NOT_GOOD_NOTE=4005;
    public static final int MSG_START_PALY_AFTER_MODIFY_BUFFER = 4006;
    public static final String SETTING_WRITE_EXTERNAL_STORAGE = "use.device.setting_write_external_storage";

    /**
     * Created lazily and recreated once its activity is gone. Released and nulled in onDestroy.
     */
    private VolumeDialog volumeDialog;
    private ColorDialog colorDialog;

    public BizUseDevice(BaseActivity context) {
        super(context);
    }

    /**
     * 开始录制
     */
    public boolean startRecordToUSB(boolean check) {
        // 开始录制确认方式
        NmdBoxStatus boxStatus = getBoxEntityCache().getInfostatus();
        // With check false, all storage checks are skipped and the record command is sent at once.
        // With check true, hard storage errors show a warning and return false, and soft problems
        // are collected as warnings.
        if (check) {
            HintDialogBean usbWarn = null;
            HintDialogBean sdWarn = null;
            NmdBoxSetting nmdBoxSetting = getBoxEntityCache().getInfosetting();
            // A nonzero option enables that target. Both may be enabled, and USB is checked before
            // SD.
            boolean recToUsb = nmdBoxSetting.getRecord().getUsbOption() != 0;
            boolean recToSd = nmdBoxSetting.getRecord().getSdOption() != 0;
            // check usb
            if (recToUsb) {
                NmdDisk usb = boxStatus.getDisk();
                if (usb != null) {
                    // Statuses 0, 6, 4 and 3 block recording outright. Status 5 only warns, and
                    // speed is examined only when none of these five statuses match.
                    if (usb.getDiskStatus() == 0) {// no disk
                        showWorning(getString(R.string.no_usb_title), getString(R.string.no_usb_content), true);
                        return false;
                    } else if (usb.getDiskStatus() == 6) {// disk fail
                        showWorning(getString(R.string.unavailable), getString(R.string.usb_drive_unavailable), true);
                        return false;
                    } else if (usb.getDiskStatus() == 4) { // no write
                        showWorning(getString(R.string.no_write_title), getString(R.string.usb_no_write_content), true);
                        return false;
                    } else if (usb.getDiskStatus() == 3) { // no space
                        showWorning(getString(R.string.err_no_space_title), getString(R.string.start_record_errnospace_content), true);
                        return false;
                    } else if (usb.getDiskStatus() == 5) { // low space
                        usbWarn = new HintDialogBean(USEDEVICE_WORNING, getString(R.string.low_space_title), getString(R.string.low_usb_space_content));
                    } else if (usb.getWriteBps() == 0) { // unkown speed
                        usbWarn = new HintDialogBean(USEDEVICE_WORNING, getString(R.string.setting_warning), getString(R.string.remote_record_worning_unknown_usb_speed));
                    } else if (usb.getWriteBps() != 0 && usb.getWriteBps() * 8 < getUSBWriteNeedbitrate() * 1024) { // low speed
                        usbWarn = new HintDialogBean(USEDEVICE_WORNING, getString(R.string.setting_warning), getString(R.string.low_usb_write_content1));
                    }
                }
            }
            if (recToSd) {
                // check sd
                NmdDisk sd = boxStatus.getSD();
                // SD has no speed check; only its status codes are examined.
                if (sd != null) {
                    if (sd.getDiskStatus() == 0) { // no disk
                        showWorning(getString(R.string.no_sd_title), getString(R.string.no_sd_content), true);
                        return false;
                    } else if (sd.getDiskStatus() == 6) { // disk fail
                        showWorning(getString(R.string.unavailable), getString(R.string.sd_drive_unavailable), true);
                        return false;
                    } else if (sd.getDiskStatus() == 4) { // no write
                        showWorning(getString(R.string.no_write_title), getString(R.string.sd_no_write_content), true);
                        return false;
                    } else if (sd.getDiskStatus() == 3) { // no space
                        showWorning(getString(R.string.err_no_space_title), getString(R.string.sd_err_no_space_content), true);
                        return false;
                    } else if (sd.getDiskStatus() == 5) { // low space
                        sdWarn = new HintDialogBean(USEDEVICE_WORNING, getString(R.string.low_space_title), getString(R.string.sd_low_space_content));
                    }
                }
            }
            // When both targets warn, the SD warning rides as the message object of the USB
            // warning, so one dialog carries both. Any soft warning returns false without sending
            // the record command.
            if (usbWarn != null && sdWarn != null) {
                Message msg = new Message();
                msg.obj = sdWarn;
                usbWarn.setMessage(msg);
                showHintDialog(usbWarn);
                return false;
            } else if (usbWarn != null) {
                showHintDialog(usbWarn);
                return false;
            } else if (sdWarn != null) {
                showHintDialog(sdWarn);
                return false;
            }
        }
        // The listener is registered before startRecord sends the command, so the device's reply
        // has a handler waiting. States 0, 1 and 2 count as success and show nothing.
        StreamNet.getInstance().setOnRecordStartListener(new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String ip, final int state, String sn) {
                // A reply from another address or serial number is ignored and keeps this listener
                // registered.
                if (checkIpAndSN(ip, sn)) {
                    StreamNet.getInstance().setOnRecordStartListener(null);
                    //start success
                    switch (state) {
                        case 0:
                        case 1:
                        case 2:
                            break;
                        case -40: // no write
                            showWorning(getString(R.string.no_write_title), getString(R.string.sd_no_write_content), true);
                            updateView();
                            break;
                        case -39:// err no space
                            showWorning(getString(R.string.err_no_space_title), getString(R.string.sd_err_no_space_content), true);
                            updateView();
                            break;
                        case -16:// nospace
                            showWorning(getString(R.string.err_no_space_title), getString(R.string.start_record_errnospace_content), true);
                            updateView();
                            break;
                        case -36: // sd card disk error
                            showWorning(getString(R.string.start_record_errdisk_title), getString(R.string.sd_card_errdisk_content), true);
                            updateView();
                            break;
                        case 32:// low sd space
                            showWorning(getString(R.string.low_space_title), getString(R.string.sd_low_space_content2), true);
                            updateView();
                            break;
                        case 4:// low usb space
                            showWorning(getString(R.string.low_space_title), getString(R.string.low_usb_space_content1), true);
                            updateView();
                            break;
                        case -23:
                            showWorning(getString(R.string.start_record_errdevice_title), getString(R.string.start_rec_err_codec), true);
                            updateView();
                            break;
                        case -9:
                            // A busy reply picks its text from the current cached status flags,
                            // checked in order: USB format, SD format, disk test, recording. Any
                            // other state falls back to the recording-busy text.
                            NmdBoxStatus status = getBoxEntityCache().getInfostatus();
                            if (BoxStatus.isFormatUsb(status.getStatus())) {
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.setting_format_retrepeat_content), true);
                            } else if (BoxStatus.isFormatSD(status.getStatus())) {
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.setting_sd_maybe_formatting), true);
                            } else if (BoxStatus.isDiskTest(status.getStatus())) {
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.usb_test_errbusy_content), true);
                            } else if (BoxStatus.isRecord(status.getStatus())) {
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.start_record_errbusy_content), true);
                            } else {
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.start_record_errbusy_content), true);
                            }
                            updateView();
                            break;
                        case -35:// no singnal
                            showWorning(getString(R.string.start_record_errdevice_title), getString(R.string.err_no_signal_content), true);
                            updateView();
                            break;
                        case -26:// usb no write
                            showWorning(getString(R.string.no_write_title), getString(R.string.usb_no_write_content), true);
                            updateView();
                            break;
                        case -19:// low usb speed
                            showWorning(getString(R.string.start_record_errdevice_title), getString(R.string.start_rec_err_disk_speed_low), true);
                            updateView();
                            break;
                        case -5:// disk error
                            showWorning(getString(R.string.start_record_errdisk_title), getString(R.string.start_record_errdisk_content), true);
                            updateView();
                            break;
                        default:// other err
                            showWorning(getString(R.string.start_record_errdevice_title), getString(R.string.start_record_errdevice_content), true);
                            updateView();
                            break;
                    }

                }
            }
        });
        // Returns whether startRecord succeeded. The device's actual outcome arrives later through
        // the listener above.
        return StreamNet.getInstance().startRecord(getOnlineIp());
    }

    public boolean startLiveToServer(boolean check) {
        // Only the first two used livings are inspected, so the list must hold at least two
        // entries. If both are unused, a settings prompt is shown and nothing is sent.
        ArrayList<NmdBoxLiving> lives = getBox().getInfosetting().getUsedLivings();
        if (lives.get(0).getIsUsed() == 0 && lives.get(1).getIsUsed() == 0) {
            showSettingWarn(getString(R.string.no_configuration_title), getString(R.string.no_configuration_content),NO_CONFIGURATION);
            return false;
        }
        // Registered before startLiving for the same reason as the record listener. States 0, 1
        // and 2 count as success.
        StreamNet.getInstance().setOnLivingStartListener(new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String ip, int state, String sn) {
                if (checkIpAndSN(ip, sn)) {
                    StreamNet.getInstance().setOnLivingStartListener(null);
                    switch (state) {
                        case 0:
                        case 1:
                        case 2:
                            //start success
                            break;
                        // State 3 refreshes the view and warns about network speed.
                        case 3:
                            //net not good
                            updateView();
                            showWorning(getString(R.string.start_live_lownetspeed_title), getString(R.string.start_live_lownetspeed_content), true);
                            break;
                        case -1: // authorization failed
                            updateView();
                            // Authorization problems get a dialog with a Setting confirm button,
                            // tagged NO_CONFIGURATION like the missing-configuration prompt.
                            HintDialogBean notr = new HintDialogBean(NO_CONFIGURATION, "", getString(R.string.streaming_authorization_failed_content));
                            notr.setDrawRes(R.drawable.setting_failed);
                            notr.setNo(getString(R.string.dialog_done));
                            notr.setYes(getString(R.string.setting));
                            showHintDialog(notr);
                            break;
                        case -17:// need authorization
                            updateView();
                            HintDialogBean hint = new HintDialogBean(NO_CONFIGURATION, "", getString(R.string.streaming_need_authorization_content));
                            hint.setDrawRes(R.drawable.setting_failed);
                            hint.setNo(getString(R.string.dialog_done));
                            hint.setYes(getString(R.string.setting));
                            showHintDialog(hint);
                            break;
                        case -9://busy
                            updateView();
                            NmdBoxStatus status = getBoxEntityCache().getInfostatus();
                            // Checks the network-test flag before the living flag. When neither is
                            // set, the network-test text is reused.
                            if (BoxStatus.isNetTest(status.getStatus())) {//network test
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.remote_is_stream_testing_dialog), true);
                            } else if (BoxStatus.isLiving(status.getStatus())) {// busy
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.start_live_errbusy_content), true);
                            } else {
                                showWorning(getString(R.string.start_record_errbusy_title), getString(R.string.remote_is_stream_testing_dialog), true);
                            }
                            break;
                        case -35:// no signal
                            showWorning(getString(R.string.start_live_lownetspeed_title), getString(R.string.err_no_signal_content), true);
                            updateView();
                            break;
                        default:
                            updateView();
                            HintDialogBean nor = new HintDialogBean(NO_CONFIGURATION, "", getString(R.string.streaming_connection_failed_content));
                            nor.setDrawRes(R.drawable.setting_failed);
                            nor.setNo(getString(R.string.dialog_done));
                            // Unlike the -1 and -17 dialogs, the connection-failure dialog gets an
                            // empty confirm label and only Done.
                            nor.setYes("");
                            showHintDialog(nor);
                            break;
                    }
                }

            }
        });
        return StreamNet.getInstance().startLiving(getOnlineIp());
    }

    /**
     * Shorthand that tags the dialog with USEDEVICE_WORNING.
     */
    public void showWorning(String title, String worning, boolean yesAble) {
        showWorning(USEDEVICE_WORNING, title, worning, yesAble);
    }

    /**
     * The cancel label is Done and the confirm label is empty. yesAble goes to setWarning, not to
     * the confirm button.
     */
    public void showWorning(String usedeviceWorning, String title, String worning, boolean yesAble) {
        HintDialogBean warning = new HintDialogBean(usedeviceWorning, title, worning);
        warning.setNo(getString(R.string.dialog_done));
        warning.setYes("");
        warning.setWarning(yesAble);
        showHintDialog(warning);
    }

    /**
     * Cancel and Setting buttons. The event string lets the dialog handler tell which prompt was
     * confirmed.
     */
    public void showSettingWarn(String title, String warn, String event) {
        HintDialogBean hint = new HintDialogBean(event, title, warn);
        hint.setNo(getString(R.string.cancel));
        hint.setYes(getString(R.string.setting));
        showHintDialog(hint);
    }

    /**
     * Reads the setting from the database by boxId rather than from the cached entity. Returns an
     * empty string when nothing is stored.
     */
    public String getTimeZone() {
        String result = "";
        NmdBoxSetting setting = BoxDao.getDao().getNmdBoxSettingById(boxId);
        if (setting != null)
            result = setting.getDate().getTimeZone();
        return result;
    }

    @Override
    protected void bizoffline() {
        // Posts the offline-view update first, then hands off to the base overload with 20000.
        mHandler.sendEmptyMessage(MSG_UPDATE_BOX_OFFLINE_VIEW);
        bizoffline(20000);
    }
    public void showVolumeDialog(){
        // Reuses the existing dialog while its activity is alive. The full-screen flag is
        // refreshed on every show, since the screen may have rotated or toggled since the last
        // one.
        if(volumeDialog==null||volumeDialog.getActivity()==null){
            volumeDialog=new VolumeDialog(mContext);
        }
        volumeDialog.setFull(mContext.isFull());
        volumeDialog.show(getBoxId());
    }
    public void showColorDialog(){
        // Same reuse rule as the volume dialog.
        if(colorDialog==null||colorDialog.getActivity()==null){
            colorDialog=new ColorDialog(mContext);
        }
        colorDialog.setFull(mContext.isFull());
        colorDialog.show(getBoxId());
    }
    @Override
    public void onDestroy(){
        // After the base teardown, both dialogs are destroyed and nulled, so a later show call
        // builds fresh ones.
        super.onDestroy();
        if(volumeDialog!=null){
            volumeDialog.onDestroy();
            volumeDialog=null;
        }
        if(colorDialog!=null){
            colorDialog.onDestroy();
            colorDialog=null;
        }
    }
    public void dismissNetNotGoodDelayed(int hd,int sd){
        // Removing the pending message first keeps at most one queued. Each call restarts the 2000
        // delay and carries the latest hd and sd values in arg1 and arg2.
        mHandler.removeMessages(MSG_DISMISS_NETWORK_NOT_GOOD_NOTE);
        Message msg=new Message();
        msg.what=MSG_DISMISS_NETWORK_NOT_GOOD_NOTE;
        msg.arg1=hd;
        msg.arg2=sd;
        mHandler.sendMessageDelayed(msg,2000);
    }
}
