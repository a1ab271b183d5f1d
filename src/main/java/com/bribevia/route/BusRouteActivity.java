/*
 * Screen that searches, when it opens, for transit routes between MainActivity.fromAndTo in
 * MainActivity.currentCity. It shows the paths through BusPathListAdapter and the chosen path's
 * steps through BusSegmentAdapter. The static fields are shared with that adapter, which reads and
 * writes them on clicks, and onDestroy clears them. The Back key and the exit button both return
 * the selected path and the full result under result code 10003.
 */
package com.bribevia.route;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.bribevia.MainActivity;
import com.bribevia.R;
import com.bribevia.util.ActivityStyleUtil;
import com.bribevia.util.ToastUtils;

import java.util.List;

public class BusRouteActivity extends Activity implements RouteSearch.OnRouteSearchListener {
    /**
     * These statics are set by initViews, onBusRouteSearched and adapter clicks, so they hold the
     * state of one instance at a time.
     */
    public static ListView busSegmentList;
    public static BusSegmentAdapter busSegmentAdapter;
    public static BusPath selectedBusPath;
    public static List<BusPath> busPaths;
    public static ExpandableListView busRouteList;
    /**
     * 1-based index of the selected path; onCreate resets it to 1.
     */
    public static int selectedIndex;
    private Context context;
    private RouteSearch routeSearch;
    private BusRouteResult routeResult;
    private String city;
    private LinearLayout resultLayout;
    private ProgressDialog progressDialog = null;

    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    private void showProgress(String message) {
        // The dialog is reused across searches, and showing it is posted to the UI thread.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BusRouteActivity.this.progressDialog.show();
            }
        });
    }

    private void initViews() {
        try {
            this.routeSearch = new RouteSearch(this);
            // Registering this activity means search results arrive at onBusRouteSearched.
            this.routeSearch.setRouteSearchListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }
        this.resultLayout = (LinearLayout) findViewById(R.id.bus_result);
        busSegmentList = (ListView) findViewById(R.id.bus_segment_list_1);
        busRouteList = (ExpandableListView) findViewById(R.id.bus_route_list);
    }

    /**
     * queryType selects the query kind and only 1 issues a request; mode is the transit mode for
     * BusRouteQuery. The call is ignored while a search is already showing progress, and
     * progressDialog must be non-null, which onCreate guarantees.
     */
    public void searchBusRoute(int queryType, int mode) {
        if (!this.progressDialog.isShowing()) {
            showProgress("正在搜索路径...");
            // Endpoints and city are read from MainActivity when the call runs, not stored
            // beforehand.
            RouteSearch.FromAndTo fromAndTo = MainActivity.fromAndTo;
            this.city = MainActivity.currentCity;
            if (queryType == 1) {
                this.routeSearch.calculateBusRouteAsyn(new RouteSearch.BusRouteQuery(fromAndTo, mode, this.city, 0));
            }
        }
    }

    public void exitBusRouteButt(View view) {
        finishWithResult();
    }

    /**
     * Both extras can be null if the user leaves before a result arrives.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("bus_path", selectedBusPath);
        intent.putExtra("bus_result", this.routeResult);
        setResult(10003, intent);
        finish();
        // Applied after finish, so it sets the exit animation of this screen.
        overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
    }

    public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {
        dismissProgress();
        // An answer that comes after the user left is dropped: onDestroy has cleared the lists.
        if (isFinishing()) {
            return;
        }
        // Any other code is treated as a network error.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            this.routeResult = busRouteResult;
            // A null result gets no adapter, whose constructor needs it, only the no-result toast.
            if (busRouteResult != null) {
                this.busRouteList.setAdapter(new BusPathListAdapter(this.context, this.routeResult));
            }
            if (busRouteResult == null || busRouteResult.getPaths() == null) {
                ToastUtils.showLongToast(this.context, R.string.no_result);
            } else if (busRouteResult.getPaths().size() > 0) {
                busPaths = this.routeResult.getPaths();
                selectedBusPath = busPaths.get(0);
                busSegmentAdapter = new BusSegmentAdapter(this.context, selectedBusPath.getSteps());
                busSegmentList.setAdapter(busSegmentAdapter);
            } else if (busRouteResult == null || busRouteResult.getPaths() == null) {
                ToastUtils.showLongToast(this.context, R.string.no_result);
            }
        } else {
            ToastUtils.showShortToast(getApplicationContext(), getString(R.string.error_network));
        }
    }

    /**
     * Only bus searches are started, so the other callbacks do nothing.
     */
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errorCode) {
    }

    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
    }

    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errorCode) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busroute);
        // The application context is used for adapters and toasts.
        this.context = getApplicationContext();
        ActivityStyleUtil.applyStyle(this, 0, (TextView) findViewById(R.id.myBusRouteListView));
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bus_result);
        // The blue theme is set only when the map type is normal, and it picks the background colour.
        MainActivity.blueTheme = MainActivity.aMap.getMapType() == AMap.MAP_TYPE_NORMAL;
        linearLayout.setBackgroundResource(MainActivity.blueTheme ? R.color.lightskyblue : R.color.grey);
        // Reset before the search, so the group header reads the first path of the new result.
        selectedIndex = 1;
        initViews();
        // Created before searchBusRoute, which calls isShowing on it.
        this.progressDialog = new ProgressDialog(this);
        this.resultLayout.setVisibility(View.VISIBLE);
        searchBusRoute(1, RouteSearch.BUS_DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clearing these fields stops them from holding views of a destroyed activity.
        busSegmentList = null;
        busSegmentAdapter = null;
        selectedBusPath = null;
        busPaths = null;
        busRouteList = null;
        dismissProgress();
        this.progressDialog = null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the result instead of simply finishing.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finishWithResult();
        return true;
    }

    /**
     * Pass-throughs; searching happens only in onCreate.
     */
    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }
}
