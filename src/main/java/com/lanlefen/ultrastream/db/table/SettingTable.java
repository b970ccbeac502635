/*
 * Schema constants for the key/value settings table that SettingDao reads and writes; rows are
 * found by their owner and key columns, not by id.
 */
package com.lanlefen.ultrastream.db.table;

import android.net.Uri;

import com.lanlefen.ultrastream.db.UserProvider;

public class SettingTable {

    /**
     * 表名
     */
    public static final String TABLENAME = "t_setting";

    /**
     * Content URI for this table, passed to SettingDao's constructor together with select_columns.
     */
    public static final Uri URI = Uri.withAppendedPath(UserProvider.USER_URI, TABLENAME);

    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "
            + TABLENAME;

    /**
     * The only NOT NULL column; SettingDao fills it with a UUID. The schema puts no unique
     * constraint on owner and key, so SettingDao's check-then-write is what keeps one row per
     * pair.
     */
    public static final String KEY_ID = "id";

    /**
     * 所属用户
     */
    public static final String KEY_USED_ID = "usedid";
    /**
     * 键
     */
    public static final String KEY_COMMON_KEY = "key";

    /**
     * 值
     */
    public static final String KEY_COMMON_VALUE = "value";

    /**
     * extinfo
     */
    public static final String KEY_EXTINFO = "extinfo";

    /**
     * create table
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLENAME
                    + " ("
                    + KEY_ID + " TEXT NOT NULL,"
                    + KEY_USED_ID + " TEXT,"
                    + KEY_COMMON_KEY + " TEXT,"
                    + KEY_COMMON_VALUE + " TEXT,"
                    + KEY_EXTINFO + " TEXT"
                    + ")";

    /**
     * Projection for every SettingDao query; the index comments give each column's position in the
     * returned cursors, for example the value at index 3.
     */
    public static final String[] select_columns = new String[]{
            KEY_ID,//0
            KEY_USED_ID,//1
            KEY_COMMON_KEY,//2
            KEY_COMMON_VALUE,//3
            KEY_EXTINFO//4
    };
}
