/*
 * Checks that describeBusRoute returns an empty string for a path whose only step has no bus line
 * or railway.
 */
package com.bribevia.util;

import static org.junit.Assert.assertEquals;

import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;

import java.util.Collections;

import org.junit.Test;

public class AppHelperTest {

    @Test
    public void busRouteWithoutLinesOrRailwayHasAnEmptyDescription() {
        BusPath walkOnly = new BusPath();
        walkOnly.setSteps(Collections.singletonList(new BusStep()));
        assertEquals("", AppHelper.describeBusRoute(walkOnly));
    }
}
