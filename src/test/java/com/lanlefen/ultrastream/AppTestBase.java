/*
 * Shared base for the app's Robolectric tests. Before each test it clears ShadowStreamJNI. After
 * each test it clears it again and nulls the app's static singletons, so the next test's
 * getInstance and getDao calls build new objects. The static helpers drive scenarios from outside:
 * joinWifi makes the shadow ConnectivityManager report a connected Wi-Fi network, foundOnLan feeds
 * a LAN sighting into StreamManager twice and waits until BoxDao holds the box online, and await
 * pumps the main looper until a condition holds or 15 seconds pass. findText searches a view tree
 * for visible text.
 */
package com.lanlefen.ultrastream;

import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.db.bean.BoxFoundBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.found.FoundManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Robolectric keeps static fields between tests, so the app's singletons are dropped after each
 * test: the next test's Application builds them again on its own context.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetBoxes() {
        // Resetting at the start as well as in dropSingletons means a test begins with empty
        // ShadowStreamJNI state whatever ran before it.
        ShadowStreamJNI.reset();
    }

    @After
    public void dropSingletons() {
        ShadowStreamJNI.reset();
        // Each field is named by a string, so renaming it in the app class fails only at run time,
        // in ReflectionHelpers, not when compiling.
        ReflectionHelpers.setStaticField(StreamNet.class, "instance", null);
        ReflectionHelpers.setStaticField(StreamManager.class, "manager", null);
        ReflectionHelpers.setStaticField(LockManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FoundManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BoxDao.class, "streamBoxDao", null);
        ReflectionHelpers.setStaticField(SettingDao.class, "streamSettingDao", null);
        // isInsertAllIp is a boolean, so it goes back to false rather than null; a test running
        // after it was set would otherwise start with it true.
        ReflectionHelpers.setStaticField(StreamManager.class, "isInsertAllIp", false);
        // StreamManager's listeners are cleared through its own method, while the singletons above
        // are nulled by reflection.
        StreamManager.clearListener();
    }

    /**
     * The phone joins a Wi-Fi network (the box stand-in is reached over it).
     */
    protected static void joinWifi() {
        ConnectivityManager cm = (ConnectivityManager) StreamArtApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The info is TYPE_WIFI and CONNECTED, so code reading getActiveNetworkInfo sees a live
        // Wi-Fi link.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        // A Network with netId 100 is registered with the same info and given TRANSPORT_WIFI
        // capabilities, so code that asks about a network's capabilities also finds Wi-Fi.
        android.net.Network network = ShadowNetwork.newInstance(100);
        shadowOf(cm).addNetwork(network, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // as the platform does, the state change is a sticky broadcast
        StreamArtApplication.getContext().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The first visible TextView under root showing exactly text, or null.
     */
    protected static TextView findText(View root, String text) {
        // A hidden or gone view prunes its whole subtree: a matching TextView inside an invisible
        // layout is never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        // The search is depth-first with children in index order, so of two matches the earlier
        // one in the tree wins. The text must match exactly, with no trimming and no case folding.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A box the stand-in plays is seen on the LAN, as its announcements repeat: the first sighting
     * stores it and its request opens the client, the next one inserts its addresses; it comes
     * online on one of them.
     */
    protected static BoxEntity foundOnLan(String sn, String ethIp, String wifiIp) throws Exception {
        BoxFoundBean bean = new BoxFoundBean();
        bean.setSerialnumber(sn);
        bean.setEthip(ethIp);
        bean.setWifiip(wifiIp);
        // The same bean goes in twice, and the wait between the calls ensures the client is open
        // before the second sighting, which leads to the online state awaited below.
        StreamManager.getInstance().insertFoundBean(bean, null, true);
        await("client", ShadowStreamJNI::isClientOpen);
        StreamManager.getInstance().insertFoundBean(bean, null, true);
        // getEntityBySN is called twice. The null check guards the second call while the row is
        // not stored yet.
        await("online", () -> BoxDao.getDao().getEntityBySN(sn) != null
                && !BoxDao.getDao().getEntityBySN(sn).isOffline());
        return BoxDao.getDao().getEntityBySN(sn);
    }

    /**
     * Runs the main looper until the condition holds; the stand-in answers on its own thread.
     */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is measured in real time. Each round moves the main looper forward by 50 ms
        // of shadow time, then sleeps 20 ms of real time so ShadowStreamJNI's own thread can
        // answer.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // After the deadline the condition is tested once more, so one that turns true during the
        // last sleep still passes; otherwise the failure message names what was awaited. A
        // condition that is already true, such as () -> true, returns after a single 50 ms idle,
        // which the tests use to let posted work run.
        assertTrue("timed out waiting for " + what, condition.call());
    }
}
