/*
 * Holds a city's forecasts on top of its current conditions: daily and three-hour lists parsed
 * from OpenWeatherMap JSON, plus a sort order and a time zone. Download methods fetch JSON, reject
 * error responses through isAValidJSONResponse, then pass the text to the set methods, which parse
 * it with JsonReader and, when asked, store the raw text in the database. The constructor reuses
 * the same set methods on stored JSON without saving it again. Each set method fills a fresh list
 * and puts back the previous list, if there was one, when parsing fails.
 * setNextScheduledWeatherUpdate either starts the update service at once or arms an alarm for the
 * next run.
 */
package fema.time.openweatherapi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.JsonReader;

import fema.time.Download;
import fema.time.R;
import fema.time.database.Database;
import fema.time.services.WeatherUpdateService;
import fema.time.utils.SharedPreferencesUtils;
import fema.time.utils.StringUtils;
import fema.time.utils.TimeUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

public class City extends CityWithOnlyCurrentInfo {

	/**
	 * Daily forecasts of the city.
	 */
	public ArrayList<DailyForecast> dailyForecasts;
	
	/**
	 * Forecasts for every three hours.
	 */
	public ArrayList<ThreeHourForecast> threeHourForecast;

	/**
	 * Sort order of the city.
	 */
	public long order;
	/**
	 * Get the current time in the city's time zone.
	 * @return
	 */
	public long getTime() {
		// The result depends on the zone id given to the constructor.
		return TimeUtils.getTimeFromTimeZone(getTimeZone());
	}

	/**
	 * getter for attribute {@link City#timeZone}
	 * @return
	 */
	public String getTimeZone(){
		return timeZone;
	}
	/**
	 * Time zone id exactly as passed to the constructor, so it is null when the caller passed
	 * null.
	 */
	protected String timeZone;

	/**
	 * Downloads the daily forecasts, parses them and saves them in the database.
	 */
	public boolean downloadAndSetDailyForecasts(Context c) {
		boolean success = false;
		try {
			// downloadJSONString throws on a null or error response; the catch turns that, and any
			// download failure, into false, leaving the current list untouched.
			success = setDailyForecasts(c,DailyForecast.downloadJSONString(c,baseInfo.id),true);
		} catch (Exception e){}
		return success;
	}

	/**
	 * Parse given JSON string and put the parsed forecasts in {@link City#dailyForecasts} 
	 * @param c
	 * @param json
	 * @param onDatabase
	 * @return
	 */
	public boolean setDailyForecasts(Context c,String json,boolean onDatabase) {
		boolean success = false;
		ArrayList<DailyForecast> old = dailyForecasts;
		try {
			// The new list is assigned before parsing, so on failure the old list is put back, or,
			// when there was none, the partly filled list stays.
			dailyForecasts = new ArrayList<DailyForecast>();
			JsonReader r = new JsonReader(new StringReader(json));

			r.beginObject();
			// Top-level members before "list" are skipped; when "list" is absent, nextName fails
			// at the closing brace and the method returns false.
			while (!r.nextName().equals("list")){
				r.skipValue();
			}
			r.beginArray();
			while (r.hasNext()) {
				r.beginObject();
				// DailyForecast reads the members of one element and stops at its closing brace,
				// which endObject then consumes.
				dailyForecasts.add(new DailyForecast(r));
				r.endObject();
			}
			r.endArray();

			// The text is saved only after a full parse, so unparsable JSON is never stored; the
			// context is used only here, which is why the constructor can pass null with
			// onDatabase false.
			if (onDatabase) {
				Database.getInstance(c).setDailyForecast(baseInfo.id, json);
			}
			success = true;
		} catch (Exception e){
			// A failed parse keeps the forecasts loaded before.
			if (old != null) dailyForecasts = old;
		}
		return success;
	}
	

	/**
	 * Call {@link City#setThreeHourForecasts(Context, String, boolean)} with downloaded string {@link fema.time.openweatherapi.City.ThreeHourForecast#downloadJSONString(Context, long)} 
	 * and save it if is correct
	 * @param c
	 * @return
	 */
	public boolean downloadAndSetThreeHourForecasts(Context c) {
		boolean success = false;
		try {
			// Same flow as the daily download, against the three-hour endpoint.
			success = setThreeHourForecasts(c,ThreeHourForecast.downloadJSONString(c,baseInfo.id),true);
		} catch (Exception e){}

		return success;
	}

