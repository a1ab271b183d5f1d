/*
 * Shows live weather and a multi-day forecast for a coordinate pair received in the launching
 * intent. onCreate reverse-geocodes that point through AMap. The callback shows the formatted
 * address and, when the result carries an adcode, starts separate live and forecast weather
 * queries for it. Each query answers asynchronously into its own callback, which fills the
 * matching text views. The finishing flag is set when the screen closes, and from then on every
 * callback returns early, so a late answer touches nothing.
 */
package com.bribevia.poiaroundsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.bribevia.MainActivity;
import com.bribevia.R;
import com.bribevia.util.ActivityStyleUtil;
import com.bribevia.util.ToastUtils;

import java.util.List;

public class WeatherSearchActivity extends Activity implements WeatherSearch.OnWeatherSearchListener, GeocodeSearch.OnGeocodeSearchListener {

    private TextView weatherText;
    private TextView tempText;
    private TextView windText;
    private TextView windUnitText;
    private TextView humidityText;
    private TextView humidityUnitText;
    private TextView liveReportTimeText;
    private TextView forecastReportTimeText;
    private TextView forecastText;
    private TextView forecastDataText;
    private WeatherSearchQuery searchQuery;
    private WeatherSearch weatherSearch;
    private LocalWeatherLive liveWeather;
    private LocalWeatherForecast forecastWeather;
    private GeocodeSearch geocodeSearch;
    private boolean finishing;

    /**
     * Administrative area code from reverse geocoding; both weather queries are keyed on it.
     */
    String adCode;
    TextView cityText;

    double[] location;

    /**
     * Raises finishing before finish, so asynchronous callbacks still in flight return without
     * touching the views.
     */
    private void exit()
    {
        finishing = true;
        finish();
        overridePendingTransition(R.anim.zoomin_left, R.anim.zoomout_left);
    }

    /**
     * Day list from the latest forecast answer. It is assigned just before showForecast runs,
     * which iterates over it.
     */
    private List<LocalDayWeatherForecast> forecasts = null;

    /**
     * 展示预报天气数据
     */
    private void showForecast() {
        // An answer without a report time leaves the forecast area as it was.
        if (forecastWeather.getReportTime() == null) {
            return;
        }

        forecastReportTimeText.setText(forecastWeather.getReportTime() + "发布");

        // Builds two parallel columns, labels on the left and figures on the right. Each day gets
        // the same three lines in both (two text lines and a blank), so the rows stay level.
        String strForecast = "";
        String strForecastData = "";
        for (int i = 0; i < forecasts.size(); i++) {
            LocalDayWeatherForecast foreast = forecasts.get(i);
            String weekday = null;
            // getWeek is parsed as a number from 1 to 7, mapped Monday through Sunday.
            switch (Integer.valueOf(foreast.getWeek())) {
                case 1:
                    weekday = "周一";
                    break;
                case 2:
                    weekday = "周二";
                    break;
                case 3:
                    weekday = "周三";
                    break;
                case 4:
                    weekday = "周四";
                    break;
                case 5:
                    weekday = "周五";
                    break;
                case 6:
                    weekday = "周六";
                    break;
                case 7:
                    weekday = "周日";
                    break;
            }
            //使三个字符宽的字符串/三字符宽温度
            String nowTemp = String.format("%-3s/%3s", foreast.getDayTemp() + "°", foreast.getNightTemp() + "°");
            String strDate = foreast.getDate();
            // Day and night weather are joined with the turn marker only when they differ, so "A"
            // then "B" gives "A 转 B", while equal values show once.
            String strWeather = foreast.getDayWeather() + (foreast.getDayWeather().equals(foreast.getNightWeather()) ? "" : " 转 " + foreast.getNightWeather());
            String dayWindText = foreast.getDayWindDirection() + "风：" + foreast.getDayWindPower() + "级";
            String nightWindText = foreast.getNightWindDirection() + "风：" + foreast.getNightWindPower() + "级";
            // Direction and power are compared together, so a change in either one shows both the
            // day and the night wind.
            String strWind = dayWindText + (dayWindText.equals(nightWindText) ? "" : " 转 " + nightWindText);

            // A full-width space separates date and weekday to match the Chinese text width.
            strForecast = strForecast + strDate + "　" + weekday + "\n" + strWeather + "\n\n";
            strForecastData = strForecastData + nowTemp + "\n" + strWind + "\n\n";
        }
        forecastText.setText(strForecast);
        forecastDataText.setText(strForecastData);
    }

    private void initViews() {
        cityText = (TextView) findViewById(R.id.weather_city);
        forecastText = (TextView) findViewById(R.id.forecast);
        forecastDataText = (TextView) findViewById(R.id.forecast_data);
        liveReportTimeText = (TextView) findViewById(R.id.reporttime1);
        forecastReportTimeText = (TextView) findViewById(R.id.reporttime2);
        weatherText = (TextView) findViewById(R.id.weather);
        tempText = (TextView) findViewById(R.id.temp);
        windText = (TextView) findViewById(R.id.wind);
        windUnitText = (TextView) findViewById(R.id.wind_unit);
        humidityText = (TextView) findViewById(R.id.humidity);
        humidityUnitText = (TextView) findViewById(R.id.humidity_unit);
    }

