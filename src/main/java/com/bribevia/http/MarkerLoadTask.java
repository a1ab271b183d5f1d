/*
 * Fetches group member positions in the background and applies them to the shared member lists and
 * map markers held by MainActivity and GroupListController. onPreExecute takes a wake lock, and
 * doInBackground sends one request while holding MainActivity.serverReadLock. On the UI thread,
 * onPostExecute releases the lock, unpacks an optionally compressed reply and parses its JSON
 * array. Element 0 checks the login session, element 1 sets the master flag, and elements from
 * index 2 on are matched to local users by username to move, animate and restyle their markers.
 * The previous position list becomes the animation start points, and a new one is built.
 */
package com.bribevia.http;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.bribevia.HistoryActivity;
import com.bribevia.MainActivity;
import com.bribevia.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标记点加载异步任务
 * 负责从服务器获取用户群组位置数据并更新地图标记点
 */
public class MarkerLoadTask extends AsyncTask<String, Integer, String> {
    /**
     * Shared by all tasks; each buildMarkerIcon call overwrites it with the icon just given to a
     * member.
     */
    static BitmapDescriptor markerIcon;

    /**
     * Appended in step with selectedFlags, one entry per server record matched to a local user, so
     * equal indexes describe the same marker; neither list is cleared, so both grow for the life
     * of the task.
     */
    List<int[]> indexPairs;// 已更新标记点的 [组索引, 用户索引] 列表
    List<Boolean> selectedFlags;// 对应标记点是否使用标签视图

    /**
     * Replaced in onPostExecute by the list GroupListController.positions held before this reply;
     * index k lines up with user k only when every user matched last time.
     */
    List<Double[]> coordinates;// 上一次刷新时的用户坐标（纬度、经度、角度）

    public MarkerLoadTask() {
        indexPairs = new ArrayList<int[]>();
        coordinates = new ArrayList<Double[]>();
        selectedFlags = new ArrayList<Boolean>();
    }

    // AsyncTask标准函数
    @Override
    protected void onPreExecute() {
        // Paired with releaseWakeLock at the start of onPostExecute.
        MainActivity.acquireWakeLock(MainActivity.appContext);
    }

