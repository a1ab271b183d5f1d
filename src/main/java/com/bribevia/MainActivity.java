/*
 * Runs the main map screen and holds app-wide state in static fields that other screens read and
 * write. onCreate reads display metrics, the saved login and the preference settings, then builds
 * the map and the current-position marker. It also starts the location client and a repeating
 * refresh on the main looper, and, when the stored login state is "true", checks the login on a
 * worker thread before building the group list. Each location fix updates the shared position
 * fields, moves the marker, records a trail point when recording is on and redraws the destination
 * line. Child screens report back through onActivityResult by result code, which leads to bus
 * paths, history tracks or search destinations drawn as overlays.
 */
package com.bribevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkStep;
import com.bribevia.gps.GpsActivity;
import com.bribevia.http.ContactService;
import com.bribevia.http.GroupListController;
import com.bribevia.http.HttpConfig;
import com.bribevia.http.MarkerLoadTask;
import com.bribevia.http.MemberItem;
import com.bribevia.http.MyUserListActivity;
import com.bribevia.http.ServerConnector;
import com.bribevia.recorder.AudioRecorder;
import com.bribevia.route.BusRouteActivity;
import com.bribevia.search.SearchActivity;
import com.bribevia.util.AppHelper;
import com.bribevia.util.SdCardFileUtils;
import com.bribevia.util.ToastUtils;
import com.bribevia.util.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主地图界面：地图、当前位置、底部菜单面板、群组列表；其他界面读写这里的静态状态。
 */
public class MainActivity extends Activity implements AMapLocationListener {