	public boolean setThreeHourForecasts(Context c,String json,boolean onDatabse){
		boolean success = false;
		ArrayList<ThreeHourForecast> old = threeHourForecast;

		try {
			// As for daily forecasts, a failure restores the previous list only when one existed.
			threeHourForecast = new ArrayList<ThreeHourForecast>();

			JsonReader r = new JsonReader(new StringReader(json));

			r.beginObject();
			while (!r.nextName().equals("list")) {
				r.skipValue();
			}

			r.beginArray();

			while (r.hasNext()) {
				r.beginObject();
				threeHourForecast.add(new ThreeHourForecast(r));
				r.endObject();
			}

			r.endArray();

			if (onDatabse){
				// Reached only when the whole list parsed.
				Database.getInstance(c).setThreeHourForecast(baseInfo.id,json);
			}
			success = true;
		} catch (Exception e){
			// A failed parse keeps the forecasts loaded before.
			if (old != null) threeHourForecast = old;
		}

		return success;
	}

	/**
	 * This class abstracts a single 3 hour forecast. 
	 *
	 */
	public static class ThreeHourForecast{

		private static final String THREE_HOUR_URL = "http://api.openweathermap.org/data/2.5/forecast";

		public long time;
		public double temp;
		/**
		 * Defaults stay in place when "main" lacks these members.
		 */
		public double temp_min = Integer.MIN_VALUE;
		public double temp_max = Integer.MIN_VALUE;
		public double pressure;
		public double sea_level;
		public double grnd_level;
		public double humidity;
		public double temp_kf;
		public double clouds_all;
		public double wind_speed;
		public double wind_deg;
		/**
		 * -1 marks that the forecast had no rain or snow object.
		 */
		public double rain_3h = -1;
		public double snow_3h = -1;
		public WeatherArray weathers = new WeatherArray();

		public ThreeHourForecast(JsonReader r) {
			try {
				String name;
				while (r.hasNext()) {
					try {
						name = r.nextName();

						if (name.equals("dt")) {
							// "dt" is in seconds; multiplying by 1000 gives milliseconds, for
							// example 1400000000 becomes 1400000000000.
							time = r.nextLong() * 1000;
						} else if (name.equals("main")) {
							r.beginObject();
							setMain(r);
							r.endObject();
						} else if (name.equals("weather")) {
							r.beginArray();

							while (r.hasNext()) {
								r.beginObject();
								weathers.add(new Weather(r));
								r.endObject();
							}

							r.endArray();
						} else if (name.equals("clouds")) {
							r.beginObject();
							clouds_all = JsonUtils.getDoubleFromNode(r,"all");
							r.endObject();
						} else if (name.equals("wind")) {
							r.beginObject();
							setWind(r);
							r.endObject();
						} else if (name.equals("rain")) {
							r.beginObject();
							rain_3h = JsonUtils.getDoubleFromNode(r,"3h");
							r.endObject();
						} else if (name.equals("snow")) {
							r.beginObject();
							snow_3h = JsonUtils.getDoubleFromNode(r,"3h");
							r.endObject();
						} else{
							// Unknown members are skipped so the reader stays aligned on the next
							// name.
							r.skipValue();
						}
					} catch (Exception e){
						// The value that failed is still unread: skipped, so the next name can be read.
						r.skipValue();
					}
				}
			} catch (Exception e){}
		}

		/**
		 * The caller opens and closes the wind object; this reads only its members.
		 */
		public void setWind(JsonReader r) {
			try {
				String name;
				while (r.hasNext()) {
					name = r.nextName();
					if (name.equals("speed")) {
						wind_speed = r.nextDouble();
					} else if (name.equals("deg")) {
						wind_deg = r.nextDouble();
					} else{
						r.skipValue();
					}
				}
			} catch (Exception e){}
		}

		/**
		 * Reads members of the "main" object between the caller's beginObject and endObject.
		 */
		public void setMain(JsonReader r) {
			try {
				String name;
				while (r.hasNext()) {
					name = r.nextName();

					if (name.equals("temp")) {
						temp = r.nextDouble();
					} else if (name.equals("temp_min")) {
						temp_min = r.nextDouble();
					} else if (name.equals("temp_max")) {
						temp_max = r.nextDouble();
					} else if (name.equals("pressure")) {
						pressure = r.nextDouble();
					} else if (name.equals("sea_level")) {
						sea_level = r.nextDouble();
					} else if (name.equals("grnd_level")) {
						grnd_level = r.nextDouble();
					} else if (name.equals("humidity")) {
						humidity = r.nextDouble();
					} else if (name.equals("temp_kf")) {
						temp_kf = r.nextDouble();
					} else {
						r.skipValue();
					}
				}
			} catch (Exception e){}
		}

