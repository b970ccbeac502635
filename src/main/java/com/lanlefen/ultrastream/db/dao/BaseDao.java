/*
 * Wraps one content-provider table URI and a fixed column list so that subclasses can insert,
 * query, update, delete and bulk-insert rows through the context's ContentResolver. Each operation
 * catches exceptions and returns null or 0 instead of throwing. Two static helpers close a cursor
 * and test whether it holds rows.
 */
package com.lanlefen.ultrastream.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanlefen.nlib.utils.LogUtil;

public class BaseDao {
    protected Uri mTableUri;
    /**
     * Projection used by every query, so returned cursors hold only these columns.
     */
    protected String[] mSelect_columns;
    private Context mContext = null;

    public BaseDao(Context context, Uri uri, String[] select_columns) {
        this.mContext = context;
        this.mTableUri = uri;
        this.mSelect_columns = select_columns;
    }

    /**
     * Returns the new row's URI, or null when the values are null or the resolver throws.
     */
    protected Uri insert(ContentValues contentvalues) {
        if (contentvalues == null) {
            return null;
        }
        Uri uri = null;
        try {
            uri = mContext.getContentResolver().insert(mTableUri, contentvalues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("");
        return uri;
    }

    protected Cursor query(String selection, String[] selectionArgs) {
        return query(selection, selectionArgs, null);
    }

    /**
     * The caller owns the returned cursor and must close it, for example with closeCursor. A null
     * result means the query failed or the provider returned no cursor.
     */
    protected Cursor query(String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(mTableUri, mSelect_columns, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            LogUtil.e("catch Exception", e);
        }
        return cursor;
    }

    /**
     * Returns the number of rows removed. It also returns 0 on failure, so 0 does not tell "no
     * match" apart from an error.
     */
    protected int delete(String where, String[] whereArgs) {
        int num = 0;
        try {
            num = mContext.getContentResolver().delete(mTableUri, where, whereArgs);
        } catch (Exception e) {
            LogUtil.d("catch Exception");
        }
        return num;
    }

    protected int update(String where, String[] whereArgs, ContentValues values) {
        int num = 0;

        try {
            num = mContext.getContentResolver().update(mTableUri, values, where, whereArgs);
        } catch (Exception e) {
            LogUtil.e("catch Exception");
        }
        return num;
    }

    protected int bulkInsert(ContentValues[] values) {
        int num = 0;

        try {
            num = mContext.getContentResolver().bulkInsert(mTableUri, values);
        } catch (Exception e) {
            LogUtil.d("catch Exception");
        }
        return num;
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * False for a null, closed or empty cursor; the cursor's position is not moved.
     */
    public static boolean cursorHasData(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.getCount() != 0;
    }

}
