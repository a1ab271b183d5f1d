/*
 * Static helpers that an Android map app calls from its screens. They convert coordinates between
 * the two AMap point types and turn route distances, durations and bus paths into short Chinese
 * display strings. They also query connectivity, data and GPS state, and open system settings
 * through confirmation dialogs. Nothing is cached between calls: each method reads a system
 * service or its arguments afresh. describePath and describeBusRoute are built on formatDuration,
 * formatDistance and stripParentheses, so changing those formats changes both route descriptions.
 */
package com.bribevia.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteRailwayItem;
import com.bribevia.MainActivity;
import com.bribevia.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class AppHelper {
    /**
     * Looks up the hidden checkOp(int, int, String) on the app-ops service by reflection and
     * returns the mode it reports for this package. It returns -1 below KitKat, when the service
     * is missing, or when any reflective step throws, so callers must treat -1 as "unknown" and
     * not as a real mode.
     */
    public static int checkAppOps(Context context, int opCode, String methodName) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  // 4.4以上
            try {
                Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) return -1;
                Method checkOp = appOpsManager.getClass().getMethod("checkOp", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
                if (checkOp == null) return -1;
                // Binder.getCallingUid() gives this process's own uid when the call is not made
                // while handling an incoming IPC, so normally the app checks itself; the Integer
                // result is unboxed into the int return.
                return (Integer) checkOp.invoke(appOpsManager, new Object[] {opCode, Binder.getCallingUid(), context.getPackageName()});
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * 转换高德地图库内经纬度坐标类<br>-
     * 把{@link LatLonPoint}转换为{@link LatLng}<br>-
     *
     * @param latlon
     *            高德地图库内经纬度坐标类{@link LatLonPoint}<br>-
     * @return {@link LatLng}
     */
    public static LatLng toLatLng(LatLonPoint latlon) {
        return new LatLng(latlon.getLatitude(), latlon.getLongitude());
    }

    /**
     * 转换高德地图库内经纬度坐标类<br>-
     * 把{@link LatLng}转换为{@link LatLonPoint}对象<br>-
     *
     * @param latlng
     *            高德地图库内经纬度坐标类{@link LatLng}<br>-
     * @return {@link LatLonPoint}
     */
    public static LatLonPoint toLatLonPoint(LatLng latlng) {
        LatLonPoint latlonPoint = new LatLonPoint(latlng.latitude,
                latlng.longitude);
        return latlonPoint;
    }

    /**
     * 格式化距离<br>-
     * 根据距离（米），转换为可读性强的距离<br>-
     *
     * @param distance
     *            距离（米）<br>-
     * @return String
     */
    public static String formatDistance(int distance) {
        String distanceTx = "0";
        // Bands are checked from largest to smallest: 12345 gives "12公里" by integer division, so
        // the remainder is dropped rather than rounded.
        if (distance > 10000) {
            distanceTx = (distance / 1000) + "公里";
        } else if (distance > 1000) {
            NumberFormat format = new DecimalFormat("##0.0");
            float dis = (float) distance / 1000;
            distanceTx = format.format(dis) + "公里";
        } else if (distance > 100){
            distanceTx = ((distance / 50) * 50) + "米";
        } else {
            int dis = (distance / 10) * 10;
            if (dis == 0) {
                dis = 10;
            }
            distanceTx = dis + "米";
        }
        return distanceTx;
    }

    /**
     * 返回去掉前后空格后的字符串
     *
     * @param editText
     * @return
     */
    public static String getTrimmedText(EditText editText) {
        // Returns "" both for a null view and for text that is only whitespace, so callers can
        // test the result for emptiness without a null check.
        if (editText != null && editText.getText() != null
                && !editText.getText().toString().trim().equals("")) {
            return editText.getText().toString().trim();
        } else {
            return "";
        }
    }

    /**
     * 将路程信息{@link BusPath}对象转换为显示字符串
     *
     * @param path
     *            路程信息
     *
     * @return {@link String}
     */
    public static String describePath(BusPath path) {
        String pathDes = "";
        if (path == null) {
            return "";
        }
        // The double values are cast to int, which truncates before formatting; an example result
        // is "1小时2分钟 | 2.3公里 | 步行200米".
        pathDes = formatDuration((int) path.getDuration()) + " | " + formatDistance((int) path.getDistance()) + " | 步行" + formatDistance((int) path.getWalkDistance());
        return pathDes;
    }

    /**
     * 去除指定字符串的小括号及其内部内容，<br>-
     * 返回转换后的新字符串<br>-
     * 例如：“1路(XX-YY)”转换后是“1路”<br>-
     *
     * @param nameText
     *            指定字符串
     * @return 转换后的新字符
     */
    public static String stripParentheses(String nameText) {
        if (nameText == null) {
            return "";
        }
        // The lazy ".*?" ends each match at the first ")" after a "(", so "A(x)B(y)" becomes "AB";
        // nested text such as "a(b(c)d)" leaves "ad)", and a "(" with no closing ")" is kept.
        String regex = "\\(.*?\\)";
        nameText = nameText.replaceAll(regex, "");
        return nameText;
    }

    /**
     * 把高德地图库内经纬度坐标类{@link LatLonPoint}集合转换为{@link LatLng}集合<br>-
     *
     * @param list
     *            高德地图库内经纬度坐标类{@link LatLonPoint}集合<br>-
     * @return ArrayList<LatLng>
     *
     */
    public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> list) {
        ArrayList<LatLng> listLatLng = new ArrayList<LatLng>();
        // An empty list gives an empty result; order is kept, one LatLng per input point.
        for (LatLonPoint latlon : list) {
            listLatLng.add(toLatLng(latlon));
        }
        return listLatLng;
    }

    /**
     * 如果应用没有通知权限，弹框设置通知权限<br>
     * @param mContext
     *
     */
    public static void showNotificationDialog(final Context mContext) {
        boolean isOpened = NotificationManagerCompat.from(mContext).areNotificationsEnabled();

        // The dialog is shown only when notifications are blocked for this app; otherwise the
        // method does nothing.
        if (!isOpened) {
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("“通知服务”未开启")
                    .setMessage("请在 设置 中开启通知服务")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去设置",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent param = new Intent();
                                    // This action is set first and is then overwritten by
                                    // whichever version branch below runs.
                                    param.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    try {
                                        // From Android 8.0 the notification settings screen reads
                                        // the package from the APP_PACKAGE extra; on 5.0 to 7.x it
                                        // reads "app_package" and "app_uid" instead, so both
                                        // branches are needed to reach the right app.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            // android 8.0引导
                                            param.setAction(
                                                    "android.settings.APP_NOTIFICATION_SETTINGS");
                                            param.putExtra(
                                                    "android.provider.extra.APP_PACKAGE",
                                                    mContext.getPackageName());
                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            // android 5.0-7.0
                                            param.setAction(
                                                    "android.settings.APP_NOTIFICATION_SETTINGS");
                                            param.putExtra("app_package",
                                                    mContext.getPackageName());
                                            param.putExtra("app_uid",
                                                    mContext.getApplicationInfo().uid);
                                        } else {
                                            param.setAction(
                                                    "android.settings.APPLICATION_DETAILS_SETTINGS");
                                            param.setData(Uri.fromParts("package",
                                                    mContext.getPackageName(), null));
                                        }
                                        // NEW_TASK is required because mContext may not be an
                                        // Activity; it is set before the first launch, so the
                                        // fallback launch below reuses it.
                                        param.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(param);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        // 回退到应用详情页
                                        param.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        param.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                                        mContext.startActivity(param);
                                    }
                                }
                            }).show();
        }
    }

    /**
     * 显示应用权限对话框<br>
     * @param mContext
     * @param permissionName 权限名称，如定位、存储、电话、通知
     */
    public static void showAppPermissionDialog(final Context mContext, final String permissionName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(permissionName+"应用权限已关闭");
        builder.setMessage("请在 设置-权限管理 中开启应用权限 并重启应用");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // NEW_TASK lets the settings screen start even when mContext is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // GINGERBREAD and later open the standard app-details page keyed by a "package:"
                // URI; older systems fall back to the settings app's InstalledAppDetails activity,
                // which takes the package name as an extra.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                } else {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", mContext.getPackageName());
                }
                mContext.startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * 判断地图是否准备好了
     *
     * @param aMap 地图
     * @return
     */
    public static boolean checkMapReady(Context mContext, AMap aMap) {
        boolean isMapReady = true;

        // A null AMap is treated as "map not ready": a toast is shown and false is returned, so
        // callers should stop using the map when this returns false.
        if (aMap == null) {
            ToastUtils.showLongToast(mContext, R.string.map_not_ready);
            isMapReady = false;
        }

        return isMapReady;
    }


    /**
     * 格式化时间
     *
     * @param duration
     * @return
     */
    public static String formatDuration(int duration) {
        String durationText = "0";
        // The hour branch starts above 3600, so exactly 3600 seconds shows as "60分钟"; 3725 gives 1
        // hour and (3725 % 3600) / 60 = 2 minutes, which is "1小时2分钟".
        if (duration > 3600) {
            int hour = duration / 3600;
            int minute = duration % 3600 / 60;
            durationText = hour + "小时" + minute + "分钟";
        } else if (duration >= 60) {
            int minute = duration / 60;
            durationText = minute + "分钟";
        } else {
            durationText = duration + "秒";
        }
        return durationText;
    }

    /**
     * SD卡读取路径
     *
     * @return
     */
    public static String getAppDirectory(Context context) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            // The outer folder is created before the inner one because mkdir creates one level
            // only and fails when the parent does not exist.
            File file = new File(sdDir, "Company");
            if (!file.exists()) {
                file.mkdir();
            }
            File name = new File(file, "Name");
            if (!name.exists()) {
                name.mkdir();
            }

            // A trailing '/' is appended so callers can add a file name directly; null means
            // external storage is not mounted.
            return name.toString() + '/';
        }
        return null;
    }


    /**
     * 描述公交路径
     *
     * @param busPath
     * @return
     */
    public static String describeBusRoute(BusPath busPath) {
        if (busPath == null) {
            return "";
        }
        // Each step can contribute a group of bus line names, a railway segment, or both, and each
        // contribution ends with " > ".
        List<BusStep> steps = busPath.getSteps();
        if (steps == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for (BusStep step : steps) {
            StringBuffer sb = new StringBuffer();
            // Several alternative lines for one step are joined with " / ", e.g. "1路(A-B)" and
            // "2路" become "1路 / 2路 > ".
            if (step.getBusLines().size() > 0) {
                for (RouteBusLineItem busline : step.getBusLines()) {
                    if (busline == null) {
                        continue;
                    }
                    String buslineName = busline.getBusLineName();
                    buslineName = stripParentheses(buslineName);
                    sb.append(buslineName).append(" / ");
                }
                // Each line name is followed by " / ", so cutting the last three characters
                // removes the separator after the final name.
                buffer.append(sb.substring(0, sb.length() - 3));
                buffer.append(" > ");
            }
            // A railway leg is written as its trip followed by "(departure - arrival)" using the
            // station names.
            if (step.getRailway() != null) {
                RouteRailwayItem railway = step.getRailway();
                buffer.append(railway.getTrip()).append("(")
                        .append(railway.getDeparturestop().getName())
                        .append(" - ")
                        .append(railway.getArrivalstop().getName()).append(")");
                buffer.append(" > ");
            }
        }
        // This removes the trailing " > ". If no step added anything, including an empty list,
        // the description is empty.
        return buffer.length() == 0 ? "" : buffer.substring(0, buffer.length() - 3);
    }


    /**
     * 判断设备是否提供GPS定位方式
     *
     * @param context
     * @return true 表示有GPS定位方式
     */
    public static boolean isGpsProviderEnabled(Context context) {
        boolean result = false;

        // 获取系统的定位服务
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return result;
        }

        // 获取所有的定位方式，包括没打开的方式
        List<String> locationProviders = manager.getAllProviders();
        if (locationProviders == null) {
            return result;
        }

        // Only checks that a GPS provider exists among all providers, including disabled ones; a
        // true result does not mean location is switched on.
        result = locationProviders.contains(LocationManager.GPS_PROVIDER);

        return result;
    }

    /**
     * 判断移动网络是否连接上
     *
     * @param context 需要对应的上下文
     * @return 网络是否连接上
     */
    public static boolean isMobileConnected(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isDataEnabled(context);
        }

        // 获取手机的连接服务管理器，这里是连接管理器类
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the mobile network's state directly, whether or not it is the active network.
        NetworkInfo mobileNetworkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo != null) {
            return mobileNetworkInfo.isConnected();
        }
        return false;
    }


    /**
     * 判断流量是否处于开启状态
     *
     * @param context
     * @return
     */
    public static boolean isDataEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method method = telephonyManager.getClass().getDeclaredMethod("getDataEnabled");
            if (null != method) {
                // getDeclaredMethod finds only methods declared on the exact runtime class of the
                // TelephonyManager; on any of the three reflection failures caught below, the
                // method reports false.
                return (boolean) method.invoke(telephonyManager);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 检查网络是否可用
     *
     * @param context 上下文
     * @return 网络是否可用
     */

    public static boolean isNetworkAvailable(Context context) {
        // 得到网络连接管理器
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // 判断网络是否可用
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // isAvailable() is a weaker test than isConnected(), which isNetworkConnected uses: a
        // network can be available while not yet connected.
        if (netInfo != null && netInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查网络是否已连接
     *
     * @param context 上下文
     * @return 网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        // 判断是否有网络连接
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isConnected();
        } else {
            return false;
        }
    }

    /**
     * 返回当前网络状态，是否可用
     *
     * @param context
     * @return
     */
    public static boolean isActiveNetworkAvailable(Context context) {
        // The application context is used for the service lookup, so the call does not depend on
        // the caller's Activity.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().isAvailable();
        } else {
            return false;
        }
    }

    /**
     * 检查是否有已连接的Wifi网络
     *
     * @param context 上下文
     * @return 是否有已连接的Wifi网络
     */
    public static boolean hasWifiConnection(Context context) {
        boolean isHasWifiConnection = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager
                    .getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (int i = 0; i < allNetworkInfo.length; i++) {
                    // Matches networks by the type name "WIFI" and stops at the first connected
                    // one; false is also returned when the manager or the array is null.
                    if (allNetworkInfo[i].getTypeName().equals("WIFI")
                            && allNetworkInfo[i].isConnected()) {
                        isHasWifiConnection = true;
                        break;
                    }
                }
            }
        }
        return isHasWifiConnection;
    }


    /**
     * wifi是否已经连接
     *
     * @param context
     * @return true 标识已经连接，false表示未连接
     */
    public static boolean isWifiConnected(Context context) {
        boolean result = true;

        // 判读wifi是否有连接
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = manager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Without a Wi-Fi NetworkInfo, for example on a device with no Wi-Fi, the result is false.
        if (wifiNetworkInfo != null) {
            result = wifiNetworkInfo.isConnected();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 提示开启GPS对话框
     *
     * @param context 上下文
     */
    public static void showLocationServiceDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("位置服务未开启")
                .setMessage(
                        "请在 设置-位置信息 中开启位置服务，选用“准确度高”定位模式，并重启应用")
                .setNegativeButton(
                        "拒绝开启",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Stores the user's refusal as the string "true" under
                                // "isgpsRefused" so other code can read the choice later.
                                MainActivity.preferences.putString("isgpsRefused",
                                        "true");
                            }
                        })
                .setPositiveButton("去设置",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The refusal flag is cleared before settings open, so a later
                                // check sees that the user agreed.
                                MainActivity.preferences.putString("isgpsRefused",
                                        "false");
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // If the location settings screen cannot be found, the general
                                    // settings screen is tried; a failure there is only logged.
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        context.startActivity(intent);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }).show();
    }
}
