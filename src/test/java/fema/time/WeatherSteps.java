package fema.time;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.openweatherapi.CurrentCity;
import fema.time.utils.SharedPreferencesUtils;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Steps the weather tests share: a fresh start, waiting for the app's threads, adding cities. */
final class WeatherSteps {
	static final long ROME = 3169070, TOKYO = 1850147, OSAKA = 1853909, LONDON = 2643743, BERLIN = 2950159;

	private WeatherSteps() {
	}

	/** A first start: the app's static caches forget the last test; at a position, or with the current-location city off. */
	static Host start(double... position) {
		ReflectionHelpers.setStaticField(Database.class, "databaseHelper", null);
		for (String cache : new String[] {"ints", "longs", "booleans", "strings"})
			((Map<?, ?>) ReflectionHelpers.getStaticField(SharedPreferencesUtils.class, cache)).clear();
		CurrentCity.updating = false;
		Host host = new Host();
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (position.length == 2) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(position[0]);
			l.setLongitude(position[1]);
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		} else
			Database.getInstance(host.app).setCurrentCityEnabled(false);
		return host;
	}

	static MainActivity main(Host host) throws InterruptedException {
		MainActivity main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
		settle(host);
		return main;
	}

	/** Stores cities as the add does, with the stand-in server's answers. */
	static void seed(Host host, long... ids) {
		for (long id : ids) {
			String current = CityWithOnlyCurrentInfo.BaseInfo.downloadJSONString(host.app, id);
			Database.getInstance(host.app).addCity(id, current, City.DailyForecast.downloadJSONString(host.app, id),
					City.ThreeHourForecast.downloadJSONString(host.app, id),
					new CityWithOnlyCurrentInfo(new CityWithOnlyCurrentInfo.BaseInfo(id, current)).downloadTimeZone());
		}
	}

	/**
	 * Waits (up to 10 s a round) for the threads the app started, then runs what they posted; again
	 * while a round made new threads, as one may end and post between a pump and the check.
	 */
	static void settle(Host host) throws InterruptedException {
		for (int round = 0; round < 20; round++) {
			int made = threadsMade();
			host.pump();
			long end = System.currentTimeMillis() + 10000;
			while (busy() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			host.pump();
			if (threadsMade() == made + 1 && !busy())
				return;
		}
		assertTrue("the app's threads still run", !busy());
	}

	/** The app's threads are plain ones, "Thread-N" with N counted for the JVM; a probe reads N. */
	private static int threadsMade() {
		return Integer.parseInt(new Thread().getName().substring("Thread-".length()));
	}

	/** Their stacks may be too deep to show the app's frames at the bottom, so the names tell. */
	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && t.isAlive() && t.getName().startsWith("Thread-"))
				return true;
		return false;
	}

	/** Types the query in the search box and sends it with the keyboard's search key. */
	static void search(Host host, ActivitySearch search, String query) throws InterruptedException {
		EditText box = (EditText) search.findViewById(R.id.search);
		box.setText(query);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle(host);
	}

	/** Taps the result row with this text and answers yes to the question. */
	static void add(Host host, ActivitySearch search, String row) throws InterruptedException {
		ListView list = (ListView) search.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list)).equals(row)) {
				list.performItemClick(null, i, i);
				yes(host);
				return;
			}
		throw new AssertionError("no result " + row);
	}

	static void yes(Host host) throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(host);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The views of a class under root, in drawing order. */
	static <T extends View> List<T> find(View root, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		if (cls.isInstance(root) && root.getVisibility() == View.VISIBLE)
			out.add(cls.cast(root));
		else if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(find(((ViewGroup) root).getChildAt(i), cls));
		return out;
	}

	/** A column of a city's row, as stored. */
	static String stored(Host host, long id, String column) {
		Cursor c = Database.getInstance(host.app).getDatabase().rawQuery("SELECT " + column + " FROM CITIES WHERE _id=?", new String[] {String.valueOf(id)});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
