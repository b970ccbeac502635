/*
 * Renames the device in two ways at once. saveName sends the new name over StreamNet and keeps it
 * pending in saveName. Success is reported either by the callback with status 0, posted after 3000
 * ms, or by a settings-changed broadcast for this box that echoes the same name; that broadcast
 * calls removeMessageExecuteResult and posts result code 13 with no delay. A failed callback
 * clears saveName so the user can try again.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;

/***
 * 设备名称
 *
 */
public class BizSettingGeneralName extends BizSettingBase {

    /**
     * An empty string means no rename is in flight. A non-empty value blocks further saveName
     * calls and is the name that incoming broadcasts are matched against.
     */
    private String saveName = "";

    public BizSettingGeneralName(BaseActivity host) {
        super(host);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(boxId) && boxId.equals(intent.getStringExtra("id"))
                && "com.lanlefen.streambox.setting_channged".equals(action)) {
            NmdBoxSetting settings = (NmdBoxSetting) intent.getExtras().getSerializable("infosetting");
            if (settings == null || settings.getName() == null) {
                return;
            }
            LogUtil.localLog(" savename-->  saveName:" + saveName + " name:" + settings.getName().getName() + "  isSettingsName:" + settings.isSettingsName());
            // Only a broadcast flagged as a name change whose name equals the pending one ends the
            // rename here. Every other broadcast, including ones for other boxes, falls through to
            // super.onReceive.
            if (settings.isSettingsName() && !TextUtils.isEmpty(saveName) && saveName.equals(settings.getName().getName())) {
                removeMessageExecuteResult();
                StreamNet.getInstance().setOnSetNameListener(null);
                sendMessageExecuteResult(true, 13, 0, 0);
                return;
            }
        }
        super.onReceive(context, intent);
    }

    public void saveName(final String name) {
        // A second call while a rename is pending is ignored, so only one setName request is
        // outstanding at a time.
        if (!TextUtils.isEmpty(saveName)) return;
        saveName = name;
        showWaitDialog(getString(R.string.setting_loading_general_name));
        StreamNet.getInstance().setName(getOnlineIp(), getSN(), 1, name, new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String ip, int status, String serialNumber) {
                if (checkIpAndSN(ip, serialNumber)) {
                    StreamNet.getInstance().setOnSetNameListener(null);
                    if (status == 0) {
                        // Success is posted 3000 ms later; a matching broadcast arriving in the
                        // meantime takes the early path in onReceive.
                        sendMessageExecuteResult(true, what, status, 3000);
                    } else {
                        sendMessageNetResultError(what, status);
                        hideWaitDialog();
                        // Clearing the pending name reopens saveName for a retry and stops later
                        // broadcasts from being treated as a confirmation.
                        saveName = "";
                    }
                }
            }
        });
    }
}
