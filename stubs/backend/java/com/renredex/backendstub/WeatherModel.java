/*
 * Backend stand-in (stubs/, not part of the app): computes the weather the app's WeatherService and
 * WidgetWeatherService read, from latitude, longitude and the clock. Sunrise and sunset follow the
 * sunrise equation; temperature follows latitude, season and time of day; clouds, moisture and wind
 * are smooth pseudo-random fields seeded by the place. Values are in Fahrenheit, mph, hPa and miles;
 * probabilities, humidity and cloud cover are fractions 0..1; timestamps are epoch seconds.
 */
package com.renredex.backendstub;

import static java.lang.Math.*;

import com.google.gson.JsonElement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WeatherModel {

    // JSON shapes: field names are those of the app's model classes (Gson default naming).
    record Summary(String message, String id) {}
    record Current(long timestamp, String id, String description, double precipitationProbability,
                   String precipitationType, double temperature, PhraseStore.PhraseJson phraseRef, int uvIndex,
                   double windSpeed, double feelsLikeTemp, double humidity, double cloudCover, Summary summary) {}
    record Hourly(long timestamp, String id, String description, double precipitationProbability,
                  String precipitationType, double temperature, Double cloudCover, Double windSpeed,
                  Double humidity, Double pressure, Double visibility, Integer uvIndex) {}
    record Daily(long timestamp, String id, String description, double precipitationProbability,
                 String precipitationType, double temperatureLow, double temperatureHigh, Long sunset, Long sunrise,
                 Double cloudCover, Double windSpeed, Double humidity, Double pressure, Double visibility,
                 Integer uvIndex) {}
    record WidgetUpdate(JsonElement location, double temperature, String phrase, String condition) {}
    record Complete(long timestamp, long sunrise, long sunset, double latitude, double longitude, Current current,
                    List<Daily> daily, List<Hourly> hourly) {}

    /** Sun of one local day: rise, set and solar noon in epoch seconds, declination in radians. */
    record Sun(long rise, long set, long noon, double declination) {}

    /** The weather at one instant. */
    record Sample(long t, double temperature, double cloud, double humidity, double precipitation, double wind,
                  double pressure, double visibility, int uv, boolean daytime) {}

    static final int HOURS = 48, DAYS = 8;
    private static final long J2000_UNIX = 946_728_000L; // 2000-01-01 12:00 UTC

    private final double lat, lon, phi;
    private final long seed, offset;
    private final Integer cold, hot;

    WeatherModel(double lat, double lon, Integer coldThreshold, Integer hotThreshold) {
        this.lat = lat;
        this.lon = lon;
        this.phi = toRadians(lat);
        this.seed = round(lat * 10) * 7919 + round(lon * 10);
        this.offset = round(lon / 15 * 3600); // local solar time minus UTC, in seconds
        this.cold = coldThreshold;
        this.hot = hotThreshold;
    }

    /** The sun of the local solar day holding epoch second t (polar day: up all day; polar night: never). */
    Sun sun(long t) {
        long n = floorDiv(t + offset, 86400) - 10957; // local day, counted from 2000-01-01
        double jStar = n - lon / 360;
        double m = toRadians((357.5291 + 0.98560028 * jStar) % 360);
        double c = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m);
        double lambda = m + toRadians(c + 180 + 102.9372);
        double transit = jStar + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda);
        double decl = asin(sin(lambda) * sin(toRadians(23.4397)));
        double cosW = (sin(toRadians(-0.833)) - sin(phi) * sin(decl)) / (cos(phi) * cos(decl));
        double halfDay = cosW > 1 ? 0 : cosW < -1 ? 43200 : acos(cosW) / (2 * PI) * 86400;
        long noon = J2000_UNIX + round(transit * 86400);
        return new Sun(noon - round(halfDay), noon + round(halfDay), noon, decl);
    }

    Sample sample(long t) {
        Sun sun = sun(t);
        double cloud = clamp(noise(1, t, 12) * 1.3 - 0.15);
        double wet = noise(2, t, 18);
        double humidity = clamp(0.3 + 0.45 * wet + 0.25 * cloud);
        double precipitation = clamp((wet - 0.45) * 2.2) * clamp(cloud * 1.5);
        double wind = 2 + pow(noise(3, t, 9), 2) * 30;
        double hour = floorMod(t + offset, 86400) / 3600.0;
        int dayOfYear = LocalDate.ofEpochDay(floorDiv(t + offset, 86400)).getDayOfYear();
        double season = cos(2 * PI * (dayOfYear - 200) / 365.25) * signum(lat);
        double temperature = 82 - 0.45 * abs(lat) - 0.005 * lat * lat + 0.4 * abs(lat) * season
                + 9 * (1 - 0.5 * cloud) * cos(2 * PI * (hour - 15) / 24) + (noise(4, t, 48) - 0.5) * 14;
        double sinElevation = sin(phi) * sin(sun.declination())
                + cos(phi) * cos(sun.declination()) * cos(2 * PI * (t - sun.noon()) / 86400);
        int uv = (int) round(12.5 * pow(max(0, sinElevation), 2.5) * (1 - 0.6 * cloud));
        double visibility = 10 * (1 - 0.9 * clamp((humidity - 0.75) * 4)) * (1 - 0.5 * precipitation);
        return new Sample(t, temperature, cloud, humidity, precipitation, wind, 1028 - 30 * wet, visibility, uv,
                t >= sun.rise() && t < sun.set());
    }

    /** A condition id of the app's WeatherCondition. */
    String condition(double precipitation, double meanTemp, double high, double low, double visibility,
                     double wind, double cloud, boolean daytime) {
        if (precipitation >= 0.5) return precipitationType(meanTemp);
        if (hot != null && high >= hot) return "hot";
        if (cold != null && low <= cold) return "cold";
        if (visibility < 2) return "fog";
        if (wind >= 20) return "wind";
        if (cloud >= 0.8) return "cloudy";
        if (cloud >= 0.35) return daytime ? "partly-cloudy-day" : "partly-cloudy-night";
        return daytime ? "clear-day" : "clear-night";
    }

    String condition(Sample s) {
        return condition(s.precipitation(), s.temperature(), s.temperature(), s.temperature(), s.visibility(),
                s.wind(), s.cloud(), s.daytime());
    }

    static String precipitationType(double temperature) {
        return temperature <= 31 ? "snow" : temperature <= 36 ? "sleet" : "rain";
    }

    /** What Precipitation.fromType reads: a type once a drop is likely at all, else "none". */
    static String precipitationType(double probability, double temperature) {
        return probability >= 0.05 ? precipitationType(temperature) : "none";
    }

    static String description(String id, double precipitation) {
        return switch (id) {
            case "rain", "snow", "sleet" -> (precipitation < 0.7 ? "Light " + id : precipitation >= 0.9
                    ? "Heavy " + id : Character.toUpperCase(id.charAt(0)) + id.substring(1));
            case "clear-day", "clear-night" -> "Clear";
            case "partly-cloudy-day", "partly-cloudy-night" -> "Partly cloudy";
            case "cloudy" -> "Cloudy";
            case "fog" -> "Foggy";
            case "wind" -> "Windy";
            case "hot" -> "Hot";
            default -> "Cold";
        };
    }

    Complete complete(long now, PhraseStore phrases, String user, boolean profane) {
        Sample s = sample(now);
        String id = condition(s);
        List<Hourly> hourly = new ArrayList<>();
        List<Sample> next = new ArrayList<>();
        for (int h = 0; h < HOURS; h++) {
            Sample hs = sample(floorDiv(now, 3600) * 3600 + h * 3600L);
            next.add(hs);
            String hid = condition(hs);
            hourly.add(new Hourly(hs.t(), hid, description(hid, hs.precipitation()), r2(hs.precipitation()),
                    precipitationType(hs.precipitation(), hs.temperature()), r1(hs.temperature()), r2(hs.cloud()),
                    r1(hs.wind()), r2(hs.humidity()), r1(hs.pressure()), r1(hs.visibility()), hs.uv()));
        }
        List<Daily> daily = new ArrayList<>();
        long today = floorDiv(now + offset, 86400) * 86400 - offset; // local solar midnight
        for (int d = 0; d < DAYS; d++) daily.add(day(today + d * 86400L));
        Sun sun = sun(now);
        Current current = new Current(now, id, description(id, s.precipitation()), r2(s.precipitation()),
                precipitationType(s.precipitation(), s.temperature()), r1(s.temperature()),
                phrases.pick(id, profane, user, seed * 31 + floorDiv(now, 3600)), s.uv(), r1(s.wind()),
                r1(feelsLike(s.temperature(), s.wind(), s.humidity())), r2(s.humidity()), r2(s.cloud()),
                summary(next.subList(0, 24)));
        return new Complete(now, sun.rise(), sun.set(), lat, lon, current, daily, hourly);
    }

    /** A widget's update: the requested location echoed back, the temperature, phrase text and condition. */
    WidgetUpdate widget(JsonElement location, long now, PhraseStore phrases, String user, boolean profane) {
        Sample s = sample(now);
        String id = condition(s);
        PhraseStore.PhraseJson phrase = phrases.pick(id, profane, user, seed * 31 + floorDiv(now, 3600));
        return new WidgetUpdate(location, r1(s.temperature()), phrase == null ? "" : phrase.text(), id);
    }

    private Daily day(long start) {
        double high = -999, low = 999, precipitation = 0, cloud = 0, wind = 0, humidity = 0, pressure = 0,
                visibility = 0;
        int uv = 0;
        for (int h = 0; h < 24; h++) {
            Sample s = sample(start + h * 3600L);
            high = max(high, s.temperature());
            low = min(low, s.temperature());
            precipitation = max(precipitation, s.precipitation());
            cloud += s.cloud() / 24;
            wind += s.wind() / 24;
            humidity += s.humidity() / 24;
            pressure += s.pressure() / 24;
            visibility += s.visibility() / 24;
            uv = max(uv, s.uv());
        }
        double mean = (high + low) / 2;
        String id = condition(precipitation, mean, high, low, visibility, wind, cloud, true);
        Sun sun = sun(start + 43200);
        // Dated at UTC midnight of the local date, so a phone formatting it shows that date.
        return new Daily(start + offset, id, description(id, precipitation), r2(precipitation),
                precipitationType(precipitation, mean), r1(low), r1(high), sun.set(), sun.rise(), r2(cloud),
                r1(wind), r2(humidity), r1(pressure), r1(visibility), uv);
    }

    /** Precipitation on the way, else the commonest condition of the hours given. */
    private Summary summary(List<Sample> hours) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < hours.size(); i++) {
            Sample s = hours.get(i);
            String id = condition(s);
            if (s.precipitation() >= 0.5) {
                String what = description(id, s.precipitation());
                return new Summary(i == 0 ? what + " now." : what + " starting in about " + i + " hours.", id);
            }
            counts.merge(id, 1, Integer::sum);
        }
        String id = counts.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow().getKey();
        return new Summary(description(id, 0) + " for the next 24 hours.", id);
    }

    static double feelsLike(double t, double wind, double humidity) {
        if (t <= 50 && wind > 3) {
            double v = pow(wind, 0.16);
            return 35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v;
        }
        if (t >= 80) {
            double r = humidity * 100;
            return -42.379 + 2.04901523 * t + 10.14333127 * r - 0.22475541 * t * r - 0.00683783 * t * t
                    - 0.05481717 * r * r + 0.00122874 * t * t * r + 0.00085282 * t * r * r - 0.00000199 * t * t * r * r;
        }
        return t;
    }

    /** Smooth value noise in 0..1 over time, knots every periodHours, one field per channel and place. */
    private double noise(int channel, long t, int periodHours) {
        double x = t / (periodHours * 3600.0);
        long k = (long) floor(x);
        double f = x - k;
        f = f * f * (3 - 2 * f);
        return hash01(channel, k) * (1 - f) + hash01(channel, k + 1) * f;
    }

    private double hash01(int channel, long k) {
        long h = seed * 0x9E3779B97F4A7C15L + channel * 0xC2B2AE3D27D4EB4FL + k * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }

    private static double clamp(double v) {
        return max(0, min(1, v));
    }

    private static double r1(double v) {
        return round(v * 10) / 10.0;
    }

    private static double r2(double v) {
        return round(v * 100) / 100.0;
    }
}
