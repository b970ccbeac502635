/*
 * Singleton data access for the box table. It reads rows into BoxEntity objects or parses the JSON
 * columns infobox, infostatus and infosetting back into SDK beans, and it writes online flags,
 * auth state, client keys and names by id, serial number, BLE address or IP. Deleting a box keeps
 * its row: the serial number goes into an in-memory list, the row's state is reset, and
 * getAllBoxs(true) then hides that serial number. getAllBoxList keeps an ordered id-to-bean cache:
 * the first fill sorts the visible beans, and later calls refresh cached entries in place and
 * append newly seen online boxes. clearAllList resets both in-memory structures.
 */
package com.lanlefen.ultrastream.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxSetting;
import com.lanlefen.streamsdk.bean.boxstatus.NmdBoxStatus;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.BoxBaseBean;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.db.entity.ClientKey;
import com.lanlefen.ultrastream.db.table.BoxTable;
import com.lanlefen.ultrastream.manager.StreamManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BoxDao extends BaseDao {
    /**
     * Serial numbers passed to deleteById in this process. They live only in memory, so the rows
     * stay in the table but are hidden by getAllBoxs(true) and reported by isDeleteDevice until
     * clearAllList empties the list.
     */
    private ArrayList<String> deleteSN = new ArrayList<>();

    private static BoxDao streamBoxDao;

    private BoxDao(Context context, Uri uri, String[] select_columns) {
        super(context, uri, select_columns);
    }

    /**
     * Builds the single instance lazily with the application context, the box table URI and its
     * projection. The second null check inside the lock stops two threads that both saw null from
     * each creating an instance.
     */
    public static BoxDao getDao() {
        if (null == streamBoxDao) {
            synchronized (BoxDao.class) {
                if (null == streamBoxDao) {
                    streamBoxDao = new BoxDao(StreamArtApplication.getContext(), BoxTable
                            .URI, BoxTable.select_columns);
                }
            }
        }

        return streamBoxDao;
    }

    /**
     * Reads every row. Rows with an empty serial number are always skipped, and when
     * isFilterDeleted is true, rows whose serial number is in deleteSN are skipped too. Returns an
     * empty list, never null, when the query fails or throws.
     */
    public ArrayList<BoxEntity> getAllBoxs(boolean isFilterDeleted) {
        ArrayList<BoxEntity> boxentities = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    BoxEntity boxentity = new BoxEntity();
                    boxentity.update(cursor);
                    /* 过滤掉删除未退出的item */
                    if (TextUtils.isEmpty(boxentity.getSerialnumber())) {
                        continue;
                    }
                    if (isFilterDeleted) {
                        if (!deleteSN.contains(boxentity.getSerialnumber())) {
                            boxentities.add(boxentity);
                        }
                    } else {
                        boxentities.add(boxentity);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("getAllBoxs Exception:" + e.getMessage());
        }

        // Placed after the try so that the cursor is released even when parsing a row throws.
        closeCursor(cursor);
        return boxentities;
    }

    public void updateLockTime(String id, int locktime) {
        ContentValues cv = new ContentValues();
        cv.put("locktimes", locktime);
        update("id =? ", new String[]{id}, cv);
    }

    /**
     * Keyed by box id. Its insertion order is the display order returned on later calls, so it
     * relies on LinkedHashMap ordering.
     */
    private LinkedHashMap<String, BoxListBean> allBoxListCache = new LinkedHashMap<>();

    /**
     * Both branches start from the non-deleted rows. When the cache is empty, only beans that
     * report isVisiable are kept, sorted with BoxListBean.compareTo and stored in that order. When
     * the cache is filled, there is no visibility filter and no sort. Example: the cache holds A,B
     * and the table has A,B,C with C online; the result is A,B rebuilt from the table and then C
     * appended, even if C would sort first.
     */
    public ArrayList<BoxListBean> getAllBoxList() {
        ArrayList<BoxEntity> allBoxs = BoxDao.getDao().getAllBoxs(true);
        ArrayList<BoxListBean> allBoxListBean = new ArrayList<>();
        if (allBoxListCache.size() == 0) {
            allBoxListCache.clear();
            // 构造所有bean 若可见则加入boxlist
            for (BoxEntity boxentity : allBoxs) {
                BoxListBean boxListBean = new BoxListBean(boxentity);
                if (boxListBean.isVisiable()) {
                    allBoxListBean.add(boxListBean);
                }
            }

            // 把可见的列表排序
            Collections.sort(allBoxListBean, new Comparator<BoxListBean>() {

                @Override
                public int compare(BoxListBean lhs, BoxListBean rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            // 列表填入cache
            for (int i = 0; i < allBoxListBean.size(); i++) {
                BoxListBean tempbean = allBoxListBean.get(i);
                allBoxListCache.put(tempbean.getId(), tempbean);
            }
            return allBoxListBean;
        } else {
            // 更新所有已经缓存的bean 并从数据库添加新出现的box到cache
            for (BoxEntity boxentity : allBoxs) {
                String id = boxentity.getId();
                // Putting to an existing key keeps that key's position in a LinkedHashMap, so a
                // refreshed bean stays where the first sort placed it.
                if (allBoxListCache.containsKey(id)) {
                    BoxListBean listBean = new BoxListBean(boxentity);
                    allBoxListCache.put(id, listBean);
                } else {
                    // Offline boxes are not added to the cache. A box that is already cached and
                    // goes offline is still refreshed and kept.
                    if (boxentity.isOffline()) {
                        continue;
                    }
                    BoxListBean newboBoxListBean = new BoxListBean(boxentity);
                    allBoxListCache.put(newboBoxListBean.getId(), newboBoxListBean);
                }
            }
            // 不需要从头排序 刷新正常遍历即可
            Iterator iterator = allBoxListCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                allBoxListBean.add((BoxListBean) entry.getValue());
            }
            return allBoxListBean;
        }
    }

    /**
     * Never returns null: an unknown or empty id yields a BoxListBean built with the no-argument
     * constructor.
     */
    public BoxListBean getBoxListBeanById(String id) {
        BoxEntity entity = getEntityById(id);
        if (entity == null) {
            return new BoxListBean();
        } else {
            return new BoxListBean(entity);
        }
    }

    /**
     * Parses the infostatus JSON of the first row with this id. Returns null when no row matches
     * or the query or parsing throws. The next two methods do the same for infosetting and
     * infobox.
     */
    public NmdBoxStatus getNmdBoxStatusById(String id) {
        NmdBoxStatus nmdBoxStatus = null;
        Cursor cursor = null;
        try {
            cursor = query("id =? ", new String[]{id}, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    nmdBoxStatus = GsonUtil.parseJsonWithGson(cursor.getString(cursor
                            .getColumnIndexOrThrow("infostatus")), NmdBoxStatus
                            .class);
                }
            }
        } catch (Exception e) {
            LogUtil.e("getNmdBoxStatusById Exception:" + e.getMessage());
        }
        closeCursor(cursor);
        return nmdBoxStatus;
    }

    public NmdBoxSetting getNmdBoxSettingById(String id) {
        NmdBoxSetting nmdBoxSetting = null;
        Cursor cursor = null;
        try {
            cursor = query("id =? ", new String[]{id}, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    nmdBoxSetting = GsonUtil.parseJsonWithGson(cursor.getString(cursor
                            .getColumnIndexOrThrow("infosetting")),
                            NmdBoxSetting.class);
                }
            }
        } catch (Exception e) {
            LogUtil.e("getNmdBoxSettingById Exception:" + e.getMessage());
        }
        closeCursor(cursor);
        return nmdBoxSetting;
    }

    public NmdBoxInfo getNmdBoxInfoById(String id) {
        NmdBoxInfo nmdBoxInfo = null;
        Cursor cursor = null;
        try {
            cursor = query("id =? ", new String[]{id}, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    nmdBoxInfo = GsonUtil.parseJsonWithGson(cursor.getString(cursor
                            .getColumnIndexOrThrow("infobox")), NmdBoxInfo.class);
                }
            }
        } catch (Exception e) {
            LogUtil.e("getNmdBoxInfoById Exception:" + e.getMessage());
        }
        closeCursor(cursor);
        return nmdBoxInfo;
    }

    /**
     * The address is upper-cased before matching, which fits how updateOrInsertBoxAllInfo and
     * updateBoxinfoById store bleaddress. When a serial number is given, a row matching either
     * field qualifies; if several rows match, only the first one the cursor returns is used.
     */
    public BoxEntity getEntityByBleAddress(String bleAddress, String serialNumber) {
        if (TextUtils.isEmpty(bleAddress)) {
            return null;
        }
        BoxEntity boxentity = null;
        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;

            if (!TextUtils.isEmpty(serialNumber)) {
                selection = "bleaddress =? or serialnumber =? ";
                selectionArgs = new String[]{bleAddress.toUpperCase(), serialNumber};
            } else {
                selection = "bleaddress =? ";
                selectionArgs = new String[]{bleAddress.toUpperCase()};
            }

            cursor = query(selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    boxentity = new BoxEntity();
                    boxentity.update(cursor);
                }
            }
        } catch (Exception e) {
            LogUtil.e("getEntityByBleAddress Exception:" + e.getMessage());
        }

        closeCursor(cursor);
        return boxentity;
    }

    public BoxEntity getEntityById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        BoxEntity boxentity = null;
        Cursor cursor = null;
        try {
            cursor = query("id =? ", new String[]{id}, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    boxentity = new BoxEntity();
                    boxentity.update(cursor);
                }
            }
        } catch (Exception e) {
            LogUtil.e("getEntityById Exception:" + e.getMessage());
        }

        closeCursor(cursor);
        return boxentity;
    }

    public BoxEntity getEntityBySN(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }
        BoxEntity boxentity = null;
        Cursor cursor = null;
        try {
            cursor = query("serialnumber =? ", new String[]{sn}, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    boxentity = new BoxEntity();
                    boxentity.update(cursor);
                }
            }
        } catch (Exception e) {
            LogUtil.e("getEntityBySN Exception:" + e.getMessage());
        }

        closeCursor(cursor);
        return boxentity;
    }

    /**
     * Counts rows that clash on an IP. A row counts when it has the same serial number and both
     * wifiip and ethip equal ip, or a different serial number and either wifiip or ethip equals
     * ip. Example: sn S1 and ip X; a row S2 whose ethip is X matches the third clause, so the
     * count is 1.
     */
    public int getEntityCountByIP(String sn, String ip) {
        int num = 0;
        if (TextUtils.isEmpty(ip)) {
            return num;
        }
        if (sn == null) {
            // A null sn is replaced by an empty string so that no bound argument is null.
            sn = "";
        }
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            selection.append("(").append("serialnumber").append("=").append("? and")
                    .append(" ").append("wifiip").append("=? and  ")
                    .append("ethip").append("=?)").append(" or ");

            selection.append("(").append("serialnumber").append("!=").append("? and")
                    .append(" ").append("wifiip").append("=? ").append(") or ");
            selection.append("(").append("serialnumber").append("!=").append("? and")
                    .append(" ").append("ethip").append("=? )");

            String sql = selection.toString();
            // Arguments follow the placeholders in order: sn, ip, ip for the first group, then sn,
            // ip for the second, then sn, ip for the third.
            String[] paramter = new String[]{sn, ip, ip, sn, ip, sn, ip};
            cursor = query(sql, paramter, null);
            if (cursor != null) {
                if (cursor.getCount() >= 0) {
                    num = cursor.getCount();
                }
            }
        } catch (Exception e) {
        }
        // Any exception leaves num at 0, so a failed query reads as "no clash".
        closeCursor(cursor);
        return num;
    }

    /**
     * True only when sn is non-empty and has been passed to deleteById since the last
     * clearAllList.
     */
    public boolean isDeleteDevice(String sn) {
        if (!TextUtils.isEmpty(sn) && deleteSN != null) {
            if (deleteSN.contains(sn)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Overwrites any id the bean held with a fresh UUID before inserting. The returned id is given
     * even when the insert failed.
     */
    public String insertBoxBaseBean(BoxBaseBean entity) {
        entity.setId(AndroidUtil.getUUID());
        insert(entity.toContentValue());
        return entity.getId();
    }

    /**
     * An empty id is only logged and the update still runs. Concatenating with "" turns a null id
     * into the text "null" in the where argument.
     */
    public void updateBoxBaseBean(BoxBaseBean entity) {
        if (TextUtils.isEmpty(entity.getId())) {
            LogUtil.d(GsonUtil.toJson(entity));
        }
        update("id =? ", new String[]{entity.getId() + ""}, entity.toContentValue());
    }

    /**
     * Stores the password, key and status as given; no check against box settings is made here.
     */
    public void updateAuthById(String id, String pw, String key, int authStatus) {
        ContentValues cv = new ContentValues();
        cv.put("password", pw);
        cv.put("authkey", key);
        cv.put("authstatus", authStatus);
        update("id=?", new String[]{id}, cv);
    }

    /**
     * The serial number is recorded and the id removed from the list cache before the row is
     * touched. The update then zeroes or empties the lock count, auth key, name, online flags,
     * connecting flag and auth status; serial number, addresses and the JSON columns stay in the
     * row.
     */
    public void deleteById(String boxid, String serialNumber) {
        deleteSN.add(serialNumber);
        if (allBoxListCache != null) {
            allBoxListCache.remove(boxid);
        }
        // 不删除记录，只重置状态
        ContentValues cv = new ContentValues();
        cv.put("locktimes", 0);
        cv.put("authkey", "");
        cv.put("boxname", "");
        cv.put("bleline", 0);
        cv.put("eonline", 0);
        cv.put("wonline", 0);
        cv.put("netconnecting", 0);
        cv.put("authstatus", 0);

        update("id =? ", new String[]{boxid}, cv);
    }

    /**
     * The address is matched exactly as passed, not upper-cased, so callers must give the stored
     * upper-case form.
     */
    public void updateBleOfflineByAddress(String bleAddrss) {
        if (TextUtils.isEmpty(bleAddrss)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("bleline", 0);
        update("bleaddress =? ", new String[]{bleAddrss}, cv);
    }

    /**
     * Setting eonline to 1 also clears bleline, so a box seen on the network is no longer marked
     * as BLE-connected; any other status leaves bleline unchanged. The wifi variant below follows
     * the same rule.
     */
    public void updateEOnlineStatusById(String id, int onlineStatus) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ContentValues cv = new ContentValues();
        if (onlineStatus == 1) {
            cv.put("bleline", 0);
        }
        cv.put("eonline", onlineStatus);
        update("id =? ", new String[]{id}, cv);
    }

    public void updateWOnlineStatusById(String id, int onlineStatus) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ContentValues cv = new ContentValues();
        if (onlineStatus == 1) {
            cv.put("bleline", 0);
        }
        cv.put("wonline", onlineStatus);
        update("id =? ", new String[]{id}, cv);
    }

    /**
     * Builds one row from the three SDK beans plus the entity's IPs and id. isUpdate selects an
     * update by id or an insert with the id added. boxinfo, its BLE MAC and boxstatus must be
     * non-null, or the call throws before anything is written.
     */
    public void updateOrInsertBoxAllInfo(BoxEntity boxentity, NmdBoxInfo boxinfo, NmdBoxStatus
            boxstatus, NmdBoxSetting boxsetting, boolean isWifiOnline, boolean isEthOnline,
                                         String AuthKey, boolean isUpdate, ClientKey clientKey) {

        ContentValues cv = new ContentValues();
        cv.put("infobox", GsonUtil.toJson(boxinfo));
        cv.put("serialnumber", boxinfo.getSerialNumber());
        cv.put("boxname", boxinfo.getBoxName());
        // Stored upper-cased so that the upper-cased lookup in getEntityByBleAddress finds it.
        cv.put("bleaddress", boxinfo.getBlueMacAddr().toUpperCase());

        cv.put("infostatus", GsonUtil.toJson(boxstatus));
        cv.put("status", boxstatus.getStatus());

        cv.put("wifiip", boxentity.getWifiip());
        cv.put("ethip", boxentity.getEthip());

        // Online flags are only ever set to 1 here; a false flag leaves the stored value as it is.
        if (isWifiOnline) {
            cv.put("bleline", 0);
            cv.put("wonline", 1);
            // A client key is stored for an interface only when it is positive and its IP equals
            // that interface's IP on the entity.
            if (clientKey != null) {
                if (clientKey.getClientkey() > 0 && clientKey.getIp().equals(boxentity.getWifiip
                        ())) {
                    cv.put("wificlientkey", clientKey.getClientkey());
                }
            }
        }
        if (isEthOnline) {
            cv.put("bleline", 0);
            cv.put("eonline", 1);
            if (clientKey != null) {
                if (clientKey.getClientkey() > 0 && clientKey.getIp().equals(boxentity.getEthip())) {
                    cv.put("ethclientkey", clientKey.getClientkey());
                }
            }
        }

        cv.put("netconnectingtime", 0);

        if (boxsetting != null) {
            if (boxsetting.getPasswd() != null) {
                boolean authsuccess = true;
                // Example: passwdEnable is 1, the setting key is k1 and AuthKey is empty, so the
                // entity's key is compared. If that key is k1, then authkey k1 and authstatus 1
                // are written; if it is k2, authstatus 0 is written and the stored authkey is
                // kept. With the password disabled, status is always 1.
                if (boxsetting.getPasswd().getPasswdEnable() != 0) {
                    authsuccess = false;
                    if (boxsetting.getPasswd().getKey() != null && boxsetting.getPasswd().getKey()
                            .equals(TextUtils.isEmpty(AuthKey) ? boxentity.getAuthkey() : AuthKey)) {
                        authsuccess = true;
                    }
                }
                if (authsuccess) {
                    cv.put("authkey", boxsetting.getPasswd().getKey());
                }
                cv.put("authstatus", authsuccess ? 1 : 0);
            }
        }

        cv.put("infosetting", GsonUtil.toJson(boxsetting));

        if (isUpdate) {
            update("id =? ", new String[]{boxentity.getId()}, cv);
        } else {
            cv.put("id", boxentity.getId());
            insert(cv);
        }
    }

    public void updateBoxinfoById(String id, NmdBoxInfo boxInfo) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("infobox", GsonUtil.toJson(boxInfo));
        cv.put("serialnumber", boxInfo.getSerialNumber());
        cv.put("boxname", boxInfo.getBoxName());
        cv.put("bleaddress", boxInfo.getBlueMacAddr().toUpperCase());
        update("id =? ", new String[]{id}, cv);
    }

    /**
     * bleline is always cleared. wonline and eonline are set to 1 only when their flag is true;
     * false leaves the stored value unchanged.
     */
    public void updateBoxStatusinfoById(String id, NmdBoxStatus boxStatus, boolean isWifiOnline,
                                        boolean isEthOnline) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("infostatus", GsonUtil.toJson(boxStatus));
        cv.put("status", boxStatus.getStatus());
        cv.put("bleline", 0);
        if (isWifiOnline) {
            cv.put("wonline", 1);
        }
        if (isEthOnline) {
            cv.put("eonline", 1);
        }
        update("id =? ", new String[]{id}, cv);
    }

    /**
     * Returns false without writing when id is empty or boxsetting is null. Auth fields are
     * recomputed only when the setting carries a password change or an authKey is given, using the
     * same rule as updateOrInsertBoxAllInfo. The name is written only when it is non-empty.
     */
    public boolean updateBoxSettinginfoById(String id, BoxEntity entity, NmdBoxSetting boxsetting,
                                            String authKey) {
        if (TextUtils.isEmpty(id) || boxsetting == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        if (boxsetting.isSettingsPasswd() || !TextUtils.isEmpty(authKey)) {
            if (boxsetting.getPasswd() != null) {
                boolean authsuccess = true;
                if (boxsetting.getPasswd().getPasswdEnable() != 0) {
                    authsuccess = false;
                    if (boxsetting.getPasswd().getKey() != null && boxsetting.getPasswd().getKey()
                            .equals(TextUtils.isEmpty(authKey) ? entity.getAuthkey() : authKey)) {
                        authsuccess = true;
                    }
                }
                if (authsuccess) {
                    cv.put("authkey", boxsetting.getPasswd().getKey());
                }
                cv.put("authstatus", authsuccess ? 1 : 0);
            }
        }

        if (boxsetting.isSettingsName()) {
            if (boxsetting.getName() != null) {
                String boxName = boxsetting.getName().getName();
                if (!TextUtils.isEmpty(boxName)) {
                    cv.put("boxname", boxName);
                }
            }
        }

        cv.put("infosetting", GsonUtil.toJson(boxsetting));
        update("id =? ", new String[]{id}, cv);
        return true;
    }

    /**
     * True when another box uses connectedIp as its wifi or eth address, or this same box has it
     * as its wifi address. False on an empty IP, no match, or any error. The finally block closes
     * the cursor on every return path.
     */
    public boolean isEthIpConflict(String connectedIp, String boxId) {
        if (TextUtils.isEmpty(connectedIp)) {
            return false;
        }
        Cursor cursor = null;

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("((").append("wifiip").append("=").append("? or ");
            selection.append("ethip").append("=").append("? ) and ");
            selection.append("id").append("!=").append("?)").append(" or ");
            selection.append("(").append("wifiip").append("=").append("? and ");
            selection.append("id").append("==").append("?)");
            String sql = selection.toString();
            String[] paramter = new String[]{connectedIp, connectedIp, boxId, connectedIp, boxId};
            cursor = query(sql, paramter);
            if (cursor == null || cursor.getCount() <= 0) {
                return false;
            }
        } catch (Exception e) {
            LogUtil.e("isEthIpConflict Exception:" + e.getMessage());
            return false;
        } finally {
            closeCursor(cursor);
        }

        return true;
    }

    public void updateBoxNameById(String id, String boxName) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("boxname", boxName);
        update("id =? ", new String[]{id}, cv);
    }

    /**
     * Sets authstatus to 1 unconditionally and stores both keys, with no comparison against the
     * box settings.
     */
    public void updateBoxInitSuccessInfoById(String id, String boxName, String bleAuthKey, String
            authKey) {
        ContentValues cv = new ContentValues();
        cv.put("boxname", boxName);
        cv.put("password", bleAuthKey);
        cv.put("authkey", authKey);
        cv.put("authstatus", 1);
        update("id=?", new String[]{id}, cv);
    }

    /**
     * Overwrites the eth client key for the id without the positive-value or IP check used in
     * updateOrInsertBoxAllInfo. The wifi variant below does the same.
     */
    public void upDateEthClientKeyByBoxId(String id, int clientKey) {
        ContentValues cv = new ContentValues();
        cv.put("ethclientkey", clientKey);
        update("id=?", new String[]{id}, cv);
    }

    public void upDateWIFIClientKeyByBoxId(String id, int clientKey) {
        ContentValues cv = new ContentValues();
        cv.put("wificlientkey", clientKey);
        update("id=?", new String[]{id}, cv);
    }

    /**
     * With an empty where, every row whose bleline is 1 is targeted; otherwise the caller's clause
     * and arguments are used. Both paths reset bleline and blefindtime, and a refresh of all boxes
     * is broadcast even when count is 0.
     */
    public int updateBlueToOffLine(String where, String[] whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put("bleline", 0);
        cv.put("blefindtime", 0);
        int count = 0;
        if (!TextUtils.isEmpty(where)) {
            count = update(where, whereArgs, cv);
        } else {
            count = update("bleline=?", new String[]{"1"}, cv);
        }
        StreamManager.getInstance().sendUpdateAllBoxBroadcast();
        LogUtil.localLog("count:" + count);
        return count;
    }

    /**
     * The address is matched as given, not upper-cased.
     */
    public void updateBlueToOnLine(String address) {
        ContentValues cv = new ContentValues();
        cv.put("bleline", 1);
        update("bleaddress=?", new String[]{address}, cv);
    }

    /**
     * Clears the BLE flag on every row where it is not already 0 and then broadcasts. Unlike
     * updateBlueToOffLine, blefindtime is kept.
     */
    public void closeBlueToOffLine() {
        ContentValues cv = new ContentValues();
        cv.put("bleline", 0);
        update("bleline !=? ", new String[]{"0"}, cv);
        StreamManager.getInstance().sendUpdateAllBoxBroadcast();
    }

    /**
     * With a serial number, every other box loses both network flags, and then the named box loses
     * only its eth flag, so its wifi flag survives. Without one, every box online on either
     * interface goes fully offline.
     */
    public void updateNetToOffLine(String connectBoxSN) {
        ContentValues cv = new ContentValues();
        cv.put("wonline", 0);
        cv.put("eonline", 0);
        if (!TextUtils.isEmpty(connectBoxSN)) {
            update("serialnumber!=?", new String[]{connectBoxSN}, cv);
            updateEthToOffLine(connectBoxSN);
        } else {
            update("wonline=? or eonline=?", new String[]{"1", "1"}, cv);
        }
    }

    public void updateEthToOffLine(String clientSN) {
        ContentValues cv = new ContentValues();
        cv.put("eonline", 0);
        update("eonline=? and serialnumber=?", new String[]{"1", clientSN}, cv);
    }

    /**
     * Empties both in-memory structures, clears the BLE flag on all rows, and deletes only rows
     * with an empty serial number. Other rows stay, so boxes hidden by deleteById show up again in
     * getAllBoxs(true).
     */
    public void clearAllList() {
        allBoxListCache.clear();
        deleteSN.clear();

        ContentValues cv = new ContentValues();
        cv.put("bleline", 0);
        update("bleline !=? ", new String[]{"0"}, cv);
        delete("serialnumber=?", new String[]{""});
    }

    /**
     * Marks every box whose wifi or eth IP equals connectedIP as connecting and stamps the current
     * time in milliseconds. updateOrInsertBoxAllInfo later resets netconnectingtime to 0.
     */
    public void updateConnectingByIP(String connectedIP) {
        ContentValues cv = new ContentValues();
        cv.put("netconnecting", 1);
        cv.put("netconnectingtime", System.currentTimeMillis());
        update("wifiip=? or ethip=?", new String[]{connectedIP, connectedIP}, cv);
    }

}
