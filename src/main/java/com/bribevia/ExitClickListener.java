/*
 * Handles the track dialog's exit button. It dismisses the dialog, deletes the track file, clears
 * the route-overlay flag, stops the voice recorder and shows the bottom panel again if it exists.
 */
package com.bribevia;

import android.content.DialogInterface;
import android.view.View;

class ExitClickListener implements DialogInterface.OnClickListener {
	final TrackDialogRunnable trackDialog;
	ExitClickListener(TrackDialogRunnable trackDialog) {
		this.trackDialog = trackDialog;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		trackDialog.activity.deleteTrackFile();
		trackDialog.activity.hasRouteOverlay = false;
		
		trackDialog.activity.stopVoiceRecorder();
		if (MainActivity.bottomPanel!=null)
			MainActivity.bottomPanel.setVisibility(View.VISIBLE);
	}
}
