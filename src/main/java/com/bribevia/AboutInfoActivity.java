/*
 * Shows the about screen, coloured by the main screen's theme, and lets the user accept or
 * withdraw the privacy agreement through a check box. Every way out (the back key, the back
 * button, or unchecking the box) goes through finishWithResult. That method returns result code
 * 10006 with the current agreement state and sets the static resultSent flag. onCreate also
 * inspects the launching intent and answers shared text or images with a toast.
 */
package com.bribevia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bribevia.http.HttpActivity;
import com.bribevia.update.UpdateManager;
import com.bribevia.util.ActivityStyleUtil;

import java.util.ArrayList;

//关于软件界面
public class AboutInfoActivity extends Activity {
	
	private TextView infoText; // 关于我文本对象
	private ScrollView scrollView; // 文本滚动控件
	CheckBox privacyBox;// 用户隐私协议复选框
	boolean privacyChecked;//用户隐私协议确认状态
	/**
	 * Static, so it is readable without an instance; onCreate resets it to false and
	 * finishWithResult sets it to true.
	 */
	public static boolean resultSent = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 监控返回键，返回到主界面
			finishWithResult();
			// Returning true consumes the key, so the default back handling cannot close the
			// activity without setting a result first.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	//隐私复选框点击监听事件
	class PrivacyCheckListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {//重写点击复选框调用的方法
			privacyChecked = privacyBox.isChecked(); 
			//保存用户隐私保护协议是否接受，如果不接受则调用方法退出 
			MainActivity.preferences.putBoolean("privacyChecked", privacyChecked);
			// Unchecking saves false and closes the screen at once, handing false back to the
			// caller; checking only saves true and the screen stays open.
			if (!privacyChecked){//如果不同意协议
				finishWithResult();
			}
		}
	}		
	
    private void finishWithResult()//返回上一层
    {
		resultSent=true;//返回信息已经设定
    	Intent data = new Intent();
       	data.putExtra("privacy_result", privacyChecked);
    	// setResult comes before finish so the caller receives the data; privacyChecked holds the
    	// box state from onCreate or from the last click.
    	setResult(10006, data);
    	finish();//返回主界面
		overridePendingTransition(R.anim.zoomin_left,R.anim.zoomout_left);		
    }	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.dialog);
		setContentView(R.layout.activity_aboutinfo);//设置布局
		//加载文本信息控件
		infoText = (TextView) findViewById(R.id.aboutInfoText);
		//获取文本框控件风格式
		ActivityStyleUtil.applyStyle(this, 0, infoText);
		scrollView = (ScrollView) findViewById(R.id.aboutInforView);
		//获取背景色
		int colorID = MainActivity.blueTheme ? R.color.lightskyblue : R.color.grey;
		scrollView.setBackgroundResource(colorID);
		
		//用户隐私协议是否接受复选框 
		privacyBox=(CheckBox) findViewById(R.id.privacy_CB);
		// The shared flag is a string; only the exact text "true" counts as accepted, and any
		// other value leaves the box unchecked.
		privacyChecked= MainActivity.privacyChecked.equals("true");
		privacyBox.setChecked(privacyChecked);
		privacyBox.setOnClickListener(new PrivacyCheckListener());//设置复选款点击监听事件

		// Cleared on every creation so a flag left by an earlier instance does not count for this
		// one.
		resultSent=false;
		routeIncomingIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		infoText = null;// 释放关于我文本对象
		scrollView = null;// 释放文本滚动控件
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

	// 监控返回按钮点击事件
	public void backToMainA(View v) {
		// 返回到主界面
		finishWithResult();
	}

	// 监控用户检查更新按钮点击事件
	public void checkAppUpdate(View v) {

		// Without the update permission the click does nothing and shows no feedback.
		if (!UpdateManager.permissionGranted)
			return;

		new UpdateManager(this).checkUpdate(true);//检测新版本更新
	}
	
	private void routeIncomingIntent() {
		// 把当前实例转发至MainActivity
		Intent targetIntent = new Intent();
		targetIntent.setClassName("com.bribevia", "com.bribevia.MainActivity");

		// MainActivity is started here only when the name-based intent does not resolve; when it
		// resolves, nothing is started and only the incoming intent is handled.
		if (targetIntent.resolveActivity(getPackageManager()) == null) {
			targetIntent = new Intent();
			targetIntent.setClass(this, MainActivity.class);
			this.startActivity(targetIntent);
		}
		// 获取数据意图
		Intent intent = getIntent();
		// 获得数据的操作类型
		String action = intent.getAction();
		// 获得数据的类型
		String type = intent.getType();

		// Only SEND with text/plain or an image type, and SEND_MULTIPLE with an image type, are
		// handled; any other action, a null type or any other type is ignored.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleText(intent); // Handle text being sent
			} else if (type.startsWith("image/")) {
				handleImage(intent); // Handle single image being sent
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleMultipleImages(intent); // Handle multiple images being
												// sent
			}
		}
	}

	void handleMultipleImages(Intent intent) {
		ArrayList<Uri> imageUris = intent
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		HttpActivity.showToast(this, "AboutInfoActivity 收到多张图片");
	}

	void handleImage(Intent intent) {
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		HttpActivity.showToast(this, "AboutInfoActivity 收到图片");
	}

	void handleText(Intent intent) {
		// 获得数据
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		// 获得标题并以对话框形式显示
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		// Only the title extra is shown; when the sender gives none, Java string concatenation
		// appends the text "null".
		HttpActivity.showToast(this, "AboutInfoActivity 收到文件" + title);
	}

}
