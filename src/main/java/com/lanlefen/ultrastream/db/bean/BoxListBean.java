/*
 * Extends the cached box row with display state taken from a BoxEntity's status and settings
 * snapshots (HDMI signal, last recording status, Wi-Fi level, lock-user map, settings flag) plus
 * its auth status and failed-attempt count. orderStatus gives each box a rank, compareTo sorts
 * higher ranks first, and isVisiable hides offline boxes unless they have an auth status of 1 or
 * failed attempts.
 */
package com.lanlefen.ultrastream.db.bean;

import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.ultrastream.db.entity.BoxEntity;

import java.util.HashMap;

public class BoxListBean extends BoxBaseBean {

    private boolean hasHdmi = true; //是否有信号
    private int lastRecStatus;
    private int isSettings;
    private int WifiLevel = 0;
    private HashMap LockUserMap = new HashMap();
    private int authStatus; //动态密码状态
    private int lockedTimes; //连续输入动态密码错误次数

    public BoxListBean() {
    }

    /**
     * Fields keep their defaults when the entity has no status or setting snapshot; hasHdmi
     * becomes true only for signal status 1.
     */
    public BoxListBean(BoxEntity boxEntity) {
        super(boxEntity);
        NmdBoxStatus boxStatusBean = boxEntity.getInfostatus();
        if (boxStatusBean != null) {
            LockUserMap = boxStatusBean.getLockUserMap();
            hasHdmi = (boxStatusBean.getSignal().getSignalStatus() == 1);
            lastRecStatus = boxStatusBean.getLastRecStatus();
            if (boxStatusBean.getNet() != null) WifiLevel = boxStatusBean.getNet().getWifiLevel();
        }
        NmdBoxSetting nmdBoxSetting = boxEntity.getInfosetting();
        if (nmdBoxSetting != null) {
            isSettings = nmdBoxSetting.getIsSettings();
        }
        authStatus = boxEntity.getAuthStatus();
        lockedTimes = boxEntity.getLockedTimes();
    }

    public HashMap getLockUserMap() {
        return this.LockUserMap;
    }


    public int getAuthStatus() {
        return authStatus;
    }

    public boolean isOffline() {
        return getOnlineType() == 3;
    }

    public int getOnlineType() {
        return BoxEntity.getOnlineType(this.getEonline(), this.getWonline(), this.getBleonline());
    }


    public int getLockedTimes() {
        return lockedTimes;
    }

    /**
     * 按 orderStatus 从大到小排序
     */
    public int compareTo(BoxListBean boxListBean) {
        // Subtracting this bean's rank from the other's gives descending order: this at rank 5
        // against another at rank 1 returns 1 - 5 = -4, so the rank 5 box sorts first.
        return orderStatus(boxListBean) - orderStatus(this);
    }

    /**
     * Ranks are 1 when offline, 2 when not offline but neither eonline nor wonline is 1, 3 when
     * BoxStatus.isFirst holds for the status, and otherwise 4. The last case rises to 5 +
     * lockedTimes when authStatus is 1; for example, 2 failed attempts gives 7.
     */
    private static int orderStatus(BoxListBean bean) {
        int order = 0;
        if (bean.isOffline()) {
            order = 1;
        } else if (bean.getEonline() != 1
                && bean.getWonline() != 1) {
            order = 2;
        } else if (BoxStatus.isFirst(bean.getStatus())) {
            order = 3;
        } else {
            if (bean.getAuthStatus() == 1) {
                order = 4 + bean.getLockedTimes() + 1;
            } else {
                order = 4;
            }
        }
        return order;
    }


    /**
     * 用于盒子列表的过滤显示
     */
    public boolean isVisiable() {
        // Boxes that are not offline are always visible. An offline box shows when lockedTimes is
        // above 0, or, while its status is a password status, also when authStatus is 1.
        if (isOffline()) {
//            盒子处于密码输入状态时，需要输入动态密码或连续输错动态密码才显示
            if (BoxStatus.isPasswd(this.getStatus())) {
                if (this.getAuthStatus() == 1 || this.lockedTimes > 0) return true;
                else return false;
            }
//            动态密码连续输错（锁定状态）
            else {
                if (this.lockedTimes > 0) return true;
                else return false;
            }
        }
        return true;
    }


    public boolean hasHdmi() {
        return this.hasHdmi;
    }


    public int getLastRecStatus() {
        return this.lastRecStatus;
    }


    public int getIsSettings() {
        return isSettings;
    }


    public int getWifiLevel() {
        return WifiLevel;
    }


}
