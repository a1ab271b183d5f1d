/*
 * Static helpers connect ServerConnector to MainActivity's shared group state: a toast wrapper, a
 * location upload for the selected group that returns members' positions, and a user lookup by id.
 */
package com.bribevia.http;

import android.content.Context;

import com.bribevia.MainActivity;
import com.bribevia.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 与服务器交互的静态方法：提示信息、通讯录、位置上传、用户查询
 */
public class HttpActivity {

    /** 通讯录：[0] 姓名，[1] 电话号码；由 ContactService 填写 */
    public static List<String[]> contacts = new ArrayList<String[]>();

    public static void showToast(Context context, String message) {
        ToastUtils.showShortToast(context, message);
    }

    // 上传本机位置，取回当前展开群组各成员的位置
    public static String sendRequest(boolean longDiffEncoded, double latitude, double longitude, double bearing,
                                     int accuracy, long locationTime) {
        // Needs selectedGroup of 0 or more and a member row 0 for that group; that row's [5] must
        // parse as a long.
        int group = MainActivity.selectedGroup;
        String[] me = MainActivity.childItems.get(group).get(0);
        return ServerConnector.postZippedLocation(longDiffEncoded, HttpConfig.serverUrl, MainActivity.phoneNumber,
                latitude, longitude, bearing, accuracy, locationTime, "", Long.parseLong(me[5]), group,
                MainActivity.imei, me[7]);
    }

    // 查询服务器上的用户：每行 [0] 用户ID，[1] 昵称；不存在的用户不返回
    public static List<String[]> fetchWebUsers(ArrayList<String> ids) {
        List<String[]> users = new ArrayList<String[]>();
        String reply = ServerConnector.getWebUser(HttpConfig.serverUrl, ids);
        // A null reply makes the JSONObject constructor throw NullPointerException; both it and
        // malformed JSON are caught, returning the users parsed so far, which may be none.
        try {
            JSONArray array = new JSONObject(reply).getJSONArray("getWebUser");
            for (int i = 0; i < array.length(); i++) {
                JSONObject user = array.getJSONObject(i);
                users.add(new String[]{user.getString("phoneNumber"), user.getString("nicheng")});
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return users;
    }
}
