/*
 * Shows a launch screen that loads the saved user info into static fields of MainActivity, then
 * handles privacy consent for the AMap map, location and search SDKs. If the stored consent flag
 * reads "false", a privacy dialog is shown. Otherwise consent is passed to the SDKs and
 * MainActivity is started at once. This activity stays underneath MainActivity and ends the whole
 * process when MainActivity returns a result, when the back key is pressed or when the user
 * declines the policy.
 */
package com.bribevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.services.core.ServiceSettings;
import com.bribevia.util.ActivityStyleUtil;
import com.bribevia.util.UserPrefs;

public class StartActivity extends Activity {

    private TextView startText;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.dialog);
        setContentView(R.layout.start_activity);
        startText = findViewById(R.id.startTextView);
        ActivityStyleUtil.applyStyle(this, 0, startText);

        MainActivity.preferences = new UserPrefs(this);
        MainActivity.paramMap = MainActivity.preferences.getUserInfo();
        MainActivity.username = MainActivity.paramMap.get("username");
        MainActivity.password = MainActivity.paramMap.get("password");
        MainActivity.nickname = MainActivity.paramMap.get("nicheng");
        MainActivity.loginState = MainActivity.paramMap.get("loginstate");
        MainActivity.privacyChecked = MainActivity.paramMap.get("privacyChecked");
        MainActivity.gpsRefused = MainActivity.paramMap.get("gpsRefused");
        // 高德隐私合规，第一次进入应用弹出隐私政策，同意后再执行后续操作
        MapsInitializer.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyShow(this, true, true);
        ServiceSettings.updatePrivacyShow(this, true, true);
        // Agreement is reset to false on every launch. It is set to true only when stored consent
        // already exists or when the user taps agree.
        MapsInitializer.updatePrivacyAgree(this, false);
        AMapLocationClient.updatePrivacyAgree(this, false);
        ServiceSettings.updatePrivacyAgree(this, false);

        // The stored flag is compared as text, so any value other than "false" counts as consent
        // already given.
        if (MainActivity.privacyChecked.equals("false")) {
            showPrivacyDialog();
        } else {
            MapsInitializer.updatePrivacyAgree(this, true);
            AMapLocationClient.updatePrivacyAgree(this, true);
            ServiceSettings.updatePrivacyAgree(this, true);
            openMainActivity();
        }

    }

    private void showPrivacyDialog() {
        String tipsTitle = getString(R.string.privacy_title);
        String updateDate = getString(R.string.privacy_updateDate);
        String confirmStr = "同意";
        String cancelStr = "暂不使用";
        // Because the dialog is not cancelable, back presses and outside taps do not dismiss it.
        // The two buttons are the only way to leave it.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(tipsTitle + "\n" + updateDate)
                .setMessage(R.string.privacy_policy)
                .setCancelable(false)
                .setPositiveButton(confirmStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is written to preferences first, and the map is then reloaded so
                        // the static privacyChecked field matches what was stored.
                        MainActivity.preferences.putBoolean("privacyChecked", true);
                        MainActivity.paramMap = MainActivity.preferences.getUserInfo();
                        MainActivity.privacyChecked = MainActivity.paramMap.get("privacyChecked");
                        // 高德
                        MapsInitializer.updatePrivacyAgree(StartActivity.this, true);
                        AMapLocationClient.updatePrivacyAgree(StartActivity.this, true);
                        ServiceSettings.updatePrivacyAgree(StartActivity.this, true);
                        openMainActivity();
                    }
                })
                .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MapsInitializer.updatePrivacyAgree(StartActivity.this, false);
                        AMapLocationClient.updatePrivacyAgree(StartActivity.this, false);
                        ServiceSettings.updatePrivacyAgree(StartActivity.this, false);
                        exitApp();
                    }
                })
                .show();
    }
    private void openMainActivity() {
        Intent it = new Intent();
        it.setClass(StartActivity.this, MainActivity.class);
        // The request code 10088 must match the check in onActivityResult, which ends the process
        // once MainActivity finishes.
        startActivityForResult(it, 10088);
    }
    public void backToMainA(View view) {
        // Ends the process, the same way the back key does.
        exitApp();
    }

    private Runnable exitTask = new Runnable() {
        public void run() {
            exitApp();
        }
    };
    private void exitApp() {
        // System.exit terminates the whole process, not only this activity.
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10088) {
            // On API 21 and above the exit is posted to the handler with a 100 ms delay instead of
            // running immediately.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                handler.postDelayed(exitTask, 100);
            } else {
                exitApp();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view reference when the activity is destroyed.
        startText = null;
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the default finish is skipped and the process
            // exits instead.
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
