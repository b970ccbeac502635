/*
 * Maps one settings row between a database cursor and ContentValues. The Cursor constructor reads
 * the five columns by their SettingTable names, and toContentValue writes them back for an insert
 * or update. Both directions must use the same SettingTable constants, or a saved row will not
 * read back into the same fields.
 */
package com.lanlefen.ultrastream.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanlefen.ultrastream.db.table.SettingTable;

/**
 * One row of t_setting: a key/value pair owned by usedid.
 */
public class SettingEntity extends BaseEntity {

    private String id;
    private String usedId;
    private String key;
    private String value;
    private String extinfo;

    public SettingEntity() {
    }

    /**
     * Reads the row the cursor currently points at; the cursor is neither moved nor closed here.
     */
    public SettingEntity(Cursor cursor) {
        this.id = getString(cursor, SettingTable.KEY_ID);
        this.usedId = getString(cursor, SettingTable.KEY_USED_ID);
        this.key = getString(cursor, SettingTable.KEY_COMMON_KEY);
        this.value = getString(cursor, SettingTable.KEY_COMMON_VALUE);
        this.extinfo = getString(cursor, SettingTable.KEY_EXTINFO);
    }

    @Override
    public ContentValues toContentValue() {
        ContentValues cv = new ContentValues();
        // id, usedId, key and value are always put, even when null, so an update overwrites them.
        // ContentValues keeps a null as SQL NULL.
        cv.put(SettingTable.KEY_ID, this.id);
        cv.put(SettingTable.KEY_USED_ID, this.usedId);
        cv.put(SettingTable.KEY_COMMON_KEY, this.key);
        cv.put(SettingTable.KEY_COMMON_VALUE, this.value);
        // extinfo is unused; only written when set so an update keeps the stored one.
        if (!TextUtils.isEmpty(this.extinfo)) {
            cv.put(SettingTable.KEY_EXTINFO, this.extinfo);
        }
        return cv;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsedId() {
        return usedId;
    }

    public void setUsedId(String usedId) {
        this.usedId = usedId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
