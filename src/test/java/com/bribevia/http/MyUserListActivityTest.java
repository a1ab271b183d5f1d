/*
 * Runs the user and group screen against a local AppServer and checks its lists, dialogs and
 * server calls. Users saved in the local user-list file fill the user tab, and the group tab shows
 * groups loaded from the server into MainActivity's static lists. Long-press menus, the add dialog
 * and the hide check box send edits to the server, which reload reads back. Worker results reach
 * the UI through the main looper, so tests poll with waitFor, which runs that looper, or
 * waitWorker, which does not. Some tests hold the server's lock to catch the screen before a reply
 * arrives.
 */
package com.bribevia.http;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevia.MainActivity;
import com.bribevia.MenuScreen;
import com.bribevia.R;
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

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MyUserListActivityTest {
    static final String ME = "13800000001", LI = "13800000002", ZHANG = "13800000003", IMEI = "860000000000001";
    AppServer server;
    String url;
    Application app;
    MyUserListActivity screen;

    @Before
    public void setUp() {
        // Starts the server on a free port and registers three users with distinct IMEIs.
        server = new AppServer(0).start();
        url = HttpConfig.serverUrl = HttpConfig.historyServerUrl = server.url();
        ServerConnector.registerUser(url, ME, "老王", "pw", "MI 9", IMEI);
        ServerConnector.registerUser(url, LI, "小李", "pw2", "MI 8", "860000000000002");
        ServerConnector.registerUser(url, ZHANG, "小张", "pw3", "MI 8", "860000000000003");
        app = RuntimeEnvironment.getApplication();
        // Only the phone-state permission is granted, for reading the device id set next, which
        // matches ME's registration.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        // Reports external storage as mounted before any user-list file is written or read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.preferences = new UserPrefs(app);
        // MainActivity's static state and the static users list persist between tests, so they are
        // reset here.
        MainActivity.checkPassed = MainActivity.isUploading = MainActivity.groupsUpdating = false;
        MainActivity.groupExpanded = null;
        MyUserListActivity.users.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // 用户与群组界面：主界面菜单第 2 项打开；signedIn 时先等主界面验证登录并显示群组
    private void open(boolean signedIn) {
        if (signedIn)
            MainActivity.preferences.saveLoginState(ME, "pw", "老王", true);
        MainActivity main = MenuScreen.startMain();
        if (signedIn)
            waitFor(() -> MainActivity.isUploading);
        screen = MenuScreen.open(main, 2, MyUserListActivity.class);
        // Returns only once the user list has finished loading, whether or not the user is signed
        // in.
        waitFor(() -> MyUserListActivity.userListIdle);
    }

    private void showGroupTab() {
        screen.findViewById(R.id.groupListTV).performClick();
        // Both the idle flag and an adapter are needed before the group list is read.
        waitFor(() -> MyUserListActivity.groupListIdle && MyUserListActivity.groupListView.getExpandableListAdapter() != null);
    }

    private void saveUsers(String... ids) {
        // Builds a JSON array with one entry per id, so saveUsers(LI, ZHANG) gives
        // [{...LI...},{...ZHANG...}]: the first entry opens with "[" and later ones with ",". Each
        // entry has Name "---" and NiceName "n" plus the id.
        StringBuilder json = new StringBuilder();
        for (String id : ids)
            json.append(json.length() == 0 ? "[" : ",").append("{\"Phone\":\"" + id + "\",\"Name\":\"---\",\"NiceName\":\"n" + id + "\"}");
        SdCardFileUtils.writeFile(json + "]", MainActivity.userListFileName, app);
    }

    private void serverGroup(String name, String... ids) {
        // The ids serve as both member numbers and names; the group is added from ME's IMEI with a
        // fixed time.
        ServerConnector.addNewGroup(url, name, asList(ids), asList(ids), 1700000000000L, IMEI);
    }

    private void addUser(String id) {
        screen.findViewById(R.id.searchAndAdd).performClick();
        // The add dialog's view is a single EditText for the number.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(id);
        ok(dialog);
    }

    private static void ok(AlertDialog dialog) {
        // Idling after the click runs what the click posted to the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Up to 300 rounds of 50 ms, about 15 seconds; each round runs pending main-looper
        // messages so results posted from worker threads take effect.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle lets UI work queued by the final worker step run too; after that the
        // condition must hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    // 只等工作线程，界面线程的消息不运行
    static void waitWorker(BooleanSupplier condition) throws InterruptedException {
        // Same budget as waitFor, but nothing on the main looper runs, so the state seen is the
        // worker's alone.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    // 工作线程改完数据、界面线程尚未运行时，列表与其适配器的行数仍一致
    private static void sameCountAsAdapter(ListView list) {
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    @Test
    public void notSignedInSaysSo() {
        open(false);
        String checkLogin = screen.getString(R.string.checklogin);
        // Without sign-in the user text shows the checklogin string, and the add button shows the
        // same string as a toast.
        assertEquals(checkLogin, ((TextView) screen.findViewById(R.id.userText)).getText().toString());
        screen.findViewById(R.id.searchAndAdd).performClick();
        assertEquals(checkLogin, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInListsSavedUsersAndServerGroupsAndAddsRegisteredUsersOnly() throws InterruptedException {
        saveUsers(LI);
        serverGroup("家人", ME, LI);
        open(true);
        ListView list = screen.findViewById(R.id.userListView);
        // Only LI was saved to the file, so one row with that number is expected.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
        assertTrue(list.getItemAtPosition(0).toString().contains(LI));

        synchronized (server) { // 服务器应答前
            addUser(ZHANG);
        }
        // The users list already holds two entries while the UI has not run, and the list view
        // must still agree with its adapter at that point.
        waitWorker(() -> MyUserListActivity.users.size() == 2);
        sameCountAsAdapter(list);
        waitFor(() -> list.getCount() == 2);
        String row = list.getItemAtPosition(1).toString();
        // The new row shows the nickname the server has for that number.
        assertTrue(row.contains(ZHANG) && row.contains("昵称：小张"));
        assertTrue(SdCardFileUtils.readFile(MainActivity.userListFileName, app).contains(ZHANG));
        addUser("13800000009");
        // An unregistered number is rejected after a server reply and is not written to the file.
        waitFor(() -> "13800000009：用户不存在！".equals(ShadowToast.getTextOfLatestToast()));
        addUser(LI);
        // A number already listed is rejected at once, with no wait, and the count stays 2.
        assertEquals(LI + "：用户已存在！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
        assertFalse(SdCardFileUtils.readFile(MainActivity.userListFileName, app).contains("13800000009"));

        showGroupTab();
        // The group tab lists the one group created on the server before opening.
        assertEquals(1, MyUserListActivity.groupListView.getCount());
        assertEquals("家人", MyUserListActivity.groupListView.getItemAtPosition(0));
    }

    @Test
    public void createdGroupAppearsInGroupList() {
        saveUsers(LI, ZHANG);
        open(true);
        showGroupTab();
        screen.findViewById(R.id.searchAndAdd).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 1 of the member picker, then names the group in the next dialog.
        shadowOf(picker).clickOnItem(1);
        ok(picker);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("同事");
        ok(name);
        ExpandableListView groups = MyUserListActivity.groupListView;
        waitFor(() -> groups.getCount() == 1);
        assertEquals("同事", groups.getItemAtPosition(0));

        // The group is stored on the server: fetching ZHANG's groups returns its name along with
        // ME's number.
        String seenByZhang = ServerConnector.fetchWebGroups(url, ZHANG);
        assertTrue(seenByZhang.contains("同事") && seenByZhang.contains(ME));
    }

    // 组 0 的标题（child -1）或成员行，如列表所做
    private static View row(int child) {
        ExpandableListView list = MyUserListActivity.groupListView;
        // Views are built straight from the adapter with no recycled view, giving the views the
        // list itself would show.
        return child < 0 ? list.getExpandableListAdapter().getGroupView(0, false, null, list)
                : list.getExpandableListAdapter().getChildView(0, child, false, null, list);
    }

    private static void longPress(View row) {
        // Position and id are always 0, so the screen tells a header from a member only by the row
        // view passed.
        MyUserListActivity.groupListView.getOnItemLongClickListener().onItemLongClick(MyUserListActivity.groupListView, row, 0, 0);
    }

    // 长按群组标题，再选操作项
    private AlertDialog groupAction(int which) {
        longPress(row(-1));
        // In this file item 0 deletes the group, 1 renames it, 2 adds a member and 3 removes one;
        // the dialog that action opens is returned.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        ok(dialog);
    }

    private void rename(String newName) {
        AlertDialog dialog = groupAction(1);
        ((EditText) shadowOf(dialog).getView()).setText(newName);
        ok(dialog);
    }

    // 重新从服务器载入群组：组名与成员（主人在前），无组时为空
    private String reload() {
        // The lists are read right after loadGroups returns, so they are filled by then. Each
        // group name is followed by its members' field 2, with no separator between groups, such
        // as name,ME,LI with the numbers in place; with no groups the result is empty.
        GroupListController.loadGroups();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < MainActivity.groupNames.size(); i++) {
            b.append(MainActivity.groupNames.get(i));
            for (String[] m : MainActivity.childItems.get(i))
                b.append(',').append(m[2]);
        }
        return b.toString();
    }

    @Test
    public void groupActionsReachServer() throws InterruptedException {
        saveUsers(LI, ZHANG);
        serverGroup("家人", ME, LI);
        open(true);
        showGroupTab();

        pick(groupAction(2), 0); // 添加组成员：小张
        waitFor(() -> MainActivity.childItems.get(0).size() == 3);
        // Reload reads back from the server, so the members and their order are what the server
        // stored.
        assertEquals("家人," + ME + "," + LI + "," + ZHANG, reload());

        pick(groupAction(3), 0); // 删除组成员：小李
        waitFor(() -> MainActivity.childItems.get(0).size() == 2);
        assertEquals("家人," + ME + "," + ZHANG, reload());

        rename("同事");
        waitFor(() -> "同事".equals(MainActivity.groupNames.get(0)));
        assertEquals("同事," + ME + "," + ZHANG, reload());

        for (String state : new String[]{"true", "false"}) {
            // Each click of the header's check box flips the hiding state, first to "true", then
            // back to "false"; the reload shows the server kept it.
            row(-1).findViewById(R.id.group_CB).performClick();
            waitFor(() -> state.equals(MainActivity.groupHidingStates.get(0)));
            reload();
            assertEquals(state, MainActivity.groupHidingStates.get(0));
        }

        longPress(row(1)); // 小张为组主人
        // Field 0 of a member entry marks the owner; after reload the owner is listed first, so
        // ZHANG comes before ME.
        waitFor(() -> "true".equals(MainActivity.childItems.get(0).get(1)[0]));
        assertEquals("同事," + ZHANG + "," + ME, reload());

        synchronized (server) { // 服务器应答前
            ok(groupAction(0)); // 删除该记录
            // The update flag is seen set while the reply is still held back.
            waitWorker(() -> MainActivity.groupsUpdating);
        }
        waitWorker(() -> !MainActivity.groupsUpdating);
        // The worker has finished but the UI has not run, and the group list must still agree with
        // its adapter.
        sameCountAsAdapter(MyUserListActivity.groupListView);
        waitFor(() -> MyUserListActivity.groupListView.getCount() == 0);
        assertEquals("", reload());
    }

    @Test
    public void failedGroupEditsKeepTheGroupAndSaySo() {
        serverGroup("家人", ME, LI);
        open(true);
        showGroupTab();

        rename(""); // 服务器拒绝空组名
        waitFor(() -> "edit没有获取到服务器的响应!".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected rename leaves the name unchanged.
        assertEquals("家人", MainActivity.groupNames.get(0));

        server.stop(); // 无应答
        ok(groupAction(0));
        waitFor(() -> "没有获取到服务器的响应!".equals(ShadowToast.getTextOfLatestToast()));
        // The failed delete leaves the group listed.
        assertEquals(1, MyUserListActivity.groupListView.getCount());
    }

    @Test
    public void closingDuringLoginCheckLeavesTheScreenAlone() {
        MainActivity.preferences.saveLoginState(ME, "pw", "老王", true);
        MenuScreen.startMain();
        waitFor(() -> MainActivity.isUploading);
        synchronized (server) { // 登录验证未完成时界面关闭（如旋转）
            // The screen is created and destroyed while the server's reply is held back.
            Robolectric.buildActivity(MyUserListActivity.class).setup().destroy();
        }
        // Passes once the list reports idle after the late reply, with the screen already gone.
        waitFor(() -> MyUserListActivity.userListIdle);
    }

    @Test
    public void groupsAddedElsewhereLoadAndExpand() {
        serverGroup("家人", ME, LI);
        open(true);
        // The second group is created from LI's device, so it reaches this screen only through
        // loading.
        ServerConnector.addNewGroup(url, "同事", asList(LI, ME), asList("小李", "老王"), 1700000000001L, "860000000000002");
        MainActivity.checkPassed = false;
        GroupListController.loadGroups(); // 登录验证前的载入
        MainActivity.checkPassed = true;
        showGroupTab();
        // Both groups are listed, and expanding the second makes it the selected group.
        assertEquals(2, MyUserListActivity.groupListView.getCount());
        MyUserListActivity.groupListView.expandGroup(1);
        assertEquals(1, MainActivity.selectedGroup);
    }
}
