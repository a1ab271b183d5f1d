package com.bribevia;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import com.bribevia.util.SdCardFileUtils;
import com.bribevia.util.ToastUtils;

import java.io.File;

/**
 * "分享" button, only added when a track exists; after sharing it clears the route overlay and shows
 * the bottom panel again.
 */
class ShareClickListener implements DialogInterface.OnClickListener {
	
	final TrackDialogRunnable trackDialog;
	ShareClickListener(TrackDialogRunnable trackDialog) {
		this.trackDialog = trackDialog;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent  intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		Uri uri;
		// From API 21 the shared file is taken from the trip directory by the name held in
		// trackFileName; older versions insert the screenshot into MediaStore and share the returned
		// content URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			File dir = SdCardFileUtils.getTripFileDir(MainActivity.appContext);
			File file = new File(dir, trackDialog.activity.trackFileName);
			uri = Uri.fromFile(file);
		} else {
			ContentResolver resolver = trackDialog.activity.getContentResolver();
			String url = MediaStore.Images.Media.insertImage(resolver, trackDialog.activity.screenshot, trackDialog.activity.imagePath, null);
			// insertImage returns null on failure: say so and share nothing.
			if (url == null) {
				ToastUtils.showShortToast(trackDialog.activity, "分享失败：图片未能存入图库");
				return;
			}
			uri = Uri.parse(url);
		}
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("*/*");
		trackDialog.activity.startActivity(Intent.createChooser(intent, "选择分享应用"));
		trackDialog.activity.hasRouteOverlay = false;
		trackDialog.activity.stopVoiceRecorder();
		if (MainActivity.bottomPanel!=null)
			MainActivity.bottomPanel.setVisibility(View.VISIBLE);
	}
}