	// 存储的设置与登录信息
	public static UserPrefs preferences;
	/**
	 * Filled from UserPrefs.getUserInfo in onCreate; the keys read are "loginstate", "username",
	 * "password" and "cityname".
	 */
	public static Map<String, String> paramMap;
	static String username, password, nickname, gpsRefused;
	/**
	 * Compared with the string "true", never parsed as a boolean.
	 */
	public static String loginState = "false";
	static String privacyChecked = "false";
	// 登录与服务权限
	public static volatile boolean checkPassed;
	static volatile boolean hasServicePermission;
	/**
	 * imei falls back to "" when the device id is null or the permission is missing.
	 */
	public static String imei = "", phoneNumber = "", loginErrorMessage;
	static String loginAccount, loginPassword, userToken;
	// 群组数据：groupNames、childItems、busLines、groupChecked、groupHidingStates 按组对齐
	public static List<String> groupNames = new ArrayList<String>();
	/**
	 * One list of member rows per group; HttpActivity.sendRequest reads row 0 of the selected
	 * group, parsing its [5] as a long and passing its [7].
	 */
	public static List<List<String[]>> childItems = new ArrayList<List<String[]>>();
	public static ArrayList<ArrayList<MemberItem>> busLines = new ArrayList<ArrayList<MemberItem>>();
	public static List<Boolean> groupExpanded;
	public static List<Boolean> groupChecked = new ArrayList<Boolean>();
	public static List<String> groupHidingStates = new ArrayList<String>();
	/**
	 * -1 means no group is selected, and markerRefresh uploads only when this is 0 or more.
	 */
	public static volatile int selectedGroup = -1;
	public static String webGroupsReply;
	public static String userListFileName = "userList.json";
	/**
	 * Set true only after showGroups has built the group list, which opens the upload path in
	 * markerRefresh.
	 */
	public static boolean isUploading;
	// 线程、锁与唤醒锁
	public static volatile boolean groupsUpdating;
	public static final Object groupLock = new Object(), serverReadLock = new Object();
	/**
	 * Both are bound to the main looper in onCreate and stay null before it runs, so the static
	 * helpers that post through them need onCreate first.
	 */
	public static Handler mainHandler, uiHandler;
	/**
	 * Created on first use and reused for every later acquire.
	 */
	private static PowerManager.WakeLock wakeLock;
	// 地图与设置
	public static AMap aMap;
	public static Marker currentMarker;
	/**
	 * blueTheme is false only for the night map type; refreshPanelColors and ActivityStyleUtil
	 * choose their colours by it.
	 */
	public static boolean blueTheme = true, isCameraMoving, autoFollow = true;
	static boolean showBuildings, showTargetLine, isRecording;
	public static boolean isNavigating;
	/**
	 * onCreate sets cameraTilt to satelliteTilt (45) for the satellite map type and to defaultTilt
	 * (0) for any other.
	 */
	static float satelliteTilt = 45f, defaultTilt = 0f, cameraTilt;
	/**
	 * colorAlpha is capped at 255 and falls back to 200 when the setting is not an integer.
	 */
	static int colorAlpha = 255, driveStrategy, locationServiceLevel;
	/**
	 * refreshSeconds is the period of markerRefresh in seconds.
	 */
	public static int mapStyle = AMap.MAP_TYPE_NORMAL, refreshSeconds = 5;
	static String navigationMode;
	public static String currentCity;
	/**
	 * Each successful fix assigns one fresh [latitude, longitude] array to both fields; both stay
	 * null until the first fix.
	 */
	public static double[] lastPoint, defaultLatLng;
	public static RouteSearch.FromAndTo fromAndTo;
	/**
	 * Set by a place-search result and used as the far end of the destination line.
	 */
	private static LatLng destination;
	private static Polyline routeLine;
	// 定位与方向
	public static float accuracyMeters, bearingDelta, cameraRotation, speedThreshold = 5f;
	public static double baseBearing;
	public static boolean gpsFixed, gpsOnlyMode, useGpsSpeed, isAnimating;
	public static long lastUpdateTime, refreshIntervalMs = 10000;
	// 屏幕尺寸、状态栏高度与机型
	public static Context appContext;
	public static Resources appResources;
	public static String deviceModel;
	public static float mainTextSize, screenDensity;
	public static int screenShortSide, screenLongSide, statusBarHeight;
	// 主界面控件
	public static View bottomPanel, imagePreviewLayout, labelText;
	public static TextView loginText;
	public static ExpandableListView drawerList, landscapeList;
	// 菜单、历史轨迹与录制
	static final String[] menuItems = {"地点搜索", "公交路线", "用户与群组", "历史轨迹", "图片分享", "卫星状态", "设置", "关于"};
	static final int[] menuIcons = {android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_directions,
			android.R.drawable.ic_menu_myplaces, android.R.drawable.ic_menu_recent_history, android.R.drawable.ic_menu_gallery,
			android.R.drawable.ic_menu_compass, android.R.drawable.ic_menu_preferences, android.R.drawable.ic_menu_info_details};
	private static final Class<?>[] menuScreens = {SearchActivity.class, BusRouteActivity.class, MyUserListActivity.class,
			HistoryActivity.class, ShareActivity.class, GpsActivity.class, SettingActivity.class, AboutInfoActivity.class};
	/**
	 * Server history text that showHistory uses when no local file name comes back.
	 */
	public static String historyData = "";
	public static boolean hasRouteOverlay;
	public static MediaRecorder recorder;
	private static String tripFileName;
	/**
	 * Element 0 is a {phoneNumber} header, and each later element is one fix with keys a to e;
	 * recordTrailPoint creates it on first use.
	 */
	private static JSONArray tripPoints;

	AlertDialog alertDialog;
	boolean showPoints;
	String trackFileName, imagePath;
	Bitmap screenshot;
	/**
	 * True only while showHistory has written server data to a file that deleteTrackFile should
	 * remove.
	 */
	private boolean tempTrackFile;
	private AudioRecorder voiceRecorder;
	private MapView mapView;
	private AMapLocationClient locationClient;
	/**
	 * Holds every marker added for search results, history points and media so that clearOverlays
	 * can remove them together.
	 */
	final List<Marker> overlays = new ArrayList<Marker>();
	Polyline trackLine;
	/**
	 * Each run posts itself again, so the single post in onCreate keeps it repeating until
	 * onDestroy removes it; with refreshSeconds 5 the gap is 5000 ms.
	 */
	private final Runnable markerRefresh = new Runnable() {
		@Override
		public void run() {
			// 显示群组时按 refreshSeconds 周期上传位置并刷新成员标记
			if (checkPassed && isUploading && selectedGroup >= 0 && defaultLatLng != null)
				new MarkerLoadTask().execute();
			// The error is cleared after one toast, so it is not shown again on every period.
			if (!checkPassed && loginErrorMessage != null) {
				ToastUtils.showShortToast(MainActivity.this, loginErrorMessage);
				loginText.setVisibility(View.VISIBLE);
				loginErrorMessage = null;
			}
			// refreshSeconds is read afresh on each run, so a changed setting takes effect on the
			// next period.
			mainHandler.postDelayed(this, refreshSeconds * 1000L);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = getApplicationContext();
		appResources = getResources();
		mainHandler = new Handler(Looper.getMainLooper());
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A message with a non-empty "msg" string becomes a toast; any other message
				// refreshes the group list adapter.
				String text = msg.getData().getString("msg");
				if (text != null && text.length() > 0)
					ToastUtils.showShortToast(appContext, text);
				else if (GroupListController.adapter != null)// 群组编辑成功：刷新列表
					((BaseExpandableListAdapter) GroupListController.adapter).notifyDataSetChanged();
			}
		};
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Taken as the min and max of width and height, so neither value depends on orientation.
		screenShortSide = Math.min(dm.widthPixels, dm.heightPixels);
		screenLongSide = Math.max(dm.widthPixels, dm.heightPixels);
		screenDensity = dm.density;
		// Converts 18 sp to pixels by the user's font scale.
		mainTextSize = 18 * dm.scaledDensity;
		int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Stays 0 when the platform does not define the status-bar resource.
		statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
		deviceModel = Build.MODEL;

