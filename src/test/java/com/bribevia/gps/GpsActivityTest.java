/*
 * Opens the GPS screen through the main menu and feeds it Robolectric-simulated satellite status,
 * location fixes and orientation events, then reads the static views and counters that GpsActivity
 * exposes. One test checks the formatted coordinates, speed, accuracy, altitude and heading
 * together with the map marker's rotation. Another checks that closing the screen removes its
 * location listener. A third checks the per-system satellite counts and the icon chosen for an
 * unlisted PRN.
 */
package com.bribevia.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bribevia.MainActivity;
import com.bribevia.MenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GpsActivityTest {

    /**
     * Adds one satellite with fixed elevation 30 and azimuth 90 and with the ephemeris and almanac
     * flags set; only the system, id, signal strength and used flag vary between calls.
     */
    private static GnssStatus.Builder add(GnssStatus.Builder b, int system, int svid, float snr, boolean used) {
        return b.addSatellite(system, svid, snr, 30f, 90f, true, true, used, false, 0f, false, 0f);
    }

    /**
     * Sends the status to the screen's GNSS callback through the shadow location manager.
     */
    private static void feedAndDraw(LocationManager lm, GnssStatus status) {
        shadowOf(lm).simulateGnssStatus(status);
        // the host draws no frames: draw one, as the screen would after invalidate()
        GpsActivity.skySatView.draw(new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void showsFixSatellitesAndCompass() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // An orientation sensor is registered before the screen opens, so the screen has one to
        // listen to.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Menu item 5 of the main screen opens the GPS screen.
        MenuScreen.open(MenuScreen.startMain(), 5, GpsActivity.class);

        GnssStatus.Builder b = new GnssStatus.Builder();
        add(b, GnssStatus.CONSTELLATION_GPS, 5, 40f, true);
        add(b, GnssStatus.CONSTELLATION_BEIDOU, 20, 35f, true);
        feedAndDraw(lm, b.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.5);
        fix.setLongitude(116.25);
        fix.setAccuracy(4.6f);
        fix.setAltitude(51.2);
        fix.setSpeed(10f);
        fix.setBearing(30f);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The first line is used/visible satellites, 2/2; 116.25 gives 116°, 0.25×60 = 15', 0",
        // and 39.5 gives 39°30'0", with E and N for positive values.
        assertEquals("2/2\n116°15'0\"E,  39°30'0\"N", GpsActivity.coordinatesView.getText().toString());
        // 10 m/s × 3.6 = 36 km/h; accuracy 4.6 is shown rounded as 5 and altitude 51.2 as 51.
        assertEquals("36km", GpsActivity.speedView.getText().toString());
        assertEquals("5m", GpsActivity.accuracyView.getText().toString());
        assertEquals("51m", GpsActivity.altitudeView.getText().toString());

        // moving: the GPS bearing is shown; at rest: the compass, less the offset kept in gpsOnlyMode
        MainActivity.gpsOnlyMode = true;
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90.4f, 0, 0}).build());
        // While moving, the heading is the fix bearing, 30°, and the marker is not rotated.
        assertEquals("30°", GpsActivity.headingView.getText().toString());
        assertEquals(0f, MainActivity.currentMarker.getRotateAngle(), 0.01f);
        fix.setLatitude(-39.5);
        fix.setLongitude(-116.25);
        fix.setSpeed(0f);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Negative latitude and longitude keep the same digits and switch to S and W.
        assertEquals("2/2\n116°15'0\"W,  39°30'0\"S", GpsActivity.coordinatesView.getText().toString());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{20.4f, 0, 0}).build());
        MainActivity.gpsOnlyMode = false;
        // The expected 320° equals 20.4 less 60 (the 90.4 reading taken while moving minus the 30°
        // bearing), about -40, wrapped into 0–360; the marker angle of 40 is 360 less that
        // heading.
        assertEquals("320°", GpsActivity.headingView.getText().toString());
        assertEquals(40f, MainActivity.currentMarker.getRotateAngle(), 0.01f);
    }

    @Test
    public void leavingStopsTheLocationClient() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        MenuScreen.startMain();
        // MenuScreen.startMain already registers listeners of its own; this count is the baseline
        // the GPS screen's full lifecycle must return to.
        int listeners = shadowOf(lm).getLocationUpdateListeners().size();
        Robolectric.buildActivity(GpsActivity.class).setup().pause().stop().destroy();
        assertEquals(listeners, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void satellitesAreCountedPerSystem() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        MenuScreen.open(MenuScreen.startMain(), 5, GpsActivity.class);
        GnssStatus.Builder b = new GnssStatus.Builder();
        add(b, GnssStatus.CONSTELLATION_GPS, 5, 40f, true);
        add(b, GnssStatus.CONSTELLATION_SBAS, 220, 30f, false);   // PRN 133
        add(b, GnssStatus.CONSTELLATION_GLONASS, 10, 30f, true);  // PRN 74
        add(b, GnssStatus.CONSTELLATION_BEIDOU, 20, 35f, true);   // PRN 220
        add(b, GnssStatus.CONSTELLATION_BEIDOU, 21, 35f, false);
        add(b, GnssStatus.CONSTELLATION_QZSS, 193, 25f, true);
        add(b, GnssStatus.CONSTELLATION_GPS, 7, 0f, false);       // no signal: not counted
        add(b, GnssStatus.CONSTELLATION_GALILEO, 3, 40f, true);   // not in GpsStatus
        feedAndDraw(lm, b.build());
        // GPS id 5 is used, and the SBAS satellite joins the visible count of the same group,
        // giving 2 visible and 1 used.
        assertEquals(1, GpsActivity.usUsedCount);
        assertEquals(2, GpsActivity.usVisibleCount);
        assertEquals(1, GpsActivity.ruUsedCount);
        assertEquals(1, GpsActivity.ruVisibleCount);
        // Two BeiDou satellites are visible and one is used; the QZSS satellite with id 193 falls
        // into the xx group.
        assertEquals(1, GpsActivity.cnUsedCount);
        assertEquals(2, GpsActivity.cnVisibleCount);
        assertEquals(1, GpsActivity.xxUsedCount);
        assertEquals(1, GpsActivity.xxVisibleCount);
        // Totals are the sums of the four groups: used 1+1+1+1 = 4, visible 2+1+2+1 = 6, so the
        // Galileo satellite is in neither.
        assertEquals(4, GpsActivity.usedSatelliteCount);
        assertEquals(6, GpsActivity.visibleSatelliteCount);

        // 列出范围之外的卫星（PRN 194）用 xx 图标
        feedAndDraw(lm, add(new GnssStatus.Builder(), GnssStatus.CONSTELLATION_QZSS, 194, 25f, false).build());
        // After drawing, the icon last selected is the xx bitmap.
        assertSame(GpsActivity.xxSatelliteBitmap, GpsActivity.currentSatelliteBitmap);
    }
}
