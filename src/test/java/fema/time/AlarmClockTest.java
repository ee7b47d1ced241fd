/*
 * Drives the alarm clock tab of MainActivity and the ActivityAlarmClock editor under Robolectric,
 * checking each result both in the Database and on screen. Each test opens the tab through open(),
 * acts on the alarm cards or the editor, then calls host.pump so queued main-thread work runs
 * before it asserts. The helpers read the UI generically: find walks the visible view tree, texts
 * joins its texts with '|' so a test can match neighbouring strings, and ring picks the next-ring
 * alarm out of the shadow AlarmManager. AlarmRingTest reuses ring and texts.
 */
package fema.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import fema.time.alarm.Alarm;
import fema.time.database.Database;
import fema.time.views.AlarmView;
import fema.time.views.HoloMenu;
import fema.time.views.TimeView;

/** The alarm clock tab: making, editing, enabling, cloning and removing alarms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
	/**
	 * Created by host() or open(); tests that store alarms call host() first, so the tab opens
	 * with those alarms already stored.
	 */
	Host host;
	/**
	 * The activity launched by open(); cards(), the selection checks and the removal checks all
	 * search its decor view.
	 */
	MainActivity main;

	@Test
	public void alarmMadeInTheEditorIsListedAndScheduled() {
		open();
		shadowOf(main).clickMenuItem(R.id.add_alarm);
		// The menu click starts the editor, and host.follow hands it back so the test can drive it
		// directly.
		ActivityAlarmClock editor = (ActivityAlarmClock) host.follow();
		assertEquals("Add alarm", editor.getTitle());
		pickTime(host, editor, 7, 30);
		// The first visible CheckBox under editor.av; the assert below finds the alarm repeating,
		// so this click is what turns repeat on.
		find(editor.av, CheckBox.class).get(0).performClick();
		List<AlarmView.DayEnabledView> days = find(editor.av, AlarmView.DayEnabledView.class);
		// Clicks the first five day toggles; the assert below finds day 4 on and day 5 off, so
		// indexes 0 to 4 are the clicked days.
		for (int i = 0; i < 5; i++)
			days.get(i).performClick();
		// The user picks "5 minutes" in the snooze list.
		editor.af.snooze_duration.getOnPreferenceChangeListener().onPreferenceChange(editor.af.snooze_duration, "300000");
		// Accepting stores the alarm, finishes the editor and toasts the time left.
		shadowOf(editor).clickMenuItem(R.id.accept);
		assertTrue(editor.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Will ring in "));
		host.close(editor);

		Alarm alarm = Database.getInstance(host.app).getAllAlarms().get(0);
		// Time is milliseconds since midnight: 7 × 3,600,000 + 30 × 60,000 = 27,000,000.
		assertEquals(7 * 3600000 + 30 * 60000, alarm.getTime());
		// 300,000 ms, the five minutes picked in the snooze list.
		assertEquals(300000, alarm.getSnooze());
		assertTrue(alarm.getRepeating() && alarm.getDayOfWeekEnabled(4) && !alarm.getDayOfWeekEnabled(5));
		String card = texts(cards().get(0));
		// Passing card as the message prints the whole joined text if the match fails; the '|'
		// separators require 7 and :30 to be adjacent views.
		assertTrue(card, card.contains("|No label|7|:30|") && card.contains("|Will ring in "));
		// The ring is scheduled at the alarm's next actual occurrence, not at its time of day.
		assertEquals(alarm.getActualTime(), ring(host).triggerAtTime);
	}

	@Test
	public void silentRingtoneNamesTheDefaultSound() {
		open();
		shadowOf(main).clickMenuItem(R.id.add_alarm);
		ActivityAlarmClock editor = (ActivityAlarmClock) host.follow();
		// Kept to compare against once the empty ringtone is chosen, both in this editor and after
		// reopening the stored alarm.
		CharSequence defaultSound = editor.af.ringtone.getSummary();
		// The picker hands "" for its silent entry; the ring plays the default sound for it.
		assertTrue(editor.af.ringtone.getOnPreferenceChangeListener().onPreferenceChange(editor.af.ringtone, ""));
		assertEquals("", editor.alarm.getRingtone());
		assertEquals(defaultSound, editor.af.ringtone.getSummary());
		shadowOf(editor).clickMenuItem(R.id.accept);
		host.close(editor);
		// The stored alarm opens in the editor with it.
		cards().get(0).performClick();
		// Tapping a card opens the stored alarm in the editor.
		editor = (ActivityAlarmClock) host.follow();
		assertEquals("", editor.alarm.getRingtone());
		assertEquals(defaultSound, editor.af.ringtone.getSummary());
	}

	@Test
	public void editedAlarmIsStoredAfterTheDiscardQuestion() {
		// host() comes first so the alarm is stored before the tab loads its cards.
		long id = add(host(), "Gym", 7, 0);
		open();
		cards().get(0).performClick();
		ActivityAlarmClock editor = (ActivityAlarmClock) host.follow();
		assertEquals("Edit alarm", editor.getTitle());
		assertEquals("Gym", find(editor.av, EditText.class).get(0).getText().toString());
		pickTime(host, editor, 8, 15);
		// Back after a change asks before leaving instead of finishing.
		editor.onBackPressed();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The changes to this alarm are not saved. Discard them?", shadowOf(question).getMessage().toString());
		// The negative button keeps the editor open with its change, so accept can still save it.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(editor.isFinishing());
		shadowOf(editor).clickMenuItem(R.id.accept);
		host.close(editor);
		// The row under the same id now holds 8:15: 28,800,000 + 900,000 = 29,700,000 ms.
		assertEquals(8 * 3600000 + 15 * 60000, Database.getInstance(host.app).getAlarm(id).getTime());
		assertTrue(texts(cards().get(0)).contains("|Gym|8|:15|"));
	}

	@Test
	public void leavingTheEditorAsksOnlyAfterAChange() {
		open();
		shadowOf(main).clickMenuItem(R.id.add_alarm);
		ActivityAlarmClock editor = (ActivityAlarmClock) host.follow();
		// With nothing changed, back finishes at once and asks nothing.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		host.close(editor);

		shadowOf(main).clickMenuItem(R.id.add_alarm);
		editor = (ActivityAlarmClock) host.follow();
		// Typing a label counts as a change, so the next leave asks.
		find(editor.av, EditText.class).get(0).setText("Nap");
		// The action bar's up button takes the same path as back.
		shadowOf(editor).clickMenuItem(android.R.id.home);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This new alarm is not saved. Discard it?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog click's work is queued; pumping runs it before checking that the editor
		// finished and nothing was stored.
		host.pump();
		assertTrue(editor.isFinishing());
		assertTrue(Database.getInstance(host.app).getAllAlarms().isEmpty());
	}

	@Test
	public void cardMenuDisablesAndEnablesTheAlarm() {
		long id = add(host(), "Gym", 7, 0);
		open();
		AlarmView card = cards().get(0);
		// Item 0 of the card menu toggles enabled; the same card view is checked again after the
		// change.
		cardMenu(card, 0);
		assertFalse(Database.getInstance(host.app).getAlarm(id).getEnabled());
		assertTrue(texts(card).contains("|Won't ring"));
		// The last alarm disabled: its pending ring is cancelled too.
		assertNull(ring(host));

		// Item 0 again turns the alarm back on and schedules its ring.
		cardMenu(card, 0);
		Alarm alarm = Database.getInstance(host.app).getAlarm(id);
		assertTrue(alarm.getEnabled());
		assertEquals(alarm.getActualTime(), ring(host).triggerAtTime);
	}

	@Test
	public void cardMenuClonesTheAlarmWithAnOffset() throws Exception {
		add(host(), "Gym", 7, 0);
		open();
		// Item 1 opens a list of offsets for the clone.
		cardMenu(cards().get(0), 1);
		ListPopupWindow offsets = ShadowListPopupWindow.getLatestListPopupWindow();
		assertEquals("5 minutes later", offsets.getListView().getAdapter().getItem(0));
		offsets.performItemClick(0);
		// The 'Alarm cloned' toast comes later than the click, so this waits up to 200 × 50 ms =
		// 10 seconds, pumping the main looper between sleeps.
		for (int i = 0; i < 200 && !"Alarm cloned".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			host.pump();
		}
		assertEquals("Alarm cloned", ShadowToast.getTextOfLatestToast());
		// The clone is the second stored alarm; its name gains ' (1)' and its time moves 5
		// minutes: 25,200,000 + 300,000 = 25,500,000 ms.
		Alarm clone = Database.getInstance(host.app).getAllAlarms().get(1);
		assertEquals("Gym (1)", clone.getName());
		assertEquals(7 * 3600000 + 5 * 60000, clone.getTime());
		assertEquals(2, cards().size());
	}

	@Test
	public void cardMenuRemovesTheAlarm() {
		add(host(), "Gym", 7, 0);
		open();
		// Item 2 asks before removing.
		cardMenu(cards().get(0), 2);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove this alarm?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(Database.getInstance(host.app).getAllAlarms().isEmpty());
		assertTrue(cards().isEmpty());
		// With no alarm left the tab shows the add alarm text instead of cards.
		assertTrue(texts(main.getWindow().getDecorView()).contains("|ADD ALARM|"));
		// The removed alarm was the last: it no longer rings.
		assertNull(ring(host));
	}

	@Test
	public void longPressSelectsSeveralAlarmsToRemove() {
		add(host(), "One", 6, 0);
		add(host, "Two", 7, 0);
		add(host, "Three", 8, 0);
		open();
		List<AlarmView> cards = cards();
		// A long press starts selection with the first card; the plain click then adds the second
		// instead of opening the editor.
		cards.get(0).performLongClick();
		cards.get(1).performClick();
		host.pump();
		assertTrue(texts(main.getWindow().getDecorView()).contains("|2 alarms selected|"));
		main.getWindow().getDecorView().findViewById(R.id.remove_alarms).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove the 2 selected alarms?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		List<Alarm> left = Database.getInstance(host.app).getAllAlarms();
		assertEquals(1, left.size());
		// Only the unselected third alarm remains.
		assertEquals("Three", left.get(0).getName());
		assertEquals(1, cards().size());
	}

	@Test
	public void reloadsAndClosingTheTabLeaveNoMinuteRefreshRunning() {
		long id = add(host(), "Gym", 7, 0);
		// Counted before the tab opens, so Timer threads started elsewhere don't fail the check.
		long before = timers().size();
		open();
		cards();
		// The count with one card bound; binding that card again must not raise it.
		long shown = timers().size();
		// Each change reloads the list, which binds the same card again.
		for (int minute = 1; minute <= 3; minute++) {
			Alarm alarm = Database.getInstance(host.app).getAlarm(id);
			// Each pass moves the minute, 7:01 to 7:03, so the card's text shows that the reload
			// bound it again.
			alarm.setTime(7 * 3600000 + minute * 60000);
			Database.getInstance(host.app).editAlarm(id, alarm);
			assertTrue(texts(cards().get(0)).contains("|:0" + minute + "|"));
		}
		// Waited for rather than asserted at once, so a thread that ends a little after its Timer
		// is cancelled doesn't fail the test.
		CountdownTest.waitFor(() -> timers().size() <= shown);
		host.close(main);
		// Closing the tab must leave no more Timer threads than before it opened.
		CountdownTest.waitFor(() -> timers().size() <= before);
	}

	/** The live java.util.Timer threads, which name themselves "Timer-n". */
	static Set<Thread> timers() {
		// Filters by name prefix, so any Timer thread counts, including ones this tab did not
		// start.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	Host host() {
		// Sets host as well as returning it, so add(host(), …) can be followed by open() on the
		// same Host.
		return host = new Host();
	}

	/** Opens the alarm clock tab as the launcher and the widget's alarm line do. */
	void open() {
		// Tests that stored no alarm get their Host here.
		if (host == null)
			host();
		// No current-location city, so no location lookup starts its own screen.
		Database.getInstance(host.app).setCurrentCityEnabled(false);
		// tabToOpen 4 selects the alarm clock tab.
		main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("tabToOpen", 4));
	}

	/** Stores an enabled one-time alarm, as the editor does. */
	static long add(Host host, String name, int hour, int minute) {
		// Starts from the default alarm, so every other setting keeps its default; the id returned
		// is the one addAlarm gives.
		Alarm alarm = Alarm.getDefaultAlarm(host.app);
		alarm.setName(name);
		// Milliseconds since midnight: 7:00 gives 25,200,000.
		alarm.setTime(hour * 3600000 + minute * 60000);
		return Database.getInstance(host.app).addAlarm(alarm);
	}

	/** Taps the time and sets it in the picker dialog. */
	static void pickTime(Host host, ActivityAlarmClock editor, int hour, int minute) {
		// Tapping the time shows the picker as a fragment tagged timepicker; pump lets it show its
		// dialog before it is looked up.
		find(editor.av, TimeView.class).get(0).performClick();
		host.pump();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getFragmentManager().findFragmentByTag("timepicker")).getDialog();
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class).get(0);
		// setHour takes 0 to 23, so 8 and 15 mean 8:15 whatever the clock format.
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the chosen time reach the editor before the test goes on.
		host.pump();
	}

	/** Opens a card's overflow menu and picks an item. */
	void cardMenu(AlarmView card, int item) {
		// The card's first HoloMenu; the popup it opens is the latest ListPopupWindow, and the
		// item index picks the action.
		find(card, HoloMenu.class).get(0).performClick();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(item);
		host.pump();
	}

	List<AlarmView> cards() {
		// Pumps first so pending reloads have bound the cards.
		host.pump();
		return find(main.getWindow().getDecorView(), AlarmView.class);
	}

	/** The pending ring of AlarmManager (Alarm.setAlarms), or null. */
	static ShadowAlarmManager.ScheduledAlarm ring(Host host) {
		// Request code 0 and the ActivityAlarmRing target together single out the next ring from
		// other scheduled alarms, such as snoozes, whose request code is the alarm id.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == 0 && ActivityAlarmRing.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	/** The visible texts under a view, each followed by '|'. */
	static String texts(View v) {
		// Starting with '|' lets a test match a first text too, e.g. |Gym| when Gym is the first
		// text.
		StringBuilder b = new StringBuilder("|");
		// Empty texts are skipped so they add no '||' between neighbours.
		for (TextView t : find(v, TextView.class))
			if (t.getText().length() > 0)
				b.append(t.getText()).append('|');
		return b.toString();
	}

	/** The visible views of a class under a view, in drawing order. */
	static <T> List<T> find(View v, Class<T> cls) {
		List<T> out = new ArrayList<>();
		// An invisible view hides its whole subtree, even children marked VISIBLE.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		// Preorder: a matching parent comes before its children, and children in index order.
		if (cls.isInstance(v))
			out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(find(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}
}
