/*
 * Drives the around-search screen under Robolectric: coordinates are handed to
 * MainActivityTest.feedFix, SearchActivity is opened from the menu, and its 周边 button starts
 * AroundSearchActivity with the intent SearchActivity started. A category cell finishes the screen
 * with a result that the test hands back to SearchActivity, which then shows the matching places
 * in a dialog. The weather cell starts WeatherSearchActivity, whose views are read after the main
 * looper is idled. The search field links the two steps: openAround sets it, and the category test
 * needs it to receive the result.
 */
package com.bribevia.poiaroundsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bribevia.MainActivity;
import com.bribevia.MainActivityTest;
import com.bribevia.MenuScreen;
import com.bribevia.R;
import com.bribevia.search.SearchActivity;
import com.bribevia.search.SearchActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AroundSearchActivityTest {

    /**
     * Set by openAround, so openAround must run before the category test feeds the around screen's
     * result back into this activity.
     */
    private SearchActivity search;

    /** Opens 地点搜索 from the menu after a fix at (lat, lng), then its 周边 button. */
    private AroundSearchActivity openAround(double lat, double lng) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.feedFix(main, lat, lng);
        search = MenuScreen.open(main, 0, SearchActivity.class);
        SearchActivityTest.click(search, "周边");
        // Builds the around screen from the intent SearchActivity started on the 周边 click, so any
        // extras SearchActivity put there reach it.
        return Robolectric.buildActivity(AroundSearchActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
    }

    private static void clickCell(AroundSearchActivity around, int position) {
        shadowOf((GridView) around.findViewById(R.id.gridview)).performItemClick(position);
        // Idling the main looper runs whatever the click posted, so a finish or a started activity
        // can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WeatherSearchActivity openWeather(double lat, double lng) {
        AroundSearchActivity around = openAround(lat, lng);
        // Cell 11 is the weather cell; its click starts WeatherSearchActivity, and that intent is
        // used to build the screen.
        clickCell(around, 11);
        Intent weather = shadowOf(around).getNextStartedActivity();
        WeatherSearchActivity activity = Robolectric.buildActivity(WeatherSearchActivity.class, weather).setup().get();
        // The weather and address answers come through the main looper, so idling after setup
        // fills the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(WeatherSearchActivity weather, int id) {
        return ((TextView) weather.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryCellListsPlacesOfThatKindAroundCurrentPosition() {
        AroundSearchActivity around = openAround(39.908823, 116.39747);
        clickCell(around, 8);
        // Picking a category finishes the around screen instead of searching there; Robolectric
        // does not route results between activities, so the code and intent are handed to
        // SearchActivity by hand.
        assertTrue(around.isFinishing());
        shadowOf(search).receiveResult(around.getIntent(), shadowOf(around).getResultCode(), shadowOf(around).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // SearchActivity lists the places in an alert dialog whose view is a ListView, each
        // numbered with its distance from the fix, the nearer one first.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, list.getCount());
        assertEquals("1: 1.3Km, 王府井百货大楼", ((TextView) list.getChildAt(0).findViewById(R.id.poiName)).getText());
        assertEquals("2: 1.4Km, 东方新天地", ((TextView) list.getChildAt(1).findViewById(R.id.poiName)).getText());
    }

    @Test
    public void weatherCellWithoutPassedCoordinatesUsesLastMapPoint() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.feedFix(main, 39.908823, 116.39747);
        SearchActivity.loadHistory(main);
        // The around screen gets an intent with only an address extra and no coordinates, so the
        // weather intent must fall back to the fixed point under mark2LATLNG.
        AroundSearchActivity around = Robolectric.buildActivity(AroundSearchActivity.class,
                new Intent().putExtra("address", "东长安街")).setup().get();
        clickCell(around, 11);
        assertArrayEquals(new double[]{39.908823, 116.39747},
                shadowOf(around).getNextStartedActivity().getDoubleArrayExtra("mark2LATLNG"), 1e-6);
    }

    @Test
    public void weatherCellShowsCurrentCityLiveWeatherAndForecast() {
        WeatherSearchActivity weather = openWeather(39.908823, 116.39747);
        // The city line shows the whole address found for the point, not just the city.
        assertEquals("北京市东城区东长安街", text(weather, R.id.weather_city));
        assertEquals("晴", text(weather, R.id.weather));
        assertEquals("26°", text(weather, R.id.temp));
        String forecast = text(weather, R.id.forecast);
        // Each forecast day is the date, a full-width space and the weekday, then the weather,
        // with a blank line between days; differing day and night weather reads as "day 转 night".
        assertTrue(forecast.startsWith("2024-05-20　周一\n晴\n\n2024-05-21　周二\n晴 转 多云\n\n"));
        assertTrue(forecast.contains("2024-05-23　周四\n小雨 转 多云"));
        // forecast_data holds the matching temperatures and wind, in the same blank-line-separated
        // blocks.
        assertTrue(text(weather, R.id.forecast_data).startsWith("31°/17°\n西南风：≤3级\n\n"));
    }

    @Test
    public void cityWithoutWeatherOrAddressGetsNoResult() {
        // For this point an address is found but there is no weather: the address still shows, the
        // forecast stays empty and the no-result toast appears.
        WeatherSearchActivity weather = openWeather(31.2405, 121.4900);
        assertEquals("上海市黄浦区南京东路20号", text(weather, R.id.weather_city));
        assertEquals("", text(weather, R.id.forecast));
        assertEquals(weather.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weatherErrorCodesGetTheirMessages() {
        WeatherSearchActivity weather = openWeather(39.908823, 116.39747);
        // The callback is called directly with a null result, and the network code must give the
        // network message rather than no-result.
        weather.onWeatherLiveSearched(null, AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION);
        assertEquals(weather.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }
}
