/*
 * Robolectric tests of the welcome screen's consent flow, covering agreeing, declining and opening
 * the three linked pages, and a later launch where consent is already stored and a known box
 * appears in the main list. The private helpers wrap the waiting. launch builds and sets up
 * WelcomeActivity, consentDialog waits for the consent dialog to show, and nextStarted waits for
 * the next intent the app starts. Consent is kept as the value under PrefType.KEY_VERSION_CODE,
 * read with "-1" as the default, so "-1" means nothing was stored.
 */
package com.lanlefen.ultrastream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.BoxBaseBean;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.ui.activity.MainActivity;
import com.lanlefen.ultrastream.ui.activity.WebViewActivity;
import com.lanlefen.ultrastream.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivityTest extends AppTestBase {

    /**
     * The condition is already true, so await returns at its first check, after whatever it does
     * before checking.
     */
    private ActivityController<WelcomeActivity> launch() throws Exception {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        await("welcome settles", () -> true);
        return controller;
    }

    /**
     * Waits until ShadowDialog reports a latest dialog that is also showing, then returns that
     * dialog.
     */
    private Dialog consentDialog() throws Exception {
        await("consent dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Polls Robolectric's queue of started activities until one intent appears, and returns the
     * first one taken. Each call removes that intent, so calling it again waits for a new start.
     */
    private Intent nextStarted() throws Exception {
        final List<Intent> started = new ArrayList<>();
        // The list serves as an effectively final holder, because the lambda cannot assign a local
        // variable.
        await("next screen", () -> {
            Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                started.add(intent);
            }
            return !started.isEmpty();
        });
        return started.get(0);
    }

    @Test
    public void agreeingStoresConsentAndOpensMain() throws Exception {
        launch();
        consentDialog().findViewById(R.id.btn_agree).performClick();
        // Agreeing stores "59373" under KEY_VERSION_CODE. The later-launch test seeds this same
        // value so that no dialog is shown.
        assertEquals("59373", SettingDao.getDao().getKeyValue(PrefType.KEY_VERSION_CODE, "-1"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void decliningClosesAndAsksAgain() throws Exception {
        ActivityController<WelcomeActivity> first = launch();
        consentDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(first.get().isFinishing());
        // The default "-1" comes back, so declining stored nothing.
        assertEquals("-1", SettingDao.getDao().getKeyValue(PrefType.KEY_VERSION_CODE, "-1"));

        // Clears the latest dialog, so the consentDialog call below can only succeed on a dialog
        // shown by the second launch.
        ShadowDialog.reset();
        launch();
        assertNotNull(consentDialog());
    }

    @Test
    public void eachLinkOpensItsPage() throws Exception {
        launch();
        TextView content = consentDialog().findViewById(R.id.privacy_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.getText().length(), ClickableSpan.class);
        // The consent text must carry exactly three clickable spans.
        assertEquals(3, links.length);
        for (ClickableSpan link : links) {
            link.onClick(content);
            // nextStarted removes this link's intent from the queue, so the next link's check
            // cannot see it.
            assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void laterLaunchLoadsDataAndListsTheFoundBox() throws Exception {
        // Consent is already stored, so launch should skip the dialog.
        SettingDao.getDao().setKeyValue(PrefType.KEY_VERSION_CODE, "59373");
        // found on an earlier visit
        BoxBaseBean found = new BoxBaseBean();
        found.setSerialnumber("C301171116021");
        found.setEthip("127.0.0.2");
        BoxDao.getDao().insertBoxBaseBean(found);
        // The box is registered both in the database and in ShadowStreamJNI under the same serial
        // and address, with the name "Studio" that the main list is expected to show.
        ShadowStreamJNI.addBox("C301171116021", "127.0.0.2", "", "Studio", "", false);
        joinWifi();

        launch();
        assertNull(ShadowDialog.getLatestDialog());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // MainActivity is built from the intent the welcome screen sent, as the app would start
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Passes only once the "Studio" text exists in the main window and is enabled.
        await("box listed online", () -> {
            TextView name = findText(activity.getWindow().getDecorView(), "Studio");
            return name != null && name.isEnabled();
        });
    }
}
