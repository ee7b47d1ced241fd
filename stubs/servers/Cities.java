// Stand-in data for the weather service and the time-zone lookup (WeatherServer): a small table of
// real cities with their service ids, country codes, coordinates and time zones.
package servers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Cities {
	final long id;
	final String name, country, zone;
	final double lat, lon;

	private Cities(String row) {
		String[] f = row.split(",");
		id = Long.parseLong(f[0]);
		name = f[1];
		country = f[2];
		lat = Double.parseDouble(f[3]);
		lon = Double.parseDouble(f[4]);
		zone = f[5];
	}

	/** id, name, country, latitude, longitude, time zone. */
	private static final String[] ROWS = {
			"3169070,Rome,IT,41.89474,12.4839,Europe/Rome",
			"3173435,Milan,IT,45.46427,9.18951,Europe/Rome",
			"3172394,Naples,IT,40.85216,14.26811,Europe/Rome",
			"3165524,Turin,IT,45.07049,7.68682,Europe/Rome",
			"3176959,Florence,IT,43.77925,11.24626,Europe/Rome",
			"2643743,London,GB,51.50853,-0.12574,Europe/London",
			"2988507,Paris,FR,48.85341,2.3488,Europe/Paris",
			"2950159,Berlin,DE,52.52437,13.41053,Europe/Berlin",
			"3117735,Madrid,ES,40.4165,-3.70256,Europe/Madrid",
			"524901,Moscow,RU,55.75222,37.61556,Europe/Moscow",
			"360630,Cairo,EG,30.06263,31.24967,Africa/Cairo",
			"1275339,Mumbai,IN,19.07283,72.88261,Asia/Kolkata",
			"1816670,Beijing,CN,39.9075,116.39723,Asia/Shanghai",
			"1850147,Tokyo,JP,35.6895,139.69171,Asia/Tokyo",
			"1853909,Osaka,JP,34.69374,135.50218,Asia/Tokyo",
			"1857910,Kyoto,JP,35.02107,135.75385,Asia/Tokyo",
			"2147714,Sydney,AU,-33.86785,151.20732,Australia/Sydney",
			"3451190,Rio de Janeiro,BR,-22.90642,-43.18223,America/Sao_Paulo",
			"5128581,New York,US,40.71427,-74.00597,America/New_York",
			"4887398,Chicago,US,41.85003,-87.65005,America/Chicago",
			"5368361,Los Angeles,US,34.05223,-118.24368,America/Los_Angeles",
			"6167865,Toronto,CA,43.70011,-79.4163,America/Toronto",
	};

	/**
	 * Only the 22 rows above exist here, unlike the real weather service, which knows far more
	 * cities; any id outside them gives null from byId.
	 */
	static final List<Cities> ALL = new ArrayList<Cities>();

	static {
		for (String row : ROWS)
			ALL.add(new Cities(row));
	}

	static Cities byId(long id) {
		for (Cities c : ALL)
			if (c.id == id)
				return c;
		return null;
	}

	/** Names containing the query, ignoring case; "name,CC" also asks for the country. */
	static List<Cities> byName(String query) {
		String[] q = query.trim().toLowerCase(Locale.US).split("\\s*,\\s*");
		List<Cities> out = new ArrayList<Cities>();
		for (Cities c : ALL)
			if (!q[0].isEmpty() && c.name.toLowerCase(Locale.US).contains(q[0])
					&& (q.length < 2 || c.country.equalsIgnoreCase(q[1])))
				out.add(c);
		return out;
	}

	/** All cities, the nearest to the point first. */
	static List<Cities> nearest(final double lat, final double lon) {
		List<Cities> out = new ArrayList<Cities>(ALL);
		Collections.sort(out, new Comparator<Cities>() {
			@Override
			public int compare(Cities a, Cities b) {
				return Double.compare(a.distance(lat, lon), b.distance(lat, lon));
			}
		});
		return out;
	}

	/** Great-circle distance in km. */
	double distance(double lat2, double lon2) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon) / 2), 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
