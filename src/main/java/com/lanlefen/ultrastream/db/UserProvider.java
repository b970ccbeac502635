/*
 * ContentProvider over the two tables of the app database, routing the content URIs t_box and
 * t_setting to the matching table. Each operation opens the database lazily through checkDatabase,
 * runs the matching SQLiteDatabase call and, after a change, notifies observers of BoxTable.URI or
 * SettingTable.URI with a number appended. URIs that do not match return -1 or null instead of
 * throwing, except getType, which always throws.
 */
package com.lanlefen.ultrastream.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanlefen.ultrastream.db.table.BoxTable;
import com.lanlefen.ultrastream.db.table.SettingTable;

public class UserProvider extends ContentProvider {

	/**
	 * The authority is the fully qualified class name, so the manifest entry must declare exactly
	 * that string.
	 */
	private static final String AUTHORITY = UserProvider.class.getName();
	public static final Uri USER_URI = Uri.parse("content://" + AUTHORITY);
	private static final int box_table = 1000;
	private static final int setting_table = 1001;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "t_box", box_table);
		uriMatcher.addURI(AUTHORITY, "t_setting", setting_table);
	}

	private SQLiteDatabase db;

	/**
	 * Synchronized so that concurrent calls open at most one connection at a time. The connection
	 * is replaced if it has been closed elsewhere.
	 */
	private synchronized boolean checkDatabase() {
		if (db == null || !db.isOpen()) {
			db = new UserDBHelper(getContext()).getdatabase();
		}
		return db != null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!checkDatabase()) {
			return -1;
		}
		int count = -1;
		switch (uriMatcher.match(uri)) {
			case box_table:// 删除具体的内容
				// Sends the number of deleted rows as the appended id, e.g. two deleted rows
				// notify BoxTable.URI/2. Zero rows still trigger a notice because 0 > -1.
				count = db.delete("t_box", selection, selectionArgs);
				notifyChange(BoxTable.URI, count);
				break;
			case setting_table:
				count = db.delete("t_setting", selection, selectionArgs);
				notifyChange(SettingTable.URI, count);
				break;
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			default:
				// Every URI, including the two matched ones, throws here.
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!checkDatabase()) {
			return null;
		}
		long rowId = -1;
		switch (uriMatcher.match(uri)) {
			case box_table:
				rowId = db.insert("t_box", null, values);
				// Here the appended number is the new row id rather than a count. A failed insert
				// returns -1, so no notice is sent.
				notifyChange(BoxTable.URI, rowId);
				break;
			case setting_table: {
				rowId = db.insert("t_setting", null, values);
				notifyChange(SettingTable.URI, rowId);
			}
			break;
		}
		// On success the caller gets back the URI it passed in, not a URI that points at the new
		// row.
		if (rowId > 0) {
			return uri;
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		if (!checkDatabase()) {
			return null;
		}
		Cursor c = null;
		switch (uriMatcher.match(uri)) {
			case box_table:
				// No grouping or having clause is supported. Returns null when the URI does not
				// match.
				c = db.query("t_box", projection, selection, selectionArgs, null,null, sortOrder);
				break;
			case setting_table:
				c = db.query("t_setting", projection, selection, selectionArgs, null,null, sortOrder);
				break;
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		if (!checkDatabase()) {
			return -1;
		}
		int count = -1;
		switch (uriMatcher.match(uri)) {
			case box_table:
				count = db.update("t_box", values, selection, selectionArgs);
				notifyChange(BoxTable.URI, count);
				break;
			case setting_table:
				count = db.update("t_setting", values, selection, selectionArgs);
				notifyChange(SettingTable.URI, count);
				break;
		}
		return count;
	}

	/**
	 * The int and long overloads behave the same way. The int one serves update and delete counts,
	 * and the long one serves insert row ids.
	 */
	private void notifyChange(Uri uri, int count) {
		if (count > -1 && uri != null) {
			uri = ContentUris.withAppendedId(uri, count);
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	private void notifyChange(Uri uri, long count) {
		if (count > -1 && uri != null) {
			uri = ContentUris.withAppendedId(uri, count);
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
