/*
 * Runs the main screen against a local AppServer to check the periodic location exchange. The
 * signed-in user uploads a fix, other group members' uploads come back as map markers on each
 * refresh, and a sign-in from another device signs this one out. setUp registers two users and one
 * shared group on the server and presents this device with the signed-in user's IMEI. It also
 * clears the static MainActivity state that earlier tests may have left.
 */
package com.bribevia.http;

import static com.bribevia.http.MyUserListActivityTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.bribevia.MainActivity;
import com.bribevia.MenuScreen;
import com.bribevia.stubs.AppServer;
import com.bribevia.util.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MarkerLoadTaskTest {
    static final String ME = "13800000001", LI = "13800000002", IMEI = "860000000000001";
    static final long GROUP_TIME = 1700000000000L;
    AppServer server;
    String url;
    Application app;
    long now = 1700000100000L;

    @Before
    public void setUp() {
        // Port 0 lets the server pick a free port; url() gives the address that both the live and
        // history endpoints are pointed at.
        server = new AppServer(0).start();
        url = HttpConfig.serverUrl = HttpConfig.historyServerUrl = server.url();
        ServerConnector.registerUser(url, ME, "老王", "pw", "MI 9", IMEI);
        ServerConnector.registerUser(url, LI, "小李", "pw2", "MI 8", "860000000000002");
        ServerConnector.addNewGroup(url, "家人", asList(ME, LI), asList("老王", "小李"), GROUP_TIME, IMEI);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The device id matches the one registered for ME, so the server's login check passes.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("navySentInterval", "1").commit();
        MainActivity.preferences = new UserPrefs(app);
        MainActivity.preferences.saveLoginState(ME, "pw", "老王", true);
        // These flags are static and outlive a test, so each run starts with them unset.
        MainActivity.checkPassed = MainActivity.isUploading = MainActivity.groupsUpdating = false;
        MainActivity.groupExpanded = null;
        MainActivity.defaultLatLng = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // 主界面登录后展开第一个群组，并取得本机定位
    private void showGroupWithMyFix(double lat, double lng) {
        MenuScreen.startMain();
        // Waits for the login check to finish and uploads to begin before expanding the first
        // group.
        waitFor(() -> MainActivity.isUploading);
        MainActivity.drawerList.expandGroup(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        // The fix time is the test's clock, which liAt also advances, so fixes and uploads carry
        // increasing times.
        fix.setTime(now);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> MainActivity.defaultLatLng != null);
    }

    // 小李手机上传的位置
    private void liAt(double lat, double lng) {
        // Each upload is one second later than the previous one, so the server sees the newer
        // position as the latest.
        now += 1000;
        ServerConnector.postZippedLocation(false, url, LI, lat, lng, 0, 5, now, "", GROUP_TIME, 0, "860000000000002", IMEI);
    }

    private static void nextRefresh() {
        // Moves the main looper's clock one refresh period forward, running the refresh scheduled
        // for then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MainActivity.refreshSeconds));
    }

    private static boolean at(MemberItem member, double lat, double lng) {
        // A member without a marker never matches; the tolerance is 1e-5 degrees on each axis.
        LatLng p = member.hasMarker() ? member.getPosition() : null;
        return p != null && Math.abs(p.latitude - lat) < 1e-5 && Math.abs(p.longitude - lng) < 1e-5;
    }

    @Test
    public void shownGroupUploadsMyFixAndMarksMembersWhereTheyAre() {
        liAt(31.2, 121.4);
        showGroupWithMyFix(31.23, 121.47);
        nextRefresh();
        MemberItem me = MainActivity.busLines.get(0).get(0), li = MainActivity.busLines.get(0).get(1);
        waitFor(() -> at(li, 31.2, 121.4));
        assertEquals("小李", li.getTitle());
        // The member's title and visible marker come from the server's group data.
        assertTrue(li.marker.isVisible());
        assertTrue(at(me, 31.23, 121.47)); // 我的定位经服务器返回

        liAt(31.3, 121.5);
        nextRefresh();
        waitFor(() -> at(li, 31.3, 121.5));
    }

    @Test
    public void signInOnAnotherDeviceSignsMeOut() {
        showGroupWithMyFix(31.23, 121.47);
        // Registering ME again with another device name and IMEI makes this device's next check
        // fail.
        ServerConnector.updateUser(url, ME, "老王", "pw", "Pixel 8", "860000000000099");
        nextRefresh();
        waitFor(() -> !MainActivity.checkPassed);
        // A second refresh period passes before the sign-out message, the login prompt and the
        // stored login state are checked.
        nextRefresh();
        assertEquals("您已在设备：Pixel 8 上登录，请重新登录。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, MainActivity.loginText.getVisibility());
        assertEquals("false", MainActivity.preferences.getUserInfo().get("loginstate"));
    }
}
