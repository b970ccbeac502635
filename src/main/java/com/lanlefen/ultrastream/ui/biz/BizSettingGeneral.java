/*
 * Applies a box's general options over the stream SDK: the extended switches (auto live, auto
 * record, airplace, mixsender) and the auto-recording flag. Each setter shows a wait dialog and
 * sends the request with a callback that only reacts to replies from this box; the reply clears
 * the SDK control listener and posts a result message. When the SDK reports that the request could
 * not be sent, a failure is posted right away. openAutoRecording only shows a confirmation dialog
 * tagged with OPEN_AUTO_RECORDING.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

/**
 * 通用设置
 */
public class BizSettingGeneral extends BizSettingBase {

    public static final String OPEN_AUTO_RECORDING = "biz.set.start.auto.recording";// 开启自动录制

    public BizSettingGeneral(BaseActivity activity) {
        super(activity);
    }

    /**
     * Only failures are reported as results here; a successful reply just hides the wait dialog
     * after 100 ms.
     */
    public void setExt(BoxEntity boxEntity, int autoLive, int autoRecord, int airplace, int mixsender) {
        showWaitDialog(getString(R.string.setting_loading));
        boolean bResult = StreamNet.getInstance().setExt(boxEntity.getSerialnumber(), boxEntity.getOnlineIp(),
                autoLive, autoRecord, airplace, mixsender, new StreamNetCallBack.OnSetListener() {
                    @Override
                    public void OnSet(int what, String ip, int status, String sn) {
                        LogUtil.d("what:" + what + " ip:" + ip + " status:" + status + " sn:" + sn);
                        // 检查是不是当前设备
                        if (checkIpAndSN(ip, sn)) {
                            // 移除监听接口
                            StreamNet.getInstance().setOnControlListener(null);

                            if (status != 0) {
                                sendMessageExecuteResult(false, what, status, 100);
                            }
                            hideWaitDialogDelayed(100);
                        }
                    }
                });

        // When setExt returns false the callback is not expected, so a failure is posted with
        // fixed codes after 10 ms and the dialog is hidden at once.
        if (!bResult) {
            sendMessageExecuteResult(false, 32, -10, 10);
            hideWaitDialog();
        }
    }

    /**
     * 设置：开启自动录制
     */
    public void setAutoRecording(int now_is_auto_rec) {
        BoxEntity boxEntity = getBoxEntityCache();
        // Without a cached entity or an online IP there is nothing to send to, so the screen
        // closes immediately with no message.
        if (boxEntity == null || TextUtils.isEmpty(boxEntity.getOnlineIp())) {
            // 设备不在线，直接关闭界面
            finishSelf(0);
            return;
        }

        showWaitDialog(getString(R.string.setting_loading));
        LogUtil.localLog( "is_auto_rec:" + now_is_auto_rec);
        boolean bResult = StreamNet.getInstance().setAutoRec(boxEntity.getSerialnumber(), boxEntity.getOnlineIp(),
                now_is_auto_rec, new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String ip, int status, String sn) {
                LogUtil.localLog( "what:" + what + " ip:" + ip + " status:" + status + " sn:" + sn);
                // 检查是不是当前设备
                if (checkIpAndSN(ip, sn)) {
                    // 移除监听接口
                    StreamNet.getInstance().setOnControlListener(null);

                    // Unlike setExt, both success and failure are posted, each 100 ms after the
                    // reply.
                    if( status == 0 ) {
                        // 成功
                        sendMessageExecuteResult(true, what, status, 100);
                    } else {
                        sendMessageExecuteResult(false, what, status, 100);
                    }

                    hideWaitDialogDelayed(100);
                }
            }
        });


        // The send was refused, so a failure with fixed codes is posted and the dialog is hidden
        // after 10 ms.
        if( !bResult ) {
            // 发送开启自动录制失败
            sendMessageExecuteResult(false, 34,
                    -10, 10);
            hideWaitDialogDelayed(10);
        }
    }

    public void openAutoRecording() {
        HintDialogBean hintDialogBean = new HintDialogBean(OPEN_AUTO_RECORDING, getString(R.string.setting_warning),
                getString(R.string.start_auto_record_warn_content));
        showHintDialog(hintDialogBean);
    }
}
