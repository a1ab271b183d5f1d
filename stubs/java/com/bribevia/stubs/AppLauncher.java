/*
 * The host's part of the start: Robolectric stands in for the phone. It starts the app server
 * replacement on this machine and points the app at it, registers the user that signed in earlier
 * (the stored sign-in the app reads), grants the phone's permissions, launches StartActivity as a
 * new user would, accepts the consent dialog, feeds one location fix and prints what each screen
 * shows. Run with the README's start command.
 */
package com.bribevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevia.MainActivity;
import com.bribevia.StartActivity;
import com.bribevia.http.HttpConfig;
import com.bribevia.http.ServerConnector;
import com.bribevia.util.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static final String USER = "13800000001", PASSWORD = "123456", IMEI = "860000000000001";

    /** Starts the replacement server, points the app at it and stores a signed-in user. */
    public static AppServer startHost() {
        AppServer server = new AppServer(0).start();
        HttpConfig.serverUrl = HttpConfig.historyServerUrl = server.url();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        ServerConnector.registerUser(server.url(), USER, "老王", PASSWORD, "phone", IMEI);
        new UserPrefs(app).saveLoginState(USER, PASSWORD, "老王", true);
        return server;
    }

    @Test
    public void start() {
        AppServer server = startHost();
        try {
            Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("== StartActivity: consent dialog shown: " + (consent != null && consent.isShowing()));
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(start).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.908823);
            fix.setLongitude(116.397470);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            for (int i = 0; i < 100 && !MainActivity.checkPassed; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== MainActivity");
            print(main.getWindow().getDecorView(), "");
            System.out.println("current position marker: " + MainActivity.currentMarker.getPosition()
                    + (MainActivity.currentMarker.isVisible() ? " (shown)" : " (hidden)"));
        } finally {
            server.stop();
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
