/*
 * Checks single weather rules under Robolectric: condition codes mapped to icons, day or night
 * judged by the city's own zone, what the search and the add report on failure, parsing that skips
 * bad values, and the forecast strip's settings. Each test begins with start, which resets the
 * app's static caches, and waits with settle for the app's worker threads before checking. Cities
 * are stored through Database directly from the clear-sky JSON that current builds, so sunrise and
 * sunset can be placed around now.
 */
package fema.time;

import static fema.time.WeatherSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fema.time.database.Database;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.utils.BitmapFiga;
import fema.time.utils.WeatherUtils;
import fema.time.views.HorizontalListView;
import fema.time.views.MinimalWeatherView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The rules under the weather screens: icons, day and night, and the add's error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WeatherRulesTest {
	/**
	 * Each code maps to a fixed drawable, and the boolean picks the night variant: 800 with true
	 * gives w_sunny_n. worse returns the higher-ranked of two codes, so 741 beats 803 and 500
	 * beats 741.
	 */
	@Test
	public void conditionCodesPickTheirIconsAndFogRanksAboveClouds() {
		assertEquals(R.drawable.w_wind, WeatherUtils.getImageResource(905, false));
		assertEquals(R.drawable.w_hail, WeatherUtils.getImageResource(906, false));
		assertEquals(R.drawable.w_fog, WeatherUtils.getImageResource(741, true));
		assertEquals(R.drawable.w_sunny_n, WeatherUtils.getImageResource(800, true));
		assertTrue(WeatherUtils.isFog(741));
		assertFalse(WeatherUtils.isFog(803));
		assertEquals(741, WeatherUtils.worse(803, 741));
		assertEquals(500, WeatherUtils.worse(741, 500));
	}

	/** The card's icon is the day one between the city's sunrise and sunset, whatever the device's zone. */
	@Test
	public void dayAndNightFollowTheCityClockNotTheDevice() throws Exception {
		// The device zone is saved here and put back in the finally block, so the Kolkata default
		// cannot leak into later tests.
		TimeZone device = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			Host host = start();
			long now = System.currentTimeMillis() / 1000;
			// A zone where it is about noon now, so that no span below crosses midnight.
			long k = Math.round(12 - (now % 86400) / 3600.0);
			String zone = "Etc/GMT" + (k > 0 ? "-" + k : "+" + -k);
			// City 1 rose an hour ago and sets in an hour, so it is day there; city 2 rises only
			// in an hour, so it is night.
			Database.getInstance(host.app).addCity(1, current(1, now, now - 3600, now + 3600), "", "", zone);
			Database.getInstance(host.app).addCity(2, current(2, now, now + 3600, now + 7200), "", "", zone);
			MainActivity main = main(host);
			List<MinimalWeatherView> cards = find(main.findViewById(R.id.pager), MinimalWeatherView.class);
			// assertSame compares identity, so this holds only if loadBitmap returns the very
			// Bitmap object that the card's icon holds.
			assertSame(BitmapFiga.loadBitmap(host.app, R.drawable.w_sunny), icon(cards.get(0)));
			assertSame(BitmapFiga.loadBitmap(host.app, R.drawable.w_sunny_n), icon(cards.get(1)));
		} finally {
			TimeZone.setDefault(device);
		}
	}

	@Test
	public void aSearchWithoutMatchesAndACityTheServerLacksAreTold() throws Exception {
		Host host = start();
		ActivitySearch search = host.launch(ActivitySearch.class, new Intent(host.app, ActivitySearch.class));
		search(host, search, "Atlantis");
		ListView list = (ListView) search.findViewById(R.id.list);
		// An unknown name still fills the list, with one row whose text is the message.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("No city found", text(find(list.getAdapter().getView(0, null, list), TextView.class).get(0)));
		// Every try of the add is answered "not found": nothing is stored.
		new CityWithOnlyCurrentInfo(new CityWithOnlyCurrentInfo.BaseInfo(1, current(1, 0, 0, 0))).addToDatabase(search, null);
		// settle waits for the add's worker thread and runs what it posted, so the toast exists
		// before it is read.
		settle(host);
		assertEquals("The city could not be added", ShadowToast.getTextOfLatestToast());
		assertFalse(Database.getInstance(host.app).cityExsist(1));
	}

	/** Without a map (no Play services) the search still lists its results and the saved-city list opens. */
	@Test
	public void withoutAMapSearchAndTheEditListStillWork() throws Exception {
		Host host = start();
		ActivitySearch search = host.launch(ActivitySearch.class, new Intent(host.app, ActivitySearch.class));
		// Clearing the activity's private map field by reflection makes the screen run as when no
		// map could be made.
		ReflectionHelpers.setField(search, "mMap", null);
		search(host, search, "Rome");
		ListView list = (ListView) search.findViewById(R.id.list);
		assertEquals("Rome, IT", text(list.getAdapter().getView(0, null, list)));
		// The main looper's clock moves a second ahead so delayed posts run before the edit button
		// is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		search.findViewById(R.id.edit).performClick();
		assertEquals(View.VISIBLE, search.findViewById(R.id.offline_list).getVisibility());
	}

	/** A null or wrongly typed value is skipped and the fields after it are still read. */
	@Test
	public void nullAndWronglyTypedValuesAreSkipped() throws Exception {
		final City[] city = new City[1];
		// The parse runs on its own daemon thread joined with a ten-second limit, so a loop on a
		// bad value fails the test instead of blocking it, and a stuck thread cannot keep the JVM
		// alive.
		Thread parse = new Thread(new Runnable() {
			@Override
			public void run() {
				city[0] = new City(new CityWithOnlyCurrentInfo.BaseInfo(1, "{\"name\":null,\"weather\":[{\"id\":null,\"description\":\"mist\"}],\"dt\":5,\"id\":7}"),
						"{\"list\":[{\"rain\":null,\"speed\":\"calm\",\"deg\":90}]}", "{\"list\":[{\"main\":null,\"dt\":5}]}", 0, "UTC");
			}
		}, "parse");
		parse.setDaemon(true);
		parse.start();
		parse.join(10000);
		assertFalse("the parse hangs", parse.isAlive());
		assertEquals(7, city[0].baseInfo.id);
		assertEquals(5000, city[0].baseInfo.currentConditions.time);
		assertEquals("mist", city[0].baseInfo.currentConditions.weathers.get(0).description);
		// wind_deg is still read although speed, before it, holds a string.
		assertEquals(90, city[0].dailyForecasts.get(0).wind_deg, 0);
		assertEquals(5000, city[0].threeHourForecast.get(0).time);
	}

	/** The forecast strip switches split width both ways, keeps its settings through a waiting card and takes any adapter. */
	@Test
	public void forecastStripKeepsItsSettingsAndTakesAnyAdapter() {
		Host host = start();
		MinimalWeatherView card = new MinimalWeatherView(host.app);
		card.setForecastSplitWidth(false);
		card.setForecastSplitWidth(true);
		card.setShowForecast(false);
		// An empty current-conditions string makes a card still waiting for data; the
		// hidden-forecast setting must survive both this and the real city that follows.
		card.setCity(new City(new CityWithOnlyCurrentInfo.BaseInfo(1, ""), "", "", 0, "UTC"), false);
		card.setCity(new City(new CityWithOnlyCurrentInfo.BaseInfo(1, current(1, 5, 0, 10)), "", "", 0, "UTC"), false);
		assertEquals(0, find(card, HorizontalListView.class).size());
		card.setShowForecast(true);
		HorizontalListView strip = find(card, HorizontalListView.class).get(0);
		// find counts only visible views, so this holds when the split strip shows no visible
		// scroll view.
		assertEquals(0, find(strip, HorizontalScrollView.class).size());
		// Items that a clickable adapter made no longer call it once a plain adapter reuses them.
		List<Integer> clicks = new ArrayList<Integer>();
		strip.setAdap(strip(2, true, clicks));
		strip.setAdap(strip(2, false, clicks));
		((ViewGroup) find(strip, LinearLayout.class).get(0)).getChildAt(1).performClick();
		// Child 1 is the second item; neither adapter's onClick may run for it.
		assertEquals(0, clicks.size());
		// An empty adapter must be accepted without an error; nothing is asserted after it.
		strip.setAdap(strip(0, true, clicks));
	}

	/**
	 * Builds an adapter of count items titled Day 0, Day 1 and so on, each with the sunny icon,
	 * whose onClick appends the item index to clicks.
	 */
	private static HorizontalListView.Adapt strip(final int count, final boolean clickable, final List<Integer> clicks) {
		return new HorizontalListView.Adapt() {
			@Override
			public String getTitle(int i) {
				return "Day " + i;
			}

			@Override
			public int getIcon(int i) {
				return R.drawable.w_sunny;
			}

			@Override
			public void onClick(int i) {
				clicks.add(i);
			}

			@Override
			public int getCount() {
				return count;
			}

			@Override
			public boolean isClickable() {
				return clickable;
			}
		};
	}

	private static Bitmap icon(MinimalWeatherView card) {
		// The icon view is found by the id "weatherConditions".hashCode(), and its drawable is
		// cast to BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) card.findViewById("weatherConditions".hashCode())).getDrawable()).getBitmap();
	}

	/** A clear sky at time dt (seconds) with its sunrise and sunset. */
	private static String current(long id, long dt, long sunrise, long sunset) {
		// Temperatures are in kelvin, so 293.15 shows as 20°.
		return "{\"coord\":{\"lon\":0.0,\"lat\":0.0},\"sys\":{\"country\":\"XX\",\"sunrise\":" + sunrise + ",\"sunset\":" + sunset
				+ "},\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],"
				+ "\"main\":{\"temp\":293.15},\"dt\":" + dt + ",\"id\":" + id + ",\"name\":\"Somewhere\"}";
	}
}
