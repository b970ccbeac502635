/*
 * Parses one box status report from a byte buffer into main, disk, signal, network, upgrade,
 * lock-user and SD parts, then lets a long-lived instance merge later reports. The constructor
 * reads the buffer strictly in field order and sorts the upgrade list as it goes. update copies
 * only the groups whose bits are set in the newer report's Mask. isBoxStatusChange decides whether
 * a refresh is needed, using mask bits or a pipe-joined summary of the main fields. Status bits
 * are decoded through BoxStatus.
 */
package com.lanlefen.streamsdk.bean.boxstatus;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.ultrastream.db.bean.updatepolicy.ResBean;
import com.lanlefen.ultrastream.manager.ArtUpdateManager;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NmdBoxStatus implements Serializable {

    /**
     * Boxstatus
     */
    private int Status;

    /**
     * status mask, tells which parts of this status are valid
     */
    private int Mask;

    /**
     * The Duration Of Last Record
     */
    private long RecordTime;

    /**
     * The Duration Of Last Living
     */
    private long LivingTime;

    /**
     * identify of cli
     */
    private String ClientID;
    /**
     * name of cli
     */
    private String ClientName;

    /**
     * info of disk
     */
    private NmdDisk Disk;

    /**
     * info of signal
     */
    private NmdSignal Signal;

    /**
     * info of net
     */
    private NmdNetwork Net;
    /**
     * status of last rec
     */
    private int LastRecStatus;

    /**
     * size of upgrade_bin
     */
    private int UpgradeSizeByte;

    /**
     * version of upgrade_bin
     */
    private String UpgradeVer;

    private String UpgradeDate;

    /**
     * lock user list
     */
    private HashMap<String, String> LockUserMap = new HashMap<>();

    /**
     * SD 信息
     */
    private NmdDisk SD;

    /**
     * SD_CMD 信息
     */
    private NmdSDInfo SDInfo;

    /**
     * 升级路径表中所有存在的固件，从小到大
     */
    private ArrayList<ResBean> UpgradeInfo = new ArrayList<>();


    /**
     * These bits are tested against Mask, not Status: update and isBoxStatusChange branch on 0x10
     * (main), 0x20 (signal), 0x40 (network) and 0x80 (upgrade-check result).
     */
    private static final int NmdStatus_Main = 0x10;
    private static final int NmdStatus_Signal = 0x20;
    private static final int NmdStatus_Net = 0x40;
    private static final int NmdStatus_Upgrade = 0x80;

    /**
     * Wire order is: two ints, two longs, two 64-byte strings, the disk, signal and network
     * blocks, two ints, two 32-byte strings, eight upgrade records, eight lock-user records, then
     * the SD disk block and the SD info block. Every read moves the shared buffer position, so
     * adding, removing or reordering a read shifts every field after it.
     */
    public NmdBoxStatus(ByteBuffer buffer) {

        Status = ByteBufferUtils.getInt(buffer);
        Mask = ByteBufferUtils.getInt(buffer);
        RecordTime = ByteBufferUtils.getLong(buffer);
        LivingTime = ByteBufferUtils.getLong(buffer);
        ClientID = ByteBufferUtils.getString(buffer, 64);
        ClientName = ByteBufferUtils.getString(buffer, 64);

        Disk = new NmdDisk(buffer);
        Signal = new NmdSignal(buffer);
        Net = new NmdNetwork(buffer);

        LastRecStatus = ByteBufferUtils.getInt(buffer);
        UpgradeSizeByte = ByteBufferUtils.getInt(buffer);
        UpgradeVer = ByteBufferUtils.getString(buffer, 32);

        UpgradeDate = ByteBufferUtils.getString(buffer, 32);
        // Must run here, after UpgradeDate and before the lock users, because it consumes the
        // eight upgrade records from the buffer.
        dealwithUpgradeInfo(buffer);

        if (LockUserMap == null) {
            LockUserMap = new HashMap<>();
        } else {
            LockUserMap.clear();
        }

        // Always reads all eight slots, so the SD blocks start at a fixed place. Slots whose ID
        // and name are both empty are skipped, and a repeated ID keeps the name from the later
        // slot.
        for (int i = 0; i < 8; i++) { //LockUser
            NmdBoxLockUser cli = new NmdBoxLockUser(buffer);
            if (!cli.isEmpty()) {
                LockUserMap.put(cli.getClientID(), cli.getClientName());
            }
        }
        // If the report names a current client but no lock slot was filled, that client becomes
        // the only entry. After construction the map is therefore non-empty whenever ClientID is
        // set. Example: eight blank slots and ClientID "A1" give {A1=ClientName}.
        if (!TextUtils.isEmpty(this.getClientID())) {
            if (LockUserMap.size() <= 0) {
                LockUserMap.put(ClientID, ClientName);
            }
        }

        SD = new NmdDisk(buffer);
        SDInfo = new NmdSDInfo(buffer);
    }

    /**
     * Mask is always taken from newStatus; then each set Mask bit copies its group by reference,
     * so both objects share those Disk, Net, Signal and collection objects afterwards. The main
     * bit copies every field except Signal, while the net and signal bits each copy Status plus
     * their own block. Example: Mask 0x60 replaces Status, Net and Signal but keeps Disk, SD and
     * the lock users. With Mask 0, only Mask changes.
     */
    public void update(NmdBoxStatus newStatus) {
        Mask = newStatus.Mask;
        if (newStatus.isStatusMain()) {
            Status = newStatus.Status;
            RecordTime = newStatus.RecordTime;
            LivingTime = newStatus.LivingTime;
            ClientID = newStatus.ClientID;
            ClientName = newStatus.ClientName;
            Disk = newStatus.Disk;
            Net = newStatus.Net;
            LastRecStatus = newStatus.LastRecStatus;
            UpgradeVer = newStatus.UpgradeVer;
            UpgradeDate = newStatus.UpgradeDate;
            UpgradeSizeByte = newStatus.UpgradeSizeByte;
            UpgradeInfo = newStatus.UpgradeInfo;
            LockUserMap = newStatus.LockUserMap;
            SD = newStatus.SD;
            SDInfo = newStatus.SDInfo;
        }

        if (newStatus.isStatusNet()) {
            Status = newStatus.Status;
            Net = newStatus.Net;
        }
        if (newStatus.isStatusSignal()) {
            Status = newStatus.Status;
            Signal = newStatus.Signal;
        }
    }

    /**
     * 当前状态是否需要刷新界面
     *
     * @param newStatus
     * @return
     */
    public boolean isBoxStatusChange(NmdBoxStatus newStatus) {
        // The three mask checks read this object's Mask, not newStatus's. When none of them is
        // set, the answer comes from comparing summary strings. Any difference in the raw Status,
        // LastRecStatus, disk status, name, size or write speed, SD status, Wi-Fi level, upgrade
        // versions or lock-user IDs then counts as a change, while signal data and record or
        // living times do not.
        return isStatusSignal() || isStatusNet() ||isStatusCheckUpgradeResult()|| !getBoxStatusMainStr().equals(newStatus.getBoxStatusMainStr());
    }

    /**
     * Builds a pipe-joined fingerprint of the fields that matter for a refresh. Disk and SD are
     * dereferenced without null checks, so both must be set; a null Net contributes an empty
     * field. Example: Status 6 starts "6|true|true|false|false|false", because the record and
     * living bits are set and the reset, reboot and check-upgrade bits are clear.
     */
    private String getBoxStatusMainStr() {
        StringBuffer sb = new StringBuffer();

        sb.append(this.Status);

        sb.append("|" + BoxStatus.isRecord(this.Status));
        sb.append("|" + BoxStatus.isLiving(this.Status));
        sb.append("|" + BoxStatus.isBoxResetAll(this.Status));
        sb.append("|" + BoxStatus.isBoxRebooting(this.Status));
        sb.append("|" + BoxStatus.isCheckUpgrade(this.Status));

        sb.append("|" + BoxStatus.isUpgrade(this.Status));
        sb.append("|" + BoxStatus.isFirst(this.Status));
        sb.append("|" + BoxStatus.isAPReady(this.Status));
        sb.append("|" + this.LastRecStatus);
        sb.append("|" + this.Disk.getDiskStatus());
        sb.append("|" + this.Disk.getName());
        sb.append("|" + this.Disk.getTotalSize());
        sb.append("|" + this.Disk.getWriteBps());
        sb.append("|" + this.SD.getDiskStatus());
        sb.append("|" + (this.Net == null ? "" : Net.getWifiLevel()));
        sb.append("|" + this.UpgradeVer);
        if (UpgradeInfo != null && UpgradeInfo.size() >= 1) {
            for (ResBean bean : UpgradeInfo) {
                sb.append("|" + bean.getFirmwareVersion());
            }
        }
        // Only lock-user IDs are appended, in HashMap iteration order, so a change of name alone
        // leaves the fingerprint unchanged.
        if (this.LockUserMap != null) {
            Set<Map.Entry<String, String>> entrys = this.LockUserMap.entrySet();
            for (Map.Entry<String, String> entry : entrys) {
                sb.append("|" + entry.getKey());
            }
        }
        return sb.toString();
    }

    private boolean isStatusMain() {
        return isStatus(NmdStatus_Main, Mask);
    }

    private boolean isStatusSignal() {
        return isStatus(NmdStatus_Signal, Mask);
    }

    public boolean isStatusNet() {
        return isStatus(NmdStatus_Net, Mask);
    }

    public boolean isStatusCheckUpgradeResult() {
        return isStatus(NmdStatus_Upgrade, Mask);
    }

    private boolean isStatus(int condition, int status) {
        return (condition == (status & condition));
    }

    /**
     * 读取升级信息，并按固件版本排序
     *
     * @param buffer
     */
    private void dealwithUpgradeInfo(ByteBuffer buffer) {
        if (UpgradeInfo == null) {
            UpgradeInfo = new ArrayList<>();
        } else {
            UpgradeInfo.clear();
        }
        // Reads a fixed eight records even when some are blank, which keeps the lock-user records
        // at a fixed offset. Only records with a non-empty firmware version are kept.
        for (int i = 0; i < 8; i++) {
            ResBean bean = new ResBean(buffer);
            if (!TextUtils.isEmpty(bean.getFirmwareVersion())) {
                UpgradeInfo.add(bean);
            }
        }
        // The order is defined entirely by ArtUpdateManager.compareFirmVer; getBoxStatusMainStr
        // and toString list the versions in that order.
        if (UpgradeInfo != null && UpgradeInfo.size() > 1) {
            Collections.sort(UpgradeInfo, new Comparator<ResBean>() {
                @Override
                public int compare(ResBean bean1, ResBean bean2) {
                    return ArtUpdateManager.getInstance().compareFirmVer(bean1.getFirmwareVersion(), bean2.getFirmwareVersion());
                }
            });
        }
    }


    public int getMask() {
        return Mask;
    }

    public int getStatus() {
        return Status;
    }

    public long getRecordTime() {
        return RecordTime;
    }

    public long getLivingTime() {
        return LivingTime;
    }

    public NmdDisk getDisk() {
        return Disk;
    }

    public NmdNetwork getNet() {
        return Net;
    }

    public NmdSignal getSignal() {
        return Signal;
    }

    /**
     * Returns the live map rather than a copy, keyed by client ID with the client name as value,
     * so any caller that changes it changes this status object.
     */
    public HashMap getLockUserMap() {
        return LockUserMap;
    }

    public String getClientID() {
        return ClientID;
    }

    public String getClientName() {
        return ClientName;
    }


    public void setDisk(NmdDisk disk) {
        Disk = disk;
    }

    public void setLivingTime(long livingTime) {
        LivingTime = livingTime;
    }

    public void setMask(int mask) {
        Mask = mask;
    }

    public void setNet(NmdNetwork net) {
        Net = net;
    }

    public void setRecordTime(long recordTime) {
        RecordTime = recordTime;
    }

    public void setSignal(NmdSignal signal) {
        Signal = signal;
    }

    public void setStatus(int status) {
        Status = status;
    }

    /**
     * 状态 27 按 0 返回
     *
     * @return
     */
    public int getLastRecStatus() {
        // Only the value 27 is remapped; every other code passes through. The field itself keeps
        // 27, so toString still prints it.
        if (LastRecStatus == 27)
            return 0;
        return LastRecStatus;
    }

    public void setLastRecStatus(int lastRecStatus) {
        LastRecStatus = lastRecStatus;
    }

    public String getUpgradeVer() {
        return UpgradeVer;
    }

    public ArrayList<ResBean> getUpgradeInfo() {
        return UpgradeInfo;
    }

    public NmdDisk getSD() {
        return SD;
    }

    public void setSD(NmdDisk SD) {
        this.SD = SD;
    }

    public NmdSDInfo getSDInfo() {
        return SDInfo;
    }

    public void setSDInfo(NmdSDInfo SDInfo) {
        this.SDInfo = SDInfo;
    }

    /**
     * 以太网->wifi->蜂窝网络
     *
     * @return
     */
    public String getIpByPriority() {
        NmdNetwork net = getNet();
        if (null != net) {
            if (!TextUtils.isEmpty(net.getEthIP())) {
                return net.getEthIP();
            } else if (!TextUtils.isEmpty(net.getWifiIP())) {
                return net.getWifiIP();
            } else if (!TextUtils.isEmpty(net.getMobileIP())) {
                return net.getMobileIP();
            }
        }
        return "0.0.0.0";
    }

    @Override
    public String toString() {
        // Upgrade records and lock users are first collected into sb and appended at the end.
        // Disk, SD and UpgradeInfo are used without null checks, while Net is guarded.
        StringBuffer sb = new StringBuffer();

        if (UpgradeInfo != null && UpgradeInfo.size() >= 1) {
            for (ResBean bean : UpgradeInfo) {
                sb.append(" UpgradeInfo-->");
                sb.append(bean.getFirmwareVersion());
                sb.append("   ");
                sb.append(bean.getChangeLog());
            }
        }

        if (this.LockUserMap != null) {
            sb.append(" LockUserMap-->");
            Set<Map.Entry<String, String>> entrys = this.LockUserMap.entrySet();
            for (Map.Entry<String, String> entry : entrys) {
                sb.append(" clientid: ");
                sb.append(entry.getKey());
                sb.append(" name:");
                sb.append(entry.getValue());
                sb.append("  ");
            }
        }

        return "NmdBoxStatus{" +
                "Status=" + Status +
                ", Mask=" + Mask +
                ", isStatusNet=" + isStatusNet() +
                ", isStatusMain=" + isStatusMain() +
                ", isRecord=" + BoxStatus.isRecord(Status) +
                ", isLiving=" + BoxStatus.isLiving(Status) +
                ", isBoxResetAll=" + BoxStatus.isBoxResetAll(Status) +
                ", isBoxRebooting=" + BoxStatus.isBoxRebooting(Status) +
                ", isStatusCheckUpgrade=" + BoxStatus.isCheckUpgrade(Status) +
                ", isStatusCheckUpgradeResult=" + isStatusCheckUpgradeResult() +
                ", isStatusSignal=" + isStatusSignal() +
                ", RecordTime=" + RecordTime +
                ", LivingTime=" + LivingTime +
                ", ClientID='" + ClientID + '\'' +
                ", ClientName='" + ClientName + '\'' +
                ", isFormatUsb=" + BoxStatus.isFormatUsb(Status) +
                ", Disk=" + Disk.toString() +
                ", isFormatSD=" + BoxStatus.isFormatSD(Status) +
                ", SD=" + SD.toString() +
                ", Signal=" + Signal +
                ", Net=" + (Net == null ? "null" : Net.toString()) +
                ", LastRecStatus=" + LastRecStatus +
                ", UpgradeVer=" + UpgradeVer +
                ", UpgradeDate=" + UpgradeDate +
                ", UpgradeSizeByte=" + UpgradeSizeByte +
                ", upgrade's size=" + UpgradeInfo.size() +
                ", sb=" + sb.toString() +
                '}';
    }

}
