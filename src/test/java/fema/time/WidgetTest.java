/*
 * Robolectric tests that drive the clock widget from placement to drawing: a test places a widget
 * through Host, works the configuration screen, presses set, then reads the drawn views back
 * through the shadow AppWidgetManager. JSON shaped like the weather server's replies is saved with
 * a city so the widget has weather to show. install() resets the static Database before every
 * test, so no rows carry over between tests. Alarms and weather go straight into the database, and
 * tests call host.pump() after such changes before reading the widget. The periodic redraw is
 * found among AlarmManager's scheduled alarms by its intent action.
 */
package fema.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import fema.time.alarm.Alarm;
import fema.time.views.TimeView;
import fema.time.database.Database;
import fema.time.widgets.ActivityWidgetClockConfiguration;
import fema.time.widgets.WidgetClockProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	/**
	 * A format string with two holes, the condition id (%d) and its description (%s); DAY embeds
	 * it unfilled, so String.format(DAY, id, text) fills both.
	 */
	static final String WEATHER = "\"weather\":[{\"id\":%d,\"main\":\"Sky\",\"description\":\"%s\",\"icon\":\"01d\"}]";
	static final String DAY = "{\"dt\":1700010000,\"temp\":{\"day\":290,\"min\":285,\"max\":292,\"night\":283,\"eve\":288,\"morn\":284},"
			+ "\"pressure\":1013,\"humidity\":60," + WEATHER + ",\"speed\":3.1,\"deg\":200,\"clouds\":20,\"rain\":1.5}";
	/**
	 * Three forecast days that differ only in their weather id and description.
	 */
	static final String DAILY = "{\"cod\":\"200\",\"list\":[" + String.format(DAY, 800, "clear sky") + "," + String.format(DAY, 500, "light rain") + ","
			+ String.format(DAY, 801, "few clouds") + "]}";

	/** Milan's current weather as the weather server sends it, at the given temperature in kelvin. */
	static String current(double kelvin) {
		// The kelvin value is joined in as Java prints a double, so 290.15 becomes "290.15"; the
		// widget shows it in Celsius, 290.15 − 273.15 = 17, hence the "17°" the tests expect.
		return "{\"coord\":{\"lon\":9.19,\"lat\":45.46},\"sys\":{\"country\":\"IT\",\"sunrise\":1700000000,\"sunset\":1700036000},"
				+ String.format(WEATHER, 800, "clear sky") + ",\"main\":{\"temp\":" + kelvin + ",\"pressure\":1013,\"humidity\":60,\"temp_min\":288,\"temp_max\":292},"
				+ "\"wind\":{\"speed\":3.1,\"deg\":200},\"clouds\":{\"all\":0},\"dt\":1700010000,\"id\":3173435,\"name\":\"Milan\"}";
	}

	/**
	 * All three are rebuilt by install() before each test.
	 */
	Host host;
	Database db;
	AppWidgetManager widgets;

	/** Each test is a fresh install: the app's shared Database would otherwise outlive the test. */
	@Before
	public void install() throws Exception {
		// The singleton lives in a static field, so it is read and cleared by reflection; without
		// clearing it, getInstance would return the previous test's helper, bound to an older
		// Host's app.
		Field shared = Database.class.getDeclaredField("databaseHelper");
		shared.setAccessible(true);
		if (shared.get(null) != null)
			((Database) shared.get(null)).close();
		shared.set(null, null);
		host = new Host();
		db = Database.getInstance(host.app);
		widgets = AppWidgetManager.getInstance(host.app);
		// No current-location city: its lookup would open a screen of its own.
		db.setCurrentCityEnabled(false);
	}

	/** A user with Milan saved. */
	void saveMilan() {
		db.addCity(3173435, current(290.15), DAILY, "", "Europe/Rome");
	}

	/** Places a widget and opens its configuration screen. */
	ActivityWidgetClockConfiguration place() {
		// follow() hands back the activity that placing the widget started; the cast holds only
		// while that is the configuration screen.
		host.placeWidget(WidgetClockProvider.class);
		return (ActivityWidgetClockConfiguration) host.follow();
	}

	/**
	 * Clicks the slider's second child, one step forward; child 0 is the way back, as
	 * aWidgetWithoutAClockKeepsItsAlarmLineCurrent uses it.
	 */
	static void next(Activity screen, int slider) {
		((ViewGroup) screen.findViewById(slider)).getChildAt(1).performClick();
	}

	/** Presses "set" and returns the id of the widget it set. */
	int set(Activity screen) {
		screen.findViewById(R.id.set).performClick();
		// The pump lets the widget update that set triggers run before the result is checked.
		host.pump();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Gives -1 if the result carries no widget id, which no real widget id matches.
		return shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	}

	String text(int widget, int id) {
		// Null when the widget's current layout has no such view, which the resize and no-clock
		// tests use to check that a part was dropped.
		View v = shadowOf(widgets).getViewFor(widget).findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	static String clock(Context c, Calendar now) {
		// In 12-hour mode HOUR runs 0–11, and (h + 11) % 12 + 1 maps 0 to 12 and 5 to 5; the hour
		// is not padded, the minute is, so 0:30 gives "12:30" or "0:30".
		int h = DateFormat.is24HourFormat(c) ? now.get(Calendar.HOUR_OF_DAY) : (now.get(Calendar.HOUR) + 11) % 12 + 1;
		return h + String.format(":%02d", now.get(Calendar.MINUTE));
	}

	/** A one-time alarm at the given time, saved as the alarm screen does. */
	void addAlarm(Calendar at) {
		// Milliseconds since midnight: 0:30:00 gives ((0·60 + 30)·60 + 0)·1000 = 1,800,000.
		long ms = ((at.get(Calendar.HOUR_OF_DAY) * 60L + at.get(Calendar.MINUTE)) * 60 + at.get(Calendar.SECOND)) * 1000;
		// Only the enabled bit is set in the flags.
		db.addAlarm(new Alarm(0, ms, 1L << Alarm.BIT_ENABLED, "", 5, "Wake up", 0));
		// The pump delivers the database change so the widget's alarm line is redrawn before the
		// caller reads it.
		host.pump();
	}

	ShadowAlarmManager.ScheduledAlarm refresh() {
		// Scans every scheduled alarm for the widget-update action; null means the repeating
		// redraw is not scheduled, which the removal and cancel tests assert.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if ("fema.time.INTENT.widgetUpdate".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	@Test
	public void configuresDigitalClockDateNextAlarmAndWeatherWithForecast() {
		saveMilan();
		Calendar alarm = Calendar.getInstance();
		alarm.add(Calendar.HOUR_OF_DAY, 2);
		addAlarm(alarm);
		ActivityWidgetClockConfiguration screen = place();
		// Digital clock, date and next alarm are already picked; weather goes one page on, to the forecast.
		next(screen, R.id.extra);
		// Reading the time on both sides of set lets the test pass if the minute turns over while
		// the widget is drawn.
		Calendar before = Calendar.getInstance();
		int id = set(screen);
		Calendar after = Calendar.getInstance();

		String time = text(id, R.id.hh) + text(id, R.id.mm);
		assertTrue(time, time.equals(clock(host.app, before)) || time.equals(clock(host.app, after)));
		// The date uses the default locale, as the widget's text is expected to.
		assertEquals(new SimpleDateFormat("EEE, MMM d").format(new Date()), text(id, R.id.date));
		assertTrue(text(id, R.id.alarm_name), text(id, R.id.alarm_name).startsWith("Next alarm: ") && text(id, R.id.alarm_name).contains(clock(host.app, alarm)));
		assertEquals("Milan", text(id, R.id.city_name));
		assertEquals("clear sky", text(id, R.id.weather_details));
		assertEquals("17°", text(id, R.id.temp));
		// 250dp leaves room for one forecast day: tomorrow.
		after.add(Calendar.DATE, 1);
		// after + 1 day is tomorrow, taken from the later reading so a midnight crossing during
		// set still matches.
		assertEquals(new SimpleDateFormat("EEE").format(after.getTime()), text(id, R.id.day));
		assertEquals(1, db.getWidgetsCount());
	}

	@Test
	public void minuteTickAndAlarmChangesRedrawTheWidget() {
		saveMilan();
		int id = set(place());
		assertEquals("No alarms set", text(id, R.id.alarm_name));
		// The weather service stores a warmer reading; the next minute's redraw shows it.
		db.setCurrentConditions(3173435, current(300.15));
		// Saving new conditions does not redraw by itself: the old 17° stays until the alarm
		// fires.
		assertEquals("17°", text(id, R.id.temp));
		assertTrue(host.fireNextAlarm());
		// 300.15 − 273.15 = 27.
		assertEquals("27°", text(id, R.id.temp));
		// The redraw alarm is still scheduled after it fired, so the refresh repeats.
		assertNotNull(refresh());

		// An alarm in the midnight hour reads 12:30 on a 12-hour clock, 0:30 on a 24-hour one.
		Calendar alarm = Calendar.getInstance();
		alarm.set(Calendar.HOUR_OF_DAY, 0);
		alarm.set(Calendar.MINUTE, 30);
		addAlarm(alarm);
		// The leading space keeps "0:30" from matching inside "10:30" or "20:30".
		assertTrue(text(id, R.id.alarm_name), text(id, R.id.alarm_name).contains(" " + clock(host.app, alarm)));
		// The list holds just the one alarm added above.
		db.removeAlarm(db.getAllAlarms().get(0).getId());
		host.pump();
		assertEquals("No alarms set", text(id, R.id.alarm_name));
	}

	@Test
	public void removingWidgetsDeletesTheirRowsAndTheLastStopsTheRefresh() {
		int first = set(place());
		int second = set(place());
		host.removeWidget(first);
		// Removing a widget deletes only its own row; the other survives and the refresh stays
		// while it does.
		assertNull(db.widgetLoadClockWidget(first));
		assertNotNull(db.widgetLoadClockWidget(second));
		assertNotNull(refresh());
		host.removeWidget(second);
		assertEquals(0, db.getWidgetsCount());
		assertNull(refresh());
	}

	@Test
	public void leavingTheConfigurationOrStartingItWithoutAWidgetSetsNothing() {
		ActivityWidgetClockConfiguration screen = place();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(0, db.getWidgetsCount());
		assertNull(refresh());

		// An intent without EXTRA_APPWIDGET_ID: the screen finishes at once, cancelled.
		Activity bare = host.launch(ActivityWidgetClockConfiguration.class, new Intent(host.app, ActivityWidgetClockConfiguration.class));
		assertTrue(bare.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).getResultCode());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void thePreviewClockFillsTheWidthOfADenseScreen() {
		ActivityWidgetClockConfiguration screen = place();
		TextView hh = screen.findViewById(R.id.show_clock).findViewById(R.id.hh);
		float clock = hh.getPaint().measureText("00:00");
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		// w360dp at xhdpi (2 px per dp) gives 720 px, so "00:00" must measure between 432 and 720
		// px.
		assertTrue(clock + " of " + width, clock > width * 0.6f && clock < width);
	}

	@Test
	public void resizingRedrawsTheWidgetForItsNewSize() {
		saveMilan();
		int id = host.placeWidget(WidgetClockProvider.class);
		// Before "set" there is nothing stored to draw: the widget keeps its loading view.
		host.resizeWidget(id, 400, 200);
		// The only child of the loading view is its text.
		assertEquals("Loading…", ((TextView) ((ViewGroup) shadowOf(widgets).getViewFor(id)).getChildAt(0)).getText().toString());
		ActivityWidgetClockConfiguration screen = (ActivityWidgetClockConfiguration) host.follow();
		next(screen, R.id.extra);
		set(screen);

		host.resizeWidget(id, 400, 200);
		// At 400×200 the forecast row holds two days.
		assertEquals(2, ((ViewGroup) shadowOf(widgets).getViewFor(id).findViewById(R.id.forecast_container)).getChildCount());
		assertEquals("No alarms set", text(id, R.id.alarm_name));
		// Too low for the date and the alarm: the clock and the weather stay.
		host.resizeWidget(id, 250, 60);
		assertNotNull(text(id, R.id.hh));
		assertNull(text(id, R.id.date));
		assertNull(text(id, R.id.alarm_name));
		assertEquals("17°", text(id, R.id.temp));
	}

	@Test
	public void lightWallpaperStartsWithDarkTextAndTheCheckboxTurnsItWhite() {
		// A light wallpaper; the checkbox starts checked and both preview and widget use the dark
		// grey 0xFF323232.
		HostWallpaper.set(0xFFF0F0F0);
		ActivityWidgetClockConfiguration screen = place();
		CheckBox dark = (CheckBox) screen.findViewById(R.id.force_dark);
		assertTrue(dark.isChecked());
		assertEquals(0xFF323232, ((TextView) screen.findViewById(R.id.title)).getCurrentTextColor());
		int id = set(screen);
		assertEquals(0xFF323232, ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.date)).getCurrentTextColor());

		// A second widget, configured separately, so the first keeps its dark text.
		screen = place();
		dark = (CheckBox) screen.findViewById(R.id.force_dark);
		dark.performClick();
		assertFalse(dark.isChecked());
		assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.date)).getCurrentTextColor());
		id = set(screen);
		assertEquals(0xFFFFFFFF, ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.date)).getCurrentTextColor());
	}

	@Test
	public void tappingEitherOfTwoWidgetsOpensTheAlarmTabTheCityAndTheDay() {
		saveMilan();
		int[] ids = new int[2];
		for (int i = 0; i < 2; i++) {
			ActivityWidgetClockConfiguration screen = place();
			next(screen, R.id.extra);
			// The second widget has the analog clock.
			if (i == 1)
				next(screen, R.id.show_clock);
			ids[i] = set(screen);
		}
		for (int i = 0; i < 2; i++) {
			View widget = shadowOf(widgets).getViewFor(ids[i]);
			widget.findViewById(R.id.weather_city).performClick();
			Intent city = shadowOf(host.app).getNextStartedActivity();
			assertEquals(ActivityCityDetails.class.getName(), city.getComponent().getClassName());
			assertEquals(3173435, city.getLongExtra("CITY_ID", 0));
			((ViewGroup) widget.findViewById(R.id.forecast_container)).getChildAt(0).performClick();
			Intent day = shadowOf(host.app).getNextStartedActivity();
			assertEquals(ActivityDay.class.getName(), day.getComponent().getClassName());
			assertEquals(3173435, day.getLongExtra("CITY_ID", 0));
			// The first forecast cell asks for day 1.
			assertEquals(1, day.getIntExtra("DAY_ID", 0));

			// The digital clock and the alarm line open the alarm clock tab, the analog clock the main screen.
			for (int part : new int[] {i == 0 ? R.id.clock_container : R.id.analog_clock, R.id.alarm_name}) {
				widget.findViewById(part).performClick();
				Intent main = shadowOf(host.app).getNextStartedActivity();
				assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
				// 0 is also getIntExtra's default, so the analog case passes whether the extra is
				// 0 or missing.
				assertEquals(part == R.id.analog_clock ? 0 : 4, main.getIntExtra("tabToOpen", 0));
			}
		}

		// The user opens the app from the digital clock, goes to the countdown tab, makes a countdown and goes home.
		View clock = shadowOf(widgets).getViewFor(ids[0]).findViewById(R.id.clock_container);
		clock.performClick();
		// CountdownTest is borrowed as a helper and shares this test's Host, so its activity and
		// service are the ones the widget opens.
		CountdownTest tab = new CountdownTest();
		tab.host = host;
		tab.main = (MainActivity) host.follow();
		((android.support.v4.view.ViewPager) tab.main.findViewById(R.id.pager)).setCurrentItem(3);
		// The pager was set to item 3, the countdown tab, before the countdown was made.
		tab.create(0, 5, 0, "Tea", false, false);
		host.leave(tab.main);
		// The clock still opens the alarm clock tab while the countdown runs, and after the minute's redraw.
		for (int redraw = 0; redraw < 2; redraw++) {
			clock.performClick();
			Intent main = shadowOf(host.app).getNextStartedActivity();
			// Each pass fires the refresh and then looks the clock up again, since the redraw
			// gives the widget new views.
			assertNotNull(main);
			assertEquals(4, main.getIntExtra("tabToOpen", 0));
			shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(refresh());
			host.pump();
			clock = shadowOf(widgets).getViewFor(ids[0]).findViewById(R.id.clock_container);
		}
		// The countdown's notification id is its countdown id + 1; its tap opens tab 3, not the
		// clock tab.
		Notification n = tab.notifications().getNotification(tab.service().getCountdowns().get(0).id + 1);
		assertEquals(3, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("tabToOpen", 0));
		// Stops the countdown so its timers do not outlive the test.
		tab.stopTimers();
	}

	@Test
	public void aWidgetWithoutAClockKeepsItsAlarmLineCurrent() {
		ActivityWidgetClockConfiguration screen = place();
		// The clock slider goes back to "no clock".
		((ViewGroup) screen.findViewById(R.id.show_clock)).getChildAt(0).performClick();
		int id = set(screen);
		// With no clock chosen, the layout has no hour view.
		assertNull(text(id, R.id.hh));
		assertEquals("No alarms set", text(id, R.id.alarm_name));
		Calendar alarm = Calendar.getInstance();
		alarm.add(Calendar.HOUR_OF_DAY, 5);
		addAlarm(alarm);
		// The new alarm's broadcast is the one the minute's refresh sends: the line is redrawn.
		assertTrue(text(id, R.id.alarm_name), text(id, R.id.alarm_name).contains(" " + clock(host.app, alarm)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void daydreamShowsTheTimeAndTheDate() {
		Calendar before = Calendar.getInstance();
		DayDream dream = host.dream(DayDream.class);
		TimeView clock = (TimeView) dream.findViewById(R.id.clock);
		// The daydream's time is the text of its bold and sec views joined, compared with both
		// readings as in the widget test.
		String time = clock.bold.getText() + "" + clock.sec.getText();
		assertTrue(time, time.equals(clock(host.app, before)) || time.equals(clock(host.app, Calendar.getInstance())));
		// The daydream draws the time in white.
		assertEquals(Color.WHITE, clock.bold.getCurrentTextColor());
		assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), ((TextView) dream.findViewById(R.id.date)).getText().toString());
		// The timer is set while the dream runs and cleared once it wakes and its window closes.
		assertNotNull(dream.timer);
		// A touch wakes the phone: the dream ends, its window closes and the minute updates stop.
		dream.wakeUp();
		host.close((Activity) dream.getWindow().getContext());
		assertNull(dream.timer);
	}
}
