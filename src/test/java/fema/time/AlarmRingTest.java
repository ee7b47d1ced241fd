/*
 * Tests what happens once an alarm is due: the ring screen with its sound, vibration, volume and
 * sensors, snoozing and its notification, the next ring scheduled in the shadow AlarmManager, the
 * boot receiver, and SET_ALARM intents from other apps. Each test gets a fresh Host in phone(),
 * stores alarms a few minutes ahead with alarm() and add(), then fire() has AlarmManager deliver
 * the next ring and returns the ActivityAlarmRing it opens. The ring screen is answered with
 * UpDownSelector touches from drag() and touch(), or accelerometer events from move(). Scheduled
 * rings are told apart by request code: 0 for the next ring, the alarm id for its snooze.
 */
package fema.time;

import static fema.time.AlarmClockTest.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import fema.time.alarm.Alarm;
import fema.time.alarm.AlarmAction;
import fema.time.alarm.ExitAction;
import fema.time.database.Database;
import fema.time.views.UpDownSelector;

/** The ring screen, the snooze and its notification, scheduling, the boot receiver and SET_ALARM. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
	Host host;
	/**
	 * Read to check that vibration starts with the ring and stops when it ends.
	 */
	Vibrator vibrator;
	/**
	 * Used to read the alarm stream volume before, during and after a forced volume.
	 */
	AudioManager audio;

	@Before
	public void phone() {
		// A new Host for each test, so no alarm or notification carries over.
		host = new Host();
		vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
	}

	@Test
	public void firedAlarmRingsAndSnoozesUntilItsNotificationIsTapped() throws Exception {
		// Due 1 to 2 minutes from now, since alarm() cuts the time to the minute.
		long id = add(alarm("Wake up", 2));
		ActivityAlarmRing ring = fire();
		assertTrue(AlarmClockTest.texts(ring.getWindow().getDecorView()).contains("|Wake up|"));
		// The sound loops on the alarm stream until answered.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ring.sound.player).getState());
		assertTrue(ring.sound.player.isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(ring.sound.player).getTheAudioStreamType());
		assertTrue(shadowOf(vibrator).isVibrating());

		// Taken before the drag, so the 2000 ms tolerance below covers the time the drag and
		// scheduling take.
		long now = System.currentTimeMillis();
		drag(ring.selector, true);
		assertEquals("Alarm snoozed", ShadowToast.getTextOfLatestToast());
		assertTrue(ring.isFinishing());
		assertNull(ring.sound.player);
		assertFalse(shadowOf(vibrator).isVibrating());
		ShadowAlarmManager.ScheduledAlarm snooze = snooze(id);
		// Ten minutes: now + 600,000 ms.
		assertEquals(now + 600000, snooze.triggerAtTime, 2000);
		Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Alarm snoozed until "));
		assertEquals("Tap to dismiss the alarm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		host.close(ring);

		// Tapping the notification dismisses the snoozed alarm and cancels its pending snooze.
		n.contentIntent.send();
		host.pump();
		assertEquals("Alarm dismissed", ShadowToast.getTextOfLatestToast());
		assertNull(snooze(id));
	}

	@Test
	public void dismissEndsAOneTimeAlarmAndSchedulesTheNext() throws Exception {
		long first = add(alarm("First", 2));
		// Due an hour later, so fire() picks First, and Next is what must be scheduled after the
		// dismiss.
		long next = add(alarm("Next", 62));
		ActivityAlarmRing ring = fire();
		assertEquals(first, ring.id);
		// Dragging down dismisses.
		drag(ring.selector, false);
		assertEquals("Alarm dismissed", ShadowToast.getTextOfLatestToast());
		assertTrue(ring.isFinishing());
		assertNull(ring.sound.player);
		assertFalse(Database.getInstance(host.app).getAlarm(first).getEnabled());
		// The id extra of the ring intent names the alarm it will ring.
		assertEquals(next, shadowOf(ring(host).operation).getSavedIntent().getLongExtra("id", -1));
		assertEquals(Database.getInstance(host.app).getAlarm(next).getActualTime(), ring(host).triggerAtTime);
	}

	@Test
	public void aRingLeftUnansweredLeavesTheNextAlarmScheduled() throws Exception {
		// Daily a few seconds ahead, Backup two minutes after it, both every day.
		Calendar at = Calendar.getInstance();
		// at is two seconds ahead, so Daily falls due during the sleep below.
		at.add(Calendar.SECOND, 2);
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			Alarm a = alarm(i == 0 ? "Daily" : "Backup", 0);
			// Seconds since midnight, times 1000: at 09:41:15 Daily gets (581 × 60 + 15) × 1000 =
			// 34,875,000 and Backup two minutes later, 34,995,000.
			a.setTime(((at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE) + 2 * i) * 60 + at.get(Calendar.SECOND)) * 1000L);
			a.setRepeating(true);
			// Every day enabled, so each alarm has a next occurrence after today's too.
			for (int day = 0; day < 7; day++)
				a.setDayOfWeekEnabled(day, true);
			ids[i] = add(a);
		}
		// Sleeps until Daily's second has passed, plus 100 ms; max(0, …) keeps the sleep
		// non-negative if setup ran late.
		Thread.sleep(Math.max(0, at.getTimeInMillis() - System.currentTimeMillis() + 100));
		// Left unanswered: the next ring must already point to Backup while Daily is still
		// ringing.
		assertEquals(ids[0], fire().id);
		assertEquals(ids[1], shadowOf(ring(host).operation).getSavedIntent().getLongExtra("id", -1));
		assertEquals(Database.getInstance(host.app).getAlarm(ids[1]).getActualTime(), ring(host).triggerAtTime);
	}

	@Test
	public void snoozeRingsAgainAndIsDismissed() throws Exception {
		long id = add(alarm("Nap", 2));
		drag(fire().selector, true);
		// The snooze ring fires and opens the ring screen again for the same alarm.
		host.fireNextAlarm();
		ActivityAlarmRing ring = (ActivityAlarmRing) host.follow();
		assertEquals(id, ring.id);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ring.sound.player).getState());
		drag(ring.selector, false);
		// Dismissing the second ring clears the snooze, its notification and, with no other alarm
		// stored, the next ring.
		assertNull(snooze(id));
		assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertNull(ring(host));
	}

	@Test
	public void theSelectorConfirmsOnlyADragThatEndsAtAnEnd() {
		add(alarm("Wake up", 2));
		ActivityAlarmRing ring = fire();
		UpDownSelector s = ring.selector;
		float h = s.getHeight();
		ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
		// Messages already queued on the main looper before any touch; the sizes below are
		// compared with it.
		int queued = queue.internalGetSize();
		// Taps beside the band restart the hint: one rerun of it stays queued.
		for (int i = 0; i < 3; i++) {
			// y of 1 is at the top edge, beside the band where a drag starts.
			touch(s, MotionEvent.ACTION_DOWN, 1);
			touch(s, MotionEvent.ACTION_UP, 1);
		}
		assertEquals(queued, queue.internalGetSize());
		// A drag's start drops the rerun and moves the dot on one frame chain.
		touch(s, MotionEvent.ACTION_DOWN, h / 2);
		assertEquals(queued, queue.internalGetSize());
		// The drag reaches snooze, but the gesture is taken away: a later tap confirms nothing.
		touch(s, MotionEvent.ACTION_MOVE, h / 4);
		touch(s, MotionEvent.ACTION_MOVE, 1);
		touch(s, MotionEvent.ACTION_CANCEL, 1);
		touch(s, MotionEvent.ACTION_DOWN, h / 2);
		touch(s, MotionEvent.ACTION_UP, h / 2);
		// Pumps so any queued confirm would run before the check.
		host.pump();
		assertFalse(ring.isFinishing());
	}

	@Test
	public void ringFollowsTheAlarmsSoundSettings() throws Exception {
		// Saved to check that dismissing restores the stream volume.
		int before = audio.getStreamVolume(AudioManager.STREAM_ALARM);
		Alarm quiet = alarm("Quiet", 2);
		quiet.setRingtoneEnabled(false);
		quiet.setVibrationEnabled(false);
		// Forced volume 50 is half the maximum: with a maximum of 7, Math.round(3.5f) gives 4.
		quiet.setForceVolume(50);
		add(quiet);
		ActivityAlarmRing ring = fire();
		// With ringtone and vibration off, neither a player nor a ringtone is made.
		assertNull(ring.sound.player);
		assertNull(ring.sound.ringtone);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * .5f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		drag(ring.selector, false);
		// Dismissing puts back the volume the stream had before.
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		host.close(ring);

		Alarm rising = alarm("Rising", 3);
		rising.setIncrementalEnabled(true);
		// The volume rises over 15,000 ms, so right after firing it is still low.
		rising.setIncrementalSpeed(15000);
		// Silenced after 5,000 ms, which the 6-second idle below passes.
		rising.setSilence(5000);
		add(rising);
		ring = fire();
		// Starts below a fifth of full volume.
		assertTrue(shadowOf(ring.sound.player).getLeftVolume() < .2f);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Moves the main looper's clock 6 seconds ahead, past the 5-second silence.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Silenced: the screen still waits for a choice.
		assertNull(ring.sound.player);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ring.isFinishing());
	}

	@Test
	public void leavingTheRingAppliesTheExitAction() throws Exception {
		Alarm a = alarm("Back dismisses", 2);
		// Back on this alarm dismisses it.
		a.setExitAction(ExitAction.DISMISS);
		add(a);
		ActivityAlarmRing ring = fire();
		ring.onBackPressed();
		assertEquals("Alarm dismissed", ShadowToast.getTextOfLatestToast());
		assertTrue(ring.isFinishing());
		host.close(ring);

		long id = add(alarm("Home snoozes", 3));
		ring = fire();
		// Leaving by Home with the default exit action snoozes.
		ring.onUserLeaveHint();
		assertEquals("Alarm snoozed", ShadowToast.getTextOfLatestToast());
		assertTrue(snooze(id) != null);
	}

	@Test
	public void flippingAndShakingThePhoneActAsSet() throws Exception {
		Alarm a = alarm("Flip", 2);
		a.setFlipAction(AlarmAction.DISMISS);
		add(a);
		ActivityAlarmRing ring = fire();
		// Lying face down when it starts is no flip.
		move(0, 0, -9.8f);
		// No action yet: a flip needs a face-up reading first.
		assertFalse(ring.isFinishing());
		move(0, 0, 9.8f);
		// Face up then face down is a flip, and its set action dismisses.
		move(0, 0, -9.8f);
		assertEquals("Alarm dismissed", ShadowToast.getTextOfLatestToast());
		assertTrue(ring.isFinishing());
		host.close(ring);

		Alarm b = alarm("Shake", 3);
		b.setShakeAction(AlarmAction.SNOOZE);
		long id = add(b);
		ring = fire();
		// A small change in x and y is no shake.
		move(3, 2, 9.8f);
		assertFalse(ring.isFinishing());
		// A large one is, and the set shake action snoozes.
		move(20, 15, 9.8f);
		assertEquals("Alarm snoozed", ShadowToast.getTextOfLatestToast());
		assertTrue(snooze(id) != null);
	}

	@Test
	public void ringOfARemovedAlarmClosesAndItsDismisserDoesNothing() throws Exception {
		long id = add(alarm("Gone", 2));
		// Snoozes, so a notification and a pending snooze exist for the alarm removed next.
		drag(fire().selector, true);
		Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Database.getInstance(host.app).removeAlarm(id);
		// Cleared so that null below means the tap showed no toast.
		ShadowToast.reset();
		n.contentIntent.send();
		host.pump();
		assertNull(ShadowToast.getTextOfLatestToast());

		// The snooze still in AlarmManager fires for the removed alarm.
		host.fireNextAlarm();
		ActivityAlarmRing ring = (ActivityAlarmRing) host.follow();
		// The ring screen finishes at once without starting any sound.
		assertTrue(ring.isFinishing());
		assertNull(ring.sound.player);
	}

	@Test
	public void bootSchedulesTheNextAlarm() {
		// No current-location city, so the weather schedule needs no position.
		Database.getInstance(host.app).setCurrentCityEnabled(false);
		long id = add(alarm("After boot", 2));
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The reboot empties AlarmManager.
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
			am.cancel(s.operation);
		// setPackage limits the broadcast to this app's receivers.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
		host.pump();
		// The boot receiver scheduled the stored alarm again.
		assertEquals(id, shadowOf(ring(host).operation).getSavedIntent().getLongExtra("id", -1));
		assertEquals(Database.getInstance(host.app).getAlarm(id).getActualTime(), ring(host).triggerAtTime);
	}

	@Test
	public void setAlarmWithSkipUiAddsTheAlarmSilently() {
		// EXTRA_SKIP_UI makes the handler store and schedule the alarm without the editor.
		setAlarm(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 6).putExtra(AlarmClock.EXTRA_MINUTES, 45)
				.putExtra(AlarmClock.EXTRA_MESSAGE, "Train").putExtra(AlarmClock.EXTRA_SKIP_UI, true));
		Alarm a = Database.getInstance(host.app).getAllAlarms().get(0);
		assertEquals("Train", a.getName());
		assertEquals(6 * 3600000 + 45 * 60000, a.getTime());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Will ring in "));
		assertEquals(a.getActualTime(), ring(host).triggerAtTime);
		// No activity was started.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void setAlarmOpensTheEditorPrefilled() {
		setAlarm(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 6).putExtra(AlarmClock.EXTRA_MINUTES, 45)
				.putExtra(AlarmClock.EXTRA_MESSAGE, "Train"));
		// Without skip UI the handler opens the editor prefilled, and nothing is stored until it
		// is accepted.
		ActivityAlarmClock editor = (ActivityAlarmClock) host.follow();
		assertEquals("Add alarm", editor.getTitle());
		assertEquals(6 * 3600000 + 45 * 60000, editor.alarm.getTime());
		// 6:45 on a 12-hour display, with Train as the label.
		assertTrue(AlarmClockTest.texts(editor.av).contains("|Train|6|:45|AM|"));
		assertTrue(Database.getInstance(host.app).getAllAlarms().isEmpty());
	}

	@Test
	public void setAlarmWithoutATimeShowsAnError() {
		// An hour with no minutes counts as no time.
		setAlarm(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 6));
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertTrue(Database.getInstance(host.app).getAllAlarms().isEmpty());
	}

	@Test
	public void schedulingRules() {
		// Repeating with no day: it never rings and is not scheduled.
		Alarm noDay = alarm("No day", 2);
		noDay.setRepeating(true);
		add(noDay);
		assertEquals("Won't ring", noDay.getWillRingString(host.app, false));
		assertNull(ring(host));
		// Repeating only today, at a time already past: a week ahead.
		Alarm today = alarm("Today", 0);
		// Midnight, always past by the time the test runs.
		today.setTime(0);
		today.setRepeating(true);
		// DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, and (d + 5) % 7 maps it to the alarm's
		// index with Monday as 0: Wednesday, 4, gives 2.
		today.setDayOfWeekEnabled((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7, true);
		add(today);
		Calendar week = Calendar.getInstance();
		week.add(Calendar.DAY_OF_YEAR, 7);
		week.set(Calendar.HOUR_OF_DAY, 0);
		week.set(Calendar.MINUTE, 0);
		week.set(Calendar.SECOND, 0);
		week.set(Calendar.MILLISECOND, 0);
		// The next occurrence is midnight seven days ahead.
		assertEquals(week.getTimeInMillis(), ring(host).triggerAtTime);
	}

	@Test
	public void nextAlarmTextWritesMidnightAsTwelveOnA12HourClock() {
		// Sets the system clock to the 12-hour format.
		Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "12");
		Alarm a = alarm("Late", 0);
		// 0:30, 1,800,000 ms, which must show as 12:30AM.
		a.setTime(30 * 60000);
		add(a);
		String text = Alarm.getNextAlarmString(host.app);
		// A word for the day, then the time, then how long until it.
		assertTrue(text, text.matches("Next alarm: \\w+ 12:30AM \\(in .*\\)"));
	}

	@Test
	public void newAlarmTakesTheChangedDefaultSpeed() {
		// 30,000 ms is the default before any setting is stored.
		assertEquals(30000, Alarm.getDefaultAlarm(host.app).getIncrementalSpeed());
		// The settings screen stores another default.
		android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("default_incremental_volume_speed", "15000").commit();
		Intent add = new Intent(host.app, ActivityAlarmClock.class);
		// Launched with no extras, the editor makes a new alarm, which picks up the changed
		// default.
		ActivityAlarmClock editor = host.launch(ActivityAlarmClock.class, add);
		assertEquals(15000, editor.alarm.getIncrementalSpeed());
		assertEquals("15 seconds", editor.af.incremental_volume_speed.getSummary().toString());
	}

	/** A one-time default alarm due within the given minutes (on the minute). */
	Alarm alarm(String name, int minutes) {
		// The default alarm, so every other setting keeps its default.
		Alarm a = Alarm.getDefaultAlarm(host.app);
		a.setName(name);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		// Cut to the minute: at 10:15:40 with 2 minutes, c is 10:17:40 and the time is 10:17, 80
		// seconds ahead; 0 minutes gives a time already past today.
		a.setTime(c.get(Calendar.HOUR_OF_DAY) * 3600000 + c.get(Calendar.MINUTE) * 60000);
		return a;
	}

	long add(Alarm a) {
		long id = Database.getInstance(host.app).addAlarm(a);
		// The id is set on the object too, so calls on it, such as getWillRingString, deal with
		// the stored alarm.
		a.setId(id);
		return id;
	}

	/** AlarmManager fires the next alarm; the ring screen opens. */
	ActivityAlarmRing fire() {
		// Fails the test if no alarm was pending.
		assertTrue(host.fireNextAlarm());
		return (ActivityAlarmRing) host.follow();
	}

	ShadowAlarmManager.ScheduledAlarm snooze(long id) {
		// Matched by request code alone, so any scheduled alarm whose code equals the id counts.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == (int) id)
				return a;
		return null;
	}

	/** Another app's SET_ALARM, resolved through the manifest. */
	void setAlarm(Intent intent) {
		// Resolving through the package manager checks that the manifest's intent filter reaches
		// the handler.
		intent.setComponent(intent.resolveActivity(host.app.getPackageManager()));
		assertEquals(ActivitySetAlarmHandle.class.getName(), intent.getComponent().getClassName());
		// The handler finishes itself in each case these tests cover: after storing, after opening
		// the editor, and on an error.
		assertTrue(host.launch(ActivitySetAlarmHandle.class, intent).isFinishing());
	}

	void move(float x, float y, float z) {
		SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
		// Pumps so the listener's action runs before the checks.
		host.pump();
	}

	static void touch(UpDownSelector s, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, and x is the middle, so only y decides where the
		// touch lands.
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, action, s.getWidth() / 2f, y, 0));
	}

	/** Drags the dot to the snooze (up) or dismiss (down) end and lets go. */
	void drag(UpDownSelector s, boolean up) {
		long t = SystemClock.uptimeMillis();
		float x = s.getWidth() / 2f, h = s.getHeight();
		// Down at the middle, then a quarter of the way, then 1 px from the chosen end, and up
		// there: on a 400 px view, up gives 200, 100, 1, 1.
		float[] ys = {h / 2, up ? h / 4 : h * 3 / 4, up ? 1 : h - 1, up ? 1 : h - 1};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++)
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0));
		host.pump();
	}
}
