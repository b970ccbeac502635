/*
 * Schema constants for the box table: its name, its content URI, the drop and create SQL, the
 * column names and the query projection. BoxEntity reads and writes rows through these column
 * names, so renaming a constant changes both the schema and the row mapping. CREATE_TABLE and
 * select_columns list the same 23 columns in the same order. A new column must therefore go into
 * both lists. Because the create statement uses IF NOT EXISTS, a table that already exists keeps
 * its old columns, and adding a column needs a separate schema change.
 */
package com.lanlefen.ultrastream.db.table;

import android.net.Uri;

import com.lanlefen.ultrastream.db.UserProvider;

/**
 * Holds only constants; nothing here opens or changes a database by itself.
 */
public class BoxTable {

    /**
     * 表名
     */
    public static final String TABLENAME = "t_box";

    /**
     * Content URI made by appending the table name as one more path segment to the provider's user
     * URI.
     */
    public static final Uri URI = Uri.withAppendedPath(UserProvider.USER_URI, TABLENAME);

    /**
     * IF EXISTS makes the drop a no-op when the table is absent.
     */
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "
            + TABLENAME;

    /**
     * ID id
     */
    public static final String KEY_ID = "id";
    /**
     * 序列号
     */
    public static final String KEY_SERIALNUMBER = "serialnumber";
    /**
     * 盒子名称
     */
    public static final String KEY_BOXNAME = "boxname";
    /**
     * 在线类型
     */
    public static final String KEY_STATUS = "status";
    /**
     * 以太网IP
     */
    public static final String KEY_ETHIP = "ethip";
    /**
     * wifiIP
     */
    public static final String KEY_WIFIIP = "wifiip";

    /**
     * 蓝牙地址
     */
    public static final String KEY_BLEADDRESS = "bleaddress";

    /**
     * 以太网在线：1在线
     */
    public static final String KEY_ETH_ONLINE = "eonline";
    /**
     * wifi在线：1在线
     */
    public static final String KEY_WIFI_ONLINE = "wonline";
    /**
     * 蓝牙在线：1在线
     */
    public static final String KEY_BLE_ONLINE = "bleline";

    /**
     * 蓝牙刷新时间
     */
    public static final String KEY_BLE_FOUND_TIME = "blefindtime";

    /**
     * 密码
     */
    public static final String KEY_AUTHPASSWORD = "password";
    /**
     * key
     */
    public static final String KEY_AUTHKEY = "authkey";
    /**
     * 认证状态 0=认证失败 1=认证成功
     */
    public static final String KEY_AUTHSTATUS = "authstatus";

    /**
     * 盒子信息
     */
    public static final String KEY_INFO_BOX = "infobox";
    /**
     * 盒子配置
     */
    public static final String KEY_INFO_SETTING = "infosetting";
    /**
     * 盒子状态
     */
    public static final String KEY_INFO_STATUS = "infostatus";

    /**
     * Integer counter that BoxEntity.getClientkey hashes when the box's Ethernet flag is not 1.
     */
    public static final String KEY_WIFI_CLIENTKEY = "wificlientkey";

    /**
     * Integer counter that BoxEntity.getClientkey hashes when the box's Ethernet flag is 1.
     */
    public static final String KEY_ETH_CLIENTKEY = "ethclientkey";

    public static final String KEY_NET_CONNECTING = "netconnecting";

    public static final String KEY_NET_CONNECTING_TIME = "netconnectingtime";

    /**
     * Read into BoxEntity's lockedTimes field by update(cursor).
     */
    public static final String KEY_LOCK_TIMES = "locktimes";

    /**
     * Free-form text column, loaded by BoxEntity.update and written by its toContentValue.
     */
    public static final String KEY_EXTINFO = "extinfo";

    /**
     * create table
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLENAME
                    + " ("
                    + KEY_ID + " TEXT NOT NULL,"
                    + KEY_LOCK_TIMES + " INT,"
                    + KEY_SERIALNUMBER + " TEXT,"
                    + KEY_BOXNAME + " TEXT,"
                    + KEY_STATUS + " INT,"
                    + KEY_ETHIP + " TEXT,"
                    + KEY_WIFIIP + " TEXT,"
                    + KEY_BLEADDRESS + " TEXT,"
                    + KEY_ETH_ONLINE + " INT,"
                    + KEY_WIFI_ONLINE + " INT,"
                    + KEY_BLE_ONLINE + " INT,"
                    + KEY_BLE_FOUND_TIME + " LONG,"
                    + KEY_AUTHPASSWORD + " TEXT,"
                    + KEY_AUTHKEY + " TEXT,"
                    + KEY_AUTHSTATUS + " INT,"
                    + KEY_INFO_BOX + " TEXT,"
                    + KEY_INFO_SETTING + " TEXT,"
                    + KEY_INFO_STATUS + " TEXT,"
                    + KEY_WIFI_CLIENTKEY + " INT,"
                    + KEY_ETH_CLIENTKEY + " INT,"
                    + KEY_NET_CONNECTING + " INT,"
                    + KEY_NET_CONNECTING_TIME + " LONG,"
                    + KEY_EXTINFO + " TEXT"
                    + ")";

    /**
     * 查询的列
     */
    public static final String[] select_columns = new String[]{
            KEY_ID,
            KEY_LOCK_TIMES,
            KEY_SERIALNUMBER,
            KEY_BOXNAME,
            KEY_STATUS,
            KEY_ETHIP,
            KEY_WIFIIP,
            KEY_BLEADDRESS,
            KEY_ETH_ONLINE,
            KEY_WIFI_ONLINE,
            KEY_BLE_ONLINE,
            KEY_BLE_FOUND_TIME,
            KEY_AUTHPASSWORD,
            KEY_AUTHKEY,
            KEY_AUTHSTATUS,
            KEY_INFO_BOX,
            KEY_INFO_SETTING,
            KEY_INFO_STATUS,
            KEY_WIFI_CLIENTKEY,
            KEY_ETH_CLIENTKEY,
            KEY_NET_CONNECTING,
            KEY_NET_CONNECTING_TIME,
            KEY_EXTINFO
    };
}
