/*
 * Tracks which stream boxes the app can reach and keeps the database and screens in step with
 * that. Boxes found by BLE or LAN discovery (checkBleInfo, insertFoundBean) and boxes already
 * stored (insertAllIp) go through insertIp and insert, then insertEip or insertWip. These register
 * each address once with StreamNet and record it in EipHashMap (wired) or WipHashMap (wifi);
 * removeIp and removeAll undo this under the same ipOperateLock. StreamNet then calls back as an
 * address waits, connects, comes online or reports info, status, settings, rates or client keys,
 * and each callback becomes a BoxDao update plus a local broadcast. Create the single instance
 * through getInstance and release it through onDestroy, which also destroys StreamNet.
 */
package com.lanlefen.ultrastream.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.NetWorkUtil;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateCheckUpgrade;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateLiving;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateUpgrade;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.BoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.streamsdk.bean.boxstatus.NmdNetwork;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxBaseBean;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.db.entity.ClientKey;
import com.lanlefen.ultrastream.db.entity.ConnectEntity;
import com.lanlefen.ultrastream.manager.found.FoundManager;
import com.lanlefen.ultrastream.manager.wifi.ConnectAPManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single callback target for StreamNet. Its constructor replaces the StreamNet rate and client-key
 * listeners with this object and adds it as a box-info listener. The per-address collections are
 * plain HashMaps and lists, and ipOperateLock is taken only in the methods that register or
 * unregister addresses. The status lists and caches are also changed from the StreamNet callbacks,
 * outside that lock.
 */
