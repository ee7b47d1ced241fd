/*
 * Opens the settings screen from the main screen, changes one preference at a time through its
 * list rows and dialogs, and checks the change where it is read: the weather view, the scheduled
 * weather alarms, the stopwatch and countdown lists, a new countdown or alarm, and the
 * notification count. tap finds a preference's row by identity, and choose taps it and clicks an
 * entry of the dialog it opens. settings and back leave the main screen and return to it as on a
 * phone. Each test gets a new Host, and the services are stopped after it.
 */
package fema.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import fema.time.alarm.Alarm;
import fema.time.alarm.AlarmAction;
import fema.time.database.Database;
import fema.time.services.CountdownService;
import fema.time.services.StopwatchService;
import fema.time.services.WeatherUpdateService;

/** Settings: each change reaches the code that reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit builds a new instance per test, so each test gets its own Host.
	 */
	final Host host = new Host();

	/** The services end with the test, and their timers with them: they would post into the next one. */
	@After
	public void stopServices() {
		for (Class<?> c : new Class<?>[] {StopwatchService.class, CountdownService.class})
			host.app.stopService(new Intent(host.app, c));
		// The pump lets the stops be handled before the next test starts.
		host.pump();
	}

	/** The start, once its deal check is over (its dialog would come over the settings' ones). */
	MainActivity start() {
		return PremiumTest.start(host);
	}

	ActivitySettings settings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The main screen is left before the settings screen is followed; the notification test
		// relies on this for the services to show their notifications.
		host.leave(main);
		return (ActivitySettings) host.follow();
	}

	void back(ActivitySettings s, MainActivity main) {
		host.close(s);
		host.returnTo(main);
	}

	/** Taps a setting's row: a checkbox toggles, a list opens its dialog. */
	void tap(ActivitySettings s, String key) {
		ListView list = (ListView) s.settingsFragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == s.settingsFragment.findPreference(key)) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no setting " + key);
	}

	/** Picks entry `index` of a list setting. */
	void choose(ActivitySettings s, String key, int index) {
		tap(s, key);
		// The dialog appears only after this pump; the second pump lets the new value reach its
		// readers.
		host.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		host.pump();
	}

	String[] values(int array) {
		return host.app.getResources().getStringArray(array);
	}

	/**
	 * Unlike find, this collects every text view, visible or not, depth first into out.
	 */
	static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	@Test
	public void theWeatherUnitRedrawsTheWeather() {
		// One city whose temp is 300.15: minus 273.15 gives 27, and 27 * 9 / 5 + 32 = 80.6 rounds
		// to 81, the two texts checked below.
		PremiumTest.cities(host, "{\"coord\":{\"lon\":9.19,\"lat\":45.46},\"sys\":{\"country\":\"IT\",\"sunrise\":1700000000,\"sunset\":1700036000},"
				+ "\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],\"main\":{\"temp\":300.15,\"pressure\":1013,\"humidity\":60,"
				+ "\"temp_min\":299.15,\"temp_max\":301.15},\"wind\":{\"speed\":3.1,\"deg\":200},\"clouds\":{\"all\":0},\"dt\":1700010000,\"id\":1,\"name\":\"Milan\"}");
		MainActivity main = start();
		// The same view is read again after the settings, so the change must redraw it in place.
		View weather = main.findViewById(R.id.pager);
		assertTrue(texts(weather, new ArrayList<String>()).contains("27\u00b0"));
		ActivitySettings s = settings(main);
		choose(s, "weather_unit", 1);
		back(s, main);
		List<String> shown = texts(weather, new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("81\u00b0"));
		assertFalse(shown.contains("27\u00b0"));
	}

	@Test
	public void theUpdateIntervalAndTheCurrentCityReachTheirReaders() {
		MainActivity main = start();
		// The update that the start may have begun stores its time when it ends.
		fema.time.utils.SharedPreferencesUtils sp = new fema.time.utils.SharedPreferencesUtils(host.app);
		for (int i = 0; i < 200 && sp.getLong("lastWeatherUpdate", 0) == 0; i++)
			sleep(50);
		host.pump();
		ActivitySettings s = settings(main);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		choose(s, "weather_update", 0);
		assertEquals(0, weatherUpdates(alarms));
		String[] values = values(R.array.weather_update_values);
		choose(s, "weather_update", values.length - 1);
		// Read after the wait above, so it holds the time of the finished update, not 0.
		long last = sp.getLong("lastWeatherUpdate", 0);
		assertEquals(1, weatherUpdates(alarms));
		// With the last entry one alarm is set, due at the last update time plus that entry's
		// value.
		assertEquals(last + Long.parseLong(values[values.length - 1]), alarms.peekNextScheduledAlarm().triggerAtTime);

		// Ticked, before the lookup of a location that this phone lacks unticks it again.
		tap(s, "weather_current_city");
		assertTrue(Database.getInstance(host.app).getCurrentCityEnabled());
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns the interrupt into an unchecked exception so that callers need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	int weatherUpdates(ShadowAlarmManager alarms) {
		int n = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (WeatherUpdateService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				n++;
		return n;
	}

	@Test
	public void theSortOrdersReorderTheLists() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.add_stopwatch);
		host.pump();
		shadowOf(main).clickMenuItem(R.id.add_stopwatch);
		host.pump();
		// Two stopwatches numbered 1 and 2, and countdowns of 10 min and 1 min.
		CountdownService.addCountdown(main, "Long", 600000, true, true, null);
		host.pump();
		CountdownService.addCountdown(main, "Short", 60000, true, true, null);
		host.pump();

		ActivitySettings s = settings(main);
		choose(s, "stopwatch_sort_order", 3);
		choose(s, "countdown_sort_order", 1);
		back(s, main);
		assertEquals("[2, 1]", stopwatches(main));
		assertEquals("[Long, Short]", countdowns(main));

		s = settings(main);
		choose(s, "stopwatch_sort_order", 2);
		choose(s, "countdown_sort_order", 0);
		back(s, main);
		assertEquals("[1, 2]", stopwatches(main));
		assertEquals("[Short, Long]", countdowns(main));
	}

	String stopwatches(MainActivity main) {
		List<Integer> ids = new ArrayList<>();
		// Sequential ids, not names, identify the stopwatches in the adapter.
		for (StopwatchService.Stopwatch w : main.stopwatchList.adap.getTimers())
			ids.add(w.sequentialId);
		return ids.toString();
	}

	String countdowns(MainActivity main) {
		// FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this is
		// the page at position 3.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		List<String> names = new ArrayList<>();
		for (CountdownService.Countdown c : ((FragmentCountdown) f).adapter.getTimers())
			names.add(c.name);
		return names.toString();
	}

	@Test
	public void theCountdownSoundAndVibrationFillANewCountdown() {
		MainActivity main = start();
		ActivitySettings s = settings(main);
		// Only the ring setting is toggled; the creator must read it when it opens.
		tap(s, "countdown_ring");
		back(s, main);
		shadowOf(main).clickMenuItem(R.id.add_countdown);
		CountdownCreator creator = (CountdownCreator) host.follow();
		assertFalse(creator.findViewById(R.id.sound).isActivated());
		assertTrue(creator.findViewById(R.id.vibrate).isActivated());
	}

	@Test
	public void theNotificationModesReachTheServices() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.add_stopwatch);
		host.pump();
		shadowOf(main).clickMenuItem(R.id.add_stopwatch);
		host.pump();
		CountdownService.addCountdown(main, "A", 600000, true, true, null);
		host.pump();
		CountdownService.addCountdown(main, "B", 60000, true, true, null);
		host.pump();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Left for the settings, the app's services show their notifications: one each.
		ActivitySettings s = settings(main);
		assertEquals(2, shadowOf(nm).size());
		tap(s, "stopwatch_multiple_notifications");
		host.pump();
		// One per stopwatch: 2 + 1 = 3.
		assertEquals(3, shadowOf(nm).size());
		tap(s, "countdown_multiple_notifications");
		host.pump();
		// One per item for both: 2 + 2 = 4.
		assertEquals(4, shadowOf(nm).size());
		tap(s, "stopwatch_multiple_notifications");
		host.pump();
		// Stopwatches back to one: 1 + 2 = 3.
		assertEquals(3, shadowOf(nm).size());
	}

	@Test
	public void theAlarmDefaultsFillANewAlarm() {
		MainActivity main = start();
		Alarm before = Alarm.getDefaultAlarm(main);
		assertTrue(before.isVibrationEnabled());
		assertEquals(AlarmAction.getActionFromPref(host.app.getString(R.string.alarm_clock_actions_values_default)), before.getFlipAction());
		ActivitySettings s = settings(main);
		// The tap turns vibration, which was on, off.
		tap(s, "default_vibration");
		host.pump();
		choose(s, "default_flip_action", 2);
		String[] speeds = values(R.array.incremental_volume_speeds_values);
		// The first and the last speed, each read back right after it is picked.
		for (int i : new int[] {0, speeds.length - 1}) {
			choose(s, "default_incremental_volume_speed", i);
			assertEquals(Long.parseLong(speeds[i]), Alarm.getDefaultAlarm(main).getIncrementalSpeed());
		}
		String[] snoozes = values(R.array.snooze_durations_values);
		choose(s, "default_snooze", snoozes.length - 1);
		Alarm after = Alarm.getDefaultAlarm(main);
		assertFalse(after.isVibrationEnabled());
		// Entry 2 of the flip list gives DISMISS.
		assertEquals(AlarmAction.DISMISS, after.getFlipAction());
		assertEquals(Long.parseLong(snoozes[snoozes.length - 1]), after.getSnooze());
		assertNotNull(after.getRingtone());
	}
}
