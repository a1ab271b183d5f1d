/*
 * Stand-in for AMap's cloud bus route planning, which can't be reached here. For each bus line of
 * the query's city in amap-data.json it rides from the stop nearest the start to the stop nearest
 * the end, with the walks to and from them (each at most MAX_WALK), fastest path first; no such
 * line gives a result with no paths; a query without start and end gets the invalid-parameter code.
 */
package com.bribevia.stubs;

import android.content.Context;

import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteBusWalkItem;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkStep;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@Implements(RouteSearch.class)
public class ShadowRouteSearch {

    private static final double MAX_WALK = 2000;
    /** Metres per second. */
    private static final double WALK_SPEED = 1.2;
    /** Taxi fare: flag fall (yuan) covering the first kilometres, then yuan per kilometre. */
    private static final double TAXI_START = 13, TAXI_START_KM = 3, TAXI_PER_KM = 2.3;

    private RouteSearch.OnRouteSearchListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setRouteSearchListener(RouteSearch.OnRouteSearchListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void calculateBusRouteAsyn(RouteSearch.BusRouteQuery query) {
        final RouteSearch.OnRouteSearchListener l = listener;
        if (query.getFromAndTo() == null) {
            AMapData.post(() -> l.onBusRouteSearched(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER));
            return;
        }
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        List<BusPath> paths = new ArrayList<BusPath>();
        JSONArray lines = AMapData.array("buslines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (!AMapData.inCity(line, query.getCity())) {
                continue;
            }
            JSONArray names = line.optJSONArray("stops");
            List<JSONObject> stops = new ArrayList<JSONObject>();
            for (int k = 0; k < names.length(); k++) {
                stops.add(AMapData.place(names.optString(k)));
            }
            int on = nearest(stops, from);
            int off = nearest(stops, to);
            if (on != off && AMapData.distance(from, AMapData.point(stops.get(on))) <= MAX_WALK
                    && AMapData.distance(AMapData.point(stops.get(off)), to) <= MAX_WALK) {
                paths.add(busPath(line, stops, on, off, from, to));
            }
        }
        paths.sort(Comparator.comparingLong(BusPath::getDuration));
        BusRouteResult result = new BusRouteResult();
        result.setBusQuery(query);
        result.setStartPos(from);
        result.setTargetPos(to);
        result.setPaths(paths);
        double km = AMapData.distance(from, to) / 1000;
        result.setTaxiCost((float) (TAXI_START + Math.max(0, km - TAXI_START_KM) * TAXI_PER_KM));
        AMapData.post(() -> l.onBusRouteSearched(result, AMapException.CODE_AMAP_SUCCESS));
    }

    private static int nearest(List<JSONObject> stops, LatLonPoint point) {
        int best = 0;
        for (int k = 1; k < stops.size(); k++) {
            if (AMapData.distance(point, AMapData.point(stops.get(k)))
                    < AMapData.distance(point, AMapData.point(stops.get(best)))) {
                best = k;
            }
        }
        return best;
    }

    private static BusPath busPath(JSONObject line, List<JSONObject> stops, int on, int off,
            LatLonPoint from, LatLonPoint to) {
        int step = on < off ? 1 : -1;
        List<LatLonPoint> polyline = new ArrayList<LatLonPoint>();
        List<BusStationItem> passed = new ArrayList<BusStationItem>();
        float busDistance = 0;
        for (int k = on; k != off + step; k += step) {
            LatLonPoint point = AMapData.point(stops.get(k));
            if (k != on) {
                busDistance += AMapData.distance(polyline.get(polyline.size() - 1), point);
                if (k != off) {
                    passed.add(station(stops.get(k)));
                }
            }
            polyline.add(point);
        }
        RouteBusLineItem bus = new RouteBusLineItem();
        bus.setBusLineName(line.optString("name"));
        bus.setBusLineType(line.optString("type"));
        bus.setOriginatingStation(stops.get(0).optString("name"));
        bus.setTerminalStation(stops.get(stops.size() - 1).optString("name"));
        bus.setBasicPrice((float) line.optDouble("price"));
        bus.setTotalPrice((float) line.optDouble("price"));
        bus.setDepartureBusStation(station(stops.get(on)));
        bus.setArrivalBusStation(station(stops.get(off)));
        bus.setPassStations(passed);
        bus.setPassStationNum(passed.size());
        bus.setPolyline(polyline);
        bus.setDistance(busDistance);
        bus.setDuration((float) (busDistance / (line.optDouble("speed") / 3.6)));

        BusStep ride = new BusStep();
        ride.setWalk(walk(from, polyline.get(0), "步行到" + stops.get(on).optString("name")));
        ride.setBusLines(new ArrayList<RouteBusLineItem>(Arrays.asList(bus)));
        BusStep last = new BusStep();
        last.setWalk(walk(polyline.get(polyline.size() - 1), to, "步行到终点"));

        BusPath path = new BusPath();
        path.setSteps(new ArrayList<BusStep>(Arrays.asList(ride, last)));
        float walkDistance = ride.getWalk().getDistance() + last.getWalk().getDistance();
        path.setWalkDistance(walkDistance);
        path.setBusDistance(busDistance);
        path.setDistance(walkDistance + busDistance);
        path.setDuration(ride.getWalk().getDuration() + (long) bus.getDuration()
                + last.getWalk().getDuration());
        path.setCost((float) line.optDouble("price"));
        return path;
    }

    private static BusStationItem station(JSONObject stop) {
        BusStationItem station = new BusStationItem();
        station.setBusStationName(stop.optString("name"));
        station.setLatLonPoint(AMapData.point(stop));
        station.setAdCode(stop.optString("adcode"));
        return station;
    }

    private static RouteBusWalkItem walk(LatLonPoint origin, LatLonPoint destination, String instruction) {
        float distance = (float) AMapData.distance(origin, destination);
        WalkStep step = new WalkStep();
        step.setInstruction(instruction);
        step.setDistance(distance);
        step.setDuration((float) (distance / WALK_SPEED));
        step.setPolyline(new ArrayList<LatLonPoint>(Arrays.asList(origin, destination)));
        RouteBusWalkItem walk = new RouteBusWalkItem();
        walk.setOrigin(origin);
        walk.setDestination(destination);
        walk.setSteps(new ArrayList<WalkStep>(Arrays.asList(step)));
        walk.setPolyline(step.getPolyline());
        walk.setDistance(distance);
        walk.setDuration((long) step.getDuration());
        return walk;
    }
}
