/*
 * Stand-in for the data behind AMap's cloud (POI, weather, bus lines), which can't be reached here.
 * Holds amap-data.json (places, bus lines by stop name, weather by city) for the search shadows
 * and the helpers they share: haversine distances, nearest place, answers posted to the main
 * looper as the SDK's async callbacks are.
 */
package com.bribevia.stubs;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class AMapData {

    /** Metres from the nearest known place beyond which a point is in no known city. */
    private static final double CITY_RANGE = 50000;

    private static JSONObject data;

    private AMapData() {
    }

    private static synchronized JSONObject data() {
        if (data == null) {
            try (InputStream in = AMapData.class.getResourceAsStream("/amap-data.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("amap-data.json", e);
            }
        }
        return data;
    }

    static JSONArray array(String name) {
        return data().optJSONArray(name);
    }

    static JSONObject place(String name) {
        JSONArray places = array("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.optJSONObject(i).optString("name").equals(name)) {
                return places.optJSONObject(i);
            }
        }
        return null;
    }

    /** The nearest place, or null when the point lies in no known city. */
    static JSONObject nearestPlace(LatLonPoint point) {
        JSONArray places = array("places");
        JSONObject nearest = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            if (nearest == null || distance(point, point(p)) < distance(point, point(nearest))) {
                nearest = p;
            }
        }
        return nearest != null && distance(point, point(nearest)) <= CITY_RANGE ? nearest : null;
    }

    /** A city given as the SDK's queries take it: "" for any, else a name ("北京" or "北京市"). */
    static boolean inCity(JSONObject o, String city) {
        return city == null || o.optString("city").startsWith(city);
    }

    static LatLonPoint point(JSONObject o) {
        return new LatLonPoint(o.optDouble("lat"), o.optDouble("lng"));
    }

    static PoiItem poiItem(JSONObject p) {
        PoiItem item = new PoiItem("B" + Integer.toHexString(p.optString("name").hashCode()), point(p),
                p.optString("name"), p.optString("address"));
        item.setCityName(p.optString("city"));
        item.setAdName(p.optString("district"));
        item.setAdCode(p.optString("adcode"));
        item.setTypeDes(p.optString("type"));
        item.setTel(p.optString("tel"));
        return item;
    }

    /** Haversine distance in metres. */
    static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
