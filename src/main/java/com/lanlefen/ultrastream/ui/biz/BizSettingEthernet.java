/*
 * Edits a box's Ethernet settings, either DHCP or a static address, and applies them over the
 * stream SDK. The screen reads two drafts through getDHCPNet and getStaticNet, which are filled
 * lazily from the cached box entity, and stores edits back with the interimSave methods. saveNet
 * sends the change and starts a 20-second timeout message. Either the set callback or a status or
 * settings broadcast in onReceive removes that message and closes the screen, so whichever arrives
 * first wins and the later ones find no pending message. The static validators check the address,
 * mask, router and DNS text before saving.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxNet;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdNetwork;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;

import java.util.regex.Pattern;

public class BizSettingEthernet extends BizSettingBase {
    private static final Pattern IP = Pattern
            .compile("(22[0-3]|2[0-1]\\d|(1)?\\d{2}|[1-9])(\\.(25[0-5]|2[0-4]\\d|(1)?\\d{2}|[0-9])){3}");
    private static final Pattern SUB = Pattern.compile(
            "((255\\.){3}(254|252|248|240|224|192|128|0))" + "|((255\\.){2}(254|252|248|240|224|192|128|0)\\.0)"
                    + "|((255\\.){1}(254|252|248|240|224|192|128|0)(\\.0){2})"
                    + "|((254|252|248|240|224|192|128)(\\.0){3})");
    /**
     * Key carried by the hint dialog that resetNet shows, so the dialog's answer can be matched to
     * this request.
     */
    public static final String RESET_NET = "biz.set.ethernet.reset.net";
    /**
     * Handler message posted 20 seconds after a save starts; while it is still queued, the save is
     * treated as in progress.
     */
    public static final int MSG_SETTING_RESULT_TIMEOUT = 2000;
    public static final int MSG_SETTING_RESULT_ISDHCP = 2001;
    public static final int MSG_DHCP_CHANGED = 2002;

    /**
     * 手动设置
     */
    private NmdBoxNet staticNet;
    /**
     * DHCP获取
     */
    private NmdBoxNet dhcpnet;

    /**
     * 设置中的IP地址
     */
    private NmdBoxNet saveNet;

    /**
     * All three drafts start null, so needRefreshUi reports true until the screen first loads
     * them.
     */
    public BizSettingEthernet(BaseActivity activity) {
        super(activity);
        staticNet = null;
        dhcpnet = null;
        saveNet = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action, arriving before boxId is known, or carrying another box's
        // "id" extra go only to the base class.
        String mAction = intent.getAction();

        // 不是当前设置的设备上报
        if (TextUtils.isEmpty(mAction) || TextUtils.isEmpty(boxId) || !boxId.equals(intent.getStringExtra("id"))) {
            super.onReceive(context, intent);
            return;
        }

        if ("com.lanlefen.streambox.status_channged".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            NmdBoxStatus nmdBoxStatus = (NmdBoxStatus) bundle.getSerializable("infostatus");
            int ip_change_type = intent.getIntExtra("com.lanlefen.streambox.ipchange.type", -1);

            if (nmdBoxStatus != null && nmdBoxStatus.isStatusNet()) {
                // Reports with type 1 are ignored here, so they neither end a pending save nor
                // refresh the DHCP draft.
                if (ip_change_type != 1) {
                    if (mHandler != null) {
                        // 仍在等待设置结果
                        if (mHandler.hasMessages(MSG_SETTING_RESULT_TIMEOUT)) {
                            mHandler.removeMessages(MSG_SETTING_RESULT_TIMEOUT);
                            finishSelf(100);
                            hideWaitDialogDelayed(100);
                            return;
                        } else {
                            // With no save pending, the DHCP draft is only refreshed if it is
                            // already loaded and the box reports it is on DHCP with a non-empty
                            // address.
                            if (dhcpnet != null) {
                                // 检查dhcp的分配的ip是否有变化
                                NmdNetwork net = nmdBoxStatus.getNet();
                                if (net != null && net.getEthDHCP() == 1) {
                                    if (!TextUtils.isEmpty(net.getEthIP())) {
                                        // The whole Ethernet string is compared, so a change in
                                        // mask, router or DNS alone also triggers an update.
                                        boolean b = net.getEthString().equals(dhcpnet.getNetString());
                                        if (!b) {
                                            LogUtil.d("MSG_DHCP_CHANGED-->" + net.getEthString() + "--"
                                                    + dhcpnet.getNetString());
                                            dhcpnet.setDHCP(net.getEthDHCP());
                                            dhcpnet.setIP(net.getEthIP());
                                            dhcpnet.setMask(net.getEthMask());
                                            dhcpnet.setRouter(net.getEthRouter());
                                            dhcpnet.setDNS(net.getEthDNS());
                                            // 提示更新ip地址
                                            mHandler.sendEmptyMessage(MSG_DHCP_CHANGED);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else if (intent.getAction().equals("com.lanlefen.streambox.setting_channged")) {
            Bundle bundle = intent.getExtras();
            NmdBoxSetting nmdBoxSetting = (NmdBoxSetting) bundle.getSerializable("infosetting");
            if (nmdBoxSetting != null && nmdBoxSetting.isSettingsEth()) {
                // A settings report with Ethernet data ends a pending save in the same way as a
                // status report.
                if (mHandler != null && mHandler.hasMessages(MSG_SETTING_RESULT_TIMEOUT)) {
                    mHandler.removeMessages(MSG_SETTING_RESULT_TIMEOUT);
                    finishSelf(100);
                    hideWaitDialogDelayed(100);
                    return;
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Clears both drafts so that the next getDHCPNet and getStaticNet calls reload them from the
     * box, then closes the hint dialog and redraws.
     */
    public void refreshUiByIsDHCP() {
        dhcpnet = null;
        staticNet = null;
        hideHindDialog();
        updateView();
    }

    public void resetNet() {
        HintDialogBean dialogBean = new HintDialogBean(RESET_NET, getString(R.string.set_tip),
                getString(R.string.setting_net_auto_ethnet));
        showHintDialog(dialogBean);
    }

    /**
     * A conflicting address stops here before anything is sent: the toast is shown, any earlier
     * timeout is cancelled and the pending record is dropped.
     */
    public void saveNet(final boolean isDHCP, final String ip, String mask, String routerip, String dnsip) {
        if (BoxDao.getDao().isEthIpConflict(ip, boxId)) {
            showToast(getString(R.string.setting_toast_ip_error));
            mHandler.removeMessages(MSG_SETTING_RESULT_TIMEOUT);
            saveNet = null;
            return;
        }

        saveNet = new NmdBoxNet();
        saveNet.setDHCP(isDHCP ? 1 : 0);
        saveNet.setIP(ip);
        saveNet.setMask(mask);
        saveNet.setRouter(routerip);
        saveNet.setDNS(dnsip);
        // 将设置之前的IP地址保存到Resv字段中
        BoxEntity boxEntity = getBoxEntityCache();
        // The address from before the change is kept in Resv so that the callback can tell whether
        // a static change moved the box to a new IP.
        saveNet.setResv(boxEntity.getEthip());
        showWaitDialog(getString(R.string.setting_net_ip));
        mHandler.removeMessages(MSG_SETTING_RESULT_TIMEOUT);
        // Replaces any earlier timeout so that only one 20-second deadline is pending per save.
        mHandler.sendEmptyMessageDelayed(MSG_SETTING_RESULT_TIMEOUT, 20 * 1000);
        StreamNet.getInstance().setNet(getOnlineIp(), getSN(), 1,
                isDHCP ? 1 : 0, ip, mask, routerip, dnsip, new StreamNetCallBack.OnSetListener() {
            @Override
            public void OnSet(int what, String boxIp, int status, String sn) {
                // 检查是不是当前设备
                if (checkIpAndSN(boxIp, sn)) {
                    LogUtil.localLog( " ip:" + boxIp + " sn:" + sn + " status:" + status);
                    // 移除监听接口
                    StreamNet.getInstance().setOnSetNetListener(null);
                    // 移除定时器消息
                    mHandler.removeMessages(MSG_SETTING_RESULT_TIMEOUT);
                    if (status == 0) {
                        try {
                            // 立即更新数据
                            BoxEntity boxEntity = getBoxEntityCache();
                            // Under DHCP the new address is not known yet, so the stored IP is
                            // blanked (and this closing screen stops listening first, as below).
                            if (isDHCP) {
                                // 动态获取IP地址时，将ip设置为空的
                                unRegisterReceiver();
                                boxEntity.setEthip("");
                                // 保存搜索备份到数据库中
                                StreamManager.getInstance().insertFoundBean(new BoxFoundBean(boxEntity));
                            } else {
                                // 手动设置IP地址时，如果和之前ip地址不一样，
                                // 将之前的ip地址从数据库中移除，添加新的IP地址到数据库中
                                String befforIp = saveNet.getResv();
                                // A static save to the same IP leaves the stored address and found
                                // list untouched.
                                if (!befforIp.equals(ip)) {
                                    // the old address goes offline on purpose and this screen closes:
                                    // it stops listening first, so that is not taken for a lost box
                                    unRegisterReceiver();
                                    // The box is marked as waiting on the old IP and that IP is
                                    // removed, then the entity is re-inserted under the new
                                    // address.
                                    StreamManager.getInstance().OnWaiting(befforIp, boxEntity.getSerialnumber());
                                    StreamManager.getInstance().removeIp(befforIp, boxEntity.getSerialnumber());
                                    // 保存新ip地址到缓存中和数据库中
                                    boxEntity.setEthip(ip);
                                    StreamManager.getInstance().insertFoundBean(new BoxFoundBean(boxEntity));
                                }
                            }
                        } catch (Exception e) {
                        }

                        // 关闭界面
                        finishSelf(100);
                        hideWaitDialogDelayed(100);
                    } else {
                        // On a failed status the timeout is already removed, so the screen stays
                        // open with the error shown.
                        sendMessageNetResultError(what, status);
                        hideWaitDialog();
                    }
                }
            }
        });
    }

    /**
     * 获取以太网设置：isDhcp 与盒子当前模式一致时填入当前网络信息，否则清空
     * @param isDhcp 是否是动态IP
     */
    private NmdBoxNet getNet(boolean isDhcp) {
        // Fills the box's Ethernet setting from the live network status only when the requested
        // mode matches the mode the box is in. For example, on a DHCP box getNet(true) copies the
        // current IP while getNet(false) blanks every field.
        BoxEntity boxEntity = getBox();
        NmdNetwork nmdNetwork = boxEntity.getInfostatus().getNet();

        // 当前Net的信息可能是动态IP也可能是静态IP，
        // 如果当前ip是动态ip地址，就设置动态ip地址网络信息和静态地址一致，在页面进行切换时可以使用，否则就将静态信息设置空
        NmdBoxNet nmdBoxNet = boxEntity.getInfosetting().getEth();
        if (nmdBoxNet.getDHCP() == 1) {
            if (isDhcp) {
                nmdBoxNet.setIP(nmdNetwork.getEthIP());
                nmdBoxNet.setMask(nmdNetwork.getEthMask());
                nmdBoxNet.setRouter(nmdNetwork.getEthRouter());
                nmdBoxNet.setDNS(nmdNetwork.getEthDNS());
            } else {
                nmdBoxNet.setIP("");
                nmdBoxNet.setMask("");
                nmdBoxNet.setRouter("");
                nmdBoxNet.setDNS("");
            }
        } else {
            if (isDhcp) {
                nmdBoxNet.setIP("");
                nmdBoxNet.setMask("");
                nmdBoxNet.setRouter("");
                nmdBoxNet.setDNS("");
            } else {
                nmdBoxNet.setIP(nmdNetwork.getEthIP());
                nmdBoxNet.setMask(nmdNetwork.getEthMask());
                nmdBoxNet.setRouter(nmdNetwork.getEthRouter());
                nmdBoxNet.setDNS(nmdNetwork.getEthDNS());
            }
        }
        return nmdBoxNet;
    }

    /**
     * True before the first load and after refreshUiByIsDHCP, when both drafts are null.
     */
    public boolean needRefreshUi() {
        return dhcpnet == null && staticNet == null;
    }

    public NmdBoxNet getDHCPNet() {
        if (dhcpnet == null) {
            dhcpnet = getNet(true);
        }
        return dhcpnet;
    }

    public NmdBoxNet getStaticNet() {
        if (staticNet == null) {
            staticNet = getNet(false);
        }
        return staticNet;
    }

    public static boolean LegalIp(String ip) {
        // Loopback is rejected explicitly; the pattern alone would accept it.
        if ("127.0.0.1".equals(ip))
            return false;
        return IP.matcher(ip).matches();
    }

    public static boolean Legalsub(final String sub) {
        return SUB.matcher(sub).matches();
    }

    /**
     * The IP and mask must be valid. An empty router is then allowed, otherwise the router must be
     * a valid IP in the same subnet.
     */
    public static boolean Legalrounter(final String router, final String ip, final String mask) {
        if (!LegalIp(ip) || !Legalsub(mask))
            return false;
        if (TextUtils.isEmpty(router))
            return true;
        if (!LegalIp(router))
            return false;
        String[] iproute = router.split("\\.");
        String[] ipRouters = ip.split("\\.");
        String[] subStrings = mask.split("\\.");
        for (int i = 0; i < 4; i++) {
            int rr = Integer.parseInt(iproute[i]);
            int rip = Integer.parseInt(ipRouters[i]);
            int sub = Integer.parseInt(subStrings[i]);
            if (i == 3) {
                if (rr == 0 || rr == 255)
                    return false;
            }
            if ((rr & sub) != (rip & sub))
                return false;
        }
        return true;
    }

    public static boolean LegalDNS(final String DNS) {
        // An empty DNS is allowed; otherwise it must pass the same check as an IP.
        return TextUtils.isEmpty(DNS) ? true : LegalIp(DNS);
    }

    public boolean checkSave(final String ip, String router, String subnetmask, String dns) {
        BoxEntity boxEntity = getBoxEntityCache();
        // 设置的静态IP地址
        NmdBoxNet saveRecord = boxEntity.getInfosetting().getEth();
        NmdNetwork tempRecord = boxEntity.getInfostatus().getNet();
        boolean legalrounter = Legalrounter(router, ip, subnetmask);
        boolean legalDNS = LegalDNS(dns);
        // 判断内容是否和当前的一样，只有有一个不一样就可以继续
        return legalrounter && legalDNS && (!tempRecord.getEthIP().equals(ip) || !tempRecord.getEthRouter().equals(router)
                || !tempRecord.getEthMask().equals(subnetmask) || !tempRecord.getEthDNS().equals(dns)
                || saveRecord.getDHCP() != 0);
    }

    /**
     * 保存静态IP地址对话框中的内容，防止临时切换保存的内容没有了
     */
    public void interimSaveStatic(String ip, String router, String mask, String dns) {
        // Does nothing until getStaticNet has loaded the draft, so edits made before then are not
        // kept.
        if (staticNet == null) {
            return;
        }
        staticNet.setIP(ip);
        staticNet.setDNS(dns);
        staticNet.setRouter(router);
        staticNet.setMask(mask);
    }

    /**
     * 保存自动获取IP地址对话框中的内容，防止临时切换保存的内容没有了
     */
    public void interimSaveDhcp(String ip, String router, String mask, String dns) {
        // Does nothing until getDHCPNet has loaded the draft.
        if (dhcpnet == null) {
            return;
        }
        dhcpnet.setIP(ip);
        dhcpnet.setDNS(dns);
        dhcpnet.setRouter(router);
        dhcpnet.setMask(mask);
    }
}
