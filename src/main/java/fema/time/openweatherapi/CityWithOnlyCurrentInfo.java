/*
 * Turns the weather service's current-conditions JSON into a BaseInfo holding a CurrentConditions
 * and a list of Weather entries, and stores cities for later use. BaseInfo.fromName sends each
 * top-level key to a small reader that consumes exactly one value, so the shared JsonReader stays
 * lined up for the caller's next nextName. addToDatabase gets four strings on a worker thread,
 * retrying on failure, and hands them to Database together: current, daily and three-hour JSON
 * plus a time-zone id. setCurrentConditions and downloadAndSetCurrentConditions replace baseInfo
 * from a fresh JSON string and can write it back to the database.
 */
package fema.time.openweatherapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.JsonReader;
import android.widget.Toast;

import fema.premium.OnPremiumReceiver;
import fema.premium.PremiumType;
import fema.time.Download;
import fema.time.R;
import fema.time.database.Database;
import fema.time.premium.MyPremium;
import fema.time.utils.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Locale;

public class CityWithOnlyCurrentInfo {

    /**
     * Queried with the city's coordinates and a fixed timestamp of 0, and only the timeZoneId
     * field of the reply is read.
     */
    public static final String TIME_ZONE_API_URL = "https://maps.googleapis.com/maps/api/timezone/json";

    public BaseInfo baseInfo;

    public String markerID;

    public CityWithOnlyCurrentInfo(BaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * The work is wrapped in a Runnable so that it can run at once or later from the premium
     * callback. The listener is optional and is called on the UI thread only after a successful
     * store.
     */
    public void addToDatabase(final Activity c, final onCityAddedListener onCityAddedListener) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled, so the user waits until the worker thread has
                // finished every attempt.
                final ProgressDialog p = new ProgressDialog(c);
                p.setMessage(c.getString(R.string.adding_city));
                p.setIndeterminate(true);
                p.setCancelable(false);
                p.show();
                new Thread() {

                    // The counter lives on this anonymous Thread, so each call to addToDatabase
                    // starts again from 0.
                    int tries = 0;

                    private static final int MAX_TRIES = 3;

                    @Override
                    public void run() {
                        go();
                        // Reached once go has returned, whether the city was stored or every
                        // attempt failed.
                        p.dismiss();
                    }

                    public void go() {
                        try {
                            // BaseInfo.downloadJSONString throws on a null or invalid reply, which
                            // sends control to the catch below and so to a retry.
                            String current = BaseInfo.downloadJSONString(c, baseInfo.id);

                            String daily = City.DailyForecast.downloadJSONString(c, baseInfo.id);

                            String hours = City.ThreeHourForecast.downloadJSONString(c, baseInfo.id);

                            String timeZone = downloadTimeZone();

                            // downloadTimeZone returns "" on any failure, so an empty id is turned
                            // into an exception and retried instead of being stored.
                            if (timeZone.trim().isEmpty())
                                throw new Exception("Empty time zone!");

                            // Runs only once all four strings are in hand, so this path never
                            // writes a partial city.
                            Database.getInstance(c).addCity(
                                    baseInfo.id, current, daily, hours, timeZone);
                            c.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(c,
                                            R.string.city_added, Toast.LENGTH_SHORT).show();
                                    if (onCityAddedListener != null)
                                        onCityAddedListener.onCityAddedListener();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The post-increment allows four attempts in all. Failures at tries 0,
                            // 1 and 2 each recurse into go, and a fourth failure finds 3 < 3 false
                            // and shows the error toast. Each retry runs inside the previous
                            // catch, on the same thread.
                            if (tries++ < MAX_TRIES)
                                go();
                            else
                                c.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(c,
                                                R.string.city_not_added, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                        }
                    }

                }.start();
            }
        };

