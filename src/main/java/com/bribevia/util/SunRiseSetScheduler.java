/*
 * Computes sunrise and sunset from a date and coordinates and switches the app's map between day
 * and night styles at those times. calculateSunTimes drives the inner SunCalculator, which refines
 * a solar position model by iteration. The results go into sunriseAngle and sunsetAngle on the
 * enclosing object, and getTimesMillis turns those angles into milliseconds. scheduleSunEvents
 * takes rise and set times, sets the current style at once and arms two static timers that repeat
 * every 24 hours. Each timer rewrites MainActivity's map type and blueTheme flag and posts a route
 * update while navigating; being static, the timers and tasks are shared by every instance.
 */
package com.bribevia.util;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.bribevia.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 根据日期和经纬度计算日出日落时间，并在日出日落时切换地图样式
 */
public class SunRiseSetScheduler {
    private String logTag = "SunRiseSetService";
    /**
     * Rise and set as angles of the day at 15 degrees per hour, 0 until
     * SunCalculator.computeSunTimes writes them; getTimesMillis and the logging in
     * calculateSunTimes read them.
     */
    public double sunriseAngle = 0.00;//日出时刻对应的角度
    public double sunsetAngle = 0.00;//日落时刻对应的角度
    /**
     * Timer period and the modulus in msToNextOccurrence: 86,400,000 ms.
     */
    public long dayMillis = DateUtils.DAY_IN_MILLIS;//固定每天24小时周期运行

    /**
     * Static, so all instances reuse one timer and its thread for sunrise, and each
     * scheduleSunEvents call replaces the task it runs.
     */
    public static Timer riseTimer;//日出定时器

    public static TimerTask riseTask;//日出时执行的任务

    public static Timer setTimer;//日落定时器

    public static TimerTask setTask;//日落时执行的任务

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    Calendar calendar = Calendar.getInstance();// 获得当前时间

    /**
     * Milliseconds until triggerMillis next comes round in a 24-hour cycle, in [0, dayMillis).
     * Example: trigger 06:00 (21,600,000) and current 20:00 (72,000,000) give (21,600,000 +
     * 86,400,000 - 72,000,000) % 86,400,000 = 36,000,000, i.e. 10 hours. Adding dayMillis first
     * keeps the sum positive for non-negative triggers, even when currentMillis % dayMillis is
     * negative.
     */
    private long msToNextOccurrence(long triggerMillis, long currentMillis) {
        return (triggerMillis + dayMillis - currentMillis % dayMillis) % dayMillis;
    }

    public void scheduleSunEvents(Date startTime, long riseLocalMillis, long setLocalMillis) {
        // Formatting to "HH:mm:ss" and parsing back drops the date, so calendar holds only the
        // time of day on the parser's base date; if parsing fails, calendar keeps its earlier
        // value.
        String time = timeFormat.format(startTime.getTime());
        try {
            calendar.setTime(timeFormat.parse(time));
        } catch (ParseException e) {
            System.err.println("格式不正确");
        }

        long riseMillis = msToNextOccurrence(riseLocalMillis, calendar.getTimeInMillis());
        long setMillis = msToNextOccurrence(setLocalMillis, calendar.getTimeInMillis());
        // The nearer event decides the present phase: rise in 10 h and set in 2 h means it is day
        // now.
        if (riseMillis > setMillis) {//下一次日落早于下一次日出，现在是白天
            MainActivity.setMapType(MainActivity.mapStyle);
            MainActivity.blueTheme=true;
        } else {//现在是黑夜
            MainActivity.setMapType(AMap.MAP_TYPE_NIGHT);
            MainActivity.blueTheme=false;
        }

        if (riseTimer == null) {
            riseTimer = new Timer();
        }

        // A TimerTask cannot be scheduled twice, so each call cancels the old task and builds a
        // new one, leaving one pending sunrise action.
        if (riseTask != null) {
            riseTask.cancel();
        }

        riseTask = new TimerTask() {
            public void run() {
                int style = MainActivity.mapStyle;
                // Sunrise restores the user's style, but uses the normal map when the stored style
                // is itself the night map.
                MainActivity.setMapType(style == AMap.MAP_TYPE_NIGHT ? AMap.MAP_TYPE_NORMAL : style);
                MainActivity.blueTheme=true;
                // The route is redrawn only during navigation, after the theme flag has already
                // changed.
                if (MainActivity.isNavigating){
                    MainActivity.postRouteUpdate();
                }
            }
        };

        // First run after the same delay as riseMillis, then every dayMillis.
        riseTimer.schedule(riseTask, msToNextOccurrence(riseLocalMillis, calendar.getTimeInMillis()),
                dayMillis);
        if (setTimer == null) {
            setTimer = new Timer();
        }
        if (setTask != null) {
            setTask.cancel();
        }
        setTask = new TimerTask() {
            public void run() {
                MainActivity.setMapType(AMap.MAP_TYPE_NIGHT);
                MainActivity.blueTheme=false;
                if (MainActivity.isNavigating){
                    MainActivity.postRouteUpdate();
                }
            }
        };

        // Same pattern as sunrise: first run at the next sunset, then every 24 hours.
        setTimer.schedule(setTask, msToNextOccurrence(setLocalMillis, calendar.getTimeInMillis()),
                dayMillis);
    }