    /**
     * The urls arguments are not read; the request parameters come from MainActivity's current
     * location, bearing, accuracy and last update time.
     */
    @Override
    protected String doInBackground(String... urls) {
        System.gc();
        // Holding the lock serializes this request with any other code that synchronizes on the
        // same object.
        synchronized (MainActivity.serverReadLock) {// 加读取服务器锁
            // 通过Http发送请求并等待服务器返回
            String response = HttpActivity.sendRequest(MainActivity.isAnimating, MainActivity.defaultLatLng[0],
                    MainActivity.defaultLatLng[1], MainActivity.baseBearing, (int) MainActivity.accuracyMeters,
                    MainActivity.lastUpdateTime);
            // Cleared after sending, so a true flag goes out with one request and then stays false
            // until set again.
            MainActivity.isAnimating = false;
            // 返回Http结果JSON字符串
            return response;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onCancelled() {
    }

    // 自定义标签视图
    public static void buildMarkerIcon(List<String[]> currentBusInfo, MemberItem busLine, int busLineIndex) {
        // Priority: the own phone number (orange icon, magenta text) beats the master flag in
        // field 0 (red), which beats everyone else (green, blue); fields used are [0] master flag,
        // [1] name, [2] phone, [3] time text and [4] label-view flag.
        int tintColor, cursorIcon;
        if (MainActivity.phoneNumber.equals(currentBusInfo.get(busLineIndex)[2])) {// 与 phoneNumber 相同的用户高亮显示
            cursorIcon = GroupListController.orangeIcon;
            tintColor = Color.MAGENTA;
        } else if ("true".equals(currentBusInfo.get(busLineIndex)[0])) {// masterPhone高亮显示
            cursorIcon = GroupListController.redIcon;
            tintColor = Color.RED;
        } else {
            cursorIcon = GroupListController.greenIcon;
            tintColor = Color.BLUE;
        }

        View view = View.inflate(MainActivity.appContext, R.layout.popupmarker, null);
        TextView nameText = (TextView) view.findViewById(R.id.PopName);
        TextView detailText = (TextView) view.findViewById(R.id.PopAddress);
        nameText.setText(currentBusInfo.get(busLineIndex)[1]);
        nameText.setTextColor(tintColor);

        // Splits at the first space only, so "12:00:00 / 5m" shows as "12:00:00" and "/ 5m" on two
        // lines; text without a space is shown as is.
        String busInfo = currentBusInfo.get(busLineIndex)[3];
        String busTime;
        if (busInfo.contains(" ")) {
            busTime = busInfo.substring(0, busInfo.indexOf(" "));
            busInfo = busTime + "\n" + busInfo.substring(busInfo.indexOf(" ") + 1);
        }
        detailText.setText(currentBusInfo.get(busLineIndex)[2] + "\n" + busInfo);
        // When field 4 is "true", the inflated view with name and details becomes the bitmap;
        // otherwise only the resource icon is used and the tinted view is not shown.
        markerIcon = "true".equals(currentBusInfo.get(busLineIndex)[4]) ? BitmapDescriptorFactory.fromView(view)
                : BitmapDescriptorFactory.fromResource(cursorIcon);
        busLine.setIcon(markerIcon);
    }

    @Override
    protected void onPostExecute(String jsonResponse) {// AsyncTask标准函数
        // Released first, before any return path in this method.
        MainActivity.releaseWakeLock();
        // Replies that arrive while loading is busy or groups are unnamed are dropped; this return
        // skips the adapter refresh and leaves groupsUpdating unchanged.
        if (!GroupListController.loadIdle || !GroupListController.allGroupsNamed)
            return;
        String processedJson = "";
        int compressionType = 0; // 1=ZB64（Base64+GZIP）格式, 0=其他

        // 处理JSON响应数据，支持两种压缩格式
        if (jsonResponse != null && jsonResponse.contains("ZB64")) {
            // Base64 + GZIP 压缩格式
            String compressedData = jsonResponse.substring(0, jsonResponse.indexOf("ZB64"));
            // Everything before the first "ZB64" is the Base64+GZIP body, and the text after it is
            // appended unchanged; "<body>ZB64groupExpanded:2" becomes the decoded JSON followed by
            // "groupExpanded:2".
            String metadata = jsonResponse.substring(jsonResponse.indexOf("ZB64") + 4);
            processedJson = Base64GzipUtil.decodeGzipBase64(compressedData);// 先B64解码，再用GZIP解压缩
            // Selects the short JSON keys used below (i, h, a–e) instead of usergroupdata,
            // username, lat and the rest.
            compressionType = 1;
            jsonResponse = processedJson + metadata; // 解压后的主体 + "ZB64" 之后的部分
        }
        // 处理GZIP压缩数据
        else if (jsonResponse != null && jsonResponse.contains("Zip")) {
            // GZIP压缩格式
            String compressedData = jsonResponse.substring(0, jsonResponse.indexOf("Zip"));
            // Same split on the first "Zip"; on an IOException the body becomes empty and only the
            // tail remains, while compressionType stays 0, so long keys are expected.
            String metadata = jsonResponse.substring(jsonResponse.indexOf("Zip") + 3);
            try {
                processedJson = GzipUtil.gunzipString(compressedData);
            } catch (IOException e) {
                e.printStackTrace();
                processedJson = "";
            }
            jsonResponse = processedJson + metadata;
        }

        // Replies without "groupExpanded:" skip all parsing and go straight to the adapter
        // refresh.
        if (!"".equals(jsonResponse) && jsonResponse != null && jsonResponse.contains("groupExpanded:")) {
            // ZB64 格式以 "i" 为数据键，其他格式以 "usergroupdata" 为数据键
            if (jsonResponse.contains(compressionType != 0 ? "i" : "usergroupdata") && MainActivity.selectedGroup >= 0) {
                int groupIndex;
                // 解析"groupExpanded:"字段
                if (jsonResponse.indexOf("groupExpanded:") >= 0) {
                    String groupExpandedValue = jsonResponse.substring(
                            jsonResponse.indexOf("groupExpanded:") + "groupExpanded:".length()).trim();
                    // Everything after the marker, once trimmed, must be a single integer, e.g.
                    // "groupExpanded: 2" gives 2; a reply for any group other than the selected
                    // one is discarded.
                    int expandedValue = Integer.parseInt(groupExpandedValue);
                    if (expandedValue != MainActivity.selectedGroup || !GroupListController.loadIdle || "".equals(groupExpandedValue)) {
                        MainActivity.groupsUpdating = false;
                        return;
                    }
                    groupIndex = MainActivity.selectedGroup;
                    // Guards the childItems.get(groupIndex) lookups below.
                    if (MainActivity.childItems.size() <= groupIndex)
                        return;// 选中组与数据对应不上
                } else {
                    groupIndex = -1;
                }
                coordinates = GroupListController.positions;// 保留原有用户坐标，用于动画起点
                GroupListController.positions = new ArrayList<Double[]>();
                // Taken before any placeholders are appended, so the matching loop visits only
                // users already known locally.
                List<String> userNames = new ArrayList<String>();// 当前组的用户名，用于匹配服务器返回的数据
                List<Boolean> userLoaded = new ArrayList<Boolean>();
                List<String[]> currentUserInfo = MainActivity.childItems.get(groupIndex);
                for (int i = 0; i < currentUserInfo.size(); i++) {// 初始化用户信息
                    userNames.add(currentUserInfo.get(i)[2]);
                }
                try {
                    JSONObject jsonData = new JSONObject(jsonResponse);
                    JSONArray jsonArray = jsonData.getJSONArray(compressionType == 0 ? "usergroupdata" : "i");
                    // An empty array deselects the group and returns.
                    if (jsonArray.length() == 0) {
                        MainActivity.selectedGroup = -1;
                        return;
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(0); // 第一个元素：group info
                    // Element 0 carries the IMEI of the session the server treats as active; on a
                    // mismatch the group's markers are hidden, names, selection and check state
                    // are cleared, and the stored login state is set to false with a message
                    // naming the other device type.
                    if (!MainActivity.imei.equals(jsonObject.getString("webUserIMEI"))) {
                        MainActivity.drawerList.setAdapter(GroupListController.adapter);
                        MainActivity.landscapeList.setAdapter(GroupListController.adapter);
                        for (int j = 0; j < MainActivity.busLines.get(groupIndex).size(); j++) {
                            MainActivity.busLines.get(groupIndex).get(j).setDrawBus(false);
                        }
                        MainActivity.groupNames.clear();
                        MainActivity.isUploading = false;
                        MainActivity.selectedGroup = -1;
                        MainActivity.checkPassed = false;
                        MainActivity.loginErrorMessage = "您已在设备：" + jsonObject.getString("deviceType") + " 上登录，请重新登录。";
                        MainActivity.preferences.putBoolean("loginstate", false);
                        return;
                    }
                    if (jsonArray.length() > 1) {
                        jsonObject = jsonArray.getJSONObject(1); // 第二个元素： masterPhone
                        String masterPhone = jsonObject.getString("masterPhone");
                        // The master change is applied when none is pending or when the server
                        // reports the pending one; field 0 becomes "true" only for the matching
                        // phone, and the pending id is then cleared, or kept if the group has no
                        // members.
                        if (GroupListController.newMasterId == null || masterPhone.equals(GroupListController.newMasterId)) {
                            if (MainActivity.childItems.get(groupIndex).size() > 0) {
                                for (int k = 0; k < MainActivity.childItems.get(groupIndex).size(); k++) {
                                    if (masterPhone.equals(MainActivity.childItems.get(groupIndex).get(k)[2])) {
                                        MainActivity.childItems.get(groupIndex).get(k)[0] = "true";// masterPhone high light
                                    } else {
                                        MainActivity.childItems.get(groupIndex).get(k)[0] = "false";// masterPhone high no light
                                    }
                                }
                                GroupListController.newMasterId = null;
                            }
                        }
                    }
                    if (jsonArray.length() > 2) {
                        // Users the server knows beyond the local list are appended as
                        // placeholders, copying fields 5..7 from the group's first entry; a group
                        // with no entry has none to copy and gets no placeholders.
                        if (jsonArray.length() - 2 > userNames.size() && userNames.size() > 0) {
                            // Example: 3 local users and an array of length 7 give 5 server users,
                            // so k runs from 5 to 6 and two placeholders are added, each with a
                            // marker at (0, 0).
                            for (int k = userNames.size() + 2; k < jsonArray.length(); k++) {
                                String[] placeholder = {"false", "----nc",
                                        jsonArray.getJSONObject(k).getString(compressionType != 0 ? "h" : "username"), "----",
                                        "true", MainActivity.childItems.get(groupIndex).get(0)[5],
                                        MainActivity.childItems.get(groupIndex).get(0)[6],
                                        MainActivity.childItems.get(groupIndex).get(0)[7]};
                                MainActivity.childItems.get(groupIndex).add(placeholder);// 追加服务器新返回的用户
                                MemberItem busItem = new MemberItem();
                                busItem.setTitle("----nc");
                                busItem.setPosition(new LatLng(0.0, 0.0));
                                busItem.setDrawBus(groupIndex == MainActivity.selectedGroup);// 群组是否被选则是否绘制该marker
                                MainActivity.busLines.get(groupIndex).add(busItem);
                            }
                        }
                        // For each local user, server records from index 2 on are scanned for the
                        // same username; the first match updates the marker and breaks, and if
                        // none matches, the last record's check marks the user "----" and hides
                        // the marker.
                        for (int k = 0; k < userNames.size(); k++) {// 遍历当前用户组用户信息列表
                            MemberItem busItem = MainActivity.busLines.get(groupIndex).get(k);
                            for (int j = 2; j < jsonArray.length(); j++) {// 遍历全部服务器返回的用户信息
                                jsonObject = jsonArray.getJSONObject(j);
                                // With too few groupChecked entries, the scan stops without
                                // updating or marking this user.
                                if (MainActivity.groupChecked.size() <= groupIndex)
                                    break; // groupChecked 与组数不一致
                                if (!userNames.get(k).equals(
                                        jsonObject.getString(compressionType == 0 ? "username" : "h"))) {
                                    if (j == jsonArray.length() - 1) {// 服务器返回中无此用户名
                                        MainActivity.childItems.get(groupIndex).get(k)[3] = "----";// 无此用户信息，在该用户时间里显示----
                                        busItem.setDrawBus(false);
                                        busItem.moveTo(new LatLng(0.0, 0.0), 0.0, false);
                                    }
                                    continue;
                                }
                                String timeText = HistoryActivity.formatTimestamp(jsonObject.getLong(
                                        compressionType == 0 ? "times" : "e"));
                                // Field 3 becomes "<time> / <accuracy>m", e.g. "12:00:00 / 5m",
                                // the form that buildMarkerIcon splits at its first space.
                                MainActivity.childItems.get(groupIndex).get(k)[3] = timeText + " / "
                                        + jsonObject.getInt(compressionType == 0 ? "accy" : "d") + "m";
                                LatLng markerLatLng = new LatLng(
                                        jsonObject.getDouble(compressionType == 0 ? "lat" : "a"),
                                        jsonObject.getDouble(compressionType == 0 ? "lng" : "b"));
                                boolean usesLabelView = MainActivity.childItems.get(groupIndex).get(k)[4]
                                        .equals("true");
                                double bearing = usesLabelView ? MainActivity.aMap.getCameraPosition().bearing
                                        : jsonObject.getDouble(compressionType == 0 ? "bear" : "c");// 使用标签视图的用户取当前相机角度
                                int[] indexPair = {groupIndex, k}; // 记录哪个标签已更新
                                indexPairs.add(indexPair);
                                selectedFlags.add(usesLabelView);
                                // The marker animates only when the old list has one entry per
                                // user, so index k is this user's old point, a prior reply was
                                // applied and the group is marked fetched; the duration is
                                // refreshSeconds in milliseconds, e.g. 10 becomes 10000 ms.
                                if (coordinates.size() == currentUserInfo.size() && GroupListController.pendingRefresh
                                        && MainActivity.groupChecked.size() > groupIndex && MainActivity.groupChecked.get(groupIndex)) {
                                    busItem.animateTo(
                                            new LatLng(coordinates.get(k)[0], coordinates.get(k)[1]), markerLatLng,
                                            coordinates.get(k)[2], bearing, MainActivity.refreshSeconds * 1000L,
                                            usesLabelView);// 从上次坐标动画移动到新位置
                                } else // 无可用的上次坐标时直接放置
                                    busItem.moveTo(markerLatLng, bearing, usesLabelView);
                                busItem.setTitle(MainActivity.childItems.get(groupIndex).get(k)[1]);
                                busItem.setSnippet(MainActivity.childItems.get(groupIndex).get(k)[2] + "\n"
                                        + MainActivity.childItems.get(groupIndex).get(k)[3]);
                                buildMarkerIcon(MainActivity.childItems.get(groupIndex), busItem, k);
                                if (busItem.hasMarker())// 已有 marker 时先移除，以便替换图标
                                    busItem.removeMarker();
                                // Stored in positions in match order; these become the start
                                // points for the next reply.
                                Double[] coordinate = {markerLatLng.latitude, markerLatLng.longitude, bearing};

                                GroupListController.positions.add(coordinate);
                                busItem.setDrawBus(true);// 强制绘制
                                break;
                            }
                            MainActivity.busLines.get(groupIndex).get(k).setDrawBus(busItem.getDrawBus());// 是否绘制由RouteItem.drawBus控制
                        }
                    }
                    GroupListController.pendingRefresh = true; // 代表已有位置点数据
                    if (MainActivity.groupChecked.size() > groupIndex)
                        MainActivity.groupChecked.set(groupIndex, true); // 标识该组已获取数据
                } catch (JSONException e) {
                    // A JSON error abandons the rest of the update, and positions keeps only the
                    // points added before the error.
                    e.printStackTrace();
                    MainActivity.groupsUpdating = false;
                }
            }
        }
        // Reached by replies that were parsed and by those that skipped parsing; it refreshes the
        // expandable lists from the updated childItems.
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((BaseExpandableListAdapter) GroupListController.adapter).notifyDataSetChanged();
            }
        });
        // The earlier returns for an empty array, a session mismatch or a failed index guard skip
        // both the adapter refresh and this reset.
        MainActivity.groupsUpdating = false;
    }// end for onPostExecute()
}
