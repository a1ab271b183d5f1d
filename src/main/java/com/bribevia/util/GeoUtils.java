/*
 * Geometry helpers for a route made of pieces of map points. Bearing and straight-line distance
 * between two LatLng points are computed with android.location.Location, and the two route sums
 * build on those distances. pathLengthFrom measures what is left of the current piece from a given
 * position. sumRemainingDistance adds that figure to the precomputed lengths of all later pieces.
 * Both read the current piece from routeIndex[1][0], and pathLengthFrom also reads the first
 * unvisited point from routeIndex[1][1].
 */
package com.bribevia.util;

import android.location.Location;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class GeoUtils {
    public static float bearingBetween(LatLng startLL, LatLng endLL) {
        double startLat = startLL.latitude;
        double startLon = startLL.longitude;
        double endLat = endLL.latitude;
        double endLon = endLL.longitude; // 用android中的Location类可以很方便的计算方向通常
        Location start = new Location("point A");
        start.setLatitude(startLat);
        start.setLongitude(startLon);
        Location end = new Location("point B");
        end.setLatitude(endLat);
        end.setLongitude(endLon);
        // bearingTo gives degrees east of true north, from -180 to 180.
        float bearing = start.bearingTo(end); // (it's already in degrees)

        // bearing is an angle from -180 < 0 < 180 where 0 is North
        // so we need to convert these values
        if (bearing < 0) {
            // Moves negative bearings into 0 to 360, e.g. -90 becomes 270.
            bearing += 360;
        }
        return bearing;
    }
    public static float distanceBetween(LatLng startLL, LatLng endLL) {
        double startLat = startLL.latitude;
        double startLon = startLL.longitude;
        double endLat = endLL.latitude;
        double endLon = endLL.longitude; // 用android中的Location类计算两点距离
        Location start = new Location("point A");
        start.setLatitude(startLat);
        start.setLongitude(startLon);
        Location end = new Location("point B");
        end.setLatitude(endLat);
        end.setLongitude(endLon);
        // distanceTo returns metres.
        float distance = start.distanceTo(end);
        return distance;
    }
    public static float sumRemainingDistance(float firstRoute, float[] distance, List<LatLng>[] routePiecesLatLng, int[][] routeIndex) {
        float sumdistance = firstRoute;
        // Starts after the current piece, since firstRoute already covers it. With 5 pieces and
        // current piece 2 it adds distance[3] and distance[4], so distance needs as many entries
        // as routePiecesLatLng.
        for (int p = routeIndex[1][0] + 1; p < routePiecesLatLng.length; p++) {
            sumdistance = sumdistance + distance[p];
        }
        return sumdistance;
    }
    public static float pathLengthFrom(LatLng cameralatlng, List<LatLng>[] routePiecesLatLng, int[][] routeIndex) {
        int i = routeIndex[1][0];
        int start = routeIndex[1][1];
        float sumdistance = 0f;
        if (routePiecesLatLng != null) {
            int size = routePiecesLatLng[i].size();
            // When start is past the piece's last point the sum stays 0.
            if (size > 0 && size > start) {
                for (int p = start; p < size; p++) {
                    LatLng next = routePiecesLatLng[i].get(p);
                    sumdistance = sumdistance + GeoUtils.distanceBetween(cameralatlng, next);
                    // Each leg starts where the last one ended, so the first leg runs from the
                    // given position to point start and later legs follow the piece's points in
                    // order.
                    cameralatlng = next;
                }
            }
        }
        return sumdistance;
    }
}