		/**
		 * Builds a GET request with the language parameter, mode=json and the city id.
		 */
		public static InputStream getDownload(Context c,long cityID)  {
			return Download.download(THREE_HOUR_URL,
							OpenWeartherApiUtils.getLanguageParameter(),
							new Download.Parametro("mode","json",Download.Parametro.Tipo.GET),
							new Download.Parametro("id",String.valueOf(cityID),Download.Parametro.Tipo.GET));
		}

		public static String downloadJSONString(Context c,long cityID) {
			String json = StringUtils.getStringFromInputStream(getDownload(c,cityID));
			// Throwing here is how callers learn the download failed; their catch turns it into
			// false.
			if (json == null || !isAValidJSONResponse(json)){
				throw new RuntimeException();
			}
			return json;
		}

	}

	/**
	 * {@link DailyForecast} class.<br>
	 * A class that mantain a daily forecast
	 */
	public static class DailyForecast{
		private static final String DAILY_URL = "http://api.openweathermap.org/data/2.5/forecast/daily";
		
		public long time;
		public double temp_day;
		/**
		 * Double.MIN_VALUE is the smallest positive double, used as a missing marker that
		 * hasMaxMinTemps checks; a parsed value of exactly that number would read as missing.
		 */
		public double temp_min = Double.MIN_VALUE;
		public double temp_max = Double.MIN_VALUE;
		public double temp_night;
		public double temp_eve;
		public double temp_morn;
		public double pressure;
		public double humidity;
		public double wind_speed;
		public double wind_deg;
		public double clouds;
		/**
		 * -1 marks that the day had no rain or snow member.
		 */
		public double rain = -1;
		public double snow = -1;
		public WeatherArray weathers = new WeatherArray();

		public DailyForecast(JsonReader r){
			try {
				String name;
				while (r.hasNext()) {
					try {
						name = r.nextName();
						if (name.equals("dt")) {
							// Seconds from the response, converted to milliseconds.
							time = r.nextLong() * 1000;
						} else if (name.equals("temp")){
							r.beginObject();
							setTemps(r);
							r.endObject();
						} else if (name.equals("pressure")){
							pressure = r.nextDouble();
						} else if (name.equals("humidity")) {
							humidity = r.nextDouble();
						}  else if (name.equals("weather")){
							r.beginArray();
						
							while (r.hasNext()) {
								r.beginObject();
								weathers.add(new Weather(r));
								r.endObject();
							}
						
							r.endArray();
						} else if (name.equals("speed")) {
							// The daily format puts wind speed and direction at the top level of
							// each element, not in a nested object.
							wind_speed = r.nextDouble();
						} else if (name.equals("deg")){
							wind_deg = r.nextDouble();
						} else if (name.equals("clouds")){
							clouds = r.nextDouble();
						} else if (name.equals("rain")) {
							rain = r.nextDouble();
						} else if (name.equals("snow")) {
							snow = r.nextDouble();
						} else {
							r.skipValue();
						}
					} catch(Exception e){
						// The value that failed is still unread: skipped, so the next name can be read.
						r.skipValue();
					}
				}
			} catch (Exception e){}
		}
		
		public void setTemps(JsonReader reader){
			try {
				String name;
				while (reader.hasNext()){
					name = reader.nextName();
					if (name.equals("day")){
						temp_day = reader.nextDouble();
					} else if (name.equals("min")) {
						temp_min = reader.nextDouble();
					} else if (name.equals("max")) {
						temp_max = reader.nextDouble();
					} else if (name.equals("night")) {
						temp_night = reader.nextDouble();
					} else if (name.equals("eve")) {
						temp_eve = reader.nextDouble();
					} else if (name.equals("morn")) {
						temp_morn = reader.nextDouble();
					} else {
						reader.skipValue();
					}
				}
			} catch (Exception e){}
		}
		
		/**
		 * True only when setTemps read both "min" and "max".
		 */
		public boolean hasMaxMinTemps() {
			return 
					temp_min != Double.MIN_VALUE
					&&
					temp_max != Double.MIN_VALUE;
		}
		
