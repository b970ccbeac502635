package com.lanlefen.ultrastream.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanlefen.nlib.utils.MD5;
import com.lanlefen.streamsdk.api.StreamNetCallBack;
import com.lanlefen.streamsdk.bean.boxrate.NmdRateRecord;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxKey;
import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.db.bean.BoxListBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The app talking to a box through StreamNet and StreamManager, with the box stand-in.
 */
public class BoxLinkTest extends AppTestBase {

    private static final String SN = "C301171116021";
    private static final String IP = "127.0.0.2";

    /**
     * The box is found on the LAN, the client is created by the first request, and the stored
     * box is inserted again (as on a network change) and comes online.
     */
    private BoxEntity bringOnline(String passcode) throws Exception {
        ShadowStreamJNI.addBox(SN, IP, "", "Studio", passcode, false);
        joinWifi();
        return foundOnLan(SN, IP, "");
    }

    @Test
    public void foundBoxComesOnlineAndGoesOffline() throws Exception {
        BoxEntity box = bringOnline("");
        assertEquals("Studio", box.getBoxname());
        assertEquals(SN, box.getInfobox().getSerialNumber());
        assertEquals(IP, box.getInfostatus().getNet().getEthIP());
        assertEquals("Studio", box.getInfosetting().getName().getName());
        ArrayList<BoxListBean> list = BoxDao.getDao().getAllBoxList();
        assertEquals(1, list.size());
        assertEquals(SN, list.get(0).getSerialnumber());

        ShadowStreamJNI.boxGone(SN);
        await("offline", () -> BoxDao.getDao().getEntityBySN(SN).getEonline() == 0);
    }

    @Test
    public void firstRequestCreatesTheClient() throws Exception {
        joinWifi();
        ShadowStreamJNI.addBox(SN, IP, "", "Studio", "", false);
        StreamManager.getInstance();
        assertFalse(StreamNet.getInstance().insert(IP));
        await("client", ShadowStreamJNI::isClientOpen);
        assertTrue(StreamNet.getInstance().insert(IP));
        await("online", () -> ShadowStreamJNI.isOnline(IP));
    }

    @Test
    public void lockAndUnlock() throws Exception {
        BoxEntity box = bringOnline("");
        final List<Integer> results = new ArrayList<>();
        StreamNetCallBack.OnSetListener listener = (type, id, status, msg) -> results.add(status);

        LockManager.getInstance().lockDelay(box.getId(), listener, 0);
        await("lock", () -> results.size() == 1);
        assertEquals(0, (int) results.get(0));
        assertEquals(ShadowStreamJNI.clientId(), ShadowStreamJNI.box(SN).getLockHolder());
        assertEquals(1, BoxDao.getDao().getEntityById(box.getId()).getLockedTimes());

        LockManager.getInstance().unLock(0);
        await("unlock", () -> ShadowStreamJNI.box(SN).getLockHolder().isEmpty());
    }

    @Test
    public void lockRefusedOrUnanswered() throws Exception {
        BoxEntity box = bringOnline("");
        final List<Integer> results = new ArrayList<>();
        StreamNetCallBack.OnSetListener listener = (type, id, status, msg) -> results.add(status);

        ShadowStreamJNI.box(SN).setHeldByOther(true);
        LockManager.getInstance().lockDelay(box.getId(), listener, 0);
        await("held", () -> results.size() == 1);
        assertEquals(-2, (int) results.get(0));

        ShadowStreamJNI.box(SN).setHeldByOther(false).setSilent(true);
        LockManager.getInstance().lockDelay(box.getId(), listener, 0);
        await("timeout", () -> results.size() == 2);
        assertEquals(-12, (int) results.get(1));
    }

    @Test
    public void pairingByPasscode() throws Exception {
        bringOnline("2468");
        final List<NmdBoxKey> keys = new ArrayList<>();
        StreamNet.getInstance().auth(IP, SN, MD5.getMD5Code("1111"), (ip, key, sn) -> keys.add(key));
        await("wrong", () -> keys.size() == 1);
        assertTrue(keys.get(0).getData() != 0);

        StreamNet.getInstance().auth(IP, SN, MD5.getMD5Code("2468"), (ip, key, sn) -> keys.add(key));
        await("right", () -> keys.size() == 2);
        assertEquals(0, keys.get(1).getData());
        assertFalse(keys.get(1).getKey().isEmpty());
    }

    @Test
    public void renameReachesTheDatabase() throws Exception {
        BoxEntity box = bringOnline("");
        final List<Integer> results = new ArrayList<>();
        StreamNet.getInstance().setName(IP, SN, 0, "Stage left", (type, ip, status, sn) -> {
            assertEquals(13, type);
            results.add(status);
        });
        await("reply", () -> results.size() == 1);
        assertEquals(0, (int) results.get(0));
        await("pushed name", () -> "Stage left".equals(BoxDao.getDao().getEntityById(box.getId()).getBoxname()));
    }

    @Test
    public void recordingStartsAndStops() throws Exception {
        bringOnline("");
        final List<Integer> started = new ArrayList<>();
        final List<Integer> stopped = new ArrayList<>();
        final List<NmdRateRecord> rates = new ArrayList<>();
        StreamNet.getInstance().setOnRecordStartListener((type, ip, status, sn) -> started.add(status));
        StreamNet.getInstance().setOnRecordStopListener((type, ip, status, sn) -> stopped.add(status));
        StreamManager.addRateRecordListener((ip, rate, sn) -> rates.add(rate));

        assertTrue(StreamNet.getInstance().startRecord(IP));
        await("started", () -> started.size() == 1 && !rates.isEmpty());
        assertEquals(0, (int) started.get(0));
        assertTrue(ShadowStreamJNI.box(SN).isRecording());

        assertTrue(StreamNet.getInstance().stopRecord(IP));
        await("stopped", () -> stopped.size() == 1);
        assertEquals(0, (int) stopped.get(0));
        assertFalse(ShadowStreamJNI.box(SN).isRecording());
    }
}
