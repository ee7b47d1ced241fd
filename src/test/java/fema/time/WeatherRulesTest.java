package fema.time;

import static fema.time.WeatherSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fema.time.database.Database;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.utils.BitmapFiga;
import fema.time.utils.WeatherUtils;
import fema.time.views.MinimalWeatherView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

/** The rules under the weather screens: icons, day and night, and the add's error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WeatherRulesTest {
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
		TimeZone device = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			Host host = start();
			long now = System.currentTimeMillis() / 1000;
			// A zone where it is about noon now, so that no span below crosses midnight.
			long k = Math.round(12 - (now % 86400) / 3600.0);
			String zone = "Etc/GMT" + (k > 0 ? "-" + k : "+" + -k);
			Database.getInstance(host.app).addCity(1, current(1, now, now - 3600, now + 3600), "", "", zone);
			Database.getInstance(host.app).addCity(2, current(2, now, now + 3600, now + 7200), "", "", zone);
			MainActivity main = main(host);
			List<MinimalWeatherView> cards = find(main.findViewById(R.id.pager), MinimalWeatherView.class);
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
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("No city found", text(find(list.getAdapter().getView(0, null, list), TextView.class).get(0)));
		// Every try of the add is answered "not found": nothing is stored.
		new CityWithOnlyCurrentInfo(new CityWithOnlyCurrentInfo.BaseInfo(1, current(1, 0, 0, 0))).addToDatabase(search, null);
		settle(host);
		assertEquals("The city could not be added", ShadowToast.getTextOfLatestToast());
		assertFalse(Database.getInstance(host.app).cityExsist(1));
	}

	private static Bitmap icon(MinimalWeatherView card) {
		return ((BitmapDrawable) ((ImageView) card.findViewById("weatherConditions".hashCode())).getDrawable()).getBitmap();
	}

	/** A clear sky at time dt (seconds) with its sunrise and sunset. */
	private static String current(long id, long dt, long sunrise, long sunset) {
		return "{\"coord\":{\"lon\":0.0,\"lat\":0.0},\"sys\":{\"country\":\"XX\",\"sunrise\":" + sunrise + ",\"sunset\":" + sunset
				+ "},\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],"
				+ "\"main\":{\"temp\":293.15},\"dt\":" + dt + ",\"id\":" + id + ",\"name\":\"Somewhere\"}";
	}
}
