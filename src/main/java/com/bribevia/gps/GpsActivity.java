/*
 * Shows live satellite positioning status. Location updates from an AMap location client are kept
 * only when their provider is GPS; their values are stored in fields and written to text views as
 * degree-minute-second coordinates, accuracy, speed and altitude. Satellite lists from the system
 * GPS status listener go to a SkySatView. Static fields hold the views, bitmaps and sizes that the
 * sky view and layout code share. Each accepted fix sets hasFix and restarts a timeout on the main
 * handler, and the display falls back to dashes if no newer fix arrives first. onCreate registers
 * the listeners and starts the client before initViews sizes the sky view.
 */
package com.bribevia.gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bribevia.MainActivity;
import com.bribevia.R;
import com.bribevia.util.ActivityStyleUtil;
import com.bribevia.util.AppHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GpsActivity extends Activity implements AMapLocationListener {
    double accuracy, longitude, latitude, altitude;
    /**
     * Set from the long screen side when the class loads; setupSkyView sets it again from the
     * measured visible frame before using it for layout.
     */
    protected static int chartSize = MainActivity.screenLongSide / 10; // 天空视图周围边距大小
    /**
     * Built in onCreate and destroyed in onDestroy; exitActivity detaches this activity as its
     * listener before finishing.
     */
    public static AMapLocationClient locationClient = null;
    public static AMapLocationClientOption locationOption = null;
    public static TextView headingView, altitudeView;
    public static TextView coordinatesView, speedView, accuracyView;

    protected static Bitmap cnSatelliteBitmapLarge, xxSatelliteBitmapLarge, satelliteDefaultBitmap;
    /**
     * Holds the latest AMap location whatever its provider; refreshRunnable passes it through
     * updateLocation again after a re-layout.
     */
    public static Location lastLocation;
    // LocationManager 对象
    LocationManager locationManager = null;

    public String satelliteCountText;

    {
        new DecimalFormat("##0.0000000");
    }

    // 指南针
    SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    double bearing = 0.0D;
    /**
     * Starts at bearing's initial 0.0. updateLocation copies each GPS fix's bearing into it, and
     * updateSatellites hands it to the sky view only while moving.
     */
    private double heading = bearing;
    // 卫星地图
    GpsStatus.Listener gpsStatusListener;
    protected static SkySatView skySatView;
    protected static float satelliteIconOffsetX, satelliteIconOffsetY;
    protected static Bitmap cnSatelliteBitmap, xxSatelliteBitmap, satelliteDefaultBitmapLarge;
    protected static int usedSatelliteCount, visibleSatelliteCount;
    protected static int cnUsedCount, cnVisibleCount, usUsedCount, usVisibleCount, ruUsedCount, ruVisibleCount, xxUsedCount, xxVisibleCount;
    protected static Bitmap currentSatelliteBitmap;
    protected static boolean isPortrait;
    protected static int satelliteRowCount, satelliteColumnCount;
    protected static int minSkyViewSize, maxSkyViewSize;
    protected static int screenWidth, screenHeight, navigationBarHeight;
    protected static int skyViewOffset;
    protected static int skyViewSize;
    protected static int satelliteMargin;
    double speedKmh = 0.0D;
    private boolean isStarted;
    // 姿态传感器
    OrientationListener sensorListener = new OrientationListener();
    /**
     * True when the short-to-long side ratio exceeds skyViewRatio, which shrinks the sky view so
     * the chart strip fits beside it.
     */
    protected static boolean reserveChartSpace;
    protected static boolean hasFix = false;

    private static Handler mainHandler = new Handler();
    /**
     * Runs refreshIntervalMs after the last accepted GPS fix unless scheduleFixTimeout cancels it
     * first, so a stale fix turns into dashes on screen.
     */
    private Runnable fixTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            hasFix = false;
            updateDisplay();
        }
    };

    /**
     * Share of the short side given to the sky view when chart space is reserved.
     */
    private float skyViewRatio = 0.7f;

    protected static Bitmap usSatelliteBitmap;
    protected static Bitmap ruSatelliteBitmap;
    protected static Bitmap usSatelliteBitmapLarge;
    protected static Bitmap ruSatelliteBitmapLarge;
    /**
     * Decodes the drawable and returns a filtered copy scaled by factor on both axes; a 40x40 icon
     * at factor 0.5 becomes 20x20.
     */
    @SuppressLint("DefaultLocale")
    public static Bitmap createSatelliteBitmap(int resId, float factor) {
        Bitmap rawBitmap = BitmapFactory.decodeResource(MainActivity.appResources, resId);
        int width = rawBitmap.getWidth();
        int height = rawBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);

        return Bitmap.createBitmap(rawBitmap, 0, 0, width, height, matrix, true);
    }






    /**
     * Truncates at each step and does not round. For 45.515625: degree 45, minuteRaw 0.515625*60 =
     * 30.9375, minute 30, second 0.9375*60 = 56.25, giving 45°30'56". Callers pass absolute values
     * and add the hemisphere letter themselves.
     */
    private String toDegreeMinuteSecond(double value) {
        int degree = (int) value;
        double minuteRaw = (value - degree) * 60;
        int minute = (int) minuteRaw;
        double second = (minuteRaw - minute) * 60;
        return degree + "°" + minute + "'" + (int) second + "\"";
    }

    private void updateLocation(Location location) {

        // Null locations and non-GPS fixes are ignored, so they neither set hasFix nor push back
        // the timeout. Speed arrives in m/s; 10 m/s × 3.6 = 36 km/h.
        if (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            altitude = location.getAltitude();
            bearing = location.getBearing();
            speedKmh = location.getSpeed() * 3.6;
            heading = bearing;
            hasFix = true;
            scheduleFixTimeout();
            updateDisplay();
        }
    }

    /**
     * The pending timeout is removed first so at most one stays queued; each fix moves the
     * deadline to refreshIntervalMs from now.
     */
    private void scheduleFixTimeout() {
        mainHandler.removeCallbacks(fixTimeoutRunnable);
        mainHandler.postDelayed(fixTimeoutRunnable, MainActivity.refreshIntervalMs);
    }

    /**
     * Reads satellites through the GpsStatus API. The method returns early when there is no status
     * or it reports zero maximum satellites.
     */
    private void updateSatellites() {
        try {
            GpsStatus status = locationManager.getGpsStatus(null);
            if (status == null || status.getMaxSatellites() == 0) {
                return; // 卫星数量为零
            }
            Iterable<GpsSatellite> satellites = status.getSatellites();
            List<GpsSatellite> satelliteList = new ArrayList<GpsSatellite>();
            for (GpsSatellite satellite : satellites) {
                satelliteList.add(satellite);
                // The heading is pushed only once a location exists and speed reaches
                // speedThreshold. Below that, the view keeps its earlier degree, such as the map
                // camera bearing set in onCreate.
                if (lastLocation != null && speedKmh >= MainActivity.speedThreshold) { // 车速
                    // 方向
                    skySatView.setDegree((float) heading);
                }
                // The same list object is handed over on every pass as it grows, so after the loop
                // the view holds every satellite in the status.
                skySatView.setSatellites(satelliteList);
            }
        } catch (SecurityException e) {
            // Thrown when location permission is not granted; the sky view keeps its previous
            // satellites.
            e.printStackTrace(); // 权限申请失败的情况下
        }
    }

    private void exitActivity() {
        locationClient.unRegisterLocationListener(GpsActivity.this);
        isStarted = false;
        if(!MainActivity.autoFollow){
            if(MainActivity.isNavigating) {
            }
        }
        GpsActivity.this.finish();
        // Plays a zoom animation for the closing transition.
        overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
    }

    /**
     * Binds the static text views, sets pixel text sizes from mainTextSize, and clears hasFix so
     * dashes show until the next GPS fix.
     */
    private void initViews() {
        coordinatesView = findViewById(R.id.textView_dtData);
        coordinatesView.setTextColor(Color.YELLOW);
        coordinatesView.setKeepScreenOn(true);
        speedView = (TextView) findViewById(R.id.textView_lgData);
        accuracyView = (TextView) findViewById(R.id.textView_ltData);
        headingView = (TextView) findViewById(R.id.textView_longitude);
        altitudeView = (TextView) findViewById(R.id.textView_latitude);
        coordinatesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.mainTextSize);
        speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.mainTextSize);
        accuracyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.mainTextSize);
        headingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.mainTextSize);
        altitudeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.mainTextSize);
        hasFix = false;
        updateDisplay();
        headingView.setText("--");
        Button backButton = (Button) findViewById(R.id.button1);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        // isStarted is reset just before the check, so setupSkyView runs on every call, including
        // the one after a configuration change.
        isStarted = false;
        if (!isStarted) {
            setupSkyView();
            isStarted = true;
        }

    }

    private void loadSatelliteBitmaps() {
        // Icon scale depends on sky view size and density. For skyViewSize 1080 and density 3,
        // 1080/3600/3 + 0.03 = 0.13, and large icons use 0.26. This must run after setupSkyView
        // has computed skyViewSize.
        float scale = skyViewSize / 3600f / MainActivity.screenDensity + 0.03f;
        usSatelliteBitmap = createSatelliteBitmap(R.drawable.satellite_us, scale);
        ruSatelliteBitmap = createSatelliteBitmap(R.drawable.satellite_ru, scale);
        cnSatelliteBitmap = createSatelliteBitmap(R.drawable.satellite_cn, scale);
        xxSatelliteBitmap = createSatelliteBitmap(R.drawable.satellite_xx, scale);
        usSatelliteBitmapLarge = createSatelliteBitmap(R.drawable.satellite_us, 2 * scale);
        ruSatelliteBitmapLarge = createSatelliteBitmap(R.drawable.satellite_ru, 2 * scale);
        cnSatelliteBitmapLarge = createSatelliteBitmap(R.drawable.satellite_cn, 2 * scale);
        xxSatelliteBitmapLarge = createSatelliteBitmap(R.drawable.satellite_xx, 2 * scale);
        satelliteMargin = MainActivity.screenShortSide / 54;
        // Half the icon size, so an icon can be drawn centred on a satellite's point.
        satelliteIconOffsetX = cnSatelliteBitmap.getWidth() / 2;
        satelliteIconOffsetY = cnSatelliteBitmap.getHeight() / 2;
    }

    private void updateDisplay() {
        // Portrait puts longitude and latitude on one line, landscape on separate lines. Adding
        // 0.5 before the int cast rounds the numbers, e.g. 12.6 m gives 13.1 and shows 13m.
        if (hasFix) {
            satelliteCountText = usedSatelliteCount + "/" + visibleSatelliteCount;
            String longitudeText = toDegreeMinuteSecond(Math.abs(longitude)) + (longitude >= 0 ? "E" : "W");
            String latitudeText = toDegreeMinuteSecond(Math.abs(latitude)) + (latitude >= 0 ? "N" : "S");
            String coordinatesText;
            if (isPortrait) {
                coordinatesText = satelliteCountText + "\n" + longitudeText + ",  " + latitudeText;
            } else {
                coordinatesText = satelliteCountText + "\n" + longitudeText + "\n" + latitudeText;
            }
            coordinatesView.setText(coordinatesText);
            accuracyView.setText((int) (accuracy + 0.5) + "m");
            speedView.setText((int) (speedKmh + 0.5) + "km");
            altitudeView.setText((int) (altitude + 0.5) + "m");
        } else {
            satelliteCountText = "--/--";
            String coordinatesText;
            if (isPortrait) {
                coordinatesText = satelliteCountText + "\n--E,  --N";
            } else {
                coordinatesText = satelliteCountText + "\n--E\n--N";
            }
            coordinatesView.setText(coordinatesText);
            accuracyView.setText("--");
            speedView.setText("--");
            altitudeView.setText("--");
        }
    }

    /** 初始化天空卫星视图 */
    @SuppressLint("UseCompatLoadingForDrawables")
    void setupSkyView() {
        // Sizes the sky view from the visible window frame, loads bitmaps at that size, draws the
        // current satellites, and checks whether GPS is on.
        skySatView = (SkySatView) findViewById(R.id.mySkySatView);
        ViewGroup.LayoutParams params = skySatView.getLayoutParams();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // When the visible frame starts at 0, the status bar is included in the frame, so
        // MainActivity.statusBarHeight is taken as its height and subtracted.
        int statusBarHeight = frame.top == 0 ? MainActivity.statusBarHeight : 0;
        // The chart size is a tenth of the long side.
        MainActivity.screenShortSide = Math.min(frame.width(), frame.height() - statusBarHeight);
        MainActivity.screenLongSide =  Math.max(frame.width(), frame.height() - statusBarHeight);
        chartSize = MainActivity.screenLongSide / 10;

        // Example: in a 1600x2000 frame the ratio is 0.8, above 0.7, so skyViewSize = 1120 and
        // chartSize = 200. In portrait the view becomes 1600 wide and 1320 high. A 1080x2200 frame
        // gives 0.49, so the sky view takes the full 1080.
        float screenRatio = 1.0f * MainActivity.screenShortSide / MainActivity.screenLongSide;
        reserveChartSpace = screenRatio > skyViewRatio;
        skyViewSize = reserveChartSpace ? (int) (MainActivity.screenShortSide * skyViewRatio) : MainActivity.screenShortSide;
        if (isPortrait) {
            params.width = MainActivity.screenShortSide;
            params.height = skyViewSize + chartSize;
        } else {
            // For this one device model string, landscape also subtracts twice the frame top from
            // the short side.
            if (MainActivity.deviceModel.equals("M2012K11C")) MainActivity.screenShortSide -= frame.top * 2;
            params.height = MainActivity.screenShortSide;
            params.width = skyViewSize + chartSize;
        }
        // Bitmaps depend on skyViewSize, so they are loaded only after it is set.
        loadSatelliteBitmaps();
        updateSatellites();
        // When the GPS provider is off, AppHelper.isGpsProviderEnabled decides between a prompt
        // that opens the location settings screen and a toast that the satellite module does not
        // exist.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (AppHelper.isGpsProviderEnabled(GpsActivity.this)) {
                Toast.makeText(GpsActivity.this, "请开启卫星定位...", Toast.LENGTH_LONG).show();
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            } else {
                Toast.makeText(GpsActivity.this, "卫星定位模块不存在。", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reloads the layout for the new orientation; any orientation other than portrait or landscape
     * keeps the current layout and isPortrait. refreshRunnable, posted 200 ms later, re-binds the
     * views of the new layout and replays the last location.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 设置横屏
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_gps);
            isPortrait = true;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_gps_land);
            isPortrait = false;
        }
        ActivityStyleUtil.applyStyle(this, 0, (LinearLayout) findViewById(R.id.gpslayout));
        handler.postDelayed(refreshRunnable, 200);
    }

    /**
     * setContentView must come before any findViewById. The privacy flags are set before the AMap
     * client is constructed, and the client asks for a high-accuracy location every 1000 ms with
     * sensors enabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_gps);
            isPortrait = true;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_gps_land);
            isPortrait = false;
        }
        ActivityStyleUtil.applyStyle(this, 0, (LinearLayout) findViewById(R.id.gpslayout));
        skySatView = (SkySatView) findViewById(R.id.mySkySatView);
        // 指南针
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        try {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // LocationManager 对象
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 卫星事件监听
        gpsStatusListener = new GpsStatus.Listener() {
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        updateSatellites();
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;
                }
            }
        };
        try {
            locationManager.addGpsStatusListener(gpsStatusListener);
        } catch (SecurityException e) {
            e.printStackTrace(); // 权限申请失败的情况下
        }
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception ignored) {}
        locationClient.setLocationListener(this);
        locationOption = new AMapLocationClientOption();
        locationOption.setInterval(1 * 1000L);
        locationOption.setSensorEnable(true);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
        // initViews runs after the client has started, and setupSkyView inside it needs
        // locationManager, which is already assigned here.
        initViews();
        // Starts the sky view at the main map camera's bearing until a moving GPS fix supplies a
        // heading.
        skySatView.setDegree(MainActivity.aMap.getCameraPosition().bearing);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sensor listener is also unregistered in onPause. The GPS status listener, the
        // location client and a pending fix timeout are released here.
        sensorManager.unregisterListener(sensorListener);
        if (locationManager != null && gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
        locationClient.onDestroy();
        mainHandler.removeCallbacks(fixTimeoutRunnable);

    }

    /**
     * Back finishes through exitActivity, and the event is still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every AMap update is stored, including non-GPS ones; updateLocation does the filtering.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        lastLocation = location;
        updateLocation(lastLocation);
    }




    /**
     * Pairs with onResume so sensor callbacks stop while the activity is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);

    }

    /**
     * Registers the orientation, accelerometer and magnetometer sensors with one shared listener
     * at normal rate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }


    private Handler handler = new Handler();
    /**
     * Re-binds the views after a layout change and replays lastLocation. If that location came
     * from GPS, the new views show it instead of dashes.
     */
    private Runnable refreshRunnable = new Runnable() {
        // 必须在UI线程更新，否则引发异常
        @Override
        public void run() {
            initViews();
            updateLocation(lastLocation);
        }
    };



    /**
     * Cancel events are consumed here with false and never reach the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
