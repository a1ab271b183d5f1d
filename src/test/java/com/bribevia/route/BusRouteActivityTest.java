/*
 * Exercises the bus route screen: coordinates are handed to MainActivityTest.feedFix, a
 * place-search result sets the destination, and the menu opens BusRouteActivity, which searches
 * between the two points. The tests read the path list, open one path's segments, and return the
 * chosen BusPath to MainActivity, which must draw it from the start point to the destination. They
 * also cover a null answer, an answer arriving after the screen has been left, no endpoints, and a
 * destination with no bus lines. The static MainActivity.fromAndTo is shared, so one test clears
 * it before opening the screen on its own.
 */
package com.bribevia.route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.services.route.BusPath;
import com.bribevia.MainActivity;
import com.bribevia.MainActivityTest;
import com.bribevia.MenuScreen;
import com.bribevia.R;
import com.bribevia.search.SearchActivity;
import com.bribevia.search.SearchActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusRouteActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh MainActivity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A fix near 天安门西, a place search that returns (lat, lng), then 公交路线 from the menu. */
    private BusRouteActivity openRouteTo(double lat, double lng) {
        MainActivityTest.feedFix(main, 39.9075, 116.3900);
        SearchActivity search = MenuScreen.open(main, 0, SearchActivity.class);
        // Hands SearchActivity's result to MainActivity by hand, with the destination under LatLng
        // and Name, the same extras that picking a place returns.
        shadowOf(main).receiveResult(search.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("LatLng", new double[]{lat, lng}).putExtra("Name", "目的地"));
        // Menu entry 1 opens the route screen, which searches from the fix to that destination;
        // idling delivers the answer.
        BusRouteActivity route = MenuScreen.open(main, 1, BusRouteActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return route;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPathsAndChosenPathIsDrawnOnMap() throws Exception {
        BusRouteActivity route = openRouteTo(39.90996, 116.41369);
        ExpandableListView paths = (ExpandableListView) route.findViewById(R.id.bus_route_list);
        // Groups start collapsed; expanding group 0 lays out its first path as the header row read
        // below.
        paths.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        View header = paths.getChildAt(0);
        assertEquals("共查到 2 条路线，第 1 条是：", text(header, R.id.busroutegroup_text1));
        assertEquals("1路", text(header, R.id.bus_path_title1));
        // Time, distance and walking length, then the estimated taxi fare as a separate paragraph.
        assertEquals("11分钟 | 2.1公里 | 步行400米\n\n打车费用约：13 元", text(header, R.id.bus_path_des1));
        // The second path is taken from the adapter directly instead of from the laid-out
        // children.
        View second = paths.getExpandableListAdapter().getChildView(0, 1, false, null, paths);
        assertEquals("52路", text(second, R.id.bus_path_title));
        // Choosing a path fills bus_segment_list_1 with its segments: start, walk, the ride with
        // its boarding and alighting stops and stop count, walk, end.
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView segments = (ListView) route.findViewById(R.id.bus_segment_list_1);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < segments.getAdapter().getCount(); i++)
            rows.add(text(segments.getAdapter().getView(i, null, segments), R.id.bus_segment_text));
        assertEquals("[起点, 步行 100米，约 1分钟, 52路\n天安门西 上车，东单路口东 下车，共 2 站, 步行 550米，约 7分钟, 终点]", rows.toString());

        SearchActivityTest.click(route, "返回");
        // 返回 finishes with code 10003 and puts the chosen BusPath in the result as a parcelable.
        assertEquals(10003, shadowOf(route).getResultCode());
        BusPath chosen = shadowOf(route).getResultIntent().getParcelableExtra("bus_path");
        assertEquals("52路(北京西站南广场--宋家庄)", chosen.getSteps().get(0).getBusLines().get(0).getBusLineName());
        // Once MainActivity gets that result it draws the path; trackLine is private, so
        // reflection reads the polyline's points to check both ends.
        shadowOf(main).receiveResult(route.getIntent(), 10003, shadowOf(route).getResultIntent());
        java.lang.reflect.Field line = MainActivity.class.getDeclaredField("trackLine");
        line.setAccessible(true);
        List<LatLng> drawn = ((Polyline) line.get(main)).getPoints();
        assertEquals(new LatLng(39.9075, 116.3900), drawn.get(0));
        assertEquals(new LatLng(39.90996, 116.41369), drawn.get(drawn.size() - 1));
    }

    @Test
    public void nullAnswerOrAnswerAfterLeavingIsHandled() {
        BusRouteActivity route = openRouteTo(39.90996, 116.41369);
        // A null result with code 1000 gives the no-result toast.
        route.onBusRouteSearched(null, 1000);
        assertEquals(route.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        // A second route screen is built with no intent and left before any answer comes;
        // destroying it and idling must not throw, and that is all this part checks.
        ActivityController<BusRouteActivity> left = Robolectric.buildActivity(BusRouteActivity.class).create();
        left.get().exitBusRouteButt(null);   // 搜索未答即返回
        left.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noPathOrSearchErrorIsReported() {
        MainActivity.fromAndTo = null;   // 尚未选择目的地
        // With no endpoints chosen, the screen shows the network error toast.
        BusRouteActivity route = MenuScreen.open(main, 1, BusRouteActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(route.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // For a destination with no bus lines, the list holds only a header reading 未查到公交路线.
        route = openRouteTo(31.2405, 121.4900);
        ExpandableListView paths = (ExpandableListView) route.findViewById(R.id.bus_route_list);
        assertEquals("未查到公交路线", text(paths.getChildAt(0), R.id.busroutegroup_text1));
    }
}