		public boolean hasRain() {
			return rain != -1;
		}
		
		public boolean hasSnow() {
			return snow != -1;
		}	

		public static InputStream getDownload(Context c,long cityID)  {
			return Download.download(DAILY_URL,
							OpenWeartherApiUtils.getLanguageParameter(),
							new Download.Parametro("mode","json",Download.Parametro.Tipo.GET),
							new Download.Parametro("id",String.valueOf(cityID),Download.Parametro.Tipo.GET),
							new Download.Parametro("cnt","17",Download.Parametro.Tipo.GET));
		}

		public static String downloadJSONString(Context c,long cityID) {
			String json = StringUtils.getStringFromInputStream(getDownload(c,cityID));
			if (json == null || !isAValidJSONResponse(json)){
				throw new RuntimeException();
			}
			return json;
		}
	}

	/**
	 * Schedules the next weather update with the interval from the settings,
	 * or starts it now if it is overdue.
	 * @param c
	 */
	public static void setNextScheduledWeatherUpdate(Context c) {
		SharedPreferencesUtils sp = new SharedPreferencesUtils(c);
		// The preference is a number string in milliseconds, since it is compared with differences
		// of currentTimeMillis; 0 turns scheduled updates off.
		long everyWhen = Long.parseLong(sp.getString("weather_update",c.getString(R.string.weather_update_values_default),true));

		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// cancel removes an alarm set by an earlier call.
		PendingIntent pendingIntent = PendingIntent.getService(c,0,new Intent(c,WeatherUpdateService.class).putExtra("action","start"),PendingIntent.FLAG_UPDATE_CURRENT);

		if (everyWhen != 0){
			long now = System.currentTimeMillis();
			long lastUpdate = sp.getLong("lastWeatherUpdate",0);
			// Example: interval 3600000 and last update 4000000 ms ago gives 4000000 > 3600000, so
			// the service starts now.
			if (now-lastUpdate > everyWhen){
				WeatherUpdateService.startMe(c);
			} else {
				// When the last update is recorded as failed, no alarm is set or cancelled here.
				if (sp.getBoolean("lastWeatherUpdateStatus",true)) {
					alarmManager.cancel(pendingIntent); // Cancel the previews pending intent
					// Example: last update at 1000000 with interval 3600000 sets the alarm for
					// 4600000, waking the device if needed.
					alarmManager.set(AlarmManager.RTC_WAKEUP,lastUpdate+everyWhen,pendingIntent);
				}
			}
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * return the city name<br>
	 * used for ArrayAdapter
	 */
	@Override
	public String toString() {
		// Adapters show the city name through this.
		return baseInfo.name;
	}
	/**
	 * Checks whether the openweather's api response represents a successful operation or not.
	 */
	public static boolean isAValidJSONResponse(String res){
		boolean valid = false;

		try {
			// A blank response, or a null one whose NullPointerException is caught, gives false.
			if (!res.trim().isEmpty()){
				JsonReader r = new JsonReader(new StringReader(res));

				r.beginObject();
				// Only an object whose first member is "message" followed by "cod" is checked
				// further: {"message":"x","cod":404} gives false, {"message":"x","cod":200} gives
				// true, and any other first member gives true without reading the rest.
				if (r.nextName().equals("message")) {
					r.skipValue();
					if (r.nextName().equals("cod")) {
						return r.nextInt() != 404;
					}
				}
				valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}
	
	/**
	 * Constructor. Calls {@link CityWithOnlyCurrentInfo#CityWithOnlyCurrentInfo(BaseInfo)}
	 * <br>
	 * add 3 hour forecast, daily forecast json string and custom order
	 * @param baseInfo
	 * @param dailyForecasts
	 * @param threeHourForecast
	 * @param order
	 * @param timezone
	 */
	public City(BaseInfo baseInfo,String dailyForecasts,String threeHourForecast,long order,String timezone) {
		super(baseInfo);

		// A null or empty string skips parsing, leaving that forecast list null.
		if (dailyForecasts != null && !dailyForecasts.isEmpty()) {
			setDailyForecasts(null,dailyForecasts,false);
		}

		if (threeHourForecast != null && !threeHourForecast.isEmpty()) {
			setThreeHourForecasts(null,threeHourForecast,false);
		}

		this.order = order;
		this.timeZone = timezone;
	}
	
}
