/*
 * Stand-in for AMap's cloud weather search, which can't be reached here. Answers live or forecast
 * weather (by the query's type) from amap-data.json for a city given by name, by its adcode or by
 * the adcode of a district in it; a city without weather gets the SDK's empty live result and an
 * empty forecast list.
 */
package com.bribevia.stubs;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(WeatherSearch.class)
public class ShadowWeatherSearch {

    private WeatherSearchQuery query;
    private WeatherSearch.OnWeatherSearchListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setQuery(WeatherSearchQuery query) {
        this.query = query;
    }

    @Implementation
    protected void setOnWeatherSearchListener(WeatherSearch.OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK's search, which queries AMap's web service, this reads amap-data.json and
     * hands the result to AMapData.post with CODE_AMAP_SUCCESS every time, even when no city
     * matches and the live fields stay unset or the forecast has no days.
     */
    @Implementation
    protected void searchWeatherAsyn() {
        final WeatherSearchQuery q = query;
        final WeatherSearch.OnWeatherSearchListener l = listener;
        JSONObject w = weather(q.getCity());
        if (q.getType() == WeatherSearchQuery.WEATHER_TYPE_LIVE) {
            LocalWeatherLive live = new LocalWeatherLive();
            if (w != null) {
                JSONObject now = w.optJSONObject("live");
                live.setProvince(w.optString("province"));
                live.setCity(w.optString("city"));
                live.setAdCode(w.optString("adcode"));
                live.setWeather(now.optString("weather"));
                live.setTemperature(now.optString("temperature"));
                live.setWindDirection(now.optString("winddirection"));
                live.setWindPower(now.optString("windpower"));
                live.setHumidity(now.optString("humidity"));
                live.setReportTime(now.optString("reporttime"));
            }
            final LocalWeatherLiveResult result = LocalWeatherLiveResult.createPagedResult(q, live);
            AMapData.post(() -> l.onWeatherLiveSearched(result, AMapException.CODE_AMAP_SUCCESS));
        } else {
            LocalWeatherForecast forecast = new LocalWeatherForecast();
            List<LocalDayWeatherForecast> days = new ArrayList<LocalDayWeatherForecast>();
            if (w != null) {
                JSONObject f = w.optJSONObject("forecast");
                forecast.setProvince(w.optString("province"));
                forecast.setCity(w.optString("city"));
                forecast.setAdCode(w.optString("adcode"));
                forecast.setReportTime(f.optString("reporttime"));
                JSONArray casts = f.optJSONArray("casts");
                for (int i = 0; i < casts.length(); i++) {
                    JSONObject c = casts.optJSONObject(i);
                    LocalDayWeatherForecast day = new LocalDayWeatherForecast();
                    day.setDate(c.optString("date"));
                    day.setWeek(c.optString("week"));
                    day.setDayWeather(c.optString("dayweather"));
                    day.setNightWeather(c.optString("nightweather"));
                    day.setDayTemp(c.optString("daytemp"));
                    day.setNightTemp(c.optString("nighttemp"));
                    day.setDayWindDirection(c.optString("daywind"));
                    day.setNightWindDirection(c.optString("nightwind"));
                    day.setDayWindPower(c.optString("daypower"));
                    day.setNightWindPower(c.optString("nightpower"));
                    days.add(day);
                }
            }
            forecast.setWeatherForecast(days);
            final LocalWeatherForecastResult result =
                    LocalWeatherForecastResult.createPagedResult(q, forecast);
            AMapData.post(() -> l.onWeatherForecastSearched(result, AMapException.CODE_AMAP_SUCCESS));
        }
    }

    private static JSONObject weather(String city) {
        String name = city == null ? "" : city;
        JSONArray places = AMapData.array("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.optJSONObject(i).optString("adcode").equals(name)) {
                name = places.optJSONObject(i).optString("city");
            }
        }
        JSONArray all = AMapData.array("weather");
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.optJSONObject(i);
            if (!name.isEmpty() && (w.optString("adcode").equals(name) || AMapData.inCity(w, name))) {
                return w;
            }
        }
        return null;
    }
}