        // With 0 to 3 stored cities the add runs directly, so a fourth city is still free. From 4
        // stored cities on, the premium check decides.
        if (Database.getInstance(c).getCityCount() < 4)
            run.run();
        else {
            MyPremium.getInstance().isPremium(c, new OnPremiumReceiver() {
                @Override
                public void onReceive(boolean b, PremiumType premiumType) {
                    // Without premium the purchase screen opens and nothing is added.
                    if (b)
                        run.run();
                    else
                        MyPremium.getInstance().showBuyMeActivity(c);
                }
            });
        }

    }

    public interface onCityAddedListener {
        void onCityAddedListener();
    }


    /**
     * Replaces baseInfo completely with the parsed object, then writes the raw string under the
     * parsed id when onDatabse is set. Field-level parse errors are swallowed inside BaseInfo, so
     * false comes from the outer beginObject or endObject, or from the database write.
     */
    public boolean setCurrentConditions(Context c, String current, boolean onDatabse) {
        try {
            JsonReader r = new JsonReader(new StringReader(current));

            r.beginObject();

            baseInfo = new BaseInfo(r);

            r.endObject();

            if (onDatabse)
                Database.getInstance(c).setCurrentConditions(baseInfo.id, current);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Downloads by the current id and always persists. A download that throws, or a failed parse,
     * gives false and leaves baseInfo as it was.
     */
    public boolean downloadAndSetCurrentConditions(Context c) {

        try {
            String currentJSON = BaseInfo.downloadJSONString(c, baseInfo.id);

            return setCurrentConditions(c, currentJSON, true);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return false;
    }


    @Override
    public String toString() {
        // For example, name "Rome" and country "it" give "Rome, IT".
        return baseInfo.name + ", " + baseInfo.country.toUpperCase(Locale.US);
    }

    public String downloadTimeZone() {
        return downloadTimeZone(baseInfo);
    }

    /**
     * Returns the timeZoneId string, or "" on any failure. A reply without that key also gives "",
     * because nextName throws once the object's names run out.
     */
    public String downloadTimeZone(BaseInfo b) {
        JsonReader r = null;
        try {
            r = new JsonReader(new InputStreamReader(Download.download(
                    TIME_ZONE_API_URL,
                    new Download.Parametro("location", b.lat + "," + b.lon,
                            Download.Parametro.Tipo.GET),
                    new Download.Parametro("timestamp", "0",
                            Download.Parametro.Tipo.GET),
                    new Download.Parametro("sensor", "false",
                            Download.Parametro.Tipo.GET))));

            r.beginObject();

            // Every value before timeZoneId is skipped whole, nested objects included, so only
            // top-level names are compared.
            while (!(r.nextName().equals("timeZoneId")))
                r.skipValue();

            return r.nextString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the reader closes the connection's stream under it.
            try {
                // r stays null when the download or the reader's construction failed, so there is
                // nothing to close.
                if (r != null)
                    r.close();
            } catch (Exception e) {
            }
        }

        return "";
    }

    /**
     * Returns the weather id used as the database key. CurrentCity overrides this.
     */
    public long getDatabseId() {
        return baseInfo.id;
    }

    /**
     * Reads the fields of one entry in the weather array. The caller opens and closes the
     * surrounding object.
     */
    public static class Weather {

        public long id;

        public String main, description, icon;

        public Weather(JsonReader r) {

            try {
                // A failure outside the per-field handling ends reading silently, and fields not
                // yet read keep their defaults.
                while (r.hasNext())
                    try {
                        String s = r.nextName();

                        if (s.equals("id"))
                            id = r.nextLong();
                        else if (s.equals("main"))
                            main = r.nextString();
                        else if (s.equals("description"))
                            description = r.nextString();
                        else if (s.equals("icon"))
                            icon = r.nextString();
                        else
                            r.skipValue();

                    } catch (Exception e) {
                        // The value that failed is still unread: skipped, so the next name can be read.
                        r.skipValue();
                    }
            } catch (Exception e) {
            }
        }

        public long getId() {
            return id;
        }
    }

    /**
     * Identity, coordinates and current conditions of one city, filled from a current-conditions
     * reply.
     */
    public static class BaseInfo {

        public static final String CURRENT_URL = "http://api.openweathermap.org/data/2.5/weather";

        /**
         * cod is filled from the "code" key.
         */
        public long id, cod;
        public String name, country;
        /**
         * Double.MIN_VALUE is used as a "never read" marker, and isEmpty checks for it.
         */
        public double lon = Double.MIN_VALUE, lat = Double.MIN_VALUE;

        public CurrentConditions currentConditions;

        /**
         * True when either coordinate was never set, for example when the reply had no coord
         * object. CurrentCity uses this to decide whether it has a usable location.
         */
        public boolean isEmpty() {
            return lon == Double.MIN_VALUE || lat == Double.MIN_VALUE;
        }

        public BaseInfo() {
        }

        /**
         * id is set before parsing and is overwritten if the JSON carries an "id". On a parse
         * failure the given id and the defaults remain.
         */
        public BaseInfo(long id, String currentConditions) {
            this.id = id;

            try {
                JsonReader r = new JsonReader(new StringReader(currentConditions));

                r.beginObject();

                constructFromReader(r);
            } catch (Exception e) {
            }
        }

        /**
         * Expects a reader positioned just inside an object. The caller must consume the closing
         * brace.
         */
        public BaseInfo(JsonReader r) {
            constructFromReader(r);
        }

        private void constructFromReader(JsonReader r) {
            // A fresh CurrentConditions on each parse, so weather entries from an earlier parse do
            // not carry over.
            currentConditions = new CurrentConditions();

            try {

                while (r.hasNext()) {

                    try {
                        String name = r.nextName();

                        fromName(r, name);

                    } catch (Exception e) {
                        // A value fromName failed on is still unread: skipped, so the next name
                        // can be read.
                        r.skipValue();
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Each branch consumes exactly one value: either a scalar, or a whole nested object or
         * array between its begin and end calls. Unknown keys are skipped.
         */
        protected void fromName(JsonReader r, String name) {
            try {
                if (name.equals("id"))
                    id = r.nextLong();
                else if (name.equals("name"))
                    this.name = r.nextString().replaceAll("\\\\", "");
                else if (name.equals("code"))
                    cod = r.nextLong();
                else if (name.equals("coord")) {
                    r.beginObject();

                    setCoord(r);

                    r.endObject();
                } else if (name.equals("main")) {
                    r.beginObject();

                    currentConditions.setMain(r);

                    r.endObject();
                } else if (name.equals("wind")) {
                    r.beginObject();

                    currentConditions.setWind(r);

                    r.endObject();
                } else if (name.equals("sys")) {
                    r.beginObject();

                    setSys(r);

                    r.endObject();
                } else if (name.equals("clouds")) {
                    r.beginObject();

                    setClouds(r);

                    r.endObject();
                } else if (name.equals("rain")) {
                    r.beginObject();

                    setRain(r);

                    r.endObject();
                } else if (name.equals("snow")) {
                    r.beginObject();

                    setSnow(r);

                    r.endObject();
                } else if (name.equals("dt"))
                    currentConditions.time = r.nextLong() * 1000;
                else if (name.equals("weather")) {
                    // Entries are appended in reply order, and WeatherArray shows only the first.
                    r.beginArray();

                    while (r.hasNext()) {
                        r.beginObject();

                        currentConditions.weathers.add(new Weather(r));

                        r.endObject();
                    }

                    r.endArray();
                } else
                    r.skipValue();
            } catch (Exception e) {
            }
        }

        public void setClouds(JsonReader r) {
            // getDoubleFromNode returns 0 when the key is missing, so a present object without it
            // gives 0, not the field's default.
            currentConditions.clouds_all = JsonUtils.getDoubleFromNode(r, "all");
        }

        public void setRain(JsonReader r) {
            // rain_3h stays -1 unless a rain object appears. If the object lacks "3h", the value
            // becomes 0.
            currentConditions.rain_3h = JsonUtils.getDoubleFromNode(r, "3h");
        }

        public void setSnow(JsonReader r) {
            currentConditions.snow_3h = JsonUtils.getDoubleFromNode(r, "3h");
        }

        /**
         * Sunrise and sunset arrive in seconds and are stored in milliseconds, as dt is.
         */
        public void setSys(JsonReader r) {
            try {
                while (r.hasNext()) {
                    String s = r.nextName();
                    if (s.equals("country"))
                        country = r.nextString();
                    else if (s.equals("sunrise"))
                        currentConditions.sunrise = r.nextLong() * 1000;
                    else if (s.equals("sunset"))
                        currentConditions.sunset = r.nextLong() * 1000;
                    else
                        r.skipValue();
                }
            } catch (Exception e) {
            }
        }

        public void setCoord(JsonReader r) {
            try {

                while (r.hasNext()) {

                    String s = r.nextName();

                    if (s.equals("lon"))
                        lon = r.nextDouble();
                    else if (s.equals("lat"))
                        lat = r.nextDouble();
                    else
                        r.skipValue();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Current conditions by city id, with the locale's language and JSON mode.
         */
        public static InputStream getDownload(Context c, long id) {
            return Download.download(CURRENT_URL,
                    OpenWeartherApiUtils.getLanguageParameter(),
                    new Download.Parametro("mode", "json",
                            Download.Parametro.Tipo.GET),
                    new Download.Parametro("id", String.valueOf(id),
                            Download.Parametro.Tipo.GET));
        }

        /**
         * Current conditions by coordinates. The reply identifies the nearest city, whose id
         * CurrentCity then uses.
         */
        public static InputStream getDownload(Context c, double lat, double lon) {
            return Download.download(CURRENT_URL,
                    OpenWeartherApiUtils.getLanguageParameter(),
                    new Download.Parametro("mode", "json",
                            Download.Parametro.Tipo.GET),
                    new Download.Parametro("lat", String.valueOf(lat),
                            Download.Parametro.Tipo.GET),
                    new Download.Parametro("lon", String.valueOf(lon),
                            Download.Parametro.Tipo.GET));
        }

        /**
         * Throws a RuntimeException on a null or invalid body, so callers' catch blocks see it as
         * a failed download.
         */
        public static String downloadJSONString(Context c, long id) {
            String s = StringUtils.getStringFromInputStream(BaseInfo.getDownload(c, id));

            if (s == null || !City.isAValidJSONResponse(s))
                throw new RuntimeException();

            return s;
        }

        public static String downloadJSONString(Context c, double lat, double lon) {
            String s = StringUtils.getStringFromInputStream(BaseInfo.getDownload(c, lat, lon));

            if (s == null || !City.isAValidJSONResponse(s))
                throw new RuntimeException();

            return s;
        }

    }

    /**
     * Converted values from the main, wind, clouds, rain, snow and sys objects of one reply.
     */
    public static class CurrentConditions {

        public long sunrise, sunset;

        /**
         * rain_3h and snow_3h start at -1 to mark them as not reported. The other values start at
         * 0.
         */
        public double temp, temp_min, temp_max, pressure, humidity, wind_speed, wind_deg,
                wind_var_beg, wind_var_end, clouds_all,
                rain_3h = -1, snow_3h = -1;

        /**
         * Epoch time of the observation in milliseconds, or 0 when dt was absent.
         */
        public long time = 0;

        public final WeatherArray weathers = new WeatherArray();

        /**
         * Reads inside the wind object. An exception stops reading, and the keys after it keep
         * their old values.
         */
        public void setWind(JsonReader r) {
            try {
                while (r.hasNext()) {
                    String s = r.nextName();

                    if (s.equals("speed"))
                        wind_speed = r.nextDouble();
                    else if (s.equals("deg"))
                        wind_deg = r.nextDouble();
                    else if (s.equals("var_beg"))
                        wind_var_beg = r.nextDouble();
                    else if (s.equals("var_end"))
                        wind_var_end = r.nextDouble();
                    else
                        r.skipValue();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Temperatures are stored as they arrive. UnitType converts them from Kelvin for display.
         */
        public void setMain(JsonReader r) {
            try {
                while (r.hasNext()) {
                    String s = r.nextName();
                    if (s.equals("temp"))
                        temp = r.nextDouble();
                    else if (s.equals("pressure"))
                        pressure = r.nextDouble();
                    else if (s.equals("humidity"))
                        humidity = r.nextDouble();
                    else if (s.equals("temp_min"))
                        temp_min = r.nextDouble();
                    else if (s.equals("temp_max"))
                        temp_max = r.nextDouble();
                    else
                        r.skipValue();
                }
            } catch (Exception e) {
            }
        }

    }
}
