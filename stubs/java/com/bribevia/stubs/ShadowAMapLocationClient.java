/*
 * Stand-in for the location device behind AMap's location client, which never delivers a fix
 * here. Between startLocation and stopLocation it listens to the host's LocationManager
 * (GPS_PROVIDER) and hands each fix to the app's listeners as an AMapLocation of type GPS with
 * error code 0, on the main looper; unless the option turns addresses off, the fix carries the
 * province, city, district and adcode the reverse geocode stand-in gives (AMapData's nearest
 * place). Tests feed it with shadowOf(locationManager).simulateLocation.
 */
package com.bribevia.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {

    private Context context;
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
    private LocationListener gps;
    private boolean needAddress = true;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Implementation
    protected void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    /** Fixes are passed on as the device gives them, whatever the option's interval. */
    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
        needAddress = option.isNeedAddress();
    }

    @Implementation
    protected void startLocation() {
        if (gps != null) {
            return;
        }
        gps = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                AMapLocation fix = new AMapLocation(location);
                fix.setErrorCode(AMapLocation.LOCATION_SUCCESS);
                fix.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
                LatLonPoint point = new LatLonPoint(fix.getLatitude(), fix.getLongitude());
                JSONObject p = needAddress ? AMapData.nearestPlace(point) : null;
                if (p != null) {
                    fix.setProvince(p.optString("city"));
                    fix.setCity(p.optString("city"));
                    fix.setDistrict(p.optString("district"));
                    fix.setAdCode(p.optString("adcode"));
                }
                for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(listeners)) {
                    listener.onLocationChanged(fix);
                }
            }
        };
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps,
                Looper.getMainLooper());
    }

    @Implementation
    protected void stopLocation() {
        if (gps != null) {
            locationManager().removeUpdates(gps);
            gps = null;
        }
    }

    @Implementation
    protected void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