    private void searchForecast() {
        // Each call builds a new WeatherSearch and overwrites the shared query and search fields.
        // A live search and a forecast search can therefore run side by side, each answering into
        // its own callback.
        searchQuery = new WeatherSearchQuery(adCode, WeatherSearchQuery.WEATHER_TYPE_FORECAST);
        try {
            weatherSearch = new WeatherSearch(this);
            weatherSearch.setOnWeatherSearchListener(this);
            weatherSearch.setQuery(searchQuery);
            weatherSearch.searchWeatherAsyn(); //异步搜索
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    private void searchLive() {
        searchQuery = new WeatherSearchQuery(adCode, WeatherSearchQuery.WEATHER_TYPE_LIVE);
        try {
            weatherSearch = new WeatherSearch(this);
            weatherSearch.setOnWeatherSearchListener(this);
            weatherSearch.setQuery(searchQuery);
            weatherSearch.searchWeatherAsyn(); //异步搜索
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    public void reverseGeocode(LatLonPoint loc) {
        // Searches within 100 metres of the point, in AMap coordinates; the answer arrives in
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(loc, 100, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Fills the live section with report time, weather text, temperature with a degree sign, wind
     * direction and power, and humidity as a percentage.
     */
    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {

        if (this.finishing)
            return;

        // A code other than success is reported as a network error.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // A null result or live block brings the no-result toast. A null report time instead
            // returns silently and leaves the fields unchanged.
            if (weatherLiveResult != null && weatherLiveResult.getLiveResult() != null) {
                liveWeather = weatherLiveResult.getLiveResult();
                if (liveWeather.getReportTime() == null) {
                    return;
                }
                liveReportTimeText.setText(liveWeather.getReportTime() + "发布");
                weatherText.setText(liveWeather.getWeather());
                tempText.setText(liveWeather.getTemperature() + "°");
                windText.setText(liveWeather.getWindDirection() + "风");
                windUnitText.setText(liveWeather.getWindPower() + "级");
                humidityText.setText("湿度");
                humidityUnitText.setText(liveWeather.getHumidity() + "%");
            } else {
                ToastUtils.showLongToast(this, R.string.no_result);
            }


        } else {
            ToastUtils.showShortToast(this.getApplicationContext(), ""
                    + this.getString(R.string.error_network));
        }

    }

    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult weatherForecastResult, int rCode) {

        if (this.finishing)
            return;

        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // A forecast counts only when it holds at least one day; otherwise the no-result toast
            // appears.
            if (weatherForecastResult != null && weatherForecastResult.getForecastResult() != null
                    && weatherForecastResult.getForecastResult().getWeatherForecast() != null
                    && weatherForecastResult.getForecastResult().getWeatherForecast().size() > 0) {
                forecastWeather = weatherForecastResult.getForecastResult();
                forecasts = forecastWeather.getWeatherForecast();
                showForecast();

            } else {
                ToastUtils.showLongToast(this, R.string.no_result);
            }

        } else {
            ToastUtils.showShortToast(this.getApplicationContext(), ""
                    + this.getString(R.string.error_network));
        }
    }

    /**
     * 结束点击事件
     */
    public void exitWeatherButt(View view) {
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        TextView tv = (TextView) findViewById(R.id.myWeatherInfor);
        ActivityStyleUtil.applyStyle(this, 0, tv);

        ScrollView sv = (ScrollView) findViewById(R.id.weatherInforView);
        int backgroundColor = MainActivity.blueTheme ? R.color.lightskyblue : R.color.grey;
        sv.setBackgroundResource(backgroundColor);

        try {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        // Read without a fallback: the caller must supply this array, with latitude at index 0 and
        // longitude at index 1.
        location = intent.getDoubleArrayExtra("mark2LATLNG");
        // Cleared before the lookup starts, so its callback is processed.
        this.finishing = false;
        initViews();
        reverseGeocode(new LatLonPoint(location[0], location[1]));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();
    }

    /**
     * Back runs exit, so the flag is set and the reverse zoom animation plays.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (this.finishing)
            return;

        // Beyond success, code 27 and the invalid-key code each get their own message. Any other code
        // falls back to the network error text.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {

                String addressName = result.getRegeocodeAddress().getFormatAddress();
                // The weather_city view shows the full formatted address, not just the city name.
                this.cityText.setText(addressName);

                String city = result.getRegeocodeAddress().getCity();
                this.adCode = result.getRegeocodeAddress().getAdCode();
                // Without an adcode neither weather query starts, so only the address stays on
                // screen.
                if (this.adCode == null || this.adCode.equals(""))
                    return;

                // Both queries start together and may answer in either order, since each fills
                // only its own views.
                searchLive();
                searchForecast();

            } else {
                // A success with no formatted address shows a fixed toast text and starts no
                // weather query.
                String cityCode = "2131296290";
                ToastUtils.showShortToast(getApplicationContext(), cityCode);
            }
        } else if (rCode == 27) {
            String errcode = "2131296274";
            ToastUtils.showShortToast(getApplicationContext(), errcode);
        } else if (rCode == AMapException.CODE_AMAP_INVALID_USER_KEY) {
            String errcode = "2131296273";
            ToastUtils.showShortToast(getApplicationContext(), errcode);
        } else {
            String errorCode = this.getString(R.string.error_network) + "";
            ToastUtils.showShortToast(getApplicationContext(), errorCode);
        }
    }

    /**
     * The listener interface requires this method. Only reverse queries are issued here, so
     * forward results need no handling.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }
}
