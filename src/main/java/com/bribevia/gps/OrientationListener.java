/*
 * Turns orientation-sensor readings into a heading and pushes it to the sky view, its heading text
 * and the map's position marker. Each event adds the display rotation to the raw azimuth. It then
 * corrects the result with GPS data held in static fields of MainActivity and GpsActivity. While a
 * fix exists and the speed reaches speedThreshold, the gap between compass and baseBearing is
 * stored in azimuthOffset, and slower readings subtract it. The view is updated only once
 * skySatView exists, while currentMarker and aMap are used on every event.
 */
package com.bribevia.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.WindowManager;

import com.bribevia.MainActivity;

import java.text.DecimalFormat;

public final class OrientationListener implements SensorEventListener {
	private float azimuth;
	/**
	 * Compass minus GPS bearing, taken at the last fast reading with a fix; outside gpsOnlyMode it
	 * is cleared at the start of each event.
	 */
	private float azimuthOffset = 0;
	private int rotation = 0;
	private DecimalFormat format = new DecimalFormat("##0.0000000");
	private Long beginPostTime = 0L;
	private float[][] fReportPos = {
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{0, 0, 0, 0}};
	private Double beforeRotateAngleSensor = 0d;
	private Double[] lastBeforeAngleSensor = {0d, 0d, 0d};
	private	Double[] beforeAngleSensor = {0d, 0d, 0d};


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			WindowManager windowManager = (WindowManager) MainActivity.appContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			rotation = display.getOrientation();
			// The display orientation counts quarter turns, so rotation 1 with a sensor reading of
			// 300 gives (90 + 300) % 360 = 30.
			azimuth = (rotation * 90 + sensorEvent.values[0]) % 360;
			if (!MainActivity.gpsOnlyMode) {
				azimuthOffset = 0;
			}
			// A speed in km/h, as speedThreshold is: unless useGpsSpeed, that of the last fix.
			float speedKmh = MainActivity.useGpsSpeed ? MainActivity.bearingDelta : (GpsActivity.lastLocation == null ? 0 : GpsActivity.lastLocation.getSpeed() * 3.6f);
			if (MainActivity.gpsFixed && speedKmh >= MainActivity.speedThreshold) {
				// With azimuth 100 and baseBearing 90 this stores 10, so in gpsOnlyMode a later
				// slow reading of 105 shows 95 on the dial.
				azimuthOffset = azimuth - (float) MainActivity.baseBearing;
			}

			// Below the threshold, or with no location, the view shows the corrected compass
			// heading, wrapped into 0 to 360. Otherwise it shows baseBearing directly.
			float offsetAzimuth = (GpsActivity.lastLocation == null || speedKmh < MainActivity.speedThreshold) ? (azimuth - azimuthOffset + 360) % 360 : (float) MainActivity.baseBearing;
			if (GpsActivity.skySatView != null) {
				GpsActivity.skySatView.setDegree(offsetAzimuth);
				// Adding 0.5 rounds to the nearest degree, and % 360 folds 359.6 round to 0.
				GpsActivity.headingView.setText((int) (offsetAzimuth + 0.5) % 360 + "°");
			}
			if (speedKmh >= MainActivity.speedThreshold) {
				MainActivity.currentMarker.setRotateAngle(-MainActivity.cameraRotation);
			} else {
				// Below the threshold the marker turns by camera bearing minus the corrected
				// heading; above it, only against the camera rotation.
				MainActivity.currentMarker.setRotateAngle(MainActivity.aMap.getCameraPosition().bearing - azimuth + azimuthOffset);
			}
		}
	}
}
