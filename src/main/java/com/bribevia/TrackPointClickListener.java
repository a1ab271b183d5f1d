/*
 * Handles the dialog's points button: it toggles the points flag, clears overlays, deletes the
 * track file, hides the bottom panel and then draws again.
 */
package com.bribevia;

import android.content.DialogInterface;
import android.view.View;

class TrackPointClickListener implements DialogInterface.OnClickListener {
	final TrackDialogRunnable trackDialog;
	TrackPointClickListener(TrackDialogRunnable trackDialog) {
		this.trackDialog = trackDialog;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Flips the points flag on each press, so repeated presses alternate the value passed to
		// showRoute.
		trackDialog.activity.showPoints = !trackDialog.activity.showPoints;  // 状态取反
		// Overlays are cleared before drawing so the new route does not stack on the old one.
		trackDialog.activity.clearOverlays();
		trackDialog.activity.deleteTrackFile();
		trackDialog.activity.hasRouteOverlay = true;  
		if (MainActivity.bottomPanel!=null)
			MainActivity.bottomPanel.setVisibility(View.INVISIBLE);
		// The same test the dialog uses: with no array, or an index of 0 or less, media for the
		// start-end range is loaded instead of drawing the route.
		if (trackDialog.array==null || trackDialog.index<=0) trackDialog.activity.loadMedia(trackDialog.start, trackDialog.end);
		else trackDialog.activity.showRoute(trackDialog.array,trackDialog.activity.showPoints,trackDialog.index,trackDialog.name,trackDialog.start, trackDialog.end);
	}
}
