/*
 * The start command (see README), a stand-in for the phone the app runs on: under Robolectric, the
 * app's host here, the Application starts, then the launcher activity from the manifest and each
 * screen it opens, with the box stand-in playing the boxes given by -Dbox.config (announced on the
 * LAN by StandInAnnouncer), the phone on Wi-Fi. It runs the main looper for -Dstart.seconds
 * (default 5), taps the view whose id is named by -Dstart.tap (e.g. btn_agree of the consent
 * dialog) when it shows, and prints what each screen and dialog shows.
 */
package com.lanlefen.streamsdk.jni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());
        joinWifi(app);
        // the -Dbox.config boxes announce themselves on the LAN
        StandInAnnouncer.start();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String tap = System.getProperty("start.tap", "");
        int tapId = tap.isEmpty() ? 0 : app.getResources().getIdentifier(tap, "id", app.getPackageName());
        Activity activity = null;
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                try {
                    activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                    System.out.println("Started " + name);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + " is not in the build yet");
                    return;
                }
            }
            // Work posted to the main looper runs only while idleFor is called, advancing 100 ms
            // of simulated time on each pass of this loop. On a phone, the looper runs by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (tapId != 0 && dialog != null && dialog.isShowing() && dialog.findViewById(tapId) != null) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
                System.out.println("Tap " + tap);
                dialog.findViewById(tapId).performClick();
                tapId = 0;
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        StandInAnnouncer.stop();
        if (activity != null) {
            System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
            printTexts(activity.getWindow().getDecorView());
        }
    }

    /** The phone on a connected Wi-Fi network, announced the way the platform does. */
    private static void joinWifi(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        Network network = ShadowNetwork.newInstance(100);
        shadowOf(cm).addNetwork(network, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
