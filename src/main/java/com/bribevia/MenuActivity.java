/*
 * Shows a side menu list built from the main screen's menu titles and icons, sized by a right
 * margin of a third of the width in portrait and half in landscape. Picking an entry returns
 * result code 10001 with the entry's position under "menuName". The back key, the back button or a
 * horizontal drag past half the screen closes the menu without a result. Every close runs through
 * closeWithSlide, whose exit animation depends on the last drag offset.
 */
package com.bribevia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribevia.util.ActivityStyleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 菜单界面
public class MenuActivity extends Activity {
	
	private int screenWidth; // 屏幕宽度
	/**
	 * X of the last touch event, updated on every move so each move adds only the distance since
	 * the previous event.
	 */
	private int touchStartX = 0;
	/**
	 * Current horizontal scroll of the root layout; it is reset to 0 when a drag snaps back.
	 */
	private int scrollOffset = 0;
	private ListView listView;// 菜单列表视图
	private LinearLayout containerLayout;
	private RelativeLayout layout; // container根层
	private RelativeLayout.LayoutParams layoutParams;// 布局参数
	private int columnWidth;// 菜单列表宽度
	List<Map<String, String>> items = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter;
	
	private void returnMenuItem(int index) {
		Bundle data = new Bundle();// 传数据至Activity
		data.putInt("menuName", index);// 输入菜单序号

		Intent intent = new Intent();
		intent.putExtras(data);// 传数据
		// The position equals the index in MainActivity.menuItems because populateMenu adds rows
		// in array order.
		setResult(10001, intent);// 返回主活动
		closeWithSlide();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 点击返回键回到主界面
			closeWithSlide();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//显示菜单列表
	private void populateMenu() {
		//  MenuName的顺序与返回字段一致，可设该返回字段
		for (int i = 0; i < MainActivity.menuItems.length; i++) {
			Map<String, String> item = new HashMap<String, String>();
			// 添加标识号与图片、标题、文本
			item.put("image", MainActivity.menuIcons[i]+ "");
			item.put("title", MainActivity.menuItems[i]);
			items.add(item);
		}
		adapter = new SimpleAdapter(this, items, R.layout.menu_list,
				new String[] { "image", "title" }, new int[] { R.id.menuImage, R.id.menuName });
		listView.setCacheColorHint(Color.TRANSPARENT);// 滚动时列表不黑不闪
		listView.setAdapter(adapter);
		// 监听器用于指定列表里每一项事件的监听器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnMenuItem(position); // 调用返回方法
			}
		});

	}

	// 退出后方向滑动方法
	private void closeWithSlide() {
	    // add finished-animation after finish()
	    finish();
	    // syntax Activity.overridePendingTransition(int enterAnim, int exitAnim)
		// A negative offset means the list was dragged off to the left, so it leaves to the left.
		int anim = (scrollOffset<0) ? R.anim.zoomout_left: R.anim.zoomout;
		//要退出的界面消失的方式，它原先是在屏幕中的位置偏向左侧，要从左侧消失
	    overridePendingTransition(0, anim);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu);// 设置布局
		layout = (RelativeLayout) findViewById(R.id.menuLayout);
		TextView titleLbl = (TextView) findViewById(R.id.menuText);
		Button returnBtn = (Button) findViewById(R.id.button1);
		containerLayout = (LinearLayout) findViewById(R.id.menuLayout1);
		
		// 设置风格
		ActivityStyleUtil.applyStyle(this, 0, containerLayout);
		listView = (ListView) findViewById(R.id.menuListView);// 获取列表控件
		// populateMenu needs listView to be set first, and updateLayout needs containerLayout.
		populateMenu();

		// 设置布局换位置参数
		updateLayout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listView = null;
		System.gc();// 通知虚拟机加快垃圾回收速度
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int moveX = 0;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Example: with no scroll yet, the finger moves right from x=100 to x=120, so
			// moveX=20, scrollOffset=0-20=-20, and scrollTo(-20,0) shifts the content 20 pixels
			// right.
			moveX = (int) event.getX() - touchStartX; // 获取水平方向偏移量
			scrollOffset = layout.getScrollX() - moveX; // 计算当前偏移量
			layout.scrollTo(scrollOffset, 0);
			touchStartX = (int) event.getX(); // 更新开始点位置
			break;
		case MotionEvent.ACTION_DOWN:
			touchStartX = (int) event.getX(); // 保存开始点位置
			break;
		case MotionEvent.ACTION_UP:
			// With a screen width of 1080 the threshold is 540, so an offset of -200 snaps back
			// and an offset of -600 closes the menu.
			if (Math.abs(scrollOffset) < screenWidth / 2) {
				// 滚动小于屏幕一般，未达到切换页面条件，回退屏幕状态
				scrollOffset = 0;
				layout.scrollTo(scrollOffset, 0);
			} else {
				//要退出的界面消失的方式，它原先是在屏幕中的位置偏向左侧，要从左侧消失
				closeWithSlide();
			}
			break;
		}
		// The event is still passed to the superclass, so the default handling runs too.
		return super.onTouchEvent(event);
	}

	public void backToMain(View v) {
		closeWithSlide();
	}
	
	//修改列表框规格
	private void updateLayout() {
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			screenWidth = MainActivity.screenShortSide;
			// Example: a 1080-pixel short side gives a 360-pixel right margin; landscape reserves
			// half of the long side instead.
			columnWidth = screenWidth / 3;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			screenWidth = MainActivity.screenLongSide;
			columnWidth = screenWidth / 2;
		}
		// The negative margins push the container 5 dp past the left, top and bottom edges; at
		// density 3 that is -15 pixels.
		layoutParams.setMargins(-(int) (5 * MainActivity.screenDensity), -(int) (5 * MainActivity.screenDensity),
				columnWidth, -(int) (5 * MainActivity.screenDensity));
		containerLayout.setLayoutParams(layoutParams);
	}
	
	// 切换显示状态
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This callback runs only when the activity is not recreated, so the width and drag
		// threshold are recomputed here as onCreate would do.
		updateLayout();
	}
}
