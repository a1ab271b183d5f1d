/*
 * Robolectric tests for the history-track screen, run against a local AppServer with two
 * registered accounts. Each test prepares data either as trip files on external storage or as
 * direct uploads to the server. It then starts MainActivity, waits for the background login check
 * to set hasServicePermission, opens History from menu item 3 and picks local or remote. Results
 * come back to MainActivity with code 10005, which shows the track dialog, and assertTrack checks
 * what was drawn. Static flags on MainActivity carry state between screens, so setUp resets the
 * ones these tests rely on.
 */
package com.bribevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.bribevia.http.HttpConfig;
import com.bribevia.http.ServerConnector;
import com.bribevia.stubs.AppServer;
import com.bribevia.util.SdCardFileUtils;
import com.bribevia.util.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * ME is the logged-in account and FRIEND is a second account with its own password. The device
     * id on the shadow TelephonyManager is set to IMEI, so it matches the device the ME account
     * was registered with.
     */
    static final String ME = "13800000001", FRIEND = "13800000002", IMEI = "860000000000001";
    /**
     * A fresh server is created for each test and stopped in tearDown, so uploads never leak
     * between tests.
     */
    AppServer server;
    Application app;
    MainActivity main;

    /**
     * The server is started before anything reads server.url(), and both HttpConfig URLs point at
     * it before the accounts are registered. hasServicePermission is cleared so that startMain
     * truly waits for the login check.
     */
    @Before
    public void setUp() {
        server = new AppServer(0).start();
        HttpConfig.serverUrl = HttpConfig.historyServerUrl = server.url();
        ServerConnector.registerUser(server.url(), ME, "老王", "pw", "MI 9", IMEI);
        ServerConnector.registerUser(server.url(), FRIEND, "小李", "pw2", "MI 8", "860000000000002");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.preferences = new UserPrefs(app);
        MainActivity.preferences.saveLoginState(ME, "pw", "老王", true);
        MainActivity.hasServicePermission = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * c.clear() zeroes the seconds and milliseconds, so values compare exactly. For example, at(3,
     * 10, 5) is 10:05:00.000 local time on day 3 of a fixed month.
     */
    static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Work posted back to the main thread, such as dialogs and result handling, only runs once the
     * main looper has been idled.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The click goes to the most recent dialog, and idling afterwards lets the button's handler
     * finish before the next assertion.
     */
    static void click(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    // 主界面：等后台登录验证取得服务权限
    void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 300 && !MainActivity.hasServicePermission; i++)
            sleep(50);
        assertTrue(MainActivity.hasServicePermission);
    }

    // 菜单第 3 项打开历史轨迹，选择“本地”或“远程”
    HistoryActivity openHistory(boolean local) {
        HistoryActivity history = MenuScreen.open(main, 3, HistoryActivity.class);
        assertEquals("获取本地轨迹？", shadowOf(latest()).getTitle());
        click(local ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        return history;
    }

    // 历史轨迹界面的结果交回主界面，显示轨迹对话框
    AlertDialog backToMap(HistoryActivity history) {
        assertTrue(history.isFinishing());
        assertEquals(10005, shadowOf(history).getResultCode());
        shadowOf(main).receiveResult(history.getIntent(), 10005, shadowOf(history).getResultIntent());
        idle();
        assertSame(main.alertDialog, latest());
        return latest();
    }

    /**
     * DatePicker and Calendar both count months from zero, so the month passes straight through.
     * Date and time are set in two separate dialogs, and each must be confirmed.
     */
    static void pick(HistoryActivity h, int dateId, int timeId, long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        h.findViewById(dateId).performClick();
        ((DatePicker) latest().findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(DialogInterface.BUTTON_POSITIVE);
        h.findViewById(timeId).performClick();
        TimePicker time = (TimePicker) latest().findViewById(R.id.timePicker);
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
        click(DialogInterface.BUTTON_POSITIVE);
    }

    // 设置起止时间并查询，返回查询后显示的对话框
    static AlertDialog search(HistoryActivity h, long start, long end) {
        pick(h, R.id.ll_start_date, R.id.ll_start_time, start);
        pick(h, R.id.ll_end_date, R.id.ll_end_time, end);
        Dialog before = ShadowDialog.getLatestDialog();
        h.historyConfirmButt(null);
        for (int i = 0; i < 300 && (latest() == before || latest() instanceof ProgressDialog); i++) {
            sleep(50);
            idle();
        }
        return latest();
    }

    /**
     * Posts one location straight to the server under the given account and time, without going
     * through the app. The remaining arguments are held fixed.
     */
    static void upload(String user, double lat, double lng, long time) {
        ServerConnector.postZippedLocation(false, HttpConfig.serverUrl, user, lat, lng, 0, 10, time, "", 0L, 0, IMEI, "");
    }

    /**
     * A back-key press on MainActivity is how these tests bring back the track dialog once it has
     * been dismissed.
     */
    void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // 轨迹点按下一次画点，再按一次画线，交替
    void assertTrack(double... latLng) {
        assertTrue(MainActivity.hasRouteOverlay);
        List<LatLng> drawn = new ArrayList<LatLng>();
        if (main.showPoints)
            for (Marker m : main.overlays)
                drawn.add(m.getPosition());
        else
            drawn = main.trackLine.getPoints();
        assertEquals(latLng.length / 2, drawn.size());
        for (int i = 0; i < drawn.size(); i++) {
            assertEquals(latLng[2 * i], drawn.get(i).latitude, 1e-6);
            assertEquals(latLng[2 * i + 1], drawn.get(i).longitude, 1e-6);
        }
    }

    /**
     * Builds the JSON of a local trip file. The first element carries the phone number, and each
     * pair adds a point under keys a and b. Because i steps by 2, the times are at(1, 8, 0), at(1,
     * 8, 2), and so on. Called with no arguments, it yields a track with no points.
     */
    static String trip(double... latLng) {
        StringBuilder s = new StringBuilder("{\"getLocalHistoryFile\":[{\"phoneNumber\":\"" + ME + "\"}");
        for (int i = 0; i < latLng.length; i += 2)
            s.append(",{\"a\":").append(latLng[i]).append(",\"b\":").append(latLng[i + 1]).append(",\"c\":0,\"d\":10,\"e\":").append(at(1, 8, i)).append("}");
        return s.append("]}").toString();
    }

    @Test
    public void localTripFilesListPickDrawAndDelete() {
        String older = "2024-05-01 080000 to 2024-05-01 083000", newer = "2024-05-02 080000 to 2024-05-02 090000";
        SdCardFileUtils.writeFile(trip(30.1, 120.1), older, app);
        SdCardFileUtils.writeFile(trip(30.2, 120.2, 30.3, 120.3), newer, app);
        File dir = SdCardFileUtils.getTripFileDir(app);
        // The second file gets the later modification time, and the list is expected to show it
        // first.
        new File(dir, older).setLastModified(at(1, 9, 0));
        new File(dir, newer).setLastModified(at(2, 9, 0));
        startMain();

        HistoryActivity history = openHistory(true);
        assertEquals("本地轨迹文件(长按删除)\n（共2个）", shadowOf(latest()).getTitle());
        assertEquals(newer, history.fileList.get(0));
        shadowOf(history.LocalFileList).performItemClick(0);
        AlertDialog track = backToMap(history);
        assertEquals("轨迹点", track.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("分享", track.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("退出", track.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The first draw shows markers, and the bottom panel is hidden while the track is on the
        // map.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrack(30.2, 120.2, 30.3, 120.3);
        assertEquals(View.INVISIBLE, MainActivity.bottomPanel.getVisibility());

        // 返回键重新弹出轨迹对话框：再按轨迹点画线，退出后恢复面板
        back();
        assertTrue(track.isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.showPoints);
        assertTrack(30.2, 120.2, 30.3, 120.3);
        back();
        // Leaving the track dialog restores the panel but must not finish MainActivity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, MainActivity.bottomPanel.getVisibility());
        assertFalse(main.isFinishing());

        history = openHistory(true);
        AlertDialog list = latest();
        // Long-pressing the first row opens a dialog. Choosing its second item and confirming must
        // delete the older file, update the list dialog's title count to 1, and shrink the
        // adapter.
        history.LocalFileList.getOnItemLongClickListener().onItemLongClick(history.LocalFileList, null, 0, 0);
        shadowOf(latest()).clickOnItem(1);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("本地轨迹文件(长按删除)\n（共1个）", shadowOf(list).getTitle());
        assertEquals(1, history.LocalFileList.getAdapter().getCount());
        assertFalse(new File(dir, older).exists());
    }

    // 旧系统（API 21 以下）分享轨迹时截图存不进图库：提示失败，不崩溃
    @Test
    public void shareOnAnOldDeviceReportsAFailedInsert() {
        SdCardFileUtils.writeFile(trip(30.2, 120.2, 30.3, 120.3), "2024-05-02 080000 to 2024-05-02 090000", app);
        startMain();
        HistoryActivity history = openHistory(true);
        shadowOf(history.LocalFileList).performItemClick(0);
        backToMap(history);
        int sdk = Build.VERSION.SDK_INT;
        // Fakes an old API level through reflection. The finally block restores the real value
        // even if the click throws, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            click(DialogInterface.BUTTON_NEUTRAL);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("分享失败：图片未能存入图库", ShadowToast.getTextOfLatestToast());
    }

    // 权限标志尚未取得时打开：后台权限检查完成后才给出选择对话框，带“远程”
    @Test
    public void sourceDialogWaitsForThePermissionCheck() {
        startMain();
        // Clearing the flag again forces the history screen to wait for the background permission
        // check before it offers any dialog.
        MainActivity.hasServicePermission = false;
        Dialog before = ShadowDialog.getLatestDialog();
        MenuScreen.open(main, 3, HistoryActivity.class);
        for (int i = 0; i < 300 && latest() == before; i++) {
            sleep(50);
            idle();
        }
        assertEquals("获取本地轨迹？", shadowOf(latest()).getTitle());
        assertEquals("远程", latest().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void remoteTracksOfMineAndOfFriend() {
        // In the 10:00–11:00 search window, ME has two points. The 12:00 point falls outside it,
        // and FRIEND's point belongs to another account, so the own search finds 2.
        upload(ME, 39.90, 116.39, at(3, 10, 5));
        upload(ME, 39.91, 116.40, at(3, 10, 20));
        upload(ME, 39.99, 116.49, at(3, 12, 0));
        upload(FRIEND, 31.23, 121.47, at(3, 10, 10));
        startMain();

        HistoryActivity history = openHistory(false);
        assertEquals("共搜索到轨迹点：2", shadowOf(search(history, at(3, 10, 0), at(3, 11, 0))).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        backToMap(history);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrack(39.90, 116.39, 39.91, 116.40);

        history = openHistory(false);
        // Unchecking the own-track box makes the search use the typed account and password, which
        // here are FRIEND's.
        history.findViewById(R.id.selfHistoryCB).performClick();
        ((EditText) history.findViewById(R.id.userAccount)).setText(FRIEND);
        ((EditText) history.findViewById(R.id.passwordHistory)).setText("pw2");
        AlertDialog found = search(history, at(3, 10, 0), at(3, 11, 0));
        assertEquals("共搜索到轨迹点：1", shadowOf(found).getTitle());
        assertTrue(shadowOf(found).getMessage().toString().startsWith("用户号：" + FRIEND));
        click(DialogInterface.BUTTON_POSITIVE);
        backToMap(history);
        click(DialogInterface.BUTTON_POSITIVE);
        // This second draw shows a line, because the alternation continues from the first track
        // drawn in this test.
        assertFalse(main.showPoints);
        assertTrack(31.23, 121.47);
    }

    // 超过 maxHisPoints 的远程轨迹自动抽稀，地图上约 3000 个点（含末端点）
    @Test
    public void remoteTrackOverTheLimitIsThinned() {
        // The 3005 points are one second apart, which spans about 50 minutes, so all of them fall
        // in the 10:00–11:00 window and exceed the 3000 limit.
        for (int i = 0; i < 3005; i++)
            upload(ME, 39.90 + i / 1e5, 116.39, at(3, 10, 0) + i * 1000L);
        startMain();
        HistoryActivity history = openHistory(false);
        assertEquals("共搜索到轨迹点：3005，超过限制值：3000，自动抽稀。", shadowOf(search(history, at(3, 10, 0), at(3, 11, 0))).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        backToMap(history);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3001, main.overlays.size());
    }

    // 查询条件的错误：账号密码为空、未输入日期、超过七天（起止倒置也算）；恰好七天可以查询
    @Test
    public void searchConditionsAndSevenDayLimit() {
        startMain();
        HistoryActivity history = openHistory(false);
        // The first click leaves both account fields empty with the own-track box off. The second
        // click turns it back on, so the next error is about missing dates.
        history.findViewById(R.id.selfHistoryCB).performClick();
        history.historyConfirmButt(null);
        assertEquals("用户账号或密码不能为空，或选择”本机轨迹“", shadowOf(latest()).getMessage());
        history.findViewById(R.id.selfHistoryCB).performClick();
        history.historyConfirmButt(null);
        assertEquals("开始日期 或 结束日期 尚未输入", shadowOf(latest()).getMessage());
        // Day 1 10:00 to day 8 10:01 is seven days plus one minute, so it is rejected. The
        // reversed order is rejected too, and exactly seven days passes with no points.
        assertEquals("搜索天数 > 7", shadowOf(search(history, at(1, 10, 0), at(8, 10, 1))).getMessage());
        assertEquals("搜索天数 > 7", shadowOf(search(history, at(8, 10, 1), at(1, 10, 0))).getMessage());
        assertEquals("共搜索到轨迹点：0", shadowOf(search(history, at(1, 10, 0), at(8, 10, 0))).getTitle());
    }

    // 服务器应答不是 "ZB64" 压缩数据（好友密码错误）时提示数据出错，不返回地图
    @Test
    public void replyWithoutZb64IsADataError() {
        upload(FRIEND, 31.23, 121.47, at(3, 10, 10));
        startMain();
        HistoryActivity history = openHistory(false);
        history.findViewById(R.id.selfHistoryCB).performClick();
        ((EditText) history.findViewById(R.id.userAccount)).setText(FRIEND);
        ((EditText) history.findViewById(R.id.passwordHistory)).setText("wrong");
        assertEquals("数据出错，请重新搜索或调整搜索范围。", shadowOf(search(history, at(3, 10, 0), at(3, 11, 0))).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(history.isFinishing());
    }

    // 没有轨迹点的轨迹：对话框只给“轨迹点”与“退出”，轨迹点显示该时段内拍摄的带位置照片
    @Test
    public void trackWithoutPointsShowsPhotosOfItsTimeRange() throws Exception {
        // Only in.jpg both carries GPS and falls inside the trip's two-hour range. later.jpg is
        // taken a day later and none.jpg has no location, so exactly one marker is expected.
        double[] gps = {30.25, 120.125};
        ShareActivityTest.photo("in.jpg", "2024:05:06 10:00:00", gps);
        ShareActivityTest.photo("later.jpg", "2024:05:07 10:00:00", new double[]{31.5, 121.5});
        ShareActivityTest.photo("none.jpg", "2024:05:06 10:30:00", null);
        SdCardFileUtils.writeFile(trip(), "2024-05-06 090000 to 2024-05-06 110000", app);
        startMain();

        HistoryActivity history = openHistory(true);
        shadowOf(history.LocalFileList).performItemClick(0);
        AlertDialog dialog = backToMap(history);
        assertEquals("展示图片：", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(DialogInterface.BUTTON_POSITIVE);
        LatLng expected = ShareActivityTest.onMap(gps);
        assertEquals(1, main.overlays.size());
        assertEquals(expected.latitude, main.overlays.get(0).getPosition().latitude, 1e-6);
        assertEquals(expected.longitude, main.overlays.get(0).getPosition().longitude, 1e-6);
    }

    @Test
    public void trailRecordingMakesATripFileInTheLocalList() {
        // Trail recording is switched on in the default preferences before MainActivity starts, so
        // the three simulated fixes, 10 minutes apart, are recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trail_enable", true).commit();
        startMain();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.90 + i / 100.0);
            fix.setLongitude(116.39 + i / 100.0);
            fix.setTime(at(4, 9, 10 * i));
            shadowOf(lm).simulateLocation(fix);
            idle();
        }
        HistoryActivity history = openHistory(true);
        assertEquals("本地轨迹文件(长按删除)\n（共1个）", shadowOf(latest()).getTitle());
        // The file name runs from the first fix's time to the last fix's time.
        assertEquals("2024-05-04 090000 to 2024-05-04 092000", history.fileList.get(0));
        shadowOf(history.LocalFileList).performItemClick(0);
        backToMap(history);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrack(39.90, 116.39, 39.91, 116.40, 39.92, 116.41);
    }

    // 轨迹文件名的两种时间格式（带冒号、去掉冒号）都能由 ts 还原 ft 的时间
    @Test
    public void tripFileNameTimesRoundTrip() {
        // The added 58 s makes sure the seconds field survives both the form with colons and the
        // form with colons stripped.
        long t = at(5, 23, 59) + 58000;
        assertEquals(t, HistoryActivity.parseTimestamp(HistoryActivity.formatTimestamp(t)));
        assertEquals(t, HistoryActivity.parseTimestamp(HistoryActivity.formatTimestamp(t).replace(":", "")));
    }
}
