/*
 * Shows a grid of nearby-search categories and hands the chosen term back to the caller as an
 * activity result, or opens the weather screen. Grid labels come from the shared
 * SearchActivity.nearbyCategories list, read by grid position alongside the icon array, so the two
 * must line up. Taps on the first nine positions return that label, the tenth opens a dialog for a
 * custom term, and the last launches WeatherSearchActivity with the address and coordinates read
 * in onCreate. Long presses on the first nine let the user rename a category, which rebuilds the
 * grid and sets SearchActivity.dataChanged. Leaving by back or the exit button returns an empty
 * name.
 */
package com.bribevia.poiaroundsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribevia.MainActivity;
import com.bribevia.R;
import com.bribevia.search.SearchActivity;
import com.bribevia.util.ActivityStyleUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AroundSearchActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Set once exiting starts, so a long press during the closing animation cannot open the edit
     * dialog.
     */
    private boolean finishing;
    private GridView gridView;
    SimpleAdapter adapter;
    ArrayList<HashMap<String, Object>> items;
    public static String[] categoryNames = new String[]{"加油站","充电站", "停车场", "汽车修理厂", "银行", "宾馆", "饭店", "社区", "购物中心", "自定义", "", "天气信息"};
    private int[] itemIcons = new int[]{
            R.drawable.app_oil,
            R.drawable.app_charger,
            R.drawable.app_parking,
            R.drawable.app_repair,
            R.drawable.app_bank,
            R.drawable.app_hotel,
            R.drawable.app_dining,
            R.drawable.app_community,
            R.drawable.app_market,
            R.drawable.app_search,
            R.drawable.transparent,
            R.drawable.app_weather,
    };
    /**
     * Equals 12 with the current names. With fixedItemCount at 3, positions 0-8 are editable
     * categories, 9 is the custom-search entry, 10 is the blank slot and 11 is weather.
     */
    private int itemCount = AroundSearchActivity.categoryNames.length;
    private int fixedItemCount = 3;
    String address;
    double[] location;

    /**
     * Returns an empty name, so the caller gets result code 10000 even when nothing was picked.
     */
    private void exit()
    {
        finishing = true;
        returnResult("");
        overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
    }

    /**
     * Editable positions preload the current name as text. The custom position shows it only as a
     * hint, so the field starts empty. Any later position returns without a dialog. For example,
     * position 3 opens with its label and a title prefixed by the update text, while position 9
     * uses the bare label as its title.
     */
    private void showEditDialog(final int position) {

        final View dialogView = getLayoutInflater().inflate(R.layout.search_edit, (ViewGroup) findViewById(R.id.dialog));

        EditText editText = (EditText) dialogView.findViewById(R.id.editText1);
        String oldName = SearchActivity.nearbyCategories.get(position);
        if (position < itemCount - fixedItemCount) {
            editText.setText(oldName);
        } else if (position == itemCount - fixedItemCount) {
            editText.setHint(oldName);
        } else {
            return;
        }

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.addressedit);
        layout.setVisibility(View.GONE);

        Editable etext = editText.getText();
        // Places the cursor after any preloaded name so typing appends to it.
        Selection.setSelection(etext, etext.length());

        new AlertDialog.Builder(this)
                .setTitle(position < itemCount - fixedItemCount ? "更新: " + oldName : oldName)
                .setView(dialogView)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = ((EditText) dialogView.findViewById(R.id.editText1)).getText().toString();
                                EditText edittext = (EditText) dialogView.findViewById(R.id.editText1);
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                // Renaming changes the shared list in place and rebuilds the
                                // adapter so the new label shows, and dataChanged marks the list
                                // as modified. The custom entry instead finishes this activity
                                // with the typed term, which may be empty.
                                if (position < itemCount - fixedItemCount) {
                                    SearchActivity.nearbyCategories.set(position, newName);
                                    populateGrid();
                                    SearchActivity.dataChanged = true;
                                } else if (position == itemCount - fixedItemCount) {
                                    returnResult(newName);
                                }
                            }

                        })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Every exit path comes through here: the name goes into the "Name" extra with result code
     * 10000, then the activity finishes.
     */
    private void returnResult(String strResult)
    {
        Bundle bundle = new Bundle();

        bundle.putString("Name", strResult);

        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);

        // 设置结果并结束本Activity
        setResult(10000, mIntent);
        finish();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.gridview);
        int backgroundColor = MainActivity.blueTheme ? R.color.lightskyblue : R.color.grey;
        gridView.setBackgroundResource(backgroundColor);
        populateGrid();
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
    }

    /**
     * Builds a fresh item list on each call rather than updating the old one. It reads one label
     * per icon index from nearbyCategories, so that list needs an entry for each of the 12 icons.
     */
    private void populateGrid() {
        items = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < itemIcons.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("itemImage", itemIcons[i]);
            item.put("itemName", SearchActivity.nearbyCategories.get(i));
            items.add(item);
        }
        adapter = new SimpleAdapter(this,
                items,
                R.layout.grid_item,
                new String[]{"itemImage", "itemName"},
                new int[]{R.id.iv_item, R.id.tv_item});
        gridView.setAdapter(adapter);
    }

    public void exitButtonA(View view)
    {
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before setContentView, so the layout inflates with the
        // dialog style.
        this.setTheme(R.style.dialog);
        setContentView(R.layout.activity_aroundsearch);
        TextView tv = (TextView) findViewById(R.id.gridviewText);
        ActivityStyleUtil.applyStyle(this, 0, tv);

        finishing = false;

        // Defaults to the last map point. Any extras on the intent replace the address, which is
        // null if its key is absent, and a passed coordinate array replaces the location.
        location = MainActivity.lastPoint;
        address = "";

        Intent intent = getIntent();
        // Intent.toString adds a has-extras marker only when a bundle is attached, so a bare
        // intent skips the extra lookups.
        if (intent.toString().contains("has extras")) {
            if (intent.getDoubleArrayExtra("mark2LATLNG") != null)
                location = intent.getDoubleArrayExtra("mark2LATLNG");
            address = intent.getStringExtra("address");
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 10, the blank slot, matches no branch, so tapping it does nothing.
        if (position < itemCount - fixedItemCount) {
            returnResult(SearchActivity.nearbyCategories.get(position));
        } else if (position == itemCount - fixedItemCount) {
            showEditDialog(position);
        } else if (position == itemCount - 1) {
            Intent intent = new Intent();
            intent.putExtra("address", address);
            // WeatherSearchActivity reads index 0 and 1 of this array as latitude and longitude.
            intent.putExtra("mark2LATLNG", location);
            //Setting intent class
            intent.setClass(getApplicationContext(), WeatherSearchActivity.class);
            //Starting intent
            startActivity(intent);
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (!this.finishing)
        {
            showEditDialog(position);
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled as an exit, so the caller still gets a result and the reverse zoom
        // animation plays.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
