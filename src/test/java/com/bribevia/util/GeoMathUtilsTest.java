/*
 * Checks pointToSegmentDistance when the nearest point is a segment end, and when both ends are
 * the same point.
 */
package com.bribevia.util;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps.model.LatLng;

import org.junit.Test;

public class GeoMathUtilsTest {

    @Test
    public void segmentDistanceIsToTheNearerEndOrTheOnlyPoint() {
        LatLng point = new LatLng(0, 3), origin = new LatLng(0, 0), end = new LatLng(0, 1);
        // (0,3) lies past the end (0,1), so the distance is to that end, within 0.01.
        assertEquals(GeoUtils.distanceBetween(point, end), GeoMathUtils.pointToSegmentDistance(point, origin, end), 0.01);
        assertEquals(GeoUtils.distanceBetween(point, end), GeoMathUtils.pointToSegmentDistance(point, end, end), 0.01);
    }
}
