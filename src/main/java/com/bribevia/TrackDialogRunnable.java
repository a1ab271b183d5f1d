/*
 * Builds the track-display dialog for MainActivity and stores it in activity.alertDialog without
 * showing it. Without a point array, or with an index of 0 or less, the dialog offers only the
 * points and exit buttons; otherwise it also offers sharing. All three button listeners read this
 * object's fields.
 */
package com.bribevia;

import android.app.AlertDialog;

import org.json.JSONArray;

class TrackDialogRunnable implements java.lang.Runnable{
	final MainActivity activity;
	final JSONArray array;
	final int index;
	final String name;
	final long start;
	final long end;
	
	TrackDialogRunnable(MainActivity activity,JSONArray array,
			int index, String name, long start, long end) {
		this.activity = activity;
		this.array = array;  this.index = index;
		this.name=name;  this.start=start;  this.end=end;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("轨迹展示")
		.setMessage(array==null || index<=0 ? "展示图片：" : "展示“轨迹点”或“轨迹线”：")
		.setPositiveButton("轨迹点", new TrackPointClickListener(this));
		if (array!=null && index>0) {
			builder.setNeutralButton("分享", new ShareClickListener(this));
		}
		builder.setNegativeButton("退出", new ExitClickListener(this));
		activity.alertDialog = builder.create();
	}
}
