/*
 * Stores and reads string settings in the settings table, keyed by a PrefType name, through one
 * lazily created instance bound to the application context and the table's URI and projection.
 * setKeyValue builds an entity with a fresh UUID and a fixed shared owner id, then hands it to
 * insertOrUpdate. insertOrUpdate checks for a row with the same key and owner and updates it, or
 * inserts a new row when none exists. getKeyValue reads the first matching row and falls back to
 * the caller's default when that row is absent or its value is empty. Each helper that opens a
 * cursor closes it before returning.
 */
package com.lanlefen.ultrastream.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.entity.SettingEntity;
import com.lanlefen.ultrastream.db.table.SettingTable;

public final class SettingDao extends BaseDao {

    private static SettingDao streamSettingDao;

    /**
     * Double-checked creation: once the instance is set, the outer test skips the lock, and the
     * inner test stops a second thread that passed the outer test from building another instance.
     */
    public static SettingDao getDao() {
        if (streamSettingDao == null) {
            synchronized (SettingDao.class) {
                if (streamSettingDao == null) {
                    streamSettingDao = new SettingDao(StreamArtApplication.getContext(), SettingTable.URI, SettingTable.select_columns);
                }
            }
        }
        return streamSettingDao;
    }


    private SettingDao(Context context, Uri uri, String[] projection) {
        super(context, uri, projection);
    }

    /**
     * Owner id written on every row this class stores and matched on every read, so all settings
     * share this single owner value.
     */
    private static final String COMMON_USER = "00000000";

    /**
     * The arguments are passed as key then owner, matching the order of the two placeholders in
     * the where clause. The result is null when nothing matches or reading throws, and the cursor
     * is closed in both cases because closeCursor sits outside the try.
     */
    private SettingEntity getEntity(String userid, String key) {
        Cursor cursor = query(SettingTable.KEY_COMMON_KEY + " =? And " + SettingTable.KEY_USED_ID + " =?", new String[]{key, userid});
        SettingEntity info = null;
        try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                info = new SettingEntity(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeCursor(cursor);
        return info;
    }

    /**
     * Rows are matched on key and owner only, not on the id, so calling this twice with the same
     * key changes one row instead of adding a second.
     */
    private void insertOrUpdate(SettingEntity setting) {
        String[] where = new String[]{setting.getKey(), setting.getUsedId()};

        if (hasData(SettingTable.KEY_COMMON_KEY + " =? And " + SettingTable.KEY_USED_ID + " =?", where)) {
            update(SettingTable.KEY_COMMON_KEY + " =? And " + SettingTable.KEY_USED_ID + " =?", where, setting.toContentValue());
        } else {
            insert(setting.toContentValue());
        }
    }

    /**
     * Returns true only when the query yields at least one row; a null cursor or an exception
     * gives false.
     */
    private boolean hasData(String where, String[] selectargs) {
        Cursor cursor = query(where, selectargs);
        boolean hasdata = false;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                hasdata = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeCursor(cursor);
        return hasdata;
    }

    public void setKeyValue(PrefType pref, String value) {
        SettingEntity setting = new SettingEntity();
        // A new id on every call; it only serves a row that gets inserted, since lookups never use
        // it.
        setting.setId(AndroidUtil.getUUID());
        setting.setKey(pref.toString());
        setting.setValue(value);
        setting.setUsedId(COMMON_USER);
        insertOrUpdate(setting);
    }

    public String getKeyValue(PrefType pref, String defaultValue) {
        SettingEntity info = getEntity(COMMON_USER, pref.toString());
        // An empty stored value counts as unset: with "" stored and a default of "auto", the
        // method returns "auto".
        if (info != null && !TextUtils.isEmpty(info.getValue())) {
            defaultValue = info.getValue();
        }
        return defaultValue;
    }

}