public final class StreamManager implements StreamNetCallBack.OnBoxInfoListener,StreamNetCallBack.OnRateRecordListener,
        StreamNetCallBack.OnRateLivingListener, StreamNetCallBack.OnRateUpgradeListener 
        ,StreamNetCallBack.OnRateCheckUpgradeListener, StreamNetCallBack.OnSetListener
         {

    /**
     * 盒子状态变更广播
     */
    public static final String BOX_STATUS_CHANNGED="com.lanlefen.streambox.status_channged";
    /**
     * 盒子磁盘变更广播（计算磁盘容量）
     */
    public static final String BOX_STATUS_JAST_DISK_CHANGE="com.lanlefen.streambox.status_disk_channged";
    /**
     * 盒子设置变更广播
     */
    public static final String BOX_SETTING_CHANNGED="com.lanlefen.streambox.setting_channged";
    /**
     * 盒子信息变更广播
     */
    public static final String BOX_INFO_CHANNGED="com.lanlefen.streambox.info_channged";
    /**
     * 盒子在线状态广播
     */
    public static final String BOX_ONLINE_CHANNGED="com.lanlefen.streambox.online_channged";
    /**
     * 盒子在线IP变更广播的变更类型(-1-表示:未改变,0-表示:有线IP改变,1-表示:wifiIP改变,2-表示:有线与wifiIP均改变)
     */
    public static final String BOX_IP_CHANNGED_TYPE="com.lanlefen.streambox.ipchange.type";
    /**
     * 发现新的盒子
     */
    public static final String NEW_BOX_FOUND = "com.lanlefen.streambox.online_channged";

    /**
     * 盒子在线状态列表定时查询广播
     */
    public static final String UPDATE_BOX_ALL="com.lanlefen.streambox.update.list";
    /**
     * 盒子在线状态列表定时查询广播--立即执行
     */
    public static final String REFRESH_BOX_IMMEDIATELY="immediately";

    /**
     * Chosen by default in OnBoxStatusInfo; sendBoxStatusBroadcast then uses the
     * BOX_STATUS_CHANNGED action.
     */
    private static final int BOX_STATUS_BROADCAST= 1;
    /**
     * Chosen in OnBoxStatusInfo when only the disk or SD strings changed while the box is
     * recording; it makes sendBoxStatusBroadcast use BOX_STATUS_JAST_DISK_CHANGE instead.
     */
    private static final int DISK_BROADCAST=       2;


    /**
     * Built lazily by getInstance and set back to null by onDestroy, so the next getInstance
     * builds a new manager that registers with StreamNet again.
     */
    private static StreamManager manager;
    /**
     * Held around every change to EipHashMap and WipHashMap that goes with a StreamNet insert or
     * remove, so that a tracked map entry and a StreamNet registration are added or dropped
     * together.
     */
    private Lock ipOperateLock = new ReentrantLock();

    /**
     * The listener lists are static, so they outlive one manager instance. destroy and
     * clearListener empty them, and callers must register again afterwards.
     */
    private static ArrayList<StreamNetCallBack.OnRateRecordListener> rateRecordListeners = new ArrayList<>();
    private static ArrayList<StreamNetCallBack.OnRateLivingListener> rateLivingListeners = new ArrayList<>();
    private static ArrayList<StreamNetCallBack.OnRateUpgradeListener> rateUpgradeListeners = new ArrayList<>();
    private static ArrayList<StreamNetCallBack.OnRateCheckUpgradeListener> rateCheckUpgradeListeners = new ArrayList<>();

    /***
     * 防止重复插入所有的ip->BaseBean
     * */
    private static boolean isInsertAllIp = false;
    /**
     * Wifi address given to the hotspot box in insertAllIp when its stored record has no wifi
     * address, or when no record matches the SSID.
     */
    private static final String DEFAULT_AP_IP =  "192.168.48.1";


    /**
     * Public flag that is reset to false only in destroy here.
     */
    public static boolean isMyUpdateFirmware=false;

    /**
     * Monitor for onDestroy, so two callers cannot both destroy the same instance.
     */
    public static final Object mSyncDestroy = new Object();

    /**是否允许同时连上双网卡*/
    private boolean allowTwoNMD=false;
    /**boxId-->authBoxId*/
    private HashMap<String, String> boxids = new HashMap<>();
    /**
     * 在线的NMD
     * IP-->SN
     * */
    private HashMap<String,  String> onLineList;
    /**
     * 不在线ip
     * */
    private ArrayList<String> offLineList;
    /**
     * Keyed by IP. Each ConnectEntity holds the time its first OnConnecting call arrived.
     * OnConnecting uses it for the 10-second timeout, and insertFoundBean uses it to mark a newly
     * seen address as already connecting.
     */
    private HashMap<String, ConnectEntity> connectingList;

    /**
     * 有线ip (BoxFoundBean)
     * */
    private HashMap<String, BoxBaseBean> EipHashMap;
    /**
     *无线ip(BoxFoundBean)
     * */
    private HashMap<String, BoxBaseBean> WipHashMap;


    /**
     * Latest rate reports cached for the getRate* methods. Living and record reports are keyed by
     * sn+ip, and upgrade reports by sn only.
     */
    private HashMap<String, NmdRateLiving> rateLivings;
    private HashMap<String, NmdRateRecord> rateRecords;
    private HashMap<String, NmdRateUpgrade> rateUpgrades;

    /**
     * key:sn+ip
     * */
    private HashMap<String, ClientKey> clientkeyMap;

    /**
     * The order matters. Listeners are registered first, then every map is created before
     * insertAllIp starts its background thread, because that thread reads WipHashMap and
     * EipHashMap.
     */
    private StreamManager() {
        StreamNet.getInstance().addOnBoxInfoListener(this);
        StreamNet.getInstance().setOnRateRecordListener(this);
        StreamNet.getInstance().setOnRateLivingListener(this);
        StreamNet.getInstance().setOnRateUpgradeListener(this);
        StreamNet.getInstance().setOnRateCheckUpgradeListener(this);
        // Routes OnSet client-key callbacks to this object.
        StreamNet.getInstance().setOnClientKeyListener(this);

        onLineList = new HashMap<>();
        offLineList = new ArrayList<>();
        connectingList = new HashMap<>();
        EipHashMap = new HashMap<>();
        WipHashMap = new HashMap<>();

        rateLivings = new HashMap<>();
        rateRecords = new HashMap<>();
        rateUpgrades = new HashMap<>();
        clientkeyMap = new HashMap<>();
        // Resets the stored network online flags before any address is registered again, so a box
        // only shows online after a new OnLine callback.
        BoxDao.getDao().updateNetToOffLine("");

        insertAllIp(false);
    }

    /**
     * Lazy creation with a class-level lock. The constructor itself triggers insertAllIp(false).
     */
    public static StreamManager getInstance() {
        if (manager == null) {
            synchronized (StreamManager.class) {
                if (manager == null) {
                    manager = new StreamManager();
                }
            }
        }
        return manager;
    }

    /**
     * 将数据库中盒子的IP加入StreamNet管理.
     * @param  needUpdateNet：AP模式下是否更新网络离线状态
     */
    public void insertAllIp(boolean needUpdateNet)
    {
        // With no usable network no thread starts, so no stored address is registered until the
        // next call.
        if (!NetWorkUtil.isAvailableNetwork(StreamArtApplication.getContext().getApplicationContext()))
            return;
        // Each call starts a fresh thread. A second call while one is still running ends at once
        // through the isInsertAllIp check in run.
        new Thread(new InsertAllIpRunnable(needUpdateNet)).start();
    }

    /**
     * Background job that registers stored box addresses with StreamNet. When the phone is on a
     * box hotspot, it instead keeps only that box's wifi address.
     */
    private class InsertAllIpRunnable implements Runnable
    {
        private boolean needUpdateNet = false;

        public InsertAllIpRunnable(boolean needUpdateNet)
        {
            this.needUpdateNet=needUpdateNet;
        }

        @Override
        public void run()
        {
            // 已有线程在执行时直接返回，不重置标志
            if (isInsertAllIp) {
                return;
            }
            try
            {
                long t = System.currentTimeMillis();
                // Set inside try so that finally clears it on every exit path, including
                // exceptions and the deleted-hotspot-box return.
                isInsertAllIp = true;

                ArrayList<BoxEntity> list = BoxDao.getDao().getAllBoxs(false);
                // Hotspot detection needs a wifi connection. isDeviceAP then decides whether the
                // current SSID belongs to a box.
                boolean connWifi = NetWorkUtil.isWifiConnected(StreamArtApplication.getContext().getApplicationContext());
                String ssid = "";
                boolean isAP = false;
                if (connWifi) {
                    ssid = ConnectAPManager.getInstance().getSSID();
                    isAP = ConnectAPManager.getInstance().isDeviceAP(ssid);
                }
                if (!isAP) {//非AP状态
                    // Normal network: every stored box that is not marked deleted is passed to
                    // insert. Its stored wired online flag is passed as eonline, so in
                    // single-interface mode a box last seen online by cable gets neither address
                    // registered here.
                    for (BoxEntity entity : list) {
                        if (!BoxDao.getDao().isDeleteDevice(entity.getSerialnumber())) {
                            insert(entity, entity.getEonline() == 1);
                        }
                    }
                    LogUtil.localLog("  insert_all (nmd)---->" + ssid + " t:" + (System.currentTimeMillis() - t));
                } else {
                    // The hotspot box is looked up by treating the SSID as its serial number. If
                    // none is stored, an empty entity is used, so apSN may be empty.
                    BoxEntity apbox = BoxDao.getDao().getEntityBySN(ssid);
                    if (apbox == null) {
                        apbox = new BoxEntity();
                    }
                    String apWifiIp = apbox.getWifiip();
                    String apSN = apbox.getSerialnumber();
                    // Counted before any removal and used only in the log line below.
                    int count = ((WipHashMap.size() + EipHashMap.size()));

                    // If the hotspot box is marked deleted, every address is dropped and the job
                    // stops. finally still clears the running flag.
                    if (BoxDao.getDao().isDeleteDevice(apSN)) {
                        removeAll();
                        LogUtil.localLog(" insert_all (nmd AP)---->deleteDevice" + ssid + " | " + apSN);
                        return;
                    }
                    if (TextUtils.isEmpty(apWifiIp)) {
                        apWifiIp = DEFAULT_AP_IP;
                        apbox.setWifiip(apWifiIp);
                        LogUtil.localLog(" insert_all (nmd AP)---->set apWifiIp=DEFAULT_AP_IP...");
                    }
                    // Unregisters every stored address except the hotspot box's wifi address.
                    // removeIp may still keep an address when BoxDao reports a matching entity
                    // count of 1 or more.
                    for (BoxEntity entity : list) {
                        String eipAddr = entity.getEthip();
                        if (!TextUtils.isEmpty(eipAddr) && !apWifiIp.equals(eipAddr)) {
                            removeIp(eipAddr, entity.getSerialnumber());
                        }

                        String wipAddr = entity.getWifiip();
                        if (!TextUtils.isEmpty(wipAddr) && !apWifiIp.equals(wipAddr)) {
                            removeIp(wipAddr, entity.getSerialnumber());
                        }
                    }
                    // Registers the hotspot box's wifi address, which may be DEFAULT_AP_IP.
                    insertWifiIp(apbox);
                    // Only on request are the stored online flags reset, passing the hotspot box's
                    // serial number.
                    if (needUpdateNet) {
                        BoxDao.getDao().updateNetToOffLine(apSN);
                    }
                    // Asks the box list to refresh at once instead of waiting for its timer.
                    StreamManager.this.sendUpdateAllBoxBroadcast(true);
                    LogUtil.localLog(" insert_all (nmd AP)---->" + ssid + " | " + apSN + " | " + apWifiIp + " c:" + count + " t:" + (System.currentTimeMillis() - t));
                }
            } catch (Exception e) {
                // Failures are only logged; addresses already registered before the failure stay
                // registered.
                LogUtil.e(" Exception:" + e.toString());
            } finally {
                isInsertAllIp = false;
            }
        }
    }

    /**
     * 处理ble扫描到的盒子
     * */
    public boolean checkBleInfo(BoxFoundBean bean) {
        // Returns true when the sighting was handled or ignored because the serial number is
        // marked deleted. It returns false only when the BLE address is unknown and the advert has
        // no serial number.
        String bleAddr = bean.getBleAddress();
        String sn = bean.getSerialnumber();
        if (BoxDao.getDao().isDeleteDevice(sn))
            return true;

        // Matches a stored box by BLE address together with serial number.
        BoxEntity oldBean = BoxDao.getDao().getEntityByBleAddress(bleAddr,sn);
        if (oldBean == null) {//重新扫描到一个新的盒子的广播,插入到数据库.
            if(TextUtils.isEmpty(bean.getSerialnumber())) return false;
            insertFoundBean(bean,null,false);
            return true;
        } else {//更新广播时间戳
            // A known box only has its BLE cache timestamp refreshed before the stored record is
            // updated.
            FoundManager.getInstance().getBizBlueTooth().updateBleBoxsCache(bleAddr, oldBean.getSerialnumber(), System.currentTimeMillis());
            bean.setBleonline(1);//设置在线

            // The stored id and serial number are copied onto the found bean, so that
            // insertFoundBean updates the existing row. That call gets the stored entity directly
            // instead of reading it again.
            bean.setId(oldBean.getId());
            bean.setSerialnumber(oldBean.getSerialnumber());
            insertFoundBean(bean,oldBean,false);
        }
        return true;
    }

    /**
     * 插入搜索到的盒子BoxFoundBean，可能是来自ble或wifi
     * */
    public synchronized void insertFoundBean(BoxFoundBean bean) {
        // Entry for callers without a stored entity: the record is loaded by serial number.
        insertFoundBean(bean, null,true);
    }
    /**
     * 插入搜索到的盒子BoxFoundBean，可能是来自ble或wifi
     * @param needLoadDBBean 是否需要读取加载数据库数据
     * */
    public synchronized void insertFoundBean(BoxFoundBean bean, BoxEntity entity, boolean needLoadDBBean) {
        // A bean without a serial number, or for a deleted device, changes nothing.
        if(TextUtils.isEmpty( bean.getSerialnumber())) return;//SN为空不处理
        if(BoxDao.getDao().isDeleteDevice(bean.getSerialnumber())) return;


        if (needLoadDBBean) {//加载数据库存储的bltbean
            entity = BoxDao.getDao().getEntityBySN(bean.getSerialnumber());
        }

        // Unknown box: it is stored first. Its addresses are registered and NEW_BOX_FOUND is sent
        // only when BoxDao returns a non-empty id.
        if (entity == null) {//重新扫描到一个新的盒子的广播,插入到数据库.
            String id = BoxDao.getDao().insertBoxBaseBean(bean);
            if (!TextUtils.isEmpty(id)) {
                bean.setId(id);
                insertIp(bean,false);
                sendFoundNewBoxBroadcast(bean.getId());
            }
            return;
        }

        // A box that already has an online IP is left alone, except in the case below, and the
        // method returns either way.
        if(!TextUtils.isEmpty(entity.getOnlineIp()))
        {
            // Case handled: the stored wifi address equals the found one, wifi is not online, the
            // wired address is online and stored, and the found bean has no wired address. The old
            // wired address is then dropped, both records are marked wired-offline, the bean is
            // saved, and the wifi address is registered.
            if(!TextUtils.isEmpty(entity.getWifiip())&&entity.getWonline()!=1&&entity.getWifiip().equals(bean.getWifiip())){//记录NMD-AP里面的eIP
                if(entity.getEonline() ==1&&!TextUtils.isEmpty(entity.getEthip())&&TextUtils.isEmpty(bean.getEthip())){//拔网线后，ap的eth字段为空，不能这里修改为空
                    LogUtil.localLog(entity.getSerialnumber()+" nmd "+" ip Change( insert wIP ), eIP from "+entity.getEthip()+" to "+bean.getEthip()+" bleonline:"+bean.getBleonline());
                    bean.setId(entity.getId());//连接到nmdap后，eIP，wIP都置空了，需为ID赋值,使第二次连接的和之前的eIP更新一致
                    removeIp(entity.getEthip(), entity.getSerialnumber());
                    entity.setEonline(0);
                    bean.setEonline(0);
                    BoxDao.getDao().updateBoxBaseBean(bean);
                    insertWifiIp(bean);//前面判断是当前连接的热点
                    sendBoxOnLineStatusBroadcast(entity);
                }
            }
            return;
        }

        // Set when either reported address differs from the stored one. Comparing calls equals on
        // the bean's addresses, so found beans must carry non-null (possibly empty) wired and wifi
        // fields.
        boolean ipChanged = false;
        // Copies the stored id so that updateBoxBaseBean writes to the existing row.
        bean.setId(entity.getId());

        if (!bean.getEthip().equals(entity.getEthip())) {//IP改变，将老的IP从内存中删除
            LogUtil.localLog(entity.getSerialnumber() + " nmd" + " ip Change, eIP from " + entity.getEthip() + " to " + bean.getEthip()+" bleonline:"+bean.getBleonline());
            removeIp(entity.getEthip(), entity.getSerialnumber());

            entity.setEonline(0);
            bean.setEonline(0);

            // If the new address is already in connectingList, its start time and connecting flag
            // are copied onto the bean. The record then keeps showing the connection that is
            // already in progress.
            if(!TextUtils.isEmpty(bean.getEthip()))
            {
                ConnectEntity connect = connectingList.get(bean.getEthip());
                if(connect!=null) {
                    bean.setNetconnectingTime(connect.getStartTime());
                    bean.setNetconnecting(1);
                }}
            ipChanged = true;
        }

        if (!bean.getWifiip().equals(entity.getWifiip())) {//IP改变，将老的IP从内存中删除
            LogUtil.localLog(entity.getSerialnumber() + " nmd" + " ip Change, wIP from " + entity.getWifiip() + " to " + bean.getWifiip()+" bleonline:"+bean.getBleonline());
            removeIp(entity.getWifiip(), entity.getSerialnumber());

            entity.setWonline(0);
            bean.setWonline(0);

            if(!TextUtils.isEmpty(bean.getWifiip()))
            {
                ConnectEntity connect = connectingList.get(bean.getWifiip());
                if(connect!=null) {
                    bean.setNetconnectingTime(connect.getStartTime());
                    bean.setNetconnecting(1);
                }
            }
            ipChanged = true;
        }

        if (ipChanged) {
            BoxDao.getDao().updateBoxBaseBean(bean);
            insertIp(bean,entity.getEonline() == 1 );
            sendBoxOnLineStatusBroadcast(entity);
            return;
        }

        // BLE-only sighting of a box with no online IP. The record and broadcast are updated only
        // when BLE was not online before or the BLE address changed; bean.getBleAddress() must not
        // be null here.
        if (TextUtils.isEmpty(entity.getOnlineIp()) && bean.getBleonline() == 1) {
            if (entity.getBleonline() != 1 || !bean.getBleAddress().equals(entity.getBleAddress()) ) {
                entity.setBleonline(1);
                if (!TextUtils.isEmpty(bean.getBleAddress()))
                    entity.setBleAddress(bean.getBleAddress());

                // Stamps when BLE last saw the box before saving the bean.
                bean.setBleFoundTime(System.currentTimeMillis());
                sendBoxOnLineStatusBroadcast(entity);
                BoxDao.getDao().updateBoxBaseBean(bean);
            }
            insertIp(bean,false);
        } else {
            // A LAN sighting inserts the addresses again too: one refused before the client
            // existed is not tracked, and tracked ones are left as they are.
            insertIp(bean,false);
        }
    }

    /**
     * 插入IP到直播库中
     * @param eonline  有线IP是否在线
     * */
    private void insertIp(BoxFoundBean bean,boolean eonline)
    {
        // Which links the phone has decides which addresses may be registered. With neither wifi
        // nor cable, nothing happens.
        boolean connWifi = NetWorkUtil.isWifiConnected(StreamArtApplication.getContext().getApplicationContext());
        boolean connEthernet = NetWorkUtil.isEthernetConnected(StreamArtApplication.getContext().getApplicationContext());

        if(connWifi||connEthernet)
        {
            // On any box hotspot, only the box that owns this hotspot is handled; beans for other
            // boxes are ignored. Its wifi address is registered and its wired address is dropped.
            if(connWifi&&ConnectAPManager.getInstance().isDeviceAP())
            {
                if(connWifi&&ConnectAPManager.getInstance().isThisDeviceAP(bean.getSerialnumber()))
                {
                    insertWifiIp(bean);
                    String removeEIP=bean.getEthip();
                    if (!TextUtils.isEmpty(removeEIP)&&containsEip(removeEIP)) {
                        // A wired address equal to the wifi address is kept, because removing it
                        // would unregister the wifi address just added.
                        if(removeEIP.equals(bean.getWifiip())) return;
                        // Removed directly here, without removeIp's BoxDao count check and outside
                        // ipOperateLock.
                        StreamNet.getInstance().remove(removeEIP);
                        EipHashMap.remove(removeEIP);

                        onLineList.remove(removeEIP);
                        offLineList.remove(removeEIP);
                        connectingList.remove(removeEIP);
                    }
                }

            }else {
                // Normal network: both addresses go through insert, which applies the
                // single-interface rule.
                insert(bean,eonline);
            }
        }
    }

    private <T extends BoxBaseBean> boolean insert(T entity,boolean eonline) {
        // Both insertEip and insertWip run under one lock hold, so the two map updates are not
        // interleaved with another insert or remove.
        ipOperateLock.lock();
        try {
            if (entity != null) {
                // Returns true without registering anything when the rule blocks it. Both
                // addresses are always tried even if the first fails, and the result is true if
                // either is now tracked.
                if (allowTwoNMD ||!eonline) {//如果不允许双网卡，则eonline==false才会连接
                    boolean flag1 = insertEip(entity);
                    boolean flag2 = insertWip(entity);
                    return flag2 || flag1;
                }
                return true;
            }
        } catch (Exception e) {
        } finally {
            ipOperateLock.unlock();
        }
        return false;
    }

    /**
     * 有线插入直播
     */
    public boolean insertEthIp(BoxBaseBean entity) {
        // Public wired-only registration. It skips the single-interface rule applied in insert.
        ipOperateLock.lock();
        try {
            if (entity != null) {
                return insertEip(entity);
            }
        } catch (Exception e) {
        } finally {
            ipOperateLock.unlock();
        }
        return false;
    }

    /**
     * 无线插入直播
     */
    public boolean insertWifiIp(BoxBaseBean entity) {
        // Public wifi-only registration. It skips the single-interface rule applied in insert.
        ipOperateLock.lock();
        try {
            if (entity != null) {
                return insertWip(entity);
            }
        } catch (Exception e) {
        } finally {
            ipOperateLock.unlock();
        }
        return false;
    }

    /**
     * An empty wired address gives false. An address already tracked gives true without calling
     * StreamNet again, so repeated sightings register it only once.
     */
    private <T extends BoxBaseBean> boolean insertEip(T entity) {
        if (entity != null && !(TextUtils.isEmpty(entity.getEthip()))) {
            String ip = entity.getEthip();
            if (containsEip(ip))//正在直播
            {
                return true;
            }
            boolean success = StreamNet.getInstance().insert(ip);
            if (success) {
                // The bean stored here is what getBoxEntity falls back to, and what OnLine
                // replaces with a fresh bean.
                EipHashMap.put(ip, entity);
                return true;
            } else {
                LogUtil.d("insertEip error:" + ip);
                // If StreamNet refuses the address, the stored wired online flag is cleared by id.
                BoxDao.getDao().updateEOnlineStatusById(entity.getId(),0);
            }
        }
        return false;
    }

    /**
     * Same rules as insertEip, for the wifi address and WipHashMap.
     */
    private <T extends BoxBaseBean> boolean insertWip(T entity) {
        if (entity != null && !(TextUtils.isEmpty(entity.getWifiip()))) {
            String ip = entity.getWifiip();
            if (containsWip(ip))//正在直播
            {
                return true;
            }
            boolean success = StreamNet.getInstance().insert(ip);
            if (success) {
                WipHashMap.put(ip, entity);
                return true;
            } else {
                LogUtil.d("insertWip error:" + ip);
                // If StreamNet refuses the address, the stored wifi online flag is cleared by id.
                BoxDao.getDao().updateWOnlineStatusById(entity.getId(),0);
            }
        }
        return false;
    }

    private boolean containsWip(String ip) {
        return WipHashMap.containsKey(ip);
    }

    private boolean containsEip(String ip) {
        return EipHashMap.containsKey(ip);
    }

    /**
     * Results: false for an empty address or a positive BoxDao count; true for an address not
     * tracked; otherwise the StreamNet remove result. Returns inside try still release the lock in
     * finally.
     */
    public boolean removeIp(String ip,String SN)
    {
        ipOperateLock.lock();
        boolean success=false;
        try
        {
            if(TextUtils.isEmpty(ip))return false;
            if(!containsEip(ip)&&!containsWip(ip))return true;
            // When BoxDao reports a count of 1 or more for this serial number and address, the
            // address stays registered.
            int count=BoxDao.getDao().getEntityCountByIP(SN,ip);
            if(count>=1)return false;
            boolean removed=false;
            StringBuffer logBuff = new StringBuffer(" sn:").append(SN).append(" ip:").append(ip);
            if(containsEip(ip))
            {
                removed=true;
                logBuff.append("(E)");
                EipHashMap.remove(ip);
            }

            if(containsWip(ip))
            {
                removed=true;
                logBuff.append("(W)");
                WipHashMap.remove(ip);
            }

            if(!removed)return false;

            // Map entries and status entries are dropped before StreamNet is asked, so they are
            // gone even when StreamNet reports failure.
            onLineList.remove(ip);
            offLineList.remove(ip);
            connectingList.remove(ip);
            success = StreamNet.getInstance().remove(ip);

            logBuff.append((success ? " Suc!" : " Fail!"));
            LogUtil.d(logBuff.toString());
        } catch (Exception e)
        {
            LogUtil.d("removeIp  Exception" + e.toString());
        } finally {
            ipOperateLock.unlock();
        }
        return success;
    }

    /**
     * 移除所有IP并将网络状态置为离线
     */
    public void removeAll() {
        // Marks all stored network flags offline, unregisters every tracked address from both
        // maps, and empties the status lists. The rate caches are kept.
        ipOperateLock.lock();
        try {
            LogUtil.d("WSize:" + WipHashMap.size() + " ESize:" + EipHashMap.size());
            BoxDao.getDao().updateNetToOffLine("");

            for (String key : EipHashMap.keySet()) {
                StreamNet.getInstance().remove(key);
            }
            for (String key : WipHashMap.keySet()) {
                StreamNet.getInstance().remove(key);
            }
            onLineList.clear();
            offLineList.clear();
            connectingList.clear();
            EipHashMap.clear();
            WipHashMap.clear();
        } catch (Exception e) {
            LogUtil.e("exception---->" + e.toString());
        } finally {
            ipOperateLock.unlock();
        }
    }

    /**
     * Called when an address stops responding. It moves the address to offLineList, drops its rate
     * caches, and clears the stored online flag of the matching interface.
     */
    @Override
    public void OnWaiting(String ip,String SNumber) {
        BoxEntity entity = getBoxEntity(ip,SNumber);

        if (offLineList.contains(ip)) {
            boolean ethLine = false;
            boolean wifiLine = false;
            if (entity != null) {
                String eipAddr = entity.getEthip();
                String wipAddr = entity.getWifiip();
                ethLine = ip.equals(eipAddr) && entity.getEonline()==1;
                wifiLine = ip.equals(wipAddr) && entity.getWonline()==1;
            }
            if (!(ethLine || wifiLine)) {
                return;
            }

        }
        offLineList.add(ip);
        onLineList.remove(ip);
        // Living and record caches are keyed by sn+ip, and the upgrade cache by sn alone.
        rateRecords.remove(SNumber+ip);
        rateLivings.remove(SNumber+ip);
        rateUpgrades.remove(SNumber);
        if (entity == null) {
            return;
        }
        // When the wired link drops in single-interface mode, the wifi address is registered if it
        // is not tracked yet, so the box can come back over wifi.
        if (ip.equals(entity.getEthip())) {
            //eth断开后，保证wifi在线
            if(!allowTwoNMD&&!TextUtils.isEmpty(entity.getWifiip())&&!containsWip(entity.getWifiip()))
            {
                LogUtil.localLog(" nmd retry connect wip Change (" + entity.getWifiip() + ") " + entity.getSerialnumber() );
                insertWifiIp(entity);
            }

            entity.setEonline(0);
            BoxDao.getDao().updateEOnlineStatusById(entity.getId(),0);
        }
        else if (ip.equals(entity.getWifiip())) {
            entity.setWonline(0);
            BoxDao.getDao().updateWOnlineStatusById(entity.getId(),0);
        }
        // Sent even when the address matched neither stored interface.
        sendBoxOnLineStatusBroadcast(entity);
    }

    @Override
    public void OnConnecting(String ip,String SNumber) {
        // Boxes not found by getBoxEntity are ignored.
        BoxEntity entity = getBoxEntity(ip,SNumber);
        if (entity == null)
            return;

        // Repeated calls for one address only check the age of the first one. After more than
        // 10000 ms, or a negative span after a clock change, one broadcast is sent and the flag
        // set; later calls return at once. Example: start 1000, now 12001 gives a span of 11001
        // and a broadcast.
        if (connectingList.containsKey(ip)) {
            ConnectEntity connect = connectingList.get(ip);
            if(connect.isSendTimeOut())//已发送超时广播
                   return;
            long timeSpan = System.currentTimeMillis() - connect.getStartTime();
            if (timeSpan > 10000L||timeSpan<0)//连接超时,发送广播至页面刷新显示，且只发送一次
            {
                connect.setSendTimeOut(true);
                // Putting the same object back under the same key leaves the entry in place, now
                // with its timeout flag set.
                connectingList.remove(ip);
                connectingList.put(ip, connect);
                sendBoxOnLineStatusBroadcast(entity);
            }
            return;
        }
        // First call for this address: the start time is recorded, the stored row is marked
        // connecting, and a broadcast is sent.
        ConnectEntity entity1 = new ConnectEntity();
        entity1.setIp(ip);
        entity1.setSn(SNumber);
        entity1.setStartTime(System.currentTimeMillis());
        connectingList.put(ip, entity1);
        BoxDao.getDao().updateConnectingByIP(ip);
        sendBoxOnLineStatusBroadcast(entity);
    }

    /**
     * 盒子上线回调，更新数据库并发送广播
     * */
    @Override
    public synchronized void OnLine(String ip, String sn,NmdBoxInfo boxinfo , NmdBoxStatus infoStatus, NmdBoxSetting infoSetting ){
        // Synchronized so that two online callbacks cannot build and save the same box at the same
        // time. An unknown serial number gets a new record with a random id.
        String ethip="";
        boolean isUpdate=false;
        BoxEntity entity = BoxDao.getDao().getEntityBySN(sn);

        if(entity!=null) {
            ethip=entity.getEthip();
            isUpdate=true;
        }else {
            entity = new BoxEntity();
            entity.setId(AndroidUtil.getUUID());
            entity.setSerialnumber(sn);
        }

        // The address moves into onLineList (IP to serial number) and leaves the offline and
        // connecting collections.
        onLineList.remove(ip);//先删除，insert作用
        onLineList.put(ip, sn);
        offLineList.remove(ip);
        connectingList.remove(ip);

        // The reported status must carry network data, since both addresses are taken from it.
        NmdNetwork network=infoStatus.getNet();
        String eth=network.getEthIP();
        String wifi= network.getWifiIP();

        entity.setEthip(eth);
        entity.setWifiip(wifi);

        boolean wOnline=false;
        boolean eOnline=false;

        // The callback address decides which interface is online. If it matches neither reported
        // address, both flags stay false.
        if (ip.equals(eth)) {
            entity.setEonline(1);
            entity.setBleonline(0);
            eOnline=true;
        }
        else if (ip.equals(wifi)) {
            entity.setWonline(1);
            entity.setBleonline(0);
            wOnline=true;
        }
        LogUtil.localLog(entity.getSerialnumber(), ip , "wIP:" , wifi , "wOnline:" , wOnline , "ethIP:" , eth , "ethOnline:" , eOnline , "isUpdate:" ,isUpdate );

        // Saves the status and settings together with any pending BLE auth id and any client key
        // cached by OnSet. Both are then dropped so they are applied only once.
        BoxDao.getDao().updateOrInsertBoxAllInfo(entity,boxinfo,infoStatus,infoSetting,wOnline,eOnline,boxids.get(entity.getId()),isUpdate,clientkeyMap.get(sn+ip));
        clientkeyMap.remove(sn+ip);
        removeBleAuthBoxId(entity.getId());
        sendBoxOnLineStatusBroadcast(entity);

        BoxFoundBean bean = new BoxFoundBean(entity);

        // A tracked entry for this address is replaced by the fresh bean only if it matches the
        // online interface; otherwise it is removed.
        ipOperateLock.lock();
        try {
            if(EipHashMap.containsKey(ip))
            {
                EipHashMap.remove(ip);
                if(eOnline)EipHashMap.put(ip,bean);//最新的schedule需要保存
            }
            if(WipHashMap.containsKey(ip))
            {
                WipHashMap.remove(ip);
                if(wOnline)WipHashMap.put(ip,bean);//最新的schedule需要保存
            }
        } finally {
            ipOperateLock.unlock();
        }

        // Online over wifi with a new non-empty wired address: that address is registered, unless
        // the phone is on a box hotspot.
        if(wOnline)
            if (!ethip.equals(eth)&&!TextUtils.isEmpty(eth)) {//有线ip地址变化
                boolean isAP=false;
                if(NetWorkUtil.isWifiConnected(StreamArtApplication.getContext().getApplicationContext()))
                    isAP=ConnectAPManager.getInstance().isDeviceAP(ConnectAPManager.getInstance().getSSID());
                LogUtil.localLog("nmd ip Change......eth:" + ethip+"->"+eth+" isAPNet:"+isAP);
                if(!isAP) insertEthIp(bean);//NMD-AP模式中不插入有线ip
            }
    }

    public void removeWifiNet(BoxBaseBean box)
    {
        // Only in single-interface mode. The wifi address is skipped when empty or equal to the
        // wired one, and the box must carry a non-null wired address.
        if(allowTwoNMD) return;
        String eth=box.getEthip();
        String wifi=box.getWifiip();
        if(TextUtils.isEmpty(wifi)||eth.equals(wifi)) return;

        // True also covers an address that was not tracked, so the stored wifi online flag is
        // still cleared.
        if(removeIp(wifi,box.getSerialnumber()))
        {
            if(box.getWonline()==1)BoxDao.getDao().updateWOnlineStatusById(box.getId(),0);
        }
    }

    @Override
    public void OnBoxInfo( String ip,NmdBoxInfo info,String sn) {
        // Info from an address not tied to a known box is dropped.
        BoxEntity entity = getBoxEntity(ip,sn);
        if (entity == null)
            return;
        BoxDao.getDao().updateBoxinfoById(entity.getId(), info);
        sendBoxInfoBroadcast(entity.getId());
    }

    @Override
    public void OnBoxStatusInfo(String ip,NmdBoxStatus status, boolean isUpdate,String sn) {

        BoxEntity entity = getBoxEntity(ip,sn);
        if (entity == null)
            return;
        // Status held in the stored record; update requests are merged into it.
        NmdBoxStatus local = entity.getInfostatus();
        int broadCast= BOX_STATUS_BROADCAST;
        // If the box status is unchanged, the disk and SD strings are compared. When both match,
        // the callback is ignored. When either differs or is missing while recording, the
        // disk-only broadcast is chosen.
        if (isUpdate && local != null) {
            if (!status.isBoxStatusChange(local)) {

                boolean needUpdateDB = (status.getDisk() == null || local.getDisk() == null || !status.getDisk().getNmdDiskStr().equals(local.getDisk().getNmdDiskStr()))
                        || (status.getSD() == null || local.getSD() == null || !status.getSD().getNmdDiskStr().equals(local.getSD().getNmdDiskStr()));
                if (!needUpdateDB)//NmdDisk.nmdDiskStr相同且本地状态与接收状态没有改变
                    return;
                else if(BoxStatus.isRecord(status.getStatus()))//本地数据与接收nmd数据不相同
                    broadCast=DISK_BROADCAST;
            }
            // Merges the update into the stored status, and the merged object is used from here
            // on.
            local.update(status);
            status=local;
        }
        boolean isWifOnLine = false;
        boolean isEthOnline = false;
        boolean ipChange = false;
        int ipChangeType = -1;//-1:未改变,0:有线IP改变,1:wifiIP改变,2:有线与wifiIP均改变
        // Only update requests with network data can change addresses. ipChangeType is 1 for wifi,
        // 0 for wired, and 2 for both: wifi sets 1, then the wired check turns 1 into 2.
        if (isUpdate && status.isStatusNet() && status.getNet() != null) {
            NmdNetwork net = status.getNet();
            String wifiIP = net.getWifiIP();
            String ethIP = net.getEthIP();
            isWifOnLine = ip.equals(wifiIP);
            isEthOnline = ip.equals(ethIP);
            // Both reported addresses must be non-null before they are compared with the stored
            // ones.
            if (ethIP != null && wifiIP != null) {
                String sWifIp = entity.getWifiip();
                String sEthIp = entity.getEthip();
                if (!wifiIP.equals(sWifIp)) {
                    ipChangeType = 1;
                    ipChange = true;
                    removeIp(sWifIp, sn);
                    entity.setWifiip(wifiIP);
                    entity.setWonline(0);
                }
                if (!ethIP.equals(sEthIp)) {
                    ipChangeType = (ipChangeType == 1) ? 2 : 0;
                    ipChange = true;
                    removeIp(sEthIp,sn);
                    entity.setEthip(ethIP);
                    entity.setEonline(0);
                }
                // The whole record is saved and re-registered. eonline is now 0 if the wired
                // address changed, and the broadcast carries the change type.
                if (ipChange) {
                    entity.setStatus(status.getStatus());
                    entity.setInfostatus(status);

                    BoxDao.getDao().updateBoxBaseBean(entity);
                    insertIp(new BoxFoundBean(entity),entity.getEonline() ==1);
                    sendBoxOnLineStatusBroadcast(entity, ipChangeType);
                    LogUtil.localLog("nmd ip Change......wifi:" + sWifIp + "->" + wifiIP + " eth:" + sEthIp + "->" + ethIP );
                }
            }
        }
        // Without an address change only the status row is written. The online flags show which
        // reported address this callback came from.
        if (!ipChange)
        {
            BoxDao.getDao().updateBoxStatusinfoById(entity.getId(), status, isWifOnLine, isEthOnline);
        }
        // Sent unless the unchanged-status check returned early above.
        sendBoxStatusBroadcast(entity.getId(), status,broadCast==DISK_BROADCAST);
    }

    @Override
    public void OnBoxSettingInfo(String ip, NmdBoxSetting setting, boolean isUpdate,String sn) {
        // Settings from an address not tied to a known box are dropped.
        BoxEntity entity = getBoxEntity(ip,sn);//根据IP获取盒子

        if (entity == null)
            return;
        NmdBoxSetting local = entity.getInfosetting();
        //当前是对盒子配置，通知其他界面盒子更新了！如当前是录制中，配置界面更改了推流的Url，页面数据更新；
        if (isUpdate && local != null) { //更新本地对象
            // Update requests are merged into the stored settings, and the merged object is saved
            // and broadcast.
            local.update(setting);
            setting = local;
        }

        // Extra settings logging only for the one serial number written here.
        if("C301171116021".equals(sn))
        {
            LogUtil.localLog("OnBoxSettingInfo--> change:"+isUpdate+" sn:"+sn +" Mask:" +setting.getMask()+" isSettingsLiving:" +setting.isSettingsLiving()+" isSettingsParameter:" +setting.isSettingsParameter()
            +" isSettingsPasswd:" +setting.isSettingsPasswd()+" isSettingsName:" +setting.isSettingsName()+" isSettingsAP:" +setting.isSettingsAP()+" isSettingsVolume:" +setting.isSettingsVolume()
            +" isSettingsEth:" +setting.isSettingsEth());
        }
        // The pending auth id is dropped and the broadcast sent only when BoxDao reports that the
        // row was updated.
        if(BoxDao.getDao().updateBoxSettinginfoById(entity.getId(),entity, setting,boxids.get(entity.getId())))
        {
            removeBleAuthBoxId(entity.getId());
            sendBoxSettingBroadcast(entity.getId(),setting);
        }
    }

    /**
     * BOX_ONLINE_CHANNGED  new box found
     * */
    private void sendFoundNewBoxBroadcast(String id) {
        // NEW_BOX_FOUND has the same action text as BOX_ONLINE_CHANNGED, so online-status
        // receivers get this intent too; it carries only id.
        Intent msg = new Intent();
        msg.setAction(NEW_BOX_FOUND);
        msg.putExtra("id",id);
        StreamArtApplication.sendLocalBroadcast(msg);
    }

    /**
     * BOX_ONLINE_CHANNGED
     * */
    private void sendBoxOnLineStatusBroadcast(BoxEntity entity ,int ipChangedType) {
        // Carries the three online flags and the address change type, whose values are listed on
        // BOX_IP_CHANNGED_TYPE.
        LogUtil.d("sn:" + entity.getSerialnumber() + " eonline:" + entity.getEonline() + " wonline:" + entity.getWonline()+" bleonline:" + entity.getBleonline());
        Intent msg = new Intent();
        msg.setAction(BOX_ONLINE_CHANNGED);
        msg.putExtra("id",entity.getId());
        msg.putExtra("eonline",entity.getEonline());
        msg.putExtra("wonline",entity.getWonline());
        msg.putExtra("bleline",entity.getBleonline());
        msg.putExtra(BOX_IP_CHANNGED_TYPE,ipChangedType);
        StreamArtApplication.sendLocalBroadcast(msg);
    }
    /**
     * BOX_ONLINE_CHANNGED
     * */
    private void sendBoxOnLineStatusBroadcast(BoxEntity entity) {
        // Same as the overload above but without the change-type extra, so receivers fall back to
        // their own default.
        LogUtil.d("sn:" + entity.getSerialnumber() + " eonline:" + entity.getEonline() + " wonline:" + entity.getWonline()+" bleonline:" + entity.getBleonline());
        Intent msg = new Intent();
        msg.setAction(BOX_ONLINE_CHANNGED);
        msg.putExtra("id",entity.getId());
        msg.putExtra("eonline",entity.getEonline());
        msg.putExtra("wonline",entity.getWonline());
        msg.putExtra("bleline",entity.getBleonline());
        StreamArtApplication.sendLocalBroadcast(msg);
    }

    /**
     * BOX_STATUS_CHANNGED
     * */
    private void sendBoxStatusBroadcast(String id, NmdBoxStatus status,boolean isDiskCount) {
        Intent statusMsg = new Intent();
        // The flag picks the disk-only action instead of the general status action. Both carry the
        // id and the status object.
        if(isDiskCount)
            statusMsg.setAction(BOX_STATUS_JAST_DISK_CHANGE);
        else
            statusMsg.setAction(BOX_STATUS_CHANNGED);

        statusMsg.putExtra("id",id);
        statusMsg.putExtra("infostatus",status);
        StreamArtApplication.sendLocalBroadcast(statusMsg);
    }

    /**
     * BOX_SETTING_CHANNGED
     * */
    private void sendBoxSettingBroadcast(String id, NmdBoxSetting setting) {
        Intent settingIntent = new Intent();
        settingIntent.setAction(BOX_SETTING_CHANNGED);
        settingIntent.putExtra("id",id);
        settingIntent.putExtra("infosetting",setting);
        StreamArtApplication.sendLocalBroadcast(settingIntent);
    }

    /**
     * BOX_INFO_CHANNGED
     * */
    private void sendBoxInfoBroadcast(String id) {
        Intent infoIntent = new Intent();
        infoIntent.setAction(BOX_INFO_CHANNGED);
        infoIntent.putExtra("id",id);
        StreamArtApplication.sendLocalBroadcast(infoIntent);
    }

    /**
     * UPDATE_BOX_ALL
     * */
    public void sendUpdateAllBoxBroadcast()
    {
        // Lets the box list refresh on its normal timer rather than at once.
        sendUpdateAllBoxBroadcast(false);
    }
    /**
     * UPDATE_BOX_ALL
     * */
    public void sendUpdateAllBoxBroadcast(boolean immediately)
    {
        Intent infoIntent = new Intent();
        infoIntent.setAction(UPDATE_BOX_ALL);
        infoIntent.putExtra(REFRESH_BOX_IMMEDIATELY,immediately);
        StreamArtApplication.sendLocalBroadcast(infoIntent);
    }

    @Override
    public void OnRateRecord(String s, NmdRateRecord nmdRateRecord,String sn) {
        // Listeners get the report first, then it is cached for getRateRecord. Listeners must not
        // add or remove listeners during this loop, since the for-each iterator would throw.
        for (StreamNetCallBack.OnRateRecordListener listener:rateRecordListeners) {
            listener.OnRateRecord(s,nmdRateRecord,sn);
        }
        rateRecords.put(sn+s,nmdRateRecord);
    }

    @Override
    public void OnRateLiving(String s, NmdRateLiving nmdRateLiving,String sn) {
        // Forwarded, then cached under sn+ip for getRateLiving.
        for (StreamNetCallBack.OnRateLivingListener listener:rateLivingListeners) {
            listener.OnRateLiving(s,nmdRateLiving,sn);
        }
        rateLivings.put(sn+s,nmdRateLiving);
    }

    @Override
    public void OnRateUpgrade(String s, NmdRateUpgrade nmdRateUpgrade,String sn) {
        // Forwarded, then cached by serial number alone, so a newer report from either interface
        // replaces the older one.
        for (StreamNetCallBack.OnRateUpgradeListener listener:rateUpgradeListeners) {
            listener.OnRateUpgrade(s,nmdRateUpgrade,sn);
        }
        rateUpgrades.put(sn,nmdRateUpgrade);
    }

    @Override
    public void OnRateCheckUpgrade(String s, NmdRateCheckUpgrade nmdRateCheckUpgrade,String sn) {
        // Only forwarded, never cached.
        for (StreamNetCallBack.OnRateCheckUpgradeListener listener:rateCheckUpgradeListeners) {
            listener.OnRateCheckUpgrade(s,nmdRateCheckUpgrade,sn);
        }
    }


    public static void addRateLivingListener(StreamNetCallBack.OnRateLivingListener listener)
    {
        // Ignores null and duplicate listeners, and recreates the list if it is null.
        if (listener == null)
            return;
        if (rateLivingListeners == null)
            rateLivingListeners = new ArrayList<StreamNetCallBack.OnRateLivingListener>();
        if (rateLivingListeners.contains(listener))
            return;
        rateLivingListeners.add(listener);
    }
    public static void clearListener()
    {
        // Empties all four static listener lists without touching the rate caches.
        if(rateLivingListeners!=null)
        rateLivingListeners.clear();
        if(rateRecordListeners!=null)
            rateRecordListeners.clear();
        if(rateUpgradeListeners!=null)
            rateUpgradeListeners.clear();

        if(rateCheckUpgradeListeners!=null)
            rateCheckUpgradeListeners.clear();
    }

    public static void removeRateLivingListener(StreamNetCallBack.OnRateLivingListener listener){
        if (listener == null)
            return;
        if(rateLivingListeners.contains(listener))
            rateLivingListeners.remove(listener);
    }

    /**
     * Ignores null and duplicate listeners.
     */
    public static void addRateRecordListener(StreamNetCallBack.OnRateRecordListener listener)
    {
        if (listener == null)
            return;
        if (rateRecordListeners.contains(listener))
            return;
        rateRecordListeners.add(listener);
    }

    public static void removeRateRecordListener(StreamNetCallBack.OnRateRecordListener listener) {
        if (listener == null || rateRecordListeners == null ) return;
        rateRecordListeners.remove(listener);
    }

    /**
     * Ignores null and duplicate listeners; the sn argument plays no part here.
     */
    public static synchronized void addRateUpgradeListener(StreamNetCallBack.OnRateUpgradeListener listener, String sn)
    {
        if (listener == null)
            return;
        if (rateUpgradeListeners.contains(listener))
            return;
        rateUpgradeListeners.add(listener);
    }

    public static synchronized void removeRateUpgradeListener(StreamNetCallBack.OnRateUpgradeListener listener, String sn) {
        if (listener == null)
            return;
        if (rateUpgradeListeners.contains(listener))
            rateUpgradeListeners.remove(listener);
    }

    public static synchronized void clearRateUpgradeListener() {
        if(rateUpgradeListeners!=null)
            rateUpgradeListeners.clear();
    }

    /**
     * Has no duplicate check, so a listener added twice is called twice per report.
     */
    public static synchronized void addRateCheckUpgradeListener(StreamNetCallBack.OnRateCheckUpgradeListener listener)
    {
        if (listener == null)
            return;
        rateCheckUpgradeListeners.add(listener);
    }
    public static synchronized void clearRateCheckUpgradeListener() {
        if(rateCheckUpgradeListeners!=null)
            rateCheckUpgradeListeners.clear();
    }

    public static synchronized void removeRateCheckUpgradeListener(StreamNetCallBack.OnRateCheckUpgradeListener listener) {
        if (listener == null)
            return;
        rateCheckUpgradeListeners.remove(listener);
    }

   public static void onDestroy()
   {
       // Clears the instance under mSyncDestroy, so the next getInstance creates and registers a
       // fresh manager.
       synchronized (mSyncDestroy)
       {
           if (manager != null)
           {
               manager.destroy();
               manager=null;
           }
       }
   }

    private void destroy() {
        // StreamNet is destroyed first, then the caches, tracked addresses and static listener
        // lists are emptied, so listeners must register again.
        StreamNet.getInstance().destroy();
        onLineList.clear();
        offLineList.clear();

        rateLivings.clear();
        rateRecords.clear();
        rateUpgrades.clear();
        EipHashMap.clear();
        WipHashMap.clear();
        clientkeyMap.clear();

        rateRecordListeners.clear();
        rateLivingListeners.clear();
        rateUpgradeListeners.clear();
        rateCheckUpgradeListeners.clear();
        isMyUpdateFirmware=false;
        boxids.clear();
    }

    @Override
    public void OnSet(int type, String ip, int clientKey,String sn) {
        // Only type 206 is handled here. The key is saved against the interface whose stored
        // address matches; otherwise it waits in clientkeyMap until OnLine passes it to BoxDao.
        if(type==206)
        {
            BoxEntity box = BoxDao.getDao().getEntityBySN(sn);
            if(box!=null )
            {
                if(ip.equals(box.getWifiip()))
                {
                    BoxDao.getDao().upDateWIFIClientKeyByBoxId(box.getId(),clientKey);
                    return;
                }
                else if(ip.equals(box.getEthip()))
                {
                    BoxDao.getDao().upDateEthClientKeyByBoxId(box.getId(),clientKey);
                    return;
                }
            }
            //box还未插入数据库或ip不匹配，先缓存
            clientkeyMap.put(sn+ip,new ClientKey(clientKey,sn,ip));
        }
    }

    public NmdRateRecord getRateRecord(String sn,String ip ,boolean keep)
    {
        if(rateRecords==null||TextUtils.isEmpty(sn)||TextUtils.isEmpty(ip)) return null;
        String key=sn+ip;
        if (keep) {
            if (rateRecords.containsKey(key)) {
                return rateRecords.get(key);
            }
        }
        else rateRecords.remove(key);
        return null;
    }

    public NmdRateLiving getRateLiving(String sn,String ip , boolean keep)
    {
        // Same keep and remove rules as getRateRecord, for the living cache.
        if(rateLivings==null||TextUtils.isEmpty(sn)||TextUtils.isEmpty(ip)) return null;
        String key=sn+ip;
        if (keep) {
            if (rateLivings.containsKey(key)) {
                return rateLivings.get(key);
            }
        }
        else rateLivings.remove(key);
        return null;
    }
    public NmdRateUpgrade getRateUpgrade(String sn)
    {
        // Never returns null: a fresh empty NmdRateUpgrade is returned when nothing is cached for
        // the serial number.
        if(rateUpgrades!=null&&rateUpgrades.containsKey(sn))
        {
            return rateUpgrades.get(sn);
        }
        return  new NmdRateUpgrade();
    }
    public void removeRateUpgrades(String sn) {
        if(rateUpgrades!=null&&rateUpgrades.containsKey(sn))
        {
            rateUpgrades.remove(sn);
        }
    }

    /***
     * 获取box同时判断ip地址与获取的box的ip地址是否相同
     * */
    private BoxEntity getBoxEntity(String ip, String sn)
    {
        // A box found by serial number is returned without checking the address.
        BoxEntity box=BoxDao.getDao().getEntityBySN(sn);
        if(box==null)//数据库中没有该SN时，从内存中的ip列表查找
        {
            // Fallback for a serial number not in the database. The tracked maps are searched with
            // wired first; an entry fits when its serial number or sn is empty, or they match.
            BoxBaseBean eBaseBean=null,wBaseBean=null;
            if(EipHashMap.containsKey(ip))
            {
                String eSNtmp=EipHashMap.get(ip).getSerialnumber();
                if(TextUtils.isEmpty(eSNtmp)||TextUtils.isEmpty(sn)||sn.equals(eSNtmp))
                    eBaseBean=EipHashMap.get(ip);
            }
            if (eBaseBean==null&&WipHashMap.containsKey(ip)) {
                String wSNtmp=WipHashMap.get(ip).getSerialnumber();
                if(TextUtils.isEmpty(wSNtmp)||TextUtils.isEmpty(sn)||sn.equals(wSNtmp))
                    wBaseBean=WipHashMap.get(ip);
            }

            BoxBaseBean bltT=eBaseBean!=null?eBaseBean:wBaseBean;

            // The box is read again by the tracked bean's id and returned only if the callback
            // address equals one of its stored addresses.
            if(bltT!=null)box=BoxDao.getDao().getEntityById(bltT.getId());

            if(box==null) return null;
            if (!ip.equals(box.getEthip())&& !ip.equals(box.getWifiip()))//ip与盒子的ip不一致
                return null;
        }

        return box;
    }

    public void addBleAuthBoxId(String id,String authBoxId)
    {
        // Held until OnLine or a successful OnBoxSettingInfo saves it and drops it.
        boxids.put(id,authBoxId);
    }

    public void removeBleAuthBoxId(String id)
    {
        if(boxids.containsKey(id))boxids.remove(id);
    }

}
