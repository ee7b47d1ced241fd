// Stand-in weather for the weather service (WeatherServer): the values of one city at one time.
// Temperature follows latitude, season and hour; clouds, humidity, pressure, wind and rain follow
// a noise fixed per city that drifts smoothly over six-hour steps; sunrise and sunset come from
// the sun's declination on the city's date. Same city and time, same values.
package servers;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

final class Weather {
	private static final long STEP = 6 * 3600;

	final double tempC, clouds, humidity, pressure, windSpeed, windDeg, rain;
	final boolean snow, day;
	final int code;

	Weather(Cities c, long t) {
		ZonedDateTime local = Instant.ofEpochSecond(t).atZone(ZoneId.of(c.zone));
		double hour = local.getHour() + local.getMinute() / 60.0;
		double season = Math.cos(2 * Math.PI * (local.getDayOfYear() - 197) / 365.25) * Math.signum(c.lat);
		double lat = Math.abs(c.lat);
		tempC = 27 - 0.35 * lat + 0.22 * lat * season - 4 * Math.cos(2 * Math.PI * (hour - 3) / 24)
				+ 6 * (drift(c, t, 1) - 0.5);
		clouds = Math.round(100 * drift(c, t, 2));
		humidity = Math.min(100, Math.round(35 + 0.45 * clouds + 25 * drift(c, t, 3)));
		pressure = Math.round(1030 - 0.25 * clouds - 10 * drift(c, t, 4));
		windSpeed = Math.round(5 + 90 * drift(c, t, 5)) / 10.0;
		windDeg = Math.round(359 * drift(c, t, 6));
		double wet = drift(c, t, 7);
		rain = clouds > 70 && wet > 0.45 ? Math.round((clouds - 70) * wet * 10 / 6) / 10.0 : 0;
		snow = rain > 0 && tempC < 1;
		if (rain > 0)
			code = snow ? (rain > 2 ? 601 : 600) : tempC > 20 && rain > 3 ? 211 : rain > 2 ? 501 : 500;
		else if (humidity > 90 && hour < 9)
			code = 741;
		else
			code = clouds < 11 ? 800 : clouds < 25 ? 801 : clouds < 50 ? 802 : clouds < 85 ? 803 : 804;
		long[] sun = sun(c, t);
		day = t >= sun[0] && t < sun[1];
	}

	double kelvin() {
		return tempC + 273.15;
	}

	String main() {
		return code < 300 ? "Thunderstorm" : code < 600 ? "Rain" : code < 700 ? "Snow" : code < 800 ? "Fog" : code == 800 ? "Clear" : "Clouds";
	}

	String description() {
		switch (code) {
			case 211: return "thunderstorm";
			case 500: return "light rain";
			case 501: return "moderate rain";
			case 600: return "light snow";
			case 601: return "snow";
			case 741: return "fog";
			case 800: return "clear sky";
			case 801: return "few clouds";
			case 802: return "scattered clouds";
			case 803: return "broken clouds";
			default: return "overcast clouds";
		}
	}

	String icon() {
		String i = code < 300 ? "11" : code < 600 ? "10" : code < 700 ? "13" : code < 800 ? "50" : code == 800 ? "01" : code == 801 ? "02" : code == 802 ? "03" : "04";
		return i + (day ? "d" : "n");
	}

	/** Sunrise and sunset (epoch seconds) of the city's date at time t. */
	static long[] sun(Cities c, long t) {
		LocalDate date = Instant.ofEpochSecond(t).atZone(ZoneId.of(c.zone)).toLocalDate();
		double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + date.getDayOfYear()) / 365.0);
		double cos = -Math.tan(Math.toRadians(c.lat)) * Math.tan(decl);
		long half = Math.round(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15 * 3600);
		long noon = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + Math.round((12 - c.lon / 15) * 3600);
		return new long[] {noon - half, noon + half};
	}

	/** A value in [0, 1) for the city, drifting smoothly between six-hour steps. */
	private static double drift(Cities c, long t, int salt) {
		long k = Math.floorDiv(t, STEP);
		double f = (t - k * STEP) / (double) STEP;
		double a = noise(c.id, k, salt), b = noise(c.id, k + 1, salt);
		return a + (b - a) * f * f * (3 - 2 * f);
	}

	private static double noise(long id, long step, int salt) {
		long h = id * 0x9E3779B97F4A7C15L + step * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		return ((h ^ (h >>> 31)) >>> 11) * 0x1.0p-53;
	}
}
