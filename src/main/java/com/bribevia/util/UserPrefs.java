package com.bribevia.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the private SharedPreferences file "mytripPref" of the given Context.
 * saveLoginState, putString and putBoolean write through an Editor and commit. getUserInfo gathers
 * the stored values into a map of strings. It also reads cityname, privacyChecked and
 * isgpsRefused, which only the generic setters here can write.
 */
public class UserPrefs {
    private Context context;

    public UserPrefs(Context context) {
        this.context = context;
    }

    // 1.保存用户SharedPreferences用户登录信息
    public void saveLoginState(String userName, String password, String nicknames, boolean loginState) {
        SharedPreferences userSettings = context.getSharedPreferences("mytripPref",
                Activity.MODE_PRIVATE);
        // 获取SharedPreferences.Editor对象
        Editor editor = userSettings.edit();
        // 保存用户信息
        editor.putString("username", userName);
        editor.putString("password", password);
        editor.putString("nicheng", nicknames);
        editor.putBoolean("loginstate", loginState);
        // commit writes the changes before returning.
        editor.commit();
    }

    // 2.获得用户SharedPreferences信息
    public Map<String, String> getUserInfo() {
        // Every value comes back as a String; a missing key gives "" or "false", and booleans
        // become "true" or "false".
        Map<String, String> userInfo = new HashMap<String, String>();
        SharedPreferences userSettings = context.getSharedPreferences("mytripPref",
                Activity.MODE_PRIVATE);
        userInfo.put("username", userSettings.getString("username", ""));
        userInfo.put("password", userSettings.getString("password", ""));
        userInfo.put("nicheng", userSettings.getString("nicheng", ""));
        String loginstate = "false";
        if (userSettings.getBoolean("loginstate", false)) {
            loginstate = "true";
        }
        userInfo.put("loginstate", loginstate);
        userInfo.put("cityname", userSettings.getString("cityname", ""));
        String privacyChecked = "false";
        // Read with getBoolean, so privacyChecked must be stored with putBoolean; a String under
        // that key makes getBoolean throw ClassCastException.
        if (userSettings.getBoolean("privacyChecked", false)) {
            privacyChecked = "true";
        }
        userInfo.put("privacyChecked", privacyChecked);
        // The stored key is isgpsRefused and it is read as a String, so it must be written with
        // putString; the map exposes it as gpsRefused.
        userInfo.put("gpsRefused", userSettings.getString("isgpsRefused", "false"));
        return userInfo;
    }

    // 3.保存用户SharedPreferences
    public void putString(String key, String value) {
        SharedPreferences userSettings = context.getSharedPreferences("mytripPref",
                Activity.MODE_PRIVATE);
        // 获取SharedPreferences.Editor对象
        Editor editor = userSettings.edit();
        // 保存用户信息
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences userSettings = context.getSharedPreferences("mytripPref",
                Activity.MODE_PRIVATE);
        // 获取SharedPreferences.Editor对象
        Editor editor = userSettings.edit();
        // 保存用户信息
        editor.putBoolean(key, value);
        editor.commit();
    }

}
