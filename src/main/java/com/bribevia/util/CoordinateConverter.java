/*
 * Converts a GPS (WGS-84) latitude/longitude into map coordinates through the map SDK's converter,
 * which is built on MainActivity's application context, and returns them as {latitude, longitude}.
 */
package com.bribevia.util;

import com.amap.api.maps.model.LatLng;
import com.bribevia.MainActivity;

/**
 * GPS（WGS-84）坐标转换为地图坐标，由高德 CoordinateConverter 完成
 */
public class CoordinateConverter {

    public static double[] convert(double lat, double lng) {
        LatLng latLng = new com.amap.api.maps.CoordinateConverter(MainActivity.appContext)
                .from(com.amap.api.maps.CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(lat, lng)).convert();
        return new double[]{latLng.latitude, latLng.longitude};
    }
}
