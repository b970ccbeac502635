/*
 * Base for database rows that turn themselves into ContentValues, with static cursor readers that
 * return a fallback value instead of throwing when a column is missing or cannot be read.
 */
package com.lanlefen.ultrastream.db.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanlefen.nlib.utils.LogUtil;

import java.io.Serializable;

public abstract class BaseEntity implements Serializable {

    public abstract ContentValues toContentValue();

    /**
     * getColumnIndexOrThrow throws for an unknown column, and that exception is caught here, so a
     * missing column and a stored empty string both come back as "".
     */
    public static String getString(Cursor cursor, String columnName) {
        try {
            return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        } catch (Exception e) {
            LogUtil.d("catch Exception");
            return "";
        }
    }

    /**
     * A failure returns -1, so callers cannot tell it apart from a stored -1.
     */
    public static int getInt(Cursor cursor, String columnName) {
        try {
            return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        } catch (Exception e) {
            LogUtil.d("catch Exception");
            return -1;
        }
    }

    public static long getLong(Cursor cursor, String columnName) {
        try {
            return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
        } catch (Exception e) {
            LogUtil.e("catch Exception", e);
            return -1;
        }
    }

    /**
     * False for a null, closed or empty cursor.
     */
    protected boolean cursorHasData(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.getCount() != 0;
    }

}
