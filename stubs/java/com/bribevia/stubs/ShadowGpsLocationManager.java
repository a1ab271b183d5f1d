/*
 * Stand-in for the phone's GPS engine status behind LocationManager's old GpsStatus calls
 * (addGpsStatusListener, removeGpsStatusListener, getGpsStatus): Robolectric refuses them above
 * API 30 whatever the targetSdk, while the app targets 23, where a phone allows them. It keeps the
 * app's GpsStatus listeners; each satellite status the host feeds with simulateGnssStatus is told
 * to them as GPS_EVENT_SATELLITE_STATUS, and getGpsStatus answers GpsStatus.create of the last one,
 * as the platform does. Everything else stays Robolectric's ShadowLocationManager.
 */
package com.bribevia.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();
    private GnssStatus gnssStatus;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!gpsListeners.contains(listener)) {
            gpsListeners.add(listener);
        }
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    /** Before any status, the given object (the app passes null) comes back unchanged. */
    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return gnssStatus == null ? status : GpsStatus.create(gnssStatus, 0);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        gnssStatus = status;
        for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(gpsListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