    public long[] calculateSunTimes(Date date, double latitude, double longitude) {
        int currYr, currMth, currDay;
        // Locale.US keeps the digits parseable by Integer.parseInt.
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);
        String yearString= yearFormat.format(date);
        String monthString=monthFormat.format(date);
        String dayString=dayFormat.format(date);
        currYr = Integer.parseInt(yearString);
        currMth = Integer.parseInt(monthString);
        currDay = Integer.parseInt(dayString);

        Log.i(logTag, "Date：" + currYr + "-" + currMth + "-" + currDay);
        // Both results default to 25 hours in milliseconds and keep that value unless the year is
        // after 2000 and neither coordinate equals -1.0.
        long[] resultTimes = {DateUtils.HOUR_IN_MILLIS * 25, DateUtils.HOUR_IN_MILLIS * 25};
        SunCalculator sc = new SunCalculator();
        if (currYr > 2000 && latitude!=-1.0 && longitude!=-1.0) {
            sc.setDate(currYr, currMth, currDay);
            sc.setLatitude(latitude);
            sc.setLongitude(longitude);
            sc.computeSunTimes();
            // Taken from the angles computeSunTimes just stored on this object; a sunrise angle of
            // 90 gives 21,600,000 ms.
            resultTimes = sc.getTimesMillis();
            Log.i(logTag, "riseTime=" + resultTimes[0] + "  setTime=" + resultTimes[1]);
            // toHms adds the longitude's whole-hour zone, which getTimesMillis does not, so the
            // logged clock times differ from resultTimes by that many hours.
            int[] riseHour = sc.toHms(sunriseAngle);
            Log.i(logTag, "sun riseHour = " + riseHour[0] + ":" + riseHour[1] + ":" + riseHour[2]);
            int[] setHour = sc.toHms(sunsetAngle);
            Log.i(logTag, "sun setHour = " + setHour[0] + ":" + setHour[1] + ":" + setHour[2]);
        }
        return resultTimes;
    }

    /**
     * Inner class, so computeSunTimes writes into the enclosing scheduler's fields. setDate,
     * setLatitude and setLongitude must run before computeSunTimes, and computeSunTimes before
     * getTimesMillis. All angles are in degrees.
     */
    public class SunCalculator {
        /**
         * Used for every degree-radian conversion in this class.
         */
        private static final double M_PI = 3.1415926;

        // 每月天数
        private int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        /**
         * Indexed by month - 1, so dayOfYear needs month from 1 to 12.
         */
        private int[] daysInLeapMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        private int year;
        private int month;
        private int day;
        /**
         * Start estimate: 180 degrees is 12 hours at 15 degrees per hour. computeSunTimes also
         * passes it into julianCentury as the fraction of the day.
         */
        private double referenceAngle = 180.000;//太阳升起和落下的地平经度缺省值

        private double latitude;  // latitude
        private double longitude; // longitude

        /**
         * Mean anomaly, linear in Julian centuries.
         */
        double meanAnomaly(double julc) {
            return 357.528 + 35999.05 * julc;
        }

        /**
         * Adds the two sine terms in m to the mean longitude, giving the ecliptic longitude used
         * for declination.
         */
        double eclipticLongitude(double meanlongitude, double m) {
            return meanlongitude + 1.915 * Math.sin(M_PI * m / 180) + 0.020 * Math.sin(2 * M_PI * m / 180);
        }

        /**
         * Correction for estimate a: its offset from 180, minus the same sine terms in m, plus the
         * 2 and 4 times aLon terms.
         */
        double correctedAngle(double a, double m, double aLon) {
            return (a - 180.000) - 1.915 * Math.sin(M_PI * m / 180) - 0.020 * Math.sin(2 * M_PI * m / 180) +
                    2.466 * Math.sin(aLon * 2 * M_PI / 180) - 0.053 * Math.sin(aLon * 4 * M_PI / 180);
        }

        /**
         * Sunrise step: removes correction, longitude and hour angle from the estimate, putting
         * sunrise hourAngle degrees before noon.
         */
        double residual(double a, double correction, double longitude, double hourAngle) {
            return a - (correction + longitude + hourAngle);
        }

        /**
         * Sunset step: like residual but adds the hour angle, putting sunset that many degrees
         * after noon.
         */
        double adjustTime(double a, double correction, double longitude, double hourAngle) {
            return a - (correction + longitude - hourAngle);
        }

        /**
         * Whole days since 2000 plus angle as a fraction of a day, in Julian centuries: days 1 and
         * angle 180 give 1.5 / 36525.
         */
        double julianCentury(int days, double angle) {
            return (days + angle / 360.0) / 36525.0;
        }


        double meanLongitude(double julc) {
            return 280.460 + 36000.770 * julc;
        }

        /**
         * Obliquity, falling slowly with each century.
         */
        double obliquityOfEcliptic(double julc) {
            return 23.4393 - 0.013 * julc;
        }

        /**
         * Declination from sin(longitude) times sin(obliquity), converted to radians and back.
         */
        double declination(double longitude, double obliquityOfEcliptic) {
            return Math.asin(Math.sin(longitude * M_PI / 180) * Math.sin(obliquityOfEcliptic * M_PI / 180)) *
                    180 / M_PI;
        }

        /**
         * Hour angle at which the sun reaches altitude. When the acos argument falls outside [-1,
         * 1] the result is NaN, and that NaN passes through the refine steps into the stored
         * angles, which getTimesMillis casts to 0.
         */
        double hourAngleOfSun(double altitude, double latitude, double declination) {
            return Math.acos((Math.sin(altitude * M_PI / 180) - Math.sin(latitude * M_PI / 180) *
                    Math.sin(declination * M_PI / 180))
                    / (Math.cos(latitude * M_PI / 180) * Math.cos(declination * M_PI / 180))) * (180 / M_PI);
        }

        public void setDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
            Log.d("SunRisesAndSetsTime", "year=" + this.year + " month=" + this.month + "  date=" + this.day);
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        /**
         * calculator the rising sun at the date
         */
        double refineRiseAngle(double referenceAngle, double resVal, double longitude, double latitude, int year, int month, int day) {
            double trueAngle;
            double thres = 0.100;//误差阈值

            // Recomputes the rise from the current estimate and recurses, passing the new value
            // and the old one as resVal, until two successive estimates differ by less than 0.1
            // degree. A NaN estimate fails the comparison and is returned as is.
            if (Math.abs(referenceAngle - resVal) >= thres) {
                // -0.833°为日出日落时太阳中心的高度角
                double e = hourAngleOfSun(-0.833, latitude,
                        declination(eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))),
                                obliquityOfEcliptic(julianCentury(dayOfYear(year, month, day), referenceAngle))));
                trueAngle = residual(referenceAngle, correctedAngle(referenceAngle,
                                meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                        meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))))
                        , longitude, e);
                // 采用递归修正（直至收敛）的结果
                trueAngle = refineRiseAngle(trueAngle, referenceAngle, longitude, latitude, year, month, day);
            } else {
                trueAngle = referenceAngle;
            }

            return trueAngle;
        }

        /**
         * Same iteration as refineRiseAngle, but each step uses adjustTime, so it settles on
         * sunset.
         */
        double refineSetAngle(double referenceAngle, double resVal, double longitude, double latitude, int year, int month, int day) {
            double trueAngle;
            double thres = 0.100;//误差阈值

            if (Math.abs(referenceAngle - resVal) >= thres) {
                // -0.833°为日出日落时太阳中心的高度角
                double e = hourAngleOfSun(-0.833, latitude,
                        declination(eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))),
                                obliquityOfEcliptic(julianCentury(dayOfYear(year, month, day), referenceAngle))));
                trueAngle = adjustTime(referenceAngle, correctedAngle(referenceAngle,
                                meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                        meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))))
                        , longitude, e);
                // 采用递归修正（直至收敛）的结果
                trueAngle = refineSetAngle(trueAngle, referenceAngle, longitude, latitude, year, month, day);
            } else {
                trueAngle = referenceAngle;
            }

            return trueAngle;
        }

        int zoneHourOffset(double L) {
            int zone;
            // The cast truncates toward zero, so delta keeps the sign of L and rounding is done by
            // hand. 116.4 gives 7 with delta 11.4, raised to 8; -100 gives -6 with delta -10,
            // lowered to -7.
            zone = (int) (L / 15.);
            double delta = L - zone * 15;

            if (L >= 0) {
                if (delta > 7.5) {
                    zone++;
                }
            } else {
                if (delta < -7.5) {
                    zone--;
                }
            }
            return zone;
        }

        /**
         * Clock time is zone hours plus angle / 15, with each part truncated. Angle 90 at
         * longitude 116.4 gives zone 8 and 14:00:00. Hours are not wrapped to the 0 to 24 range.
         */
        public int[] toHms(double meridianAngle) {
            int zone = zoneHourOffset(longitude);
            double tom = zone + meridianAngle / 15.000;
            int hour = (int) tom;
            int minute = (int) ((tom - hour) * 60.000);
            int second = (int) (((tom - hour) * 60.000 - minute) * 60.000);
            return new int[]{hour, minute, second};
        }

        /**
         * Reads the outer angles, so both values are 0 before computeSunTimes runs; 270 degrees is
         * 18 hours, or 64,800,000 ms.
         */
        public long[] getTimesMillis() {
            long[] timesMillis = new long[2];
            timesMillis[0] = (long) ((SunRiseSetScheduler.this.sunriseAngle / 15.000) * 3600.000 * 1000.000);
            timesMillis[1] = (long) ((SunRiseSetScheduler.this.sunsetAngle / 15.000) * 3600.000 * 1000.000);
            return timesMillis;
        }

        /**
         * 自2000年起累计的天数
         */
        int dayOfYear(int year, int month, int day) {
            // Counts days with 1 January 2000 as day 1: full years from 2000 to year - 1, then the
            // months before month, then day. Example: 2001-01-01 gives 366 + 0 + 1 = 367.
            int days = 0;
            int yearParam = 0;
            for (yearParam = 2000; yearParam < year; yearParam++) {
                if (isLeapYear(yearParam)) {
                    days += 366;
                } else {
                    days += 365;
                }
            }

            int monthParam = 0;
            if (isLeapYear(year)) {
                for (monthParam = 0; monthParam < month - 1; monthParam++) {
                    days += daysInLeapMonth[monthParam];
                }
            } else {
                for (monthParam = 0; monthParam < month - 1; monthParam++) {
                    days += daysInMonth[monthParam];
                }
            }

            days = days + day;
            return days;
        }

        /**
         * 判断是否闰年
         */
        boolean isLeapYear(int year) {
            // Gregorian rule: 2000 and 2024 are leap years, 2100 is not.
            if (year % 400 == 0) {
                return true;
            } else if (year % 100 != 0 && year % 4 == 0) {
                return true;
            } else {
                return false;
            }
        }

        public void computeSunTimes() {

            // Takes one step from the 180-degree start with residual, refines it, and stores the
            // result; sunset repeats this with adjustTime. The day fraction in the first step
            // comes from the referenceAngle field, not from the running estimate.
            double riseAngle = referenceAngle;
            riseAngle = residual(riseAngle, correctedAngle(riseAngle, meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                    eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                            meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))))
                    , longitude, hourAngleOfSun(-0.833, latitude,
                            declination(eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                            meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))),
                                    obliquityOfEcliptic(julianCentury(dayOfYear(year, month, day), referenceAngle)))));

            riseAngle = refineRiseAngle(riseAngle, referenceAngle,
                    longitude, latitude, year, month, day);
            SunRiseSetScheduler.this.sunriseAngle = riseAngle;//保存日出角度

            double setAngle = referenceAngle;
            setAngle = adjustTime(setAngle, correctedAngle(setAngle, meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                    eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                            meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))))
                    , longitude, hourAngleOfSun(-0.833, latitude,
                            declination(eclipticLongitude(meanLongitude(julianCentury(dayOfYear(year, month, day), referenceAngle)),
                                            meanAnomaly(julianCentury(dayOfYear(year, month, day), referenceAngle))),
                                    obliquityOfEcliptic(julianCentury(dayOfYear(year, month, day), referenceAngle)))));

            setAngle = refineSetAngle(setAngle, referenceAngle,
                    longitude, latitude, year, month, day);
            SunRiseSetScheduler.this.sunsetAngle = setAngle;//保存日落角度
        }
    }
}
