/*
 * Stand-in for AMap's cloud reverse geocoding, which can't be reached here. Takes the city,
 * district and adcode of the nearest place in amap-data.json (its street address too when it lies
 * within the query's radius); a point in no known city gets an empty address.
 */
package com.bribevia.stubs;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeocodeSearch.class)
public class ShadowGeocodeSearch {

    private GeocodeSearch.OnGeocodeSearchListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setOnGeocodeSearchListener(GeocodeSearch.OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void getFromLocationAsyn(RegeocodeQuery query) {
        final GeocodeSearch.OnGeocodeSearchListener l = listener;
        RegeocodeAddress address = new RegeocodeAddress();
        JSONObject p = AMapData.nearestPlace(query.getPoint());
        if (p != null) {
            address.setProvince(p.optString("city"));
            address.setCity(p.optString("city"));
            address.setDistrict(p.optString("district"));
            address.setAdCode(p.optString("adcode"));
            boolean near = AMapData.distance(query.getPoint(), AMapData.point(p)) <= query.getRadius();
            address.setFormatAddress(p.optString("city") + p.optString("district")
                    + (near ? p.optString("address") : ""));
        }
        final RegeocodeResult result = new RegeocodeResult(query, address);
        AMapData.post(() -> l.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS));
    }
}
