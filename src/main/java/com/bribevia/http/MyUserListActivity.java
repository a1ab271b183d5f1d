/*
 * Shows two tabs, a saved user list and a group list. Each tab switch clears the view and
 * re-checks login on a background thread, then fills the view on the UI thread: users come from
 * the static users cache or the saved JSON file, and groups come from MainActivity.loadGroups
 * through GroupListController. The bottom button depends on mode. In mode 0 it adds a user by ID,
 * fetched from the server, named from the device contacts, appended to the list and written back
 * to the file. In mode 1 it picks members and creates a group on the server. The idle flags block
 * tab switches while a load thread runs.
 */
package com.bribevia.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribevia.MainActivity;
import com.bribevia.R;
import com.bribevia.util.ActivityStyleUtil;
import com.bribevia.util.SdCardFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUserListActivity extends Activity {

    private TextView userListTab;
    private TextView groupListTab;
    private ListView userListView;
    public static ExpandableListView groupListView;
    private Button searchButton;
    public static SimpleAdapter adapter_search;
    private LinearLayout userListLayout;
    private LinearLayout listPanelLayout;
    private TextView hintText;
    private int mode = 0;  // 0 for search and add, 1 for addgroup and check users.
    private List<Map<String, String>> userListItems = null;
    public static String usersJson = null;
    /**
     * Shared cache of {ID, name, nickname} rows. Once it is non-empty, loadUserList builds rows
     * from it instead of the file, and addUserById appends to it and rewrites the file from its
     * full contents.
     */
    public static List<String[]> users = new ArrayList<String[]>();
    Map<String, String> userInfo;
    /**
     * Checked by the login threads before they post UI work. It is set by onDestroy and
     * exitWithResult.
     */
    private boolean exiting;
    private int backgroundColorRes;
    /**
     * Members picked in showMemberPicker and handed to createGroup. It is cleared at the start of
     * each pick.
     */
    List<String[]> selectedUsers = new ArrayList<String[]>();
    /**
     * Each flag is false while its tab's load thread runs. userList and groupList do nothing but
     * show a retry hint unless both flags are true.
     */
    public static boolean userListIdle;
    public static boolean groupListIdle;
    public static boolean groupAdded;
    /**
     * Starts at -1, matching neither tab, so the first userList call is not skipped by its
     * same-tab check.
     */
    private int currentTab = -1;
    private int userTab = 0;
    private int groupTab = 1;
    /**
     * Set in onCreate and used for toasts from dialog callbacks and posted runnables.
     */
    static Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myuserlist);
        appContext = this;
        setTheme(R.style.dialog);
        ActivityStyleUtil.applyStyle(this, 0, (TextView) findViewById(R.id.myUserListView));
        userListTab = (TextView) findViewById(R.id.userListTV);
        groupListTab = (TextView) findViewById(R.id.groupListTV);
        hintText = (TextView) findViewById(R.id.userText);
        userListView = (ListView) findViewById(R.id.userListView);
        groupListView = (ExpandableListView) findViewById(R.id.grouplistView);
        // The group view gets a controller right away; groupList builds a new one after each load.
        new GroupListController(this, groupListView);
        searchButton = (Button) findViewById(R.id.searchAndAdd);
        userListLayout = (LinearLayout) findViewById(R.id.userListLayout);
        listPanelLayout = (LinearLayout) findViewById(R.id.userListLayout2);
        backgroundColorRes = MainActivity.blueTheme ? R.color.lightskyblue : R.color.grey;
        userListLayout.setBackgroundResource(backgroundColorRes);
        listPanelLayout.setBackgroundResource(backgroundColorRes);
        MainActivity.paramMap = MainActivity.preferences.getUserInfo();
        // The load threads run verifyLogin only when this string equals "true".
        MainActivity.loginState = MainActivity.paramMap.get("loginstate");
        if (userListView != null) {
            userListView.setVisibility(View.VISIBLE);
        }
        if (groupListView != null) {
            groupListView.setVisibility(View.GONE);
        }
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        exiting = false;
        userListIdle = true;
        groupListIdle = true;
        currentTab = -1;
        // With currentTab reset to -1, this opens the user tab and starts its first load. The View
        // argument is not used, so null is accepted.
        userList(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy nulls the views, and a login thread still running would otherwise post work
        // that touches them.
        exiting = true; // 登录验证线程结束后不再操作已置空的控件
        userListTab = null;
        groupListTab = null;
        userListView = null;
        groupListView = null;
        searchButton = null;
        userListLayout = null;
        listPanelLayout = null;
        userListItems = null;
        System.gc();
    }

    /**
     * Builds the display rows for the user tab from either the file or the cache and attaches a
     * new adapter to userListView. It runs on the UI thread from userList.
     */
    private void loadUserList() {
        userListItems = new ArrayList<Map<String, String>>();
        // The file is read only while the cache is empty. Each parsed element is also appended to
        // users, so later calls build from memory.
        if (users.isEmpty()) {
            usersJson = SdCardFileUtils.readFile(MainActivity.userListFileName, this);
            JSONObject mjsonObject;
            if (usersJson != null) {
                try {
                    JSONArray mJsonArray = new JSONArray(usersJson);
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        mjsonObject = mJsonArray.getJSONObject(i);
                        Map<String, String> map = new HashMap<String, String>();
                        // Rows are numbered from 1. For example, the first element with Phone
                        // "1001" shows "1, 用户ID：1001".
                        map.put("phone", (i + 1) + ", 用户ID：" + (String) mjsonObject.get("Phone"));
                        map.put("name", "姓名：" + (String) mjsonObject.get("Name") + "， 昵称：" + (String) mjsonObject.get("NiceName"));
                        userListItems.add(map);
                        String user[] = {(String) mjsonObject.get("Phone"), (String) mjsonObject.get("Name"), (String) mjsonObject.get("NiceName")};
                        users.add(user);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < users.size(); i++) {
                String[] user = users.get(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", (i + 1) + ", 用户ID：" + user[0]);
                map.put("name", "姓名：" + user[1] + "， 昵称：" + user[2]);
                userListItems.add(map);
            }
        }
        // The from and to arrays pair by position: the "phone" text goes to R.id.userName and the
        // "name" text goes to R.id.userNumber. addUserById appends to the same userListItems list
        // this adapter holds.
        adapter_search = new SimpleAdapter(this, userListItems, R.layout.user_list, new String[]
                {"phone", "name"}, new int[]{R.id.userName, R.id.userNumber});
        userListView.setCacheColorHint(Color.TRANSPARENT);
        userListView.setAdapter(adapter_search);
        adapter_search.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the exit always goes through exitWithResult, which sets the
        // result and the transition.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            exitWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void searchAndAdd(View v) {
        // checkPassed is the result of the latest verifyLogin run by a tab switch. Without it,
        // only a toast is shown.
        if (MainActivity.checkPassed) {
            switch (mode) {
                case 0:
                    showAddUserDialog();
                    break;
                case 1:
                    showMemberPicker();
                    break;
                default:
                    break;
            }
        } else {
            HttpActivity.showToast(appContext, getString(R.string.checklogin));
        }
    }

    private void showAddUserDialog() {
        final EditText input = new EditText(MyUserListActivity.this);
        new AlertDialog.Builder(MyUserListActivity.this).setTitle("请输入用户ID:")
                .setIcon(android.R.drawable.ic_dialog_info).setView(input)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The typed ID is compared by exact string match with each cached
                                // user's ID. A match only shows a toast, and only an unknown ID
                                // goes to the server.
                                final String userId = input.getText().toString();
                                boolean found = false;
                                for (int i = 0; i < users.size(); i++) {
                                    String user[] = users.get(i);
                                    if (userId.equals(user[0])) {
                                        HttpActivity.showToast(appContext, user[0] + "：用户已存在！");
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // The server lookup runs on a new thread. addUserById posts
                                    // its toast and list updates back through
                                    // MainActivity.uiHandler.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            addUserById(userId);
                                        }
                                    }).start();
                                }
                            }
                        })
                .setNegativeButton("取消", null).show();
    }

    private void exitWithResult() {
        // Setting exiting first makes any running login thread skip its UI post.
        exiting = true;
        Bundle b = new Bundle();
        b.putInt("resultName", 1);
        Intent intent = new Intent();
        intent.putExtras(b);
        // The caller receives result code 10002 with the extra resultName set to 1.
        MyUserListActivity.this.setResult(10002, intent);
        this.finish();
        overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
    }

    private void addUserById(final String userId) {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(userId);
        List<String[]> addUsers = new ArrayList<String[]>();
        List<Map<String, String>> addListItems = new ArrayList<Map<String, String>>();
        // The row count is read before the fetch, so new rows continue the numbering. For example,
        // with 5 rows already shown, the first added user is numbered "6, 用户ID：…".
        int rowCount = userListItems.size();
        List<String[]> webUsers = HttpActivity.fetchWebUsers(ids);
        // An empty server answer shows a "not found" toast and leaves the cache, the rows and the
        // file unchanged.
        if (webUsers.size() == 0) {
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    HttpActivity.showToast(appContext, userId + "：用户不存在！");
                }
            });
            return;
        }
        // Each server row gives the ID at [0] and the nickname at [1]. They are stored as {ID,
        // name, nickname}, with the name defaulting to "---".
        for (int i = 0; i < webUsers.size(); i++) {
            String[] user = new String[3];
            user[0] = webUsers.get(i)[0];
            user[2] = webUsers.get(i)[1];
            user[1] = "---";
            // The name is taken from the first contact whose stripped number equals the ID
            // exactly, so an ID of "13800001111" matches a contact saved as "138 0000-1111".
            for (int j = 0; j < HttpActivity.contacts.size(); j++) {
                if (user[0].equals(HttpActivity.contacts.get(j)[1])) {
                    user[1] = HttpActivity.contacts.get(j)[0];
                    break;
                }
            }
            addUsers.add(user);
            Map<String, String> map = new HashMap<String, String>();
            map.put("phone", (i + rowCount + 1) + ", 用户ID：" + user[0]);
            map.put("name", "姓名：" + user[1] + "， 昵称：" + user[2]);
            addListItems.add(map);
        }
        // The cache is updated on this worker thread, while the display rows are added later on
        // the UI thread.
        users.addAll(addUsers);
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter holds userListItems, so the rows are appended and notified here on
                // the UI thread.
                userListItems.addAll(addListItems);
                adapter_search.notifyDataSetChanged();
            }
        });
        // The whole cache is written using the Phone, Name and NiceName keys that loadUserList
        // reads, so the file matches users after each add.
        JSONArray mJsonArray = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            String[] user = users.get(i);
            JSONObject mjsonObject = new JSONObject();
            try {
                mjsonObject.put("Phone", user[0]);
                mjsonObject.put("Name", user[1]);
                mjsonObject.put("NiceName", user[2]);
                mJsonArray.put(mjsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        usersJson = mJsonArray.toString();
        SdCardFileUtils.writeFile(usersJson, MainActivity.userListFileName, this);
    }

    public void userList(View v) {
        // A new tab load can start only when no load is running; otherwise the hint asks the user
        // to try again.
        if (groupListIdle && userListIdle) {
            // Tapping the tab that is already shown does nothing, so it does not reload.
            if (currentTab == userTab) return;
            currentTab = userTab;
            mode = 0;
            searchButton.setText("用户搜索");
            Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_search);
            searchButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            userListTab.setBackgroundColor(getResources().getColor(R.color.white));
            groupListTab.setBackgroundColor(getResources().getColor(R.color.lightgrey));
            if (userListView != null) {
                userListView.setVisibility(View.VISIBLE);
            }
            if (groupListView != null) {
                groupListView.setVisibility(View.GONE);
            }
            if (hintText != null) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(MainActivity.checkPassed ? R.string.myuserlisthint : R.string.checklogin);
            }
            // The old adapter is detached so no rows show until loadUserList attaches a new one.
            userListView.setAdapter(null);
            userListIdle = false;
            new Thread(new Runnable() {
                public void run() {
                    // If loginState is not "true", checkPassed keeps its earlier value and no
                    // verification call is made.
                    if (MainActivity.loginState.equals("true")) {
                        MainActivity.checkPassed = MainActivity.verifyLogin();
                    }
                    if (MainActivity.checkPassed) {
                        // When the activity is exiting, the list is not loaded, because the views
                        // may already be null.
                        if (!exiting) {
                            MyUserListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadUserList();
                                    if (hintText != null) {
                                        hintText.setVisibility(View.GONE);
                                    }
                                    if (MainActivity.loginText != null) {
                                        MainActivity.loginText.setVisibility(View.GONE);
                                    }
                                    if (MainActivity.labelText != null) {
                                        MainActivity.labelText.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    // Set on the worker thread whether or not login passed, so the tabs unlock
                    // even after a failed check.
                    userListIdle = true;
                }
            }).start();
        } else {
            if (hintText != null) {
                hintText.setText(R.string.myuserTryAgain);
            }
        }
    }

    public void groupList(View v) {
        if (groupListIdle && userListIdle) {
            // Same guard as userList: switching to the tab already shown does nothing.
            if (currentTab == groupTab) return;
            currentTab = groupTab;
            mode = 1;
            searchButton.setText("新建用户组");
            Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_edit);
            searchButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            userListTab.setBackgroundColor(getResources().getColor(R.color.lightgrey));
            groupListTab.setBackgroundColor(getResources().getColor(R.color.white));
            if (userListView != null) {
                userListView.setVisibility(View.GONE);
            }
            if (groupListView != null) {
                groupListView.setVisibility(View.VISIBLE);
            }
            if (hintText != null) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(MainActivity.checkPassed ? R.string.myuserlisthint : R.string.checklogin);
            }
            // The cast picks the ExpandableListAdapter overload of setAdapter, since a bare null
            // would match more than one overload.
            groupListView.setAdapter((ExpandableListAdapter) null);
            groupListIdle = false;
            new Thread(new Runnable() {
                public void run() {
                    if (MainActivity.loginState.equals("true")) {
                        MainActivity.checkPassed = MainActivity.verifyLogin();
                    }
                    if (MainActivity.checkPassed) {
                        // Groups load on the worker thread before the exiting check, so the
                        // loading happens even if the UI update is later skipped.
                        MainActivity.loadGroups(MyUserListActivity.this);
                        if (!exiting) {
                            MyUserListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A fresh controller is attached to the view, and then the
                                    // static GroupListController.adapter is told to refresh.
                                    new GroupListController(MyUserListActivity.this, groupListView);
                                    ((BaseExpandableListAdapter) GroupListController.adapter).notifyDataSetChanged();
                                    if (hintText != null) {
                                        hintText.setVisibility(View.GONE);
                                    }
                                    if (MainActivity.loginText != null) {
                                        MainActivity.loginText.setVisibility(View.GONE);
                                    }
                                    if (MainActivity.labelText != null) {
                                        MainActivity.labelText.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    // Cleared after the UI post has been queued, not after it runs, so a tab
                    // switch can start while that runnable is still pending.
                    groupListIdle = true;
                }
            }).start();
        } else {
            if (hintText != null) {
                hintText.setText(R.string.myuserTryAgain);
            }
        }

    }

    public void exitListButt(View v) {
        exitWithResult();
    }

    private void showMemberPicker() {
        // Earlier picks are dropped so each dialog starts with an empty selection.
        selectedUsers.clear();
        if (users == null)
            return;
        final List<String[]> selectUsers = new ArrayList<String[]>();
        // The signed-in user's own number is left out. selectUsers, items and checked share
        // indices, so a checked box at position i maps to selectUsers.get(i).
        for (int i = 0; i < users.size(); i++) {
            if (!MainActivity.phoneNumber.equals(users.get(i)[0]))
                selectUsers.add(users.get(i));
        }
        String[] items = new String[selectUsers.size()];
        boolean[] checked = new boolean[selectUsers.size()];
        for (int i = 0; i < selectUsers.size(); i++) {
            // Each entry has two lines: the ID, then the name and the nickname.
            items[i] = "用户号：" + selectUsers.get(i)[0] + "\n"
                    + "姓　名：" + selectUsers.get(i)[1] + "，昵称：" + selectUsers.get(i)[2];
            checked[i] = false;
        }
        // The dialog writes each box's state into this array as it is toggled, so the empty
        // listener below is enough and the OK handler reads the choices from the array.
        final boolean[] multiChecked = checked.clone();
        final MyUserListActivity userListActivity = this;
        new AlertDialog.Builder(userListActivity)
                .setTitle("请选取进组的成员：")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMultiChoiceItems(items,
                        multiChecked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                            }
                        })
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                for (int i = 0; i < multiChecked.length; i++) {
                                    if (multiChecked[i]) {
                                        selectedUsers.add(selectUsers.get(i));
                                    }
                                }
                                // With no members chosen, only an info dialog is shown and no
                                // group is created.
                                if (selectedUsers.size() == 0) {
                                    new AlertDialog.Builder(userListActivity)
                                            .setTitle("您尚未选择进组成员。")
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setNegativeButton("取消", null).show();
                                } else {
                                    // A non-empty selection moves on to the name prompt. The list
                                    // passed is the selectedUsers field itself.
                                    createGroup("请输入新建组名称:", selectedUsers);
                                }
                            }
                        }).setNegativeButton("取消",
                        null).show();
    }

    private void createGroup(String prompt, final List<String[]> selectedUsers) {
        final EditText input = new EditText(MyUserListActivity.this);
        new AlertDialog.Builder(MyUserListActivity.this).setTitle(prompt)
                .setIcon(android.R.drawable.ic_dialog_info).setView(input)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        // The group name is read on the worker thread when it
                                        // starts. One timestamp is used for every member row and
                                        // for the server request.
                                        final String groupName = input.getText().toString();
                                        Long now = System.currentTimeMillis();
                                        List<String> usernames = new ArrayList<String>();
                                        List<String> nicknames = new ArrayList<String>();
                                        List<String[]> usersList = new ArrayList<String[]>();
                                        // The signed-in user's stored info makes the creator the
                                        // first member, ahead of the selected users.
                                        MyUserListActivity.this.userInfo = MainActivity.preferences.getUserInfo();
                                        ArrayList<MemberItem> memberItems = new ArrayList<MemberItem>();
                                        usernames.add(MyUserListActivity.this.userInfo.get("username"));
                                        nicknames.add(MyUserListActivity.this.userInfo.get("nicheng"));
                                        // One MemberItem per member, added in step with usernames
                                        // and nicknames.
                                        memberItems.add(new MemberItem());
                                        // Each member row has eight entries: [1] nickname, [2] ID,
                                        // [5] creation time, [7] MainActivity.imei. The creator's
                                        // row has "true" first, "--" at [3] and "false" at [6].
                                        // Selected members have "false" first, "dateTime" at [3]
                                        // and "true" at [6].
                                        String[] value = new String[]{"true",
                                                MyUserListActivity.this.userInfo.get("nicheng"), MyUserListActivity.this.userInfo.get("username"),
                                                "--", "true", now.toString(), "false",
                                                MainActivity.imei};
                                        // The same false value is used for the new group's
                                        // expanded state and its checked state.
                                        Boolean unchecked = false;
                                        usersList.add(value);
                                        for (int i = 0; i < selectedUsers.size(); i++) {
                                            usersList.add(new String[]{"false",
                                                    selectedUsers.get(i)[2], selectedUsers.get(i)[0],
                                                    "dateTime", "true", now.toString(), "true", MainActivity.imei});
                                            usernames.add(selectedUsers.get(i)[0]);
                                            nicknames.add(selectedUsers.get(i)[2]);
                                            memberItems.add(new MemberItem());
                                        }
                                        String result = null;
                                        // The request runs while holding MainActivity.groupLock,
                                        // so it cannot overlap other code that locks the same
                                        // object.
                                        synchronized (MainActivity.groupLock) {
                                            result = ServerConnector.addNewGroup(HttpConfig.serverUrl,
                                                    groupName, usernames, nicknames, now, MainActivity.imei);
                                        }
                                        // Success is judged only by the response containing
                                        // "addnewgroupOK". A null response or any other text shows
                                        // the network-error toast, and nothing is added locally.
                                        if (result != null && result.contains("addnewgroupOK")) {
                                            // groupAdded is set on the worker thread before the
                                            // local lists are updated.
                                            groupAdded = true;
                                            MainActivity.uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // These parallel MainActivity lists gain one entry
                                                    // each for the new group, on the UI thread, so
                                                    // they must stay the same length.
                                                    MainActivity.groupNames.add(groupName);
                                                    // usersList holds the creator row first and then one
                                                    // row per selected member, in selection order.
                                                    MainActivity.childItems.add(usersList);
                                                    MainActivity.busLines.add(memberItems);
                                                    MainActivity.groupExpanded.add(unchecked);
                                                    MainActivity.groupChecked.add(unchecked);
                                                    MainActivity.groupHidingStates.add("false");
                                                    ((BaseExpandableListAdapter) (GroupListController.adapter)).notifyDataSetChanged();
                                                }
                                            });
                                        } else {
                                            MainActivity.uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    HttpActivity.showToast(appContext, "网络连接错误！");
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        })
                .setNegativeButton("取消", null).show();
    }
}
