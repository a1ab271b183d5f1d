/*
 * Presents the app's preference screen and copies each changed setting into static fields of
 * MainActivity, so the running map and navigation use it at once. A SharedPreferences change
 * listener, registered while the screen is in the foreground, dispatches on the preference key.
 * List preferences also refresh their summary to the chosen entry label. A map-style change to or
 * from the satellite type opens a dialog that offers to restart the app through a delayed alarm
 * and a process kill. Transparency input is checked and clamped to 0..255 before use.
 */
package com.bribevia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.bribevia.util.ActivityStyleUtil;

//改变系统设置界面
public class SettingActivity extends PreferenceActivity {
	private LinearLayout listLayout;
	private int listColor;
	ListPreference navyIntervalPref;//导航间隔
	ListPreference locationIntervalPref;//定位间隔
	ListPreference mapStyleMultiPref;
	/**
	 * Last chosen map type as an integer, parsed from the list preference in onCreate and in the
	 * listener; it stays at the normal type when the list has no value.
	 */
	private int mapStyleValue=AMap.MAP_TYPE_NORMAL;
    
	CheckBoxPreference trailPref;//轨迹记录
	CheckBoxPreference targetLinePref;//目的地指向线
	ListPreference drivingModePref;// 行驶模式
	ListPreference roadSearchPref;//导航模式
	CheckBoxPreference buildings3DPref;// 3D地图风格
	CheckBoxPreference autoFollowPref;// 多线程模式:定位跟随模式or地图跟随模式
	EditTextPreference transparencyPref;// 透明度
	SharedPreferences prefs;
    
	/**
	 * Example: "128" gives true, while "", "abc", "12.5" and numbers beyond the int range give
	 * false; a null argument also ends in NumberFormatException and so gives false.
	 */
	public static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
    
