package com.lanlefen.ultrastream;

import com.lanlefen.streamsdk.biz.net.StreamNet;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.manager.StreamManager;
import com.lanlefen.ultrastream.manager.found.FoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields between tests, so the app's singletons are dropped after each
 * test: the next test's Application builds them again on its own context.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetBoxes() {
        ShadowStreamJNI.reset();
    }

    @After
    public void dropSingletons() {
        ShadowStreamJNI.reset();
        ReflectionHelpers.setStaticField(StreamNet.class, "instance", null);
        ReflectionHelpers.setStaticField(StreamManager.class, "manager", null);
        ReflectionHelpers.setStaticField(LockManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FoundManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BoxDao.class, "streamBoxDao", null);
        ReflectionHelpers.setStaticField(SettingDao.class, "streamSettingDao", null);
    }
}
