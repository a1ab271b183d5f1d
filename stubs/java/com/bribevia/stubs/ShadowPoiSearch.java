/*
 * Stand-in for AMap's cloud POI search (keyword and around searches), which can't be reached here.
 * Answers from amap-data.json: a keyword matches names and types in the query's city ("" for any);
 * with a SearchBound only places within its radius are kept, nearest first, with their distance.
 */
package com.bribevia.stubs;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;

@Implements(PoiSearch.class)
public class ShadowPoiSearch {

    private PoiSearch.Query query;
    private PoiSearch.SearchBound bound;
    private PoiSearch.OnPoiSearchListener listener;

    @Implementation
    protected void __constructor__(Context context, PoiSearch.Query query) {
        this.query = query;
    }

    @Implementation
    protected void setOnPoiSearchListener(PoiSearch.OnPoiSearchListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void setBound(PoiSearch.SearchBound bound) {
        this.bound = bound;
    }

    @Implementation
    protected void searchPOIAsyn() {
        final PoiSearch.Query q = query;
        final PoiSearch.SearchBound b = bound;
        final PoiSearch.OnPoiSearchListener l = listener;
        String keyword = q.getQueryString();
        ArrayList<PoiItem> found = new ArrayList<PoiItem>();
        JSONArray places = AMapData.array("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            if (!AMapData.inCity(p, q.getCity())
                    || !(p.optString("name").contains(keyword) || p.optString("type").contains(keyword))) {
                continue;
            }
            PoiItem item = AMapData.poiItem(p);
            if (b != null) {
                int distance = (int) Math.round(AMapData.distance(b.getCenter(), item.getLatLonPoint()));
                if (distance > b.getRange()) {
                    continue;
                }
                item.setDistance(distance);
            }
            found.add(item);
        }
        if (b != null) {
            found.sort(Comparator.comparingInt(PoiItem::getDistance));
        }
        int size = q.getPageSize();
        int from = Math.min(found.size(), (Math.max(q.getPageNum(), 1) - 1) * size);
        int to = Math.min(found.size(), from + size);
        ArrayList<PoiItem> page = new ArrayList<PoiItem>(found.subList(from, to));
        final PoiResult result = PoiResult.createPagedResult(q, b, new ArrayList<String>(),
                new ArrayList<SuggestionCity>(), size, found.size(), page);
        AMapData.post(() -> l.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS));
    }
}
