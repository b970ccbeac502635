/*
 * Checks BoxDao against the app's database: rows inserted from BoxBaseBean read back by id and by
 * serial number, and getAllBoxList keeps only the boxes meant to be shown.
 */
package com.lanlefen.ultrastream.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.db.bean.BoxBaseBean;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;

import org.junit.Test;

import java.util.ArrayList;

public class BoxDaoTest extends AppTestBase {

    /**
     * Returns the id the DAO gives the new row. Every box gets the same ethernet address and the
     * Wi-Fi and Bluetooth flags at 0, so the boxes differ only in serial number and eonline.
     */
    private String insertBox(String sn, int eonline) {
        BoxBaseBean bean = new BoxBaseBean();
        bean.setSerialnumber(sn);
        bean.setBoxname("box " + sn);
        bean.setEthip("127.0.0.2");
        bean.setEonline(eonline);
        bean.setWonline(0);
        bean.setBleonline(0);
        return BoxDao.getDao().insertBoxBaseBean(bean);
    }

    @Test
    public void boxRowReadsBackAndShowsByVisibility() {
        String online = insertBox("C301171116021", 1);
        insertBox("C301171116022", 0);
        String locked = insertBox("C301171116023", 0);
        // Only the third box gets a lock time, which makes it the offline box that is still
        // listed; the second box stays offline and unlocked.
        BoxDao.getDao().updateLockTime(locked, 2);

        assertEquals("box C301171116021", BoxDao.getDao().getEntityById(online).getBoxname());
        assertEquals("127.0.0.2", BoxDao.getDao().getEntityBySN("C301171116022").getEthip());

        // Online boxes are shown; an offline one only once it has been locked by this phone.
        ArrayList<BoxListBean> list = BoxDao.getDao().getAllBoxList();
        // Three rows go in and two are listed: ...021 because it is online and ...023 because of
        // its lock time, while ...022 is left out.
        assertEquals(2, list.size());
        ArrayList<String> ids = new ArrayList<>();
        for (BoxListBean bean : list) {
            ids.add(bean.getId());
        }
        assertTrue(ids.contains(online));
        assertTrue(ids.contains(locked));
    }
}
