/*
 * Lets the user find a point of interest by keyword within a city, or around a center point by way
 * of the around-search screen, and hands the chosen place's name, address, city and coordinates
 * back to the caller as result extras. Saved places live in static lists shared by every instance:
 * groupNames and groupItems hold two groups of four-string records (name, address, city,
 * "lat,lng"). loadHistory fills them once from a JSON file, and saveHistory writes them back when
 * dataChanged is set. Searches run asynchronously: onPoiSearched receives the answer and shows a
 * paged result dialog, and the picked place is stored at the top of the first group and returned.
 * Each place that closes the activity goes through finishWithResult, so changed records are saved
 * before it finishes.
 */
package com.bribevia.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bribevia.MainActivity;
import com.bribevia.R;
import com.bribevia.http.HttpActivity;
import com.bribevia.poiaroundsearch.AroundSearchActivity;
import com.bribevia.util.AppHelper;
import com.bribevia.util.SdCardFileUtils;
import com.bribevia.util.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements PoiSearch.OnPoiSearchListener {

	/**
	 * Static, so other classes can reach the fields; onCreate assigns them again for each new
	 * instance, and onDestroy sets them to null.
	 */
	public static AutoCompleteTextView keyWordView;
	public static EditText cityInput;
	/**
	 * POIs of the page shown now; a row's position in resultListView is its index here.
	 */
	private List<PoiItem> poiItems;
	private ProgressDialog progressDialog = null;
	private LatLonPoint selectedPoint = null;
	private LatLonPoint centerPoint;
	private PoiSearch.Query poiQuery;
	private PoiSearch poiSearch;
	/**
	 * Pages start at 1; currentPage is the page requested next and pageCount comes from the latest
	 * result.
	 */
	private int firstPage = 1;
	private int currentPage = firstPage;
	private int pageCount = currentPage;
	/**
	 * Marker position with latitude at [0] and longitude at [1], passed on to the around-search
	 * screen.
	 */
	double[] markerLatLng;
	String address;
	/**
	 * Formats a distance already divided into kilometres, e.g. 1500 m becomes "1.5".
	 */
	DecimalFormat distanceFormat = new DecimalFormat("##0.0");
	private String keyword = "";
	private String cityName = "";
	/**
	 * The two group names serve both as list headers and as keys of the per-group arrays in the
	 * saved JSON.
	 */
	public static String historyFileName = "poiHistory.zlx";
	public static String historyGroupName = "历史记录";
	public static String favoriteGroupName = "我的最爱";
	private String[] editingRecord = null;
	/**
	 * Parallel lists: groupItems.get(i) holds the records of groupNames.get(i), each record being
	 * {name, address, city, "lat,lng"}.
	 */
	public static List<String> groupNames;
	public static List<List<String[]>> groupItems;

	private ExpandableListAdapter listAdapter;
	private ExpandableListView groupList;
	/**
	 * Sized to groupNames in setupList; removeRecord reads it to restore each group's expansion
	 * after it resets the adapter.
	 */
	private boolean[] groupExpanded;
	private LinearLayout searchBackground;
	ListView resultListView;
	private int backgroundRes;
	private String lastKeyword;

	public static String nearbyGroupName = "周边搜索";
	/**
	 * Category names saved under the nearbyGroupName key as objects with a "NameA" field.
	 */
	public static List<String> nearbyCategories;
	/**
	 * Index 0 is the history group that search picks go to; insertGroupIndex 1 is the favorites
	 * group used by the long-press menu.
	 */
	public static int defaultGroupIndex = 0;
	private int insertGroupIndex = defaultGroupIndex + 1;

	/**
	 * Chooses which search the paging buttons repeat and whether result rows show a distance or a
	 * city.
	 */
	private boolean isAroundSearch = false;
	/**
	 * Set when the activity was started with extras; then cancelling, an empty result or a failed
	 * search also closes it.
	 */
	private boolean fromOtherActivity = false;
	private String selectedCity;
	private String selectedTitle;
	private String selectedSnippet;

	public static boolean dataChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout uses it.
		setTheme(R.style.dialog);
		setContentView(R.layout.search_activity);
		groupList = (ExpandableListView) findViewById(R.id.list1);
		searchBackground = (LinearLayout) findViewById(R.id.searchBG);
		backgroundRes = MainActivity.blueTheme ? R.color.lightskyblue
				: R.color.grey;
		searchBackground.setBackgroundResource(backgroundRes);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		cityInput = (EditText) findViewById(R.id.city1);
		keyWordView = (AutoCompleteTextView) findViewById(R.id.keyWord1);
		// The stored city is preferred; when it is empty, whatever the city field already holds is
		// used instead.
		MainActivity.paramMap = MainActivity.preferences.getUserInfo();
		cityName = MainActivity.paramMap.get("cityname");
		if (cityName.equals("")) {
			cityName = cityInput.getText().toString();
		} else {
			cityInput.setText(cityName);
		}

		// setupList must come first, since it runs loadHistory, which fills the groupItems that
		// refreshSuggestions reads.
		setupList();
		refreshSuggestions();
		// Default center for around searches; replaced below when the caller passes coordinates
		// for an around search.
		centerPoint = AppHelper.toLatLonPoint(MainActivity.currentMarker.getPosition());

		Intent intent = getIntent();
		markerLatLng = MainActivity.lastPoint;
		address = "";
		// An Intent's string form includes "has extras" whenever extras are attached, which is the
		// test for being started by another screen with data.
		if (intent.toString().contains("has extras")) {
			fromOtherActivity = true;
			markerLatLng = intent.getDoubleArrayExtra("mark2LATLNG");
			address = intent.getStringExtra("address");
			String forWhat = intent.getStringExtra("forWhat");
			selectedCity = MainActivity.currentCity;
			if (markerLatLng != null && forWhat.equals("forAroundSearch")) {
				centerPoint = new LatLonPoint(markerLatLng[0], markerLatLng[1]);
				// aroundSearch returns at once unless MainActivity.isCameraMoving is true.
				aroundSearch(null);
			}
		}
	}

	/**
	 * Rebuilt by refreshSuggestions after each change of records.
	 */
	public static SuggestionAdapter suggestionAdapter;

	// Fills the keyword suggestions with " city, name" of every stored record
	private void refreshSuggestions() {
		List<String> nameList = new ArrayList<String>();
		// Using the strings as map keys drops duplicates, so a city and name pair is offered once;
		// HashMap order leaves the suggestions in no fixed order.
		Map<String, String> nameMap = new HashMap<String, String>();
		String[] headers = { "Name", "Addr", "City", "LatLng" };
		for (int i = 0; i < groupItems.size(); i++) {
			for (int j = 0; j < groupItems.get(i).size(); j++) {
				String[] strings = groupItems.get(i).get(j);
				// The entry has the form " city, name"; searchButton splits a picked entry at ", "
				// and trims both parts.
				nameMap.put(" " + strings[2] + ", " + strings[0], "");
			}
		}

		for (Map.Entry<String, String> entry : nameMap.entrySet()) {
			nameList.add(entry.getKey());
		}
		suggestionAdapter = new SuggestionAdapter(getApplicationContext(),
				nameList);
		keyWordView.setAdapter(suggestionAdapter);
		suggestionAdapter.notifyDataSetChanged();
		// AutoCompleteTextView treats a threshold below 1 as 1, so suggestions appear after one
		// typed character.
		keyWordView.setThreshold(0);
		keyWordView.setSelectAllOnFocus(true);
		keyWordView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				suggestionAdapter.getFilter();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		groupList = null;
		searchBackground = null;
		cityInput = null;
		keyWordView = null;
		System.gc();
	}

	public void exitButton(View v) {
		finishWithResult();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 10000 is handled; its "Name" extra is the keyword of an around search.
		// An empty keyword closes this screen when it was opened by another one.
		if (resultCode == 10000) {
			Bundle record = data.getExtras();
			lastKeyword = record.getString("Name");
			if (!"".equals(lastKeyword)) {
				// A new around search always restarts from the first page.
				currentPage = firstPage;
				searchAround(lastKeyword, centerPoint);
			} else if (fromOtherActivity) {
				finishWithResult();
			}
		}
	}

	/**
	 * Reads the keyword, cityName and currentPage fields, which callers set first; the answer
	 * arrives in onPoiSearched because this activity is the listener.
	 */
	protected void searchByKeyword() {
		isAroundSearch = false;
		showProgress("正在搜索:\n" + keyword);
		poiQuery = new PoiSearch.Query(keyword, "", cityName);
		// Up to 50 POIs per page.
		poiQuery.setPageSize(50);
		poiQuery.setPageNum(currentPage);
		try {
			poiSearch = new PoiSearch(this, poiQuery);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.searchPOIAsyn();
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches without a city, limited to a circle of radius 10000 around centerPoi; the paging
	 * buttons call it again with lastKeyword, so that field must hold the keyword.
	 */
	public void searchAround(String keyword, LatLonPoint centerPoi) {
		isAroundSearch = true;
		showProgress("正在搜索:\n" + keyword);
		poiQuery = new PoiSearch.Query(keyword, "", "");
		poiQuery.setPageSize(50);
		poiQuery.setPageNum(currentPage);
		try {
			poiSearch = new PoiSearch(this, poiQuery);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new PoiSearch.SearchBound(centerPoi, 10000, true));
			poiSearch.searchPOIAsyn();
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns one result page into list rows and shows them in a dialog with previous, next and
	 * cancel buttons. A row's name is "index: distance-or-city, title", e.g. "3: 1.5Km, title" in
	 * an around search; numbering restarts at 1 on each page.
	 */
	private void showPoiResults(PoiResult result) {
		poiItems = result.getPois();

		pageCount = result.getPageCount();
		int size = poiItems.size();
		List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
		for (int i = 0; i < size; i++) {
			Map<String, String> map = new HashMap<String, String>();
			String distanceStr = isAroundSearch ? distanceFormat
					.format(poiItems.get(i).getDistance() / 1000.0f)
					+ "Km"
					: poiItems.get(i).getCityName();
			String name = (i + 1) + ": " + distanceStr + ", "
					+ poiItems.get(i).getTitle();
			String address = "地址： "
					+ (poiItems.get(i).getSnippet() != null ? poiItems.get(i)
							.getSnippet() : "中国");
			String tel = "电话： "
					+ (poiItems.get(i).getTel() != null ? poiItems.get(i)
							.getTel() : "");
			map.put("name", name);
			map.put("address", address);
			map.put("telephone", tel);
			listItems.add(map);
		}
		SimpleAdapter resultAdapter = new SimpleAdapter(this,
				listItems,
				R.layout.poi_result_list,
				new String[] { "name", "address", "telephone" },
				new int[] { R.id.poiName, R.id.poiAddress, R.id.telePhone });

		// A new list view is built for every page, since each page gets its own dialog.
		resultListView = new ListView(this);
		resultListView.setCacheColorHint(0);

		resultListView.setAdapter(resultAdapter);
		resultListView.setBackgroundResource(backgroundRes);

		AlertDialog confirmSearch = new AlertDialog.Builder(this)
				.setView(resultListView)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(
						"您要找的兴趣点\n（共" + pageCount + "页，第" + currentPage + "页"
								+ poiItems.size() + "个选项）是：")
				.setPositiveButton("上一页", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On the first page this button does nothing; it is also disabled there
						// below.
						if (currentPage > firstPage) {
							currentPage--;
							if (isAroundSearch) {
								searchAround(lastKeyword, centerPoint);
							} else
								searchByKeyword();
						}

					}
				}).setNeutralButton("下一页", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The page number is raised before the check. A request is made only while
						// the new page is at most pageCount; otherwise the page is set to pageCount.
						currentPage++;
						if (currentPage <= pageCount) {
							if (isAroundSearch) {
								searchAround(lastKeyword, centerPoint);
							} else
								searchByKeyword();
						} else {
							currentPage = pageCount;
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (fromOtherActivity) {
							finishWithResult();
						}
					}
				}).create();
		confirmSearch.show();
		// Buttons are enabled after show(), since that is when the dialog creates them. Example:
		// with pageCount 3 and currentPage 3, next is disabled and previous enabled; with a single
		// page both stay disabled.
		if (pageCount > 1) {
			if (currentPage < pageCount)
				confirmSearch.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
			else
				confirmSearch.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
			if (currentPage > firstPage)
				confirmSearch.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			else
				confirmSearch.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		} else {
			confirmSearch.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			confirmSearch.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
		}

		// A picked POI is saved to the front of the history group and returned; returnResult needs
		// the fourth field as "lat,lng", split at its first comma.
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				PoiItem poi = poiItems.get(position);
				selectedPoint = poi.getLatLonPoint();
				selectedTitle = poi.getTitle();
				selectedSnippet = poi.getSnippet();
				selectedCity = poi.getCityName();
				String[] str = { selectedTitle, selectedSnippet, selectedCity, selectedPoint.toString() };
				addRecord(str, defaultGroupIndex);

				returnResult(str);

			}
		});
	}


	/**
	 * One ProgressDialog is reused for every search; only its message changes.
	 */
	private void showProgress(String message) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(message);
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.show();
			}
		});
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Used when no POI matched but the search suggests other cities; they are listed in a short
	 * toast.
	 */
	private void showSuggestionCities(List<SuggestionCity> cities) {
		String infomation = "推荐城市\n";
		for (int i = 0; i < cities.size(); i++) {
			infomation += "城市名称:" + cities.get(i).getCityName() + "; 城市区号:" + cities.get(i).getCityCode() + "\n";
		}
		ToastUtils.showShortToast(this, infomation);
	}

	private void hideKeyboard(EditText ae) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ae.getWindowToken(), 0);
	}

	/**
	 * Runs once per process: once groupNames exists it returns at once. The two group names are
	 * always added; records and categories come from the JSON file when it has content. Parsing
	 * stops at the first JSON error, keeping whatever was loaded up to that point. With no file or
	 * empty content, groupItems stays empty and only the default categories are set.
	 */
	public static void loadHistory(Context context) {
		if (null != groupNames)
			return;
		groupNames = new ArrayList<String>();
		groupItems = new ArrayList<List<String[]>>();
		nearbyCategories = new ArrayList<String>();
		List<String[]> groupGrandsons;
		String[] son = new String[4];
		groupNames.add(historyGroupName);
		groupNames.add(favoriteGroupName);

		String json = SdCardFileUtils.readFile(historyFileName, context);
		if (json != null && !json.equals("")) {
			try {
				String grandsonName;
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray1 = jsonObject.getJSONArray("GroupName");
				// The category key is looked for in the whole JSON text; when absent, the default
				// categories from AroundSearchActivity are used.
				if(!jsonObject.toString().contains(nearbyGroupName)){
					for (int i = 0; i < AroundSearchActivity.categoryNames.length; i++) {
						nearbyCategories.add(AroundSearchActivity.categoryNames[i]);
					}					
				}else{
					JSONArray jsonArray0 = jsonObject.getJSONArray(nearbyGroupName);
					for (int i = 0; i < jsonArray0.length(); i++) {
						JSONObject jsonObject0 = jsonArray0.getJSONObject(i);
						grandsonName = (String) jsonObject0.get("NameA");
						nearbyCategories.add(grandsonName);
					}					
				}

				for (int i = 0; i < groupNames.size(); i++) {
					groupGrandsons = new ArrayList<String[]>();
					// getJSONArray throws when a group key is missing, so later groups are then
					// not loaded.
					JSONArray jsonArray0 = jsonObject.getJSONArray(groupNames.get(i));
					if (jsonArray0.length() > 0) {
						for (int j = 0; j < jsonArray0.length(); j++) {
							JSONObject jsonObject0 = jsonArray0.getJSONObject(j);
							grandsonName = (String) jsonObject0.get("Name");
							son[0] = grandsonName;
							grandsonName = (String) jsonObject0.get("Addr");
							son[1] = grandsonName;
							grandsonName = (String) jsonObject0.get("City");
							son[2] = grandsonName;
							grandsonName = (String) jsonObject0.get("LatLng");
							son[3] = grandsonName;
							groupGrandsons.add(son);
							// A fresh array for each record keeps the stored records from sharing
							// one array.
							son = new String[4];
							jsonObject0 = null;
						}
					}
					groupItems.add(groupGrandsons);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reset to the default categories when the stored list does not match them
			if(nearbyCategories.size() != AroundSearchActivity.categoryNames.length){
				nearbyCategories.clear();
				for (int i = 0; i < AroundSearchActivity.categoryNames.length; i++) {
					nearbyCategories.add(AroundSearchActivity.categoryNames[i]);
				}
				dataChanged = true;
			}
			return;
		}
		for (int i = 0; i < AroundSearchActivity.categoryNames.length; i++) {
			nearbyCategories.add(AroundSearchActivity.categoryNames[i]);
		}
		dataChanged = true;
	}

	/**
	 * Writes the group names as {"grpName"} objects under "GroupName", each group's records under
	 * the group's name, and the categories as {"NameA"} objects under nearbyGroupName. Group i is
	 * saved under groupNames.get(i), so groupItems must not have more lists than groupNames.
	 */
	public static void saveHistory(List<List<String[]>> groupItems, Context context) {
		JSONObject jsonObject = new JSONObject();
		List<String[]> list;
		String[] record;
		String grandsonName, groupName;
		JSONArray jsonArray = new JSONArray();
		try {
			JSONArray array;
			for (int i = 0; i < groupNames.size(); i++) {
				groupName = groupNames.get(i);
				JSONObject jsonObject0 = new JSONObject();
				jsonObject0.put("grpName", groupName);
				jsonArray.put(jsonObject0);
				jsonObject0 = null;
			}
			jsonObject.put("GroupName", jsonArray);
			jsonArray = null;

			for (int i = 0; i < groupItems.size(); i++) {
				array = new JSONArray();
				list = groupItems.get(i);
				for (int j = 0; j < list.size(); j++) {
					record = list.get(j);
					JSONObject jsonObject0 = new JSONObject();
					grandsonName = record[0];
					jsonObject0.put("Name", grandsonName);
					grandsonName = record[1];
					// A null address would drop the key, which loadHistory requires.
					jsonObject0.put("Addr", grandsonName != null ? grandsonName : "");
					grandsonName = record[2];
					jsonObject0.put("City", grandsonName);
					grandsonName = record[3];
					jsonObject0.put("LatLng", grandsonName);
					array.put(jsonObject0);
					jsonObject0 = null;
				}
				jsonObject.put(groupNames.get(i), array);
			}

			array = new JSONArray();
			for (int i = 0; i < nearbyCategories.size(); i++) {
				JSONObject jsonObject0 = new JSONObject();
				jsonObject0.put("NameA", nearbyCategories.get(i));
				array.put(jsonObject0);
				jsonObject0 = null;

			}
			jsonObject.put(nearbyGroupName, array);

			SdCardFileUtils.writeFile(jsonObject.toString(), historyFileName, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Tapping a saved record returns it as the result at once.
	 */
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			if (groupItems == null || groupItems.size() <= 0) {
				return false;
			}
			String[] str = groupItems.get(groupPosition).get(childPosition);
			returnResult(str);
			return false;
		}
	};

	/**
	 * Builds the grouped record list; it relies on groupNames existing, which loadHistory
	 * guarantees by running first.
	 */
	public void setupList() {
		loadHistory(this);
		listAdapter = new GroupAdapter(this);
		groupList.setAdapter(listAdapter);
		groupList.setCacheColorHint(0);

		groupExpanded = new boolean[groupNames.size()];
		groupList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				groupExpanded[groupPosition] = false;
			}
		});

		// Only one group stays expanded at a time
		groupList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				groupExpanded[groupPosition] = true;
				for (int i = 0; i < groupList.getExpandableListAdapter().getGroupCount(); i++) {
					if (groupPosition != i) {
						groupList.collapseGroup(i);
						groupExpanded[i] = false;
					}

				}
			}
		});
		groupList.setOnChildClickListener(childClickListener);
		groupList.setOnItemLongClickListener(itemLongClickListener);

	}

	/**
	 * Puts the record into the result extras. str[3] must contain a comma: "39.9,116.4" has it at
	 * index 4 and yields {39.9, 116.4}.
	 */
	private void returnResult(String[] str) {
		Bundle b = new Bundle();
		b.putString("Name", str[0]);
		b.putString("Addr", str[1]);
		b.putString("City", str[2]);
		int dotIndex = str[3].indexOf(",");
		b.putDoubleArray(
				"LatLng",
				new double[] { Double.parseDouble(str[3].substring(0, dotIndex)),
						Double.parseDouble(str[3].substring(dotIndex + 1)) });

		Intent intent = new Intent();
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finishWithResult();
	}

	/**
	 * Reads the group and child indexes from the row's view tags; a child index of -1 gets no
	 * menu. Rows of group 0 get delete, copy to favorites and edit, other groups only delete.
	 * Returning true consumes the long press.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
			final int groupIndex = (Integer) itemView.getTag(R.id.group_text1);
			final int childIndex = (Integer) itemView.getTag(R.id.target_name);
			if (childIndex != -1) {
				String targetStr = (String) ((TextView) itemView.findViewById(R.id.target_name)).getText();
				String[] all = { "删除该记录", "设为兴趣点", "编　　　辑" };
				String[] none = { "删除该记录", };
				new AlertDialog.Builder(SearchActivity.this).setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(targetStr + " 操作：").setItems(groupIndex != 0 ? none : all, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									removeRecord(groupIndex, childIndex);
									break;
								case 1:
									editingRecord = groupItems.get(groupIndex).get(childIndex);
									// The same array object is added to favorites, so a later edit
									// of either copy changes both.
									addRecord(editingRecord, insertGroupIndex);
									break;
								case 2:
									editRecord(groupIndex, childIndex);
									break;
								default:
									break;
								}

							}
						}).setNegativeButton("取消", null).show();
			}

			return true;
		}
	};

	/**
	 * Edits name and address in place in the stored array; removing and re-adding at childIndex
	 * keeps the record's position in the group.
	 */
	private void editRecord(final int groupIndex, final int childIndex) {
		final View dialogView = getLayoutInflater().inflate(R.layout.search_edit,
				(ViewGroup) findViewById(R.id.dialog));
		final EditText editText1 = (EditText) dialogView.findViewById(R.id.editText1);
		final EditText editText2 = (EditText) dialogView.findViewById(R.id.editText2);
		final String[] str = groupItems.get(groupIndex).get(childIndex);
		editText1.setText(str[0]);
		editText2.setText(str[1]);
		Editable editable = editText1.getText();
		Selection.setSelection(editable, editable.length());
		new AlertDialog.Builder(this).setTitle("更新").setView(dialogView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				str[0] = ((EditText) dialogView.findViewById(R.id.editText1)).getText().toString();
				str[1] = ((EditText) dialogView.findViewById(R.id.editText2)).getText().toString();
				groupItems.get(groupIndex).remove(childIndex);
				groupItems.get(groupIndex).add(childIndex, str);
				((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
				dataChanged = true;
				hideKeyboard(editText1);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(editText1);
			}
		})
			.show();
	}

	/**
	 * Setting the adapter again redraws the list, and the loop then restores each group's
	 * expansion from groupExpanded.
	 */
	private void removeRecord(int groupIndex, int childIndex) {
		groupItems.get(groupIndex).remove(childIndex);
		groupList.setAdapter(listAdapter);
		for (int i = 0; i < groupNames.size(); i++) {
			if (groupExpanded[i])
				groupList.expandGroup(i);
			else
				groupList.collapseGroup(i);
		}
		dataChanged = true;
		refreshSuggestions();
	}

	/**
	 * When groupItems has no list at groupIndex yet, as after loadHistory found no file, a new
	 * list holding only this record is appended; otherwise the record goes to the front so the
	 * newest comes first.
	 */
	public void addRecord(String[] selected, int groupIndex) {
		if (groupItems.size() < groupIndex + 1) {
			List<String[]> list = new ArrayList<String[]>();
			list.add(selected);
			groupItems.add(list);
		} else {
			groupItems.get(groupIndex).add(0, selected);
		}
		((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
		dataChanged = true;
		refreshSuggestions();
	}

	/**
	 * Saves before finishing only when dataChanged is set.
	 */
	private void finishWithResult() {
		if (dataChanged) {
			saveHistory(groupItems, this);
		}
		this.finish();
		SearchActivity.this.overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through finishWithResult so changed records are saved.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		dismissProgress();
		// An answer that comes after the user left is dropped.
		if (isFinishing()) {
			return;
		}
		if (rcode == AMapException.CODE_AMAP_SUCCESS) {
			List<SuggestionCity> suggestionCities = result != null ? result.getSearchSuggestionCitys() : null;
			if (result != null && result.getQuery() != null && result.getPois() != null
					&& result.getPois().size() > 0) {
				showPoiResults(result);
			} else if (suggestionCities != null && suggestionCities.size() > 0) {
				showSuggestionCities(suggestionCities);
			} else {
				if (fromOtherActivity) {
					finishWithResult();
				}
				ToastUtils.showLongToast(SearchActivity.this, R.string.no_result);
			}
		} else {
			// Code 27 and any unlisted code show the same network message; only the invalid-key
			// code gets its own message.
			if (rcode == 27) {
				ToastUtils.showLongToast(SearchActivity.this, R.string.error_network);
			} else if (rcode == AMapException.CODE_AMAP_INVALID_USER_KEY) {
				ToastUtils.showLongToast(SearchActivity.this, R.string.error_key);
			} else {
				ToastUtils.showLongToast(this, R.string.error_network);
			}
			if (fromOtherActivity)
				finishWithResult();
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem poiItem, int rcode) {

	}

	/**
	 * Takes the phone text of the tapped row, drops the label up to and including the
	 * two-character "： " separator, and offers each ";"-separated number. Dialing strips spaces
	 * and hyphens, e.g. "010-1234 5678" becomes "01012345678". ACTION_CALL throws
	 * SecurityException without the call permission, which is caught and shown as a toast.
	 */
	public void phoneCall(View view) {
		String telSting = (String) ((TextView) view.findViewById(R.id.telePhone)).getText();
		String tel = telSting.substring(telSting.indexOf("： ") + 2);
		if (!tel.equals("")) {
			final String[] telephone;
			telephone = tel.split(";");
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_call)
					.setTitle("请拨电话：").setItems(telephone, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String mobile = telephone[which].replace(" ", "").replace("-", "");
							Intent intent;
							try {
								intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
								startActivity(intent);
							} catch (SecurityException e) {
								HttpActivity.showToast(getBaseContext(), "请开启IMEI权限！");
							}
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Stores a changed city in the preferences, refuses to search with an empty keyword or city,
	 * and first looks through the saved records: a record whose name equals the keyword and whose
	 * city contains cityName is returned at once without a network search. Otherwise a keyword
	 * search starts from page 1.
	 */
	public void searchButton(View v) {
		hideKeyboard(cityInput);
		keyword = AppHelper.getTrimmedText(keyWordView);
		cityName = MainActivity.paramMap.get("cityname");
		String city1 = cityInput.getText().toString();
		if (!city1.equals(cityName)) {
			MainActivity.preferences.putString("cityname", city1);
			cityName = city1;
			MainActivity.paramMap = MainActivity.preferences.getUserInfo();
		}

		if ("".equals(keyword) || "".equals(cityName)) {
			ToastUtils.showShortToast(this, "请输入搜索关键字");
			return;
		} else {
			for (int i = 0; i < groupItems.size(); i++) {
				for (int j = 0; j < groupItems.get(i).size(); j++) {
					String[] strings = groupItems.get(i).get(j);
					// A picked suggestion has the form "city, name"
					if (keyword.indexOf(", ") > -1) {
						String tempStr = keyword;
						// For a picked suggestion " CityA, Cafe", cityName becomes "CityA" and
						// keyword becomes "Cafe".
						cityName = tempStr.substring(0, tempStr.indexOf(", ")).trim();
						tempStr = keyword;
						keyword = tempStr.substring(tempStr.indexOf(", ") + 2).trim();
					}
					if (strings[0].equals(keyword) && strings[2].indexOf(cityName) > -1) {
						returnResult(strings);
						return;
					}
				}
			}
			currentPage = firstPage;
			searchByKeyword();
		}

	}

	/**
	 * Does nothing unless MainActivity.isCameraMoving is true; the around-search screen gets the
	 * address and marker coordinates, and its answer comes back in onActivityResult.
	 */
	public void aroundSearch(View v) {
		if (!MainActivity.isCameraMoving) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("address", address);
		intent.putExtra("mark2LATLNG", markerLatLng);
		intent.setClass(this, AroundSearchActivity.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

}
