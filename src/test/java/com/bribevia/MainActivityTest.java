/*
 * Robolectric tests of MainActivity. They cover a simulated GPS fix moving the current-position
 * marker, each menu index opening its screen, the menu closing on back or on a swipe without
 * giving a choice, and a search result adding a marker and setting the route destination.
 */
package com.bribevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.bribevia.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own fully set-up
     * MainActivity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The fix carries the current time. Idling the main looper delivers it to the location
     * listeners before the caller asserts.
     */
    public static void feedFix(Activity activity, double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking the menu button must start MenuActivity. Its intent is returned so a result can be
     * fed back against it.
     */
    private Intent openMenu() {
        main.findViewById(R.id.menuButton).performClick();
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        return menu;
    }

    @Test
    public void fixMovesCurrentPositionMarker() {
        assertFalse(MainActivity.currentMarker.isVisible());
        feedFix(main, 39.908823, 116.39747);
        assertTrue(MainActivity.currentMarker.isVisible());
        assertEquals(39.908823, MainActivity.currentMarker.getPosition().latitude, 1e-6);
        assertArrayEquals(new double[]{39.908823, 116.39747}, MainActivity.lastPoint, 1e-6);
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        String[] screens = {SearchActivity.class.getName(), "com.bribevia.route.BusRouteActivity",
                "com.bribevia.http.MyUserListActivity", HistoryActivity.class.getName(), ShareActivity.class.getName(),
                "com.bribevia.gps.GpsActivity", SettingActivity.class.getName(), AboutInfoActivity.class.getName()};
        assertEquals(screens.length, MainActivity.menuItems.length);
        for (int i = 0; i < screens.length; i++) {
            Intent menu = openMenu();
            shadowOf(main).receiveResult(menu, 10001, new Intent().putExtra("menuName", i));
            assertEquals(screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backOrSwipeOnMenuClosesWithoutChoice() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, openMenu()).setup().get();
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());

        MenuActivity swiped = Robolectric.buildActivity(MenuActivity.class, openMenu()).setup().get();
        // The touch starts at the right edge (screenShortSide) and moves left to a quarter of it.
        // The MOVE alone must not close the menu, while the UP finishes it as cancelled.
        swiped.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, MainActivity.screenShortSide, 10, 0));
        swiped.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, MainActivity.screenShortSide / 4, 10, 0));
        assertFalse(swiped.isFinishing());
        swiped.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, MainActivity.screenShortSide / 4, 10, 0));
        assertTrue(swiped.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(swiped).getResultCode());
    }

    @Test
    public void searchResultPutsMarkerAndDestination() {
        // The fix is fed first so that fromAndTo has a starting point. Menu index 0 is the search
        // screen, whose RESULT_OK carries LatLng and Name.
        feedFix(main, 39.908823, 116.39747);
        Intent result = new Intent().putExtra("LatLng", new double[]{39.915, 116.404}).putExtra("Name", "故宫");
        shadowOf(main).receiveResult(openMenu(), 10001, new Intent().putExtra("menuName", 0));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        boolean found = false;
        for (Marker marker : main.overlays)
            found |= "故宫".equals(marker.getTitle()) && marker.getPosition().equals(new LatLng(39.915, 116.404));
        assertTrue(found);
        assertEquals(39.915, MainActivity.fromAndTo.getTo().getLatitude(), 1e-6);
        assertEquals(39.908823, MainActivity.fromAndTo.getFrom().getLatitude(), 1e-6);
    }
}
