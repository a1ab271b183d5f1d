/*
 * Exercises SearchActivity: a keyword search lists places, and picking one finishes with its name
 * and position and adds it to history. It also covers paging and category searches, reloading
 * history after a place without an address, an answer that arrives after leaving, calling a listed
 * number, suggestions from stored records, editing a record, an empty keyword or no match, and
 * error codes. Much of SearchActivity's state is static (groupNames, groupItems, the input views,
 * the suggestion adapter) and lasts from one test to the next. So the @Before step clears
 * groupNames, rewrites the history file and reopens the screen before every test. The click helper
 * is public and static because the route and around tests use it too.
 */
package com.bribevia.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bribevia.MainActivity;
import com.bribevia.MainActivityTest;
import com.bribevia.MenuScreen;
import com.bribevia.R;
import com.bribevia.util.SdCardFileUtils;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Rebuilt before each test; the tests fill its static input views and read its result list.
     */
    private SearchActivity search;

    /** A signed-out user at 天安门 with one stored search record, opening 地点搜索 from the menu. */
    @Before
    public void openSearch() {
        // Marks external storage as mounted before the history file is written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // groupNames is static and would keep the groups from an earlier test; clearing it, as the
        // reload test does before loadHistory, lets the groups come from the file written next.
        SearchActivity.groupNames = null;
        // GroupName lists the group names in order, and each name keys an array of records with
        // Name, Addr, City and LatLng written as "lat,lng".
        SdCardFileUtils.writeFile("{\"GroupName\":[{\"grpName\":\"历史记录\"},{\"grpName\":\"我的最爱\"}],"
                + "\"历史记录\":[{\"Name\":\"天安门\",\"Addr\":\"东长安街\",\"City\":\"北京市\",\"LatLng\":\"39.908823,116.39747\"}],"
                + "\"我的最爱\":[]}", SearchActivity.historyFileName, main);
        MainActivityTest.feedFix(main, 39.908823, 116.39747);
        search = MenuScreen.open(main, 0, SearchActivity.class);
    }

    /**
     * Clicks the first view in the window whose text contains the given text, then idles the main
     * looper; it throws when nothing matches.
     */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the screen's result list, which stays null when no list is built, as with no match.
     */
    private ListView searchFor(String city, String keyword) {
        SearchActivity.cityInput.setText(city);
        SearchActivity.keyWordView.setText(keyword);
        click(search, "搜索");
        return search.resultListView;
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void keywordSearchListsPlacesAndPickReturnsItsPosition() {
        ListView list = searchFor("北京", "饭店");
        assertEquals(1, list.getCount());
        assertEquals("1: 北京市, 北京饭店", row(list, 0, R.id.poiName));
        assertEquals("地址： 东长安街33号", row(list, 0, R.id.poiAddress));
        assertEquals("电话： 010-65137766", row(list, 0, R.id.telePhone));
        // Picking finishes with RESULT_OK, the name and lat/lng, and puts the place first in group
        // 0, ahead of the stored 天安门.
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("北京饭店", result.getStringExtra("Name"));
        assertArrayEquals(new double[]{39.91002, 116.4079}, result.getDoubleArrayExtra("LatLng"), 1e-6);
        assertEquals("北京饭店", SearchActivity.groupItems.get(0).get(0)[0]);
    }

    /** The search service answers the first of pages pages: one place without an address. */
    private void answerPages(int pages) {
        // The place has a null address, which is the case the reload test depends on.
        PoiItem item = new PoiItem("B1", new LatLonPoint(39.90293, 116.42725), "北京站", null);
        item.setCityName("北京市");
        ArrayList<PoiItem> station = new ArrayList<PoiItem>();
        station.add(item);
        // The callback is called directly with code 1000, without any real search.
        search.onPoiSearched(PoiResult.createPagedResult(new PoiSearch.Query("北京站", "", "北京"), null,
                new ArrayList<String>(), new ArrayList<SuggestionCity>(), 50, pages * 50, station), 1000);
    }

    @Test
    public void nextPageAsksForLastPageAndCategorySearchStartsOnFirstPage() {
        answerPages(2);
        // The results dialog's neutral button asks for the next page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 第2页 is asked for; the stand-in has one page, so it answers with none
        assertEquals(search.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        // 周边 starts the around screen; its result, code 10000 with a Name extra, makes
        // SearchActivity run a category search for that name from the first page, which lists two
        // places.
        click(search, "周边");
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivity(), 10000,
                new Intent().putExtra("Name", "购物中心"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, search.resultListView.getCount());
    }

    @Test
    public void placeWithoutAddressKeepsHistoryOnReload() {
        answerPages(1);
        // Picking the address-less place adds it to history; after reloading from the file, 天安门
        // must still be in group 0, now second.
        shadowOf(search.resultListView).performItemClick(0);
        SearchActivity.groupNames = null;
        SearchActivity.loadHistory(search);
        assertEquals("天安门", SearchActivity.groupItems.get(0).get(1)[0]);
    }

    @Test
    public void answerAfterLeavingShowsNoList() {
        SearchActivity.cityInput.setText("北京");
        SearchActivity.keyWordView.setText("饭店");
        // Search and exit come before the looper runs, so the answer arrives after leaving and
        // must not build a list.
        search.searchButton(null);
        search.exitButton(null);   // 搜索未答即返回
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(search.resultListView);
    }

    @Test
    public void phoneLinkStartsCallToChosenNumber() {
        ListView list = searchFor("北京", "烤鸭");
        list.getChildAt(0).findViewById(R.id.telePhone).performClick();
        // The phone field opens a dialog, and choosing item 1 must start ACTION_CALL with that
        // number as a tel: URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent call = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01065260138", call.getDataString());
    }

    @Test
    public void suggestionOffersStoredRecordAndReturnsIt() {
        // A stored record is suggested as a leading space, then the city, a comma and the name;
        // searching with it returns RESULT_OK and the stored coordinates.
        assertEquals(" 北京市, 天安门", SearchActivity.suggestionAdapter.getItem(0));
        SearchActivity.keyWordView.setText(SearchActivity.suggestionAdapter.getItem(0));
        click(search, "搜索");
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertArrayEquals(new double[]{39.908823, 116.39747},
                shadowOf(search).getResultIntent().getDoubleArrayExtra("LatLng"), 1e-6);
    }

    @Test
    public void editDialogChangesStoredRecord() {
        ExpandableListView groups = (ExpandableListView) search.findViewById(R.id.list1);
        groups.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // With group 0 expanded, child 0 is the group header, so child 1 is its first record.
        View record = groups.getChildAt(1);
        groups.getOnItemLongClickListener().onItemLongClick(groups, record, 1, 0);
        // The long-click menu's item 2 opens the edit dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) edit.findViewById(R.id.editText1)).setText("天安门广场");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("天安门广场", SearchActivity.groupItems.get(0).get(0)[0]);
        // The rename is made in memory first; 返回 writes the history file, which must then hold the
        // new name.
        click(search, "返回");
        assertTrue(SdCardFileUtils.readFile(SearchActivity.historyFileName, search).contains("\"Name\":\"天安门广场\""));
    }

    @Test
    public void emptyKeywordOrNoMatchGetsMessageAndNoList() {
        // A keyword of only spaces counts as empty and gets a prompt toast.
        searchFor("北京", "  ");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        // A keyword with no match leaves the list null and shows the no-result toast.
        assertNull(searchFor("北京", "火锅"));
        assertEquals(search.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchErrorCodesGetTheirMessages() {
        // Each error code gets its own message, and a success code with a null result counts as no
        // result.
        search.onPoiSearched(null, AMapException.CODE_AMAP_INVALID_USER_KEY);
        assertEquals(search.getString(R.string.error_key), ShadowToast.getTextOfLatestToast());
        search.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION);
        assertEquals(search.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        search.onPoiSearched(null, AMapException.CODE_AMAP_SUCCESS);
        assertEquals(search.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }
}