	/**
	 * Each branch reads the preference object rather than the SharedPreferences argument, so the
	 * matching field must be set in onCreate before any change arrives; keys with no branch are
	 * ignored.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key){
			if (key.equals("multi_thread")) {// 跟随模式设置
				MainActivity.autoFollow = autoFollowPref.isChecked();
				// During navigation the new follow mode is only stored, and setLocationMode is not
				// called.
				if (!MainActivity.isNavigating)	// 非导航模式，则才修改为当前的状态
					MainActivity.setLocationMode(MainActivity.autoFollow);
			} else if (key.equals("driving_mode")) {// 行驶模式设置
				drivingModePref.setSummary(drivingModePref.getEntry());
				// The list values are integer strings parsed straight into the strategy field.
				MainActivity.driveStrategy = Integer.parseInt(drivingModePref.getValue());
				
			} else if (key.equals("transp_value")) {// 透明度设置
				String transparencyNumber = transparencyPref.getText();
				// 检查透明度是否为整数
				System.out.println("透明度："+transparencyNumber + "; "+isInteger(transparencyNumber));
				// Text that is not an integer leaves colorAlpha, the summary and the panels
				// unchanged.
				if (transparencyNumber!=null && isInteger(transparencyNumber))
				{
					int n = Integer.parseInt(transparencyNumber);
					// Values above 255 are capped and negative values raised to 0.
					if (n> 255) n = 255;	// 超过最大值，改用最大值
					if (n< 0) n = 0;	// 小于最小值，改用最小值
					// Example: entering 300 gives n=255, so the summary shows 255, colorAlpha
					// becomes 255, and 255 is written back as the stored text.
					transparencyPref.setSummary("当前透明度值(0~255)：" + n);
					MainActivity.colorAlpha = n;//设置面板透明度
					transparencyPref.setText("" + n);
					// The panels are repainted only after colorAlpha holds the new value.
					MainActivity.refreshPanelColors();
				}
			} else if (key.equals("mapStyle_3D")) {// 设置地图风格
				MainActivity.showBuildings = buildings3DPref.isChecked();
				// This branch needs MainActivity.aMap to be set.
				MainActivity.aMap.showBuildings(MainActivity.showBuildings);
			} else if (key.equals("trail_enable")) {// 轨迹设置
				MainActivity.isRecording = trailPref.isChecked();
			} else if (key.equals("target_line")) {// 目的地联机
				MainActivity.showTargetLine = targetLinePref.isChecked();
				// The walking route is redrawn so the target line appears or disappears right
				// away.
				MainActivity.refreshWalkingRoute();
			} else if (key.equals("mapStyle_multi")) {// 导航>地图风格>下拉列表
				mapStyleMultiPref.setSummary(mapStyleMultiPref.getEntry());
				mapStyleValue = Integer.parseInt(mapStyleMultiPref.getValue());
				// The new type is applied to the map before the restart check, even when a restart
				// is then requested.
				MainActivity.setMapType(mapStyleValue);
				// 如果刚开启APP就选择了矢量地图，或选择至矢量地图，需重启后才生效
				if (MainActivity.mapStyle != mapStyleValue && (MainActivity.mapStyle==AMap.MAP_TYPE_SATELLITE||mapStyleValue==AMap.MAP_TYPE_SATELLITE)) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingActivity.this);
	                dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
	                dialogBuilder.setTitle("重启应用提示：");
	                dialogBuilder.setMessage("“3D地形图”/“矢量地图”切换需要重启应用才能生效！");
	                dialogBuilder.setCancelable(false);
	                dialogBuilder.setPositiveButton("立即重启", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog!=null) dialog.dismiss();//dialog==null 时不可调用 dialog.dismiss()，否则出现强制中止
							Intent intent = getBaseContext().getPackageManager()  
				    	            .getLaunchIntentForPackage(getBaseContext().getPackageName()); 
							// CLEAR_TOP and the "REBOOT" extra go on the launch intent, which is
							// wrapped in a one-shot PendingIntent for the alarm.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							intent.putExtra("REBOOT", "reboot");
							PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 
				    	             0, intent, PendingIntent.FLAG_ONE_SHOT);  
				    		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
				    		// 一秒后重新启动应用，然后结束当前进程
				    		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, restartIntent);
				    		android.os.Process.killProcess(android.os.Process.myPid());  
						}
					});
	                // Choosing later only closes the dialog; MainActivity.mapStyle is not updated.
	                dialogBuilder.setNegativeButton("稍侯重启", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog!=null) dialog.dismiss();
						}
					});
	                AlertDialog dialog = dialogBuilder.create();
	                dialog.show();

				}
				else {
					MainActivity.mapStyle = mapStyleValue;
					// The night style turns blueTheme off, which also sets the about page background.
					MainActivity.blueTheme = mapStyleValue != AMap.MAP_TYPE_NIGHT;
				}
				// The satellite style uses satelliteTilt as the camera tilt; every other style uses
				// defaultTilt.
				MainActivity.cameraTilt = (mapStyleValue==AMap.MAP_TYPE_SATELLITE)?MainActivity.satelliteTilt:MainActivity.defaultTilt;
			}
			
			else if (key.equals("road_search")) {// 导航模式设置
				roadSearchPref.setSummary(roadSearchPref.getEntry());
				// The raw list value string is stored without parsing.
				MainActivity.navigationMode = roadSearchPref.getValue();
			}
			
			else if (key.equals("locationSentInterval")) {// 定位间隔设置
				locationIntervalPref.setSummary(locationIntervalPref.getEntry());
				MainActivity.locationServiceLevel = Integer.parseInt(locationIntervalPref.getValue());
			}
			
			else if (key.equals("navySentInterval")) {// 导航间隔设置
				navyIntervalPref.setSummary(navyIntervalPref.getEntry());
				// The summary shows the entry label, while the field gets the entry's value parsed
				// as an integer.
				MainActivity.refreshSeconds = Integer.parseInt(navyIntervalPref.getValue());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// XML preference  与CheckBoxPreference/EditTextPreference绑定，否则无法获取其值
		addPreferencesFromResource(R.xml.setting);
		setContentView(R.layout.set_preference_main);
		setTheme(R.style.dialog);
		// CheckBoxPreference
		// 获取标题控件
		TextView titleView = (TextView) findViewById(R.id.fl_toolbar);
				// 获取标题控件的样式
				ActivityStyleUtil.applyStyle(this, 0, titleView);
				listLayout = (LinearLayout) findViewById(R.id.listLayout);
				// 获取背景颜色
				listColor = R.color.black;
				// 设置背景颜色
				listLayout.setBackgroundResource(listColor);
				// 获取“多线程”数据
				autoFollowPref = (CheckBoxPreference) findPreference("multi_thread");
				// 获取“行驶模式”string列表
				drivingModePref = (ListPreference) findPreference("driving_mode");
				// 更新界面信息
				drivingModePref.setSummary(drivingModePref.getEntry());
				// 获取“透明度”数据
				transparencyPref = (EditTextPreference) findPreference("transp_value");
				// Shows the stored text as it is; clamping happens only when the setting changes.
				transparencyPref.setSummary("当前透明度值(0~255)："+ transparencyPref.getText());
				// 获取“地图风格”数据
				buildings3DPref = (CheckBoxPreference) findPreference("mapStyle_3D");
				// ListPreference
				// 获取“地图风格”string列表
				mapStyleMultiPref = (ListPreference) findPreference("mapStyle_multi");
				mapStyleMultiPref.setSummary(mapStyleMultiPref.getEntry());
				// The guard leaves mapStyleValue at the normal type when the list is unset instead
				// of parsing null.
				if (mapStyleMultiPref.getValue() != null)
					mapStyleValue = Integer.parseInt(mapStyleMultiPref.getValue());
				
				
				// ListPreference 获取“导航模式”数据列表
				roadSearchPref = (ListPreference) findPreference("road_search");
				roadSearchPref.setSummary(roadSearchPref.getEntry());
				
				// The listener is registered here and again in onResume, and onPause unregisters
				// it, so changes made while the screen is paused are not copied into MainActivity.
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// add change listener else setting changes will not take affect
				prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

				trailPref = (CheckBoxPreference) findPreference("trail_enable");	// 轨迹记录
				targetLinePref = (CheckBoxPreference) findPreference("target_line");
				
				// 获取定位间隔数据列表
				locationIntervalPref = (ListPreference) findPreference("locationSentInterval");
				locationIntervalPref.setSummary(locationIntervalPref.getEntry());
				// 获取导航间隔数据列表
				navyIntervalPref = (ListPreference) findPreference("navySentInterval");
				navyIntervalPref.setSummary(navyIntervalPref.getEntry());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listLayout = null;
		System.gc();// 通知虚拟机加快垃圾回收速度
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume.
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Returning false leaves the click unconsumed, so each preference still opens its own
		// dialog or toggles.
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
	}

	public void backToMain(View v) {
		finish();
		// Uses the same left-zoom transition as the about screen when it closes.
		overridePendingTransition(R.anim.zoomin_left,R.anim.zoomout_left);
	}

}
