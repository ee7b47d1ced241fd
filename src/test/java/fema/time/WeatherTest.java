/*
 * Drives the app as a user through MainActivity under Robolectric: the weather and clock tabs,
 * adding cities by name or on the map, the edit list, refreshes and their alarm, the detail and
 * day screens, the no-location screen and the city limit. Each test calls start for a fresh state,
 * seeds cities straight into the database or adds them through the search screen, then opens
 * screens and waits with settle for the app's worker threads before reading views, stored JSON or
 * toasts. Private helpers build taps, drags and aged data.
 */
package fema.time;

import static fema.time.WeatherSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import fema.premium.AbbiamoFame;
import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.views.AddSomethingView;
import fema.time.views.CityDetailedView;
import fema.time.views.HorizontalListView;
import fema.time.views.MinimalWeatherView;
import fema.time.views.MultiCityClockView;
import fema.time.views.SimplePlotView;
import fema.time.views.TimeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The weather and clock tabs and the city screens, as a user goes through them from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WeatherTest {
	@Test
	public void weatherTabShowsTheSavedCitiesWithTheirTemperatures() throws Exception {
		Host host = start();
		seed(host, ROME, TOKYO);
		MainActivity main = main(host);
		List<MinimalWeatherView> cards = find(tab(main, 0), MinimalWeatherView.class);
		long[] ids = {ROME, TOKYO};
		assertEquals(2, cards.size());
		for (int i = 0; i < 2; i++) {
			// Each card's name, degree and description are checked against the JSON stored for its
			// city; the degree is kelvin minus 273.15, rounded, so 293.15 shows as 20°.
			JSONObject current = new JSONObject(stored(host, ids[i], "lastCurrentConditions"));
			assertEquals(current.getString("name"), text(cards.get(i).getChildAt(0)));
			assertEquals(Math.round(current.getJSONObject("main").getDouble("temp") - 273.15) + "°",
					text(cards.get(i).findViewById("degree".hashCode())));
			assertEquals(current.getJSONArray("weather").getJSONObject(0).getString("description"), text(cards.get(i).getChildAt(2)));
		}
		// The first row's card has the seven-day strip.
		assertEquals(1, find(cards.get(0), HorizontalListView.class).size());
		assertEquals(0, find(cards.get(1), HorizontalListView.class).size());
		List<TextView> days = find(cards.get(0), TextView.class);
		// The strip's day titles are the card's last seven text views, and the first of them reads
		// Today.
		assertEquals("Today", text(days.get(days.size() - 7)));
	}

	@Test
	public void searchByNameListsMatchesAndAddingOneStoresIt() throws Exception {
		Host host = start();
		MainActivity main = main(host);
		shadowOf(main).clickMenuItem(R.id.add_a_city);
		ActivitySearch search = (ActivitySearch) host.follow();
		// A two-letter query matches inside names, and the rows come in the order listed below.
		search(host, search, "ro");
		ListView list = (ListView) search.findViewById(R.id.list);
		String[] found = {"Rome, IT", "Cairo, EG", "Rio de Janeiro, BR", "Toronto, CA"};
		assertEquals(found.length, list.getAdapter().getCount());
		for (int i = 0; i < found.length; i++)
			assertEquals(found[i], text(list.getAdapter().getView(i, null, list)));
		add(host, search, "Rome, IT");
		assertEquals("City added", ShadowToast.getTextOfLatestToast());
		// The add stores the city's zone and a daily forecast of 17 entries.
		assertEquals("Europe/Rome", stored(host, ROME, "timeZone"));
		assertEquals(17, new JSONObject(stored(host, ROME, "lastDailyForecast")).getJSONArray("list").length());
		ListView saved = (ListView) search.findViewById(R.id.offline_list);
		// After an add the saved-city list is shown, with Rome in its first row.
		assertEquals(View.VISIBLE, saved.getVisibility());
		assertEquals("Rome", text(saved.getAdapter().getView(0, null, saved).findViewById(android.R.id.text1)));
	}

	@Test
	public void longPressOnTheMapOffersTheNearestCity() throws Exception {
		Host host = start();
		MainActivity main = main(host);
		shadowOf(main).clickMenuItem(R.id.add_a_city);
		ActivitySearch search = (ActivitySearch) host.follow();
		View map = search.getFragmentManager().findFragmentById(R.id.map).getView();
		// Near Sydney (-33.87, 151.21) on the flat whole-world map.
		float x = (float) ((151 + 180) / 360.0 * map.getWidth()), y = (float) ((90 + 34) / 180.0 * map.getHeight());
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main looper moves past the long-press timeout while the finger is down, so the press
		// counts as long before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1000));
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// settle lets the lookup of the nearest city finish and its marker appear.
		settle(host);
		// A tap on the marker's label asks to add the city found there.
		tap(map, x, y);
		assertEquals("Add Sydney?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes(host);
		assertEquals("Australia/Sydney", stored(host, 2147714, "timeZone"));
	}

	@Test
	public void editListReordersByDragAndRemovesBySwipe() throws Exception {
		Host host = start();
		seed(host, ROME, TOKYO, LONDON);
		MainActivity main = main(host);
		shadowOf(main).clickMenuItem(R.id.add_a_city);
		ActivitySearch search = (ActivitySearch) host.follow();
		ListView list = (ListView) search.findViewById(R.id.offline_list);
		assertEquals(3, list.getChildCount());
		// Each name beside its square handle.
		View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
		View name = ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		// The handle is square, its width equal to the row's height, and the name takes the rest
		// of the row.
		assertEquals(list.getChildAt(0).getHeight(), handle.getWidth());
		assertTrue(name.getWidth() >= list.getWidth() - handle.getWidth());
		// Rome's handle dragged onto the last row.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		// The drag starts at the middle of the handle in row 0 and ends at the middle of row 2.
		touch(list, x, middle(list.getChildAt(0)), x, middle(list.getChildAt(2)));
		settle(host);
		// names reads the database, so the new order must be stored, not only shown.
		assertEquals("[Tokyo, London, Rome]", names(host));
		// Tokyo's row swiped right across the list.
		View row = list.getChildAt(0);
		// The swipe runs along the row's centre from half to 95% of the list's width.
		touch(list, list.getWidth() * 0.5f, middle(row), list.getWidth() * 0.95f, middle(row));
		settle(host);
		assertEquals("[London, Rome]", names(host));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void refreshUpdatesTheStoredWeatherAndTheIntervalRepeatsIt() throws Exception {
		Host host = start();
		seed(host, ROME);
		MainActivity main = main(host);
		// age sets the stored dt to 1000 seconds, so only a fresh download can pass the dt check
		// below.
		age(host, ROME);
		shadowOf(main).clickMenuItem(R.id.action_refresh_weather);
		assertEquals("Updating the weather…", ShadowToast.getTextOfLatestToast());
		settle(host);
		long now = System.currentTimeMillis() / 1000;
		// A stored dt within 700 seconds of now shows that the refresh replaced the aged reading.
		assertTrue(new JSONObject(stored(host, ROME, "lastCurrentConditions")).getLong("dt") > now - 700);
		assertEquals(Math.round(Database.getInstance(host.app).getCity(ROME).baseInfo.currentConditions.temp - 273.15) + "°",
				text(find(tab(main, 0), MinimalWeatherView.class).get(0).findViewById("degree".hashCode())));
		// The next run is due an hour (the default interval) after this one.
		long last = host.app.getSharedPreferences(host.app.getPackageName() + "_preferences", Context.MODE_PRIVATE).getLong("lastWeatherUpdate", 0);
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The next alarm must fall one hour, 3600000 ms, after that time.
		assertEquals(last + 3600000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		// The data is aged again before the alarm fires, so a fresh dt afterwards shows the alarm
		// runs the refresh.
		age(host, ROME);
		host.fireNextAlarm();
		settle(host);
		assertTrue(new JSONObject(stored(host, ROME, "lastCurrentConditions")).getLong("dt") > now - 700);
	}

	@Test
	public void detailsAndDayViewsOpenForACity() throws Exception {
		Host host = start();
		seed(host, TOKYO);
		MainActivity main = main(host);
		find(tab(main, 0), MinimalWeatherView.class).get(0).performClick();
		ActivityCityDetails details = (ActivityCityDetails) host.follow();
		assertEquals("Tokyo", details.getTitle().toString());
		CityDetailedView days = find(details.getWindow().getDecorView(), CityDetailedView.class).get(0);
		assertEquals(17, days.getAdapter().getCount());
		// The second card is the second day, so the day screen opens on tab index 1 of 17.
		find(days, MinimalWeatherView.class).get(1).performClick();
		ActivityDay day = (ActivityDay) host.follow();
		settle(host);
		assertEquals(17, day.getActionBar().getTabCount());
		assertEquals(1, day.getActionBar().getSelectedNavigationIndex());
		// The page is looked up by the tag a FragmentPagerAdapter gives its item at position 1.
		Fragment page = day.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		City tokyo = Database.getInstance(host.app).getCity(TOKYO);
		MinimalWeatherView weather = (MinimalWeatherView) page.getView().findViewById(R.id.weather);
		assertEquals(Math.round(tokyo.dailyForecasts.get(1).temp_day - 273.15) + "°", text(weather.findViewById("degree".hashCode())));
		// All eight three-hour forecasts of the second day are in its plot.
		SimplePlotView plot = (SimplePlotView) page.getView().findViewById(R.id.plot);
		assertEquals(View.VISIBLE, plot.getVisibility());
		// Drawing into a bitmap of the plot's size makes the plot record in lastCount how many
		// points it drew.
		plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(8, plot.lastCount);
		// The pressure axis starts 5 mBar below the day's lowest reading.
		SimplePlotView.PlotDatasProvider data = ReflectionHelpers.getField(plot, "data");
		double low = Double.MAX_VALUE;
		for (int i = 0; i < 8; i++)
			low = Math.min(low, data.getPointValue(5, i, 0));
		assertEquals(low - 5, data.getMinValue(5), 0);
	}

	@Test
	public void withNoLocationTheNoLocationScreenOpens() throws Exception {
		Host host = start();
		// start turned the current-location city off and set no position, so turning it on makes
		// location detection fail.
		Database.getInstance(host.app).setCurrentCityEnabled(true);
		MainActivity main = main(host);
		ActivityNoLocation screen = (ActivityNoLocation) host.follow();
		assertNotNull(screen);
		List<TextView> texts = find(screen.getWindow().getDecorView().findViewById(android.R.id.content), TextView.class);
		assertEquals("Unable to detect your location. The current-location city is turned off.", text(texts.get(0)));
		// The failure turns the current-location city off, as the message says.
		assertFalse(Database.getInstance(host.app).getCurrentCityEnabled());
		texts.get(1).performClick();
		assertTrue(screen.isFinishing());
		// The weather tab is left with its "add a city" button.
		assertEquals(0, find(tab(main, 0), MinimalWeatherView.class).size());
		assertEquals(1, find(tab(main, 0), AddSomethingView.class).size());
	}

	@Test
	public void longPressSelectsCardsAndRemovingTheCurrentCityKeepsTheSavedOne() throws Exception {
		// The last known GPS position is set near Rome, so the current-location card resolves to
		// Rome.
		Host host = start(41.9, 12.5);
		seed(host, ROME);
		MainActivity main = main(host);
		List<MinimalWeatherView> cards = find(tab(main, 0), MinimalWeatherView.class);
		// The current-location card (nearest city: Rome) comes first, then the saved Rome.
		assertEquals(2, cards.size());
		assertEquals("Rome", text(cards.get(0).getChildAt(0)));
		cards.get(0).performLongClick();
		// pump runs what the long press posted before the cards are read again.
		host.pump();
		cards = find(tab(main, 0), MinimalWeatherView.class);
		assertTrue(cards.get(0).isActivated() && !cards.get(1).isActivated());
		View remove = main.getWindow().getDecorView().findViewById(R.id.remove_cities);
		remove.performClick();
		assertEquals("Do you want to remove the selected city?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes(host);
		// Removing the selected current-location card turns that feature off but keeps the saved
		// Rome, so one card remains.
		assertFalse(Database.getInstance(host.app).getCurrentCityEnabled());
		assertTrue(Database.getInstance(host.app).cityExsist(ROME));
		assertEquals(1, find(tab(main, 0), MinimalWeatherView.class).size());
	}

	@Test
	public void clockTabGroupsCitiesByZone() throws Exception {
		// The timer count before the test is the baseline that the final wait compares against.
		long before = AlarmClockTest.timers().size();
		Host host = start();
		MainActivity main = main(host);
		List<MultiCityClockView> clocks = find(tab(main, 1), MultiCityClockView.class);
		assertEquals(1, clocks.size());
		assertEquals("System time", text(clocks.get(0).getChildAt(1)));
		seed(host, ROME, TOKYO, OSAKA);
		settle(host);
		clocks = find(tab(main, 1), MultiCityClockView.class);
		assertEquals(2, clocks.size());
		// Tokyo and Osaka share Asia/Tokyo, so they share one clock titled with both names.
		String[] names = {"Rome", "Tokyo, Osaka"}, zones = {"Europe/Rome", "Asia/Tokyo"};
		for (int i = 0; i < 2; i++) {
			assertEquals(names[i], text(clocks.get(i).getChildAt(1)));
			TimeView time = find(clocks.get(i), TimeView.class).get(0);
			ZonedDateTime local = ZonedDateTime.now(ZoneId.of(zones[i]));
			// The shown time joins the hour-minute text, the seconds text and, when visible, the
			// AM/PM text; the expected format follows the same visibility.
			String shown = text(time.bold) + text(time.sec) + (time.ampm.getVisibility() == View.VISIBLE ? " " + text(time.ampm) : "");
			String format = time.ampm.getVisibility() == View.VISIBLE ? "h:mm a" : "H:mm";
			// The previous minute is accepted too, as the minute may turn between drawing and this
			// check: a view showing 9:59 passes at 10:00.
			assertTrue(shown, shown.equals(DateTimeFormatter.ofPattern(format, Locale.US).format(local))
					|| shown.equals(DateTimeFormatter.ofPattern(format, Locale.US).format(local.minusMinutes(1))));
		}
		// Closing the tab stops each clock's minute refresh.
		host.close(main);
		// waitFor polls until the timer count is back to its starting value or lower.
		CountdownTest.waitFor(() -> AlarmClockTest.timers().size() <= before);
	}

	@Test
	public void theFifthCityOpensTheBuyScreen() throws Exception {
		Host host = start();
		// With four cities saved, adding Berlin opens the AbbiamoFame screen instead, and Berlin
		// is not stored.
		seed(host, ROME, TOKYO, OSAKA, LONDON);
		MainActivity main = main(host);
		shadowOf(main).clickMenuItem(R.id.add_a_city);
		ActivitySearch search = (ActivitySearch) host.follow();
		search(host, search, "Berlin");
		add(host, search, "Berlin, DE");
		assertEquals(AbbiamoFame.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Database.getInstance(host.app).cityExsist(BERLIN));
	}

	/** The view of MainActivity's tab i. */
	private static View tab(MainActivity main, int i) {
		// The page is found by the FragmentPagerAdapter tag for position i, so that tab's fragment
		// must already exist.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	private static float middle(View row) {
		return row.getTop() + row.getHeight() / 2f;
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper runs the click that the up event posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put down at one point, moved in ten steps and lifted at another. */
	private static void touch(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static String names(Host host) {
		List<String> names = new ArrayList<String>();
		// Names come in the order the database returns its cities.
		for (City c : Database.getInstance(host.app).getAllCities())
			names.add(c.baseInfo.name);
		return names.toString();
	}

	/** Makes the stored current weather an old one. */
	private static void age(Host host, long id) {
		// Each "dt" followed by digits in the stored current-conditions JSON becomes 1000 seconds.
		Database.getInstance(host.app).setCurrentConditions(id, stored(host, id, "lastCurrentConditions").replaceAll("\"dt\":\\d+", "\"dt\":1000"));
	}
}
