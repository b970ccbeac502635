/*
 * Base class for the box-settings screen tests, driving screens the way the app starts them.
 * addBox registers box SN in ShadowStreamJNI. openHub brings it online, builds MainActivity and
 * taps its settings button. open then takes the started intent, pauses the parent and builds the
 * child while waiting for the box lock to be answered. Two static lists are shared across a test.
 * startedScreens queues started intents oldest first for started and assertNothingStarted.
 * builtScreens records every controller built, so the @After hook can tear them down. tap clears
 * AndroidUtil's click timer so repeated taps count, and pick and awaitDialog find picker dialogs
 * by view id.
 */
package com.lanlefen.ultrastream.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.view.PickerView;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.streamsdk.jni.StandInBox;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.db.entity.BoxEntity;
import com.lanlefen.ultrastream.manager.LockManager;
import com.lanlefen.ultrastream.ui.activity.MainActivity;
import com.lanlefen.ultrastream.ui.activity.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The box settings screens as the app opens them: the box comes online, the main list's settings
 * button opens the hub, and each screen is started from the intent its parent sends (the parent
 * pauses, as it does when a screen covers it). A tall screen keeps every hub row laid out.
 */
@Config(qualifiers = "w400dp-h1400dp")
public abstract class BoxSettingsTestBase extends AppTestBase {

    /**
     * SN is the serial that box() and entity() look up. ETH and WIFI are the addresses the box is
     * found at.
     */
    static final String SN = "SN10";
    static final String ETH = "127.0.0.2";
    static final String WIFI = "127.0.0.3";

    /** Serial SN, Ethernet ETH and Wi-Fi WIFI, no passcode. */
    static StandInBox addBox() {
        return ShadowStreamJNI.addBox(SN, ETH, WIFI, "Studio", "", false);
    }

    static StandInBox box() {
        return ShadowStreamJNI.box(SN);
    }

    static BoxEntity entity() {
        return BoxDao.getDao().getEntityBySN(SN);
    }

    /** The box (added before) is found on the LAN and comes online. */
    static void bringOnline() throws Exception {
        joinWifi();
        foundOnLan(SN, ETH, WIFI);
        // Online means the box's database entity has eonline set to 1.
        await("online", () -> entity().getEonline() == 1);
    }

    /** Online box, main screen, its settings button: the hub as the app starts it. */
    static ActivityController<SettingActivity> openHub() throws Exception {
        bringOnline();
        ActivityController<MainActivity> main = build(MainActivity.class, null);
        // The settings button is tapped only once the box's name appears in the main list.
        await("box listed", () -> findText(main.get().getWindow().getDecorView(), "Studio") != null);
        tap(main.get().findViewById(R.id.next_action_setting));
        return open(main, SettingActivity.class);
    }

    /** Screens started and not yet looked at, oldest first (Robolectric hands out the newest). */
    private static final LinkedList<Intent> startedScreens = new LinkedList<>();

    /** Every screen a test built; their receivers stay with the app's LocalBroadcastManager otherwise. */
    private static final List<ActivityController<?>> builtScreens = new ArrayList<>();

    /**
     * The queue is static, so intents left over from an earlier test would otherwise be handed out
     * here.
     */
    @Before
    public void forgetStartedScreens() {
        startedScreens.clear();
    }

    @After
    public void closeBuiltScreens() {
        // Walks newest first, so a child screen is torn down before the parent that opened it.
        // Screens already destroyed are skipped.
        for (int i = builtScreens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = builtScreens.get(i);
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        builtScreens.clear();
    }

    static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        builtScreens.add(screen);
        return screen;
    }

    /**
     * getNextStartedActivity returns the newest intent first. Prepending each one reverses the
     * drained batch into start order. If A then B were started, the drain yields B, A and newest
     * becomes [A, B], which is appended after any intents still unread. The return value is
     * whether any unread intent remains, which ends the wait in started.
     */
    private static boolean collectStarted() {
        LinkedList<Intent> newest = new LinkedList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            newest.addFirst(next);
        }
        startedScreens.addAll(newest);
        return !startedScreens.isEmpty();
    }

    /** The oldest started screen not looked at yet, which must be of this class. */
    static Intent started(Class<? extends Activity> type) throws Exception {
        await(type.getSimpleName() + " started", BoxSettingsTestBase::collectStarted);
        // The oldest intent is consumed even when the class assertion below fails.
        Intent intent = startedScreens.removeFirst();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The screen from's click started, built from that intent while from pauses. Returns once
     * the screen's lock of the box is answered, as before a user can act on it.
     */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type)
            throws Exception {
        Intent intent = started(type);
        // The parent is paused before the child is built, the order in which Android covers a
        // screen.
        from.pause();
        ActivityController<T> screen = build(type, intent);
        // LockManager's mLockListener is read by reflection, and a null value is taken as the lock
        // being answered.
        await("lock answered", () -> ReflectionHelpers.getField(LockManager.getInstance(), "mLockListener") == null);
        return screen;
    }

    /** No screen was started (the user stays where he is). */
    static void assertNothingStarted() throws Exception {
        // The condition is already true, so the call returns at await's first check. Starts are
        // collected after it.
        await("settles", () -> true);
        collectStarted();
        assertTrue("started " + startedScreens, startedScreens.isEmpty());
    }

    /** Main screen started with this warning, the way a settings screen leaves its box. */
    static void backToMainWith(String warning) throws Exception {
        Intent main = started(MainActivity.class);
        assertEquals(warning, main.getStringExtra("key_main_warning"));
    }

    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static View root(ActivityController<?> screen) {
        return screen.get().getWindow().getDecorView();
    }

    static TextView text(ActivityController<?> screen, int id) {
        return screen.get().findViewById(id);
    }

    /** A click as a user makes it (SwitchButton drops clicks under 500 ms apart). */
    static void tap(View view) {
        // Resetting the timestamp to 0 makes every tap count as far apart from the last one.
        ReflectionHelpers.setStaticField(AndroidUtil.class, "lastTime", 0L);
        view.performClick();
    }

    /** The hub row with this label. */
    static View row(ActivityController<SettingActivity> hub, String label) {
        TextView left = findText(root(hub), label);
        assertNotNull("row " + label, left);
        // The label's parent is the row view that receives the tap.
        return (View) left.getParent();
    }

    /** The shown dialog holding this text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs are skipped, since getShownDialogs can still list them.
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    static Dialog awaitDialog(String text) throws Exception {
        await("dialog " + text, () -> dialogWith(text) != null);
        return dialogWith(text);
    }

    /** The shown dialog holding the view with this id (pickers draw their entries, no text views). */
    static Dialog awaitDialog(int viewId) throws Exception {
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        // Later matches overwrite earlier ones, so the last match in the list wins.
        final Dialog[] found = new Dialog[1];
        await("dialog with a view", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(viewId) != null) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Confirms the hint dialog showing this text. */
    static void confirm(String text) throws Exception {
        tap(awaitDialog(text).findViewById(R.id.hint_yes_tv));
    }

    static void awaitToast(String text) throws Exception {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The picker in a shown dialog settles on this entry, as after a swipe. */
    static void pick(Dialog dialog, int pickerId, String entry) throws Exception {
        PickerView picker = dialog.findViewById(pickerId);
        // The picker is drawn on a 100 by 100 bitmap both before and after the selection is set,
        // so its drawing runs in both states.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        picker.draw(canvas);
        picker.setCurrentSelect(entry);
        picker.draw(canvas);
        // The condition is already true, so the call returns at await's first check.
        await("picked", () -> true);
    }
}
