/*
 * SQLite helper for the app database streambox.sqlite, which holds the t_box and t_setting tables.
 * Callers get one cached writable connection from getdatabase, which reopens it if it is closed.
 * Any version change drops and recreates both tables. copyDBFromRom2SDCard copies the database
 * file byte for byte to an external "sqlLite" folder.
 */
package com.lanlefen.ultrastream.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.StreamArtApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserDBHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "streambox.sqlite";
	/**
	 * Raising this number runs onUpgrade on existing installs, which deletes all stored box and
	 * setting rows.
	 */
	private static final int DATABASE_VERSION = 3;
	private SQLiteDatabase myDataBase;
	/**
	 * Relative path to the app's private databases folder. copyDBFromRom2SDCard reads the source
	 * file from here.
	 */
	private static final String SQLITE_FILE_ROM_FOLDER = "data/data/com.lanlefen.ultrastream/databases/";

	public UserDBHelper(Context context) {
		super(context, DBNAME, null, DATABASE_VERSION);
	}

	/**
	 * 获取数据库连接的方法
	 */
	public SQLiteDatabase getdatabase() {
		// Reuses the cached connection while it is open and asks SQLiteOpenHelper for a new one
		// after it has been closed.
		if (myDataBase == null || !myDataBase.isOpen()) {
			myDataBase = this.getWritableDatabase();
		}
		return myDataBase;
	}

	/**
	 * 创建数据库实例时调用
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither table has a primary key or unique constraint, so inserting the same id twice
		// creates two rows.
		execSQL(db, "CREATE TABLE IF NOT EXISTS t_box (id TEXT NOT NULL,locktimes INT,serialnumber TEXT,boxname TEXT,status INT," +
				"ethip TEXT,wifiip TEXT,bleaddress TEXT,eonline INT,wonline INT,bleline INT,blefindtime LONG,password TEXT,authkey TEXT,authstatus INT,infobox TEXT,infosetting TEXT,infostatus TEXT," +
				"wificlientkey INT,ethclientkey INT,netconnecting INT,netconnectingtime LONG,extinfo TEXT)");
		execSQL(db, "CREATE TABLE IF NOT EXISTS t_setting (id TEXT NOT NULL,usedid TEXT,key TEXT,value TEXT,extinfo TEXT)");
	}
	
	/**
	 * Failures are logged and swallowed, so onCreate and onUpgrade finish even if a statement
	 * fails, and the database version is still recorded.
	 */
	private void execSQL(SQLiteDatabase db,String sql){
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			LogUtil.e("创建"+sql+"出现异常",e);
		}
	}

	/**
	 * 版本更新时调用
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs for any old and new version pair, including downgrades passed here, and rebuilds
		// the empty schema through onCreate.
		execSQL(db,"DROP TABLE IF EXISTS t_box");
		execSQL(db,"DROP TABLE IF EXISTS t_setting");
		onCreate(db);
	}


	public static void copyDBFromRom2SDCard() {
		FileInputStream fin = null;
		FileOutputStream fos = null;
		try {
			File file =  AndroidUtil.mkExternalFileDir(StreamArtApplication.getContext(),"sqlLite");
			if(file==null){
				LogUtil.d("createDir: sqlLite failed!");
				return;
			}
			String outputDir = file.getAbsolutePath();
			File dbFile = new File(outputDir, DBNAME);
            // Any earlier copy is deleted first, so the output file always holds only the latest
            // copy.
            if(dbFile.exists()) {
                boolean isSuc = dbFile.delete();
                LogUtil.d("delete【" + outputDir + "/" + DBNAME + "】 isSuc" + isSuc);
            }
			if(!dbFile.createNewFile()){
				LogUtil.d("create dbFile failed!");
				return;
			}
			fin = new FileInputStream(SQLITE_FILE_ROM_FOLDER+DBNAME);
			// Uses available() as the file size and reads the whole database into one array, so
			// memory use grows with the file size.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			fos = new FileOutputStream(dbFile);
			fos.write(buffer);
			LogUtil.d("copy db success!");
		} catch(Exception e){
		    LogUtil.e("exception",e);
        } finally {
			// Each stream is closed in its own try block, so a failing close on one does not skip
			// closing the other.
			if(fin!=null) {
				try {
					fin.close();
				} catch (IOException e) {
					LogUtil.e("fin.close() ioexception",e);
				}
			}
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					LogUtil.e("fos.close() ioexception",e);
				}
			}
		}
    }
}