		// 登录用户（UserPrefs.saveLoginState 保存）与设置
		if (preferences == null)
			preferences = new UserPrefs(this);
		paramMap = preferences.getUserInfo();
		loginState = paramMap.get("loginstate");
		// The stored username serves as phone number and login account alike, and the stored
		// password serves as both password and token.
		phoneNumber = loginAccount = paramMap.get("username");
		loginPassword = userToken = paramMap.get("password");
		currentCity = paramMap.get("cityname");
		try {
			// getDeviceId throws SecurityException without the phone-state permission; that case
			// leaves imei as "".
			String deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
			imei = deviceId == null ? "" : deviceId;
		} catch (SecurityException e) {
			imei = "";
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		autoFollow = settings.getBoolean("multi_thread", true);
		showBuildings = settings.getBoolean("mapStyle_3D", true);
		isRecording = settings.getBoolean("trail_enable", false);
		showTargetLine = settings.getBoolean("target_line", false);
		driveStrategy = Integer.parseInt(settings.getString("driving_mode", "0"));
		mapStyle = Integer.parseInt(settings.getString("mapStyle_multi", "1"));
		blueTheme = mapStyle != AMap.MAP_TYPE_NIGHT;
		cameraTilt = mapStyle == AMap.MAP_TYPE_SATELLITE ? satelliteTilt : defaultTilt;
		navigationMode = settings.getString("road_search", "drive");
		locationServiceLevel = Integer.parseInt(settings.getString("locationSentInterval", "5"));
		refreshSeconds = Integer.parseInt(settings.getString("navySentInterval", "5"));
		String alpha = settings.getString("transp_value", "200");
		// For example "300" gives 255, "120" gives 120, and a non-integer value gives 200.
		colorAlpha = SettingActivity.isInteger(alpha) ? Math.min(Integer.parseInt(alpha), 255) : 200;

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setMapType(mapStyle);
		aMap.showBuildings(showBuildings);
		// The marker is anchored at its centre and stays hidden until the first successful fix.
		currentMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).title("当前位置"));
		currentMarker.setVisible(false);
		bottomPanel = findViewById(R.id.bottomPanel);
		loginText = (TextView) findViewById(R.id.loginText);
		labelText = findViewById(R.id.labelText);
		imagePreviewLayout = findViewById(R.id.imagePreviewLayout);
		drawerList = (ExpandableListView) findViewById(R.id.drawerList);
		landscapeList = (ExpandableListView) findViewById(R.id.landscapeList);
		findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onActivityResult branches on the result code, so the menu screen has to answer
				// with result code 10001 for its choice to be handled.
				startActivityForResult(new Intent(MainActivity.this, MenuActivity.class), 10001);
			}
		});
		// Must run after bottomPanel and appResources are set, because it reads both.
		refreshPanelColors();
		startService(new Intent(this, ContactService.class));

		// Any exception while setting up the client is printed and skipped; locationClient may
		// then be null, which onDestroy checks.
		try {
			locationClient = new AMapLocationClient(appContext);
			AMapLocationClientOption option = new AMapLocationClientOption();
			// Seconds to milliseconds, e.g. a level of 5 gives 5000 ms between fixes.
			option.setInterval(locationServiceLevel * 1000L);
			locationClient.setLocationOption(option);
			locationClient.setLocationListener(this);
			locationClient.startLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mainHandler.postDelayed(markerRefresh, refreshSeconds * 1000L);
		// 已登录用户：后台验证后在主界面显示群组列表
		if ("true".equals(loginState)) {
			new Thread(new Runnable() {
				public void run() {
					// The login check is a blocking network call, so it runs here and both flags
					// receive its result.
					hasServicePermission = checkPassed = verifyLogin();
					if (checkPassed)
						showGroups();
				}
			}).start();
		}
	}

	/**
	 * Loads the groups on the calling thread, which in this class is always a worker thread, then
	 * posts the view work to the main thread.
	 */
	private void showGroups() {
		GroupListController.loadGroups();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loginText.setVisibility(View.GONE);
				new GroupListController(MainActivity.this, drawerList);
				landscapeList.setAdapter(GroupListController.adapter);
				isUploading = true;
			}
		});
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Failed fixes are ignored, so the last good position and marker stay as they were.
		if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS)
			return;
		LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
		defaultLatLng = lastPoint = new double[]{position.latitude, position.longitude};
		accuracyMeters = location.getAccuracy();
		baseBearing = location.getBearing();
		lastUpdateTime = location.getTime();
		gpsFixed = isCameraMoving = true;
		if (location.getCity() != null && location.getCity().length() > 0)
			currentCity = location.getCity();
		currentMarker.setPosition(position);
		currentMarker.setVisible(true);
		if (autoFollow)
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
		if (isRecording)
			recordTrailPoint(location);
		// Redraws the destination line from the new position.
		refreshWalkingRoute();
	}

	// 轨迹记录：写入 SdCardFileUtils 的轨迹目录，文件名为 HistoryActivity.ts 可解析的“起 to 止”
	private void recordTrailPoint(AMapLocation location) {
		try {
			if (tripPoints == null) {
				// The header takes index 0, so the first fix lands at index 1.
				tripPoints = new JSONArray().put(new JSONObject().put("phoneNumber", phoneNumber));
				tripFileName = null;
			}
			tripPoints.put(new JSONObject().put("a", location.getLatitude()).put("b", location.getLongitude())
					.put("c", location.getBearing()).put("d", (int) location.getAccuracy()).put("e", location.getTime()));
			// Index 1 is always the trip's first point, and its time starts the file name.
			long start = tripPoints.getJSONObject(1).getLong("e");
			String name = HistoryActivity.formatTimestamp(start).replace(":", "") + " to " + HistoryActivity.formatTimestamp(location.getTime()).replace(":", "");
			// Deleting the file under the old name leaves a single file for the current trip.
			if (tripFileName != null && !tripFileName.equals(name))
				SdCardFileUtils.deleteFile(this, tripFileName);
			tripFileName = name;
			SdCardFileUtils.writeFile(new JSONObject().put("getLocalHistoryFile", tripPoints).toString(), name, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks on the network; success means a non-null reply that contains the success text.
	 */
	public static boolean verifyLogin() {
		String reply = ServerConnector.loginUser(HttpConfig.serverUrl, phoneNumber, loginPassword);
		return reply != null && reply.contains("登录成功");
	}

	static boolean checkServicePermission() {
		return verifyLogin();
	}

	public static void loadGroups(Context context) {
		GroupListController.loadGroups();
	}

	/**
	 * Posted through uiHandler so that the list controller is built on the main thread, whatever
	 * thread calls this.
	 */
	public static void handleMenuItem(final Context context) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				new GroupListController(context, drawerList);
			}
		});
	}

	/**
	 * Posts to the main thread, so any thread may call it once onCreate has run.
	 */
	public static void setMapType(final int type) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				aMap.setMapType(type);
			}
		});
	}

	/**
	 * Keeps the theme colour's RGB and sets its alpha to colorAlpha, e.g. 200 gives about 78%
	 * opacity.
	 */
	static void refreshPanelColors() {
		int color = appResources.getColor(blueTheme ? R.color.lightskyblue : R.color.grey);
		bottomPanel.setBackgroundColor(Color.argb(colorAlpha, Color.red(color), Color.green(color), Color.blue(color)));
	}

	// 目的地连线：开启时从当前位置画线至目的地
	static void refreshWalkingRoute() {
		// The previous line is removed first, so at most one destination line exists at a time.
		if (routeLine != null)
			routeLine.remove();
		routeLine = null;
		// Nothing is drawn until both a destination and a fix are known.
		if (destination == null || defaultLatLng == null)
			return;
		LatLng from = new LatLng(defaultLatLng[0], defaultLatLng[1]);
		// fromAndTo is updated even when showTargetLine is off and no line is drawn.
		fromAndTo = new RouteSearch.FromAndTo(AppHelper.toLatLonPoint(from), AppHelper.toLatLonPoint(destination));
		if (showTargetLine)
			routeLine = aMap.addPolyline(new PolylineOptions().add(from, destination).color(Color.BLUE).width(8));
	}

	/**
	 * Lets code on other threads ask for a redraw on the main thread.
	 */
	public static void postRouteUpdate() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshWalkingRoute();
			}
		});
	}

	/**
	 * Turning follow on with a known fix recentres the camera at once instead of waiting for the
	 * next fix.
	 */
	static void setLocationMode(boolean follow) {
		autoFollow = follow;
		if (follow && defaultLatLng != null)
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(defaultLatLng[0], defaultLatLng[1])));
	}

	public static void hideSecondaryButton() {
		imagePreviewLayout.setVisibility(View.GONE);
	}

	public static void acquireWakeLock(Context context) {
		if (wakeLock == null)
			wakeLock = ((PowerManager) context.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bribevia:upload");
		// The 60-second timeout lets the lock lapse by itself if releaseWakeLock is never reached.
		wakeLock.acquire(60000);
	}

	public static void releaseWakeLock() {
		// The isHeld check matters because the timeout may already have released the lock, and
		// releasing a lock that is not held throws.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on resultCode, not requestCode, because each child screen marks the kind of
		// result through its own result code.
		if (resultCode == 10001) {// 菜单项
			int index = data.getIntExtra("menuName", -1);
			// An out-of-range index is ignored; a valid one becomes the request code for the
			// chosen screen.
			if (index >= 0 && index < menuScreens.length)
				startActivityForResult(new Intent(this, menuScreens[index]), index);
		} else if (resultCode == 10002) {// 用户与群组：重新显示群组
			if (checkPassed)
				new Thread(new Runnable() {
					public void run() {
						showGroups();
					}
				}).start();
		} else if (resultCode == 10003) {// 公交路线
			drawBusPath((BusPath) data.getParcelableExtra("bus_path"));
		} else if (resultCode == 10005) {// 历史轨迹
			showHistory(data);
		} else if (resultCode == 10006) {// 隐私协议
			// Defaults to true when the extra is missing.
			privacyChecked = String.valueOf(data.getBooleanExtra("privacy_result", true));
		} else if (resultCode == RESULT_OK && data != null && data.hasExtra("LatLng")) {// 地点搜索
			// The array is [latitude, longitude].
			double[] point = data.getDoubleArrayExtra("LatLng");
			destination = new LatLng(point[0], point[1]);
			overlays.add(aMap.addMarker(new MarkerOptions().position(destination).title(data.getStringExtra("Name"))));
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(destination));
			refreshWalkingRoute();
		}
	}

	/**
	 * Clears earlier overlays, then joins the walking and bus-line polylines of every step in
	 * order into one green line.
	 */
	private void drawBusPath(BusPath path) {
		if (path == null)
			return;
		clearOverlays();
		List<LatLng> points = new ArrayList<LatLng>();
		for (BusStep step : path.getSteps()) {
			if (step.getWalk() != null)
				for (WalkStep walk : step.getWalk().getSteps())
					points.addAll(AppHelper.toLatLngList(walk.getPolyline()));
			for (RouteBusLineItem line : step.getBusLines())
				points.addAll(AppHelper.toLatLngList(line.getPolyline()));
		}
		trackLine = aMap.addPolyline(new PolylineOptions().addAll(points).color(Color.GREEN).width(10));
	}

	// 历史轨迹：本地文件或服务器数据，格式均为 {whosHistory:[{phoneNumber}, {a,b,c,d,e}...]}
	private void showHistory(Intent data) {
		String whosHistory = data.getStringExtra("whosHistory");
		String fileName = data.getStringExtra("history_result");
		long start = data.getLongExtra("startTimeMillis", 0);
		long end = data.getLongExtra("endTimeMillis", 0);
		String text;
		// A returned file name means a local trail; otherwise the server text is saved under a
		// time-range name and marked for deletion.
		if (fileName != null && fileName.length() > 0) {
			text = SdCardFileUtils.readFile(fileName, this);
			trackFileName = fileName;
			tempTrackFile = false;
		} else {
			text = historyData;
			trackFileName = HistoryActivity.formatTimestamp(start).replace(":", "") + " to " + HistoryActivity.formatTimestamp(end).replace(":", "");
			SdCardFileUtils.writeFile(text, trackFileName, this);
			tempTrackFile = true;
		}
		JSONArray array = null;
		try {
			// whosHistory names the JSON array; a parse failure leaves array null.
			array = new JSONObject(text).getJSONArray(whosHistory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Points to the last element, e.g. 11 elements give 10 and points 1 to 10 are drawn; with
		// no array it is 0, so nothing is drawn.
		int index = array == null ? 0 : array.length() - 1;
		// Run directly, not posted, so it finishes before the dialog is shown.
		new TrackDialogRunnable(this, array, index, trackFileName, start, end).run();
		alertDialog.show();
	}

	/**
	 * Starts at 1 to skip the header and draws either one marker per point or a single red line; a
	 * JSON error stops the loop but keeps the points read so far.
	 */
	void showRoute(JSONArray array, boolean showPoints, int index, String name, long start, long end) {
		List<LatLng> points = new ArrayList<LatLng>();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		try {
			for (int i = 1; i <= index; i++) {
				JSONObject point = array.getJSONObject(i);
				LatLng latLng = new LatLng(point.getDouble("a"), point.getDouble("b"));
				points.add(latLng);
				bounds.include(latLng);
				// 轨迹点与轨迹线交替显示
				if (showPoints)
					overlays.add(aMap.addMarker(new MarkerOptions().position(latLng).title(name)
							.snippet(HistoryActivity.formatTimestamp(point.getLong("e")))));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!showPoints)
			trackLine = aMap.addPolyline(new PolylineOptions().addAll(points).color(Color.RED).width(10));
		// The camera is fitted with 50 px padding only when at least one point was read.
		if (points.size() > 0)
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
		// While this is true, the back key reopens the track dialog instead of leaving.
		hasRouteOverlay = true;
	}

	/**
	 * Adds a marker for each photo and each video in the time range to overlays; a JSON error
	 * stops adding the rest.
	 */
	void loadMedia(long start, long end) {
		JSONArray photos = ShareActivity.collectPhotoPoints(this, start, end);
		JSONArray videos = ShareActivity.collectVideoPoints(this, start, end);
		try {
			for (int i = 0; i < photos.length(); i++) {
				JSONObject p = photos.getJSONObject(i);
				overlays.add(ShareActivity.addPhotoMarker(p.getString("myPath"), p.getLong("myDate"), p.getDouble("myLat"), p.getDouble("myLng")));
			}
			for (int i = 0; i < videos.length(); i++) {
				JSONObject v = videos.getJSONObject(i);
				overlays.add(ShareActivity.addVideoMarker(v.getString("myPath"), v.getLong("myDate"), v.getDouble("myLat"), v.getDouble("myLng")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only temporary copies of server history are deleted; trail files recorded on the device are
	 * kept.
	 */
	void deleteTrackFile() {
		if (tempTrackFile)
			SdCardFileUtils.deleteFile(this, trackFileName);
		tempTrackFile = false;
	}

	/**
	 * Removes search, history and media overlays, but not the current-position marker or the
	 * destination line.
	 */
	void clearOverlays() {
		for (Marker marker : overlays)
			marker.remove();
		overlays.clear();
		if (trackLine != null)
			trackLine.remove();
		trackLine = null;
	}

	void stopVoiceRecorder() {
		if (voiceRecorder != null)
			voiceRecorder.stopRecording();
		voiceRecorder = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView needs each Activity lifecycle call forwarded to it, here and in onPause,
		// onSaveInstanceState and onDestroy.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键：轨迹展示中重新弹出轨迹对话框，面板被隐藏时恢复面板
		if (keyCode == KeyEvent.KEYCODE_BACK && hasRouteOverlay && alertDialog != null) {
			alertDialog.show();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && bottomPanel.getVisibility() != View.VISIBLE) {
			bottomPanel.setVisibility(View.VISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops the refresh loop before teardown so that no later run touches destroyed views.
		mainHandler.removeCallbacks(markerRefresh);
		if (locationClient != null)
			locationClient.onDestroy();
		mapView.onDestroy();
		super.onDestroy();
	}
}
