/*
 * Checks SettingDao's key/value settings, stored as rows behind the content provider at
 * SettingTable.URI: a missing key gives the default, the last write wins, each key has one row,
 * and an empty value reads as the default.
 */
package com.lanlefen.ultrastream.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.db.table.SettingTable;

import org.junit.Test;

public class SettingDaoTest extends AppTestBase {

    @Test
    public void settingReadsBackThroughTheProvider() {
        SettingDao dao = SettingDao.getDao();
        // Nothing is stored for the key yet, so the default passed in comes back.
        assertEquals("720p", dao.getKeyValue(PrefType.KEY_RECORD_SIZE, "720p"));

        dao.setKeyValue(PrefType.KEY_RECORD_SIZE, "1080p");
        dao.setKeyValue(PrefType.KEY_RECORD_SIZE, "480p");
        assertEquals("480p", dao.getKeyValue(PrefType.KEY_RECORD_SIZE, "720p"));
        // Another key keeps its default.
        assertEquals("0", dao.getKeyValue(PrefType.KEY_RECORD_TIME, "0"));

        // One row per key: the second set updated the first.
        Cursor cursor = StreamArtApplication.getContext().getContentResolver().query(SettingTable.URI, null,
                "key =?", new String[]{PrefType.KEY_RECORD_SIZE.toString()}, null);
        // The query goes straight to the provider, bypassing the DAO, so it counts the stored rows
        // rather than what getKeyValue reports.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void emptyValueReadsAsDefault() {
        SettingDao dao = SettingDao.getDao();
        dao.setKeyValue(PrefType.KEY_RULAR_TYPE, "");
        // An empty string is stored, yet the read falls back to the default, so through
        // getKeyValue an empty value cannot be told from a missing one.
        assertEquals("1MIN", dao.getKeyValue(PrefType.KEY_RULAR_TYPE, "1MIN"));
    }
}
