/*
 * Drives the countdown tab of MainActivity under Robolectric through its cards, menus, dialogs,
 * ring screen and notifications, and checks each action against the countdowns that
 * CountdownService holds. Each test starts from openCountdownTab with a fresh Host and activity.
 * Countdowns are made by create, which goes through CountdownCreator as a user would and then
 * comes back to the tab. Helpers find views by their position inside a card or by visible text,
 * and reach the service through the host, which returns it only while it runs. Timers tick in real
 * time, so waitFor polls and stopTimers cancels what is left after each test.
 */
package fema.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fema.time.intentutils.ActionReceiver;
import fema.time.services.CountdownService;
import fema.time.views.CountDownView;
import fema.time.views.TimeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
	/**
	 * A new Host per test, so no service, activity or cached state carries over from the previous
	 * test.
	 */
	Host host;
	MainActivity main;

	@Before
	public void openCountdownTab() {
		host = new Host();
		// Switched off before the activity is launched, so the tab opens with that setting already
		// stored.
		fema.time.database.Database.getInstance(host.app).setCurrentCityEnabled(false);
		// The extra opens the pager on page 3, the page whose tap on a notification is checked
		// later to come back to.
		main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("tabToOpen", 3));
	}

	@After
	public void stopTimers() {
		// The service's timers tick in real time: none may outlive its test.
		if (service() != null)
			service().cancelTimers(true);
	}

	@Test
	public void createsACountdownThatRunsOnTheTab() {
		CountdownCreator creator = create(999, 0, 30, "Tea", false, true);
		assertTrue(creator.isFinishing());
		CountdownService.Countdown c = service().getCountdowns().get(0);
		assertEquals("Tea", c.name);
		// The multiplication is done in long: 999 × 3,600,000 is 3,596,400,000, which is above
		// Integer.MAX_VALUE; with the 30 s the total is 3,596,430,000 ms.
		assertEquals(999 * 3600000L + 30000, c.totalTime);
		assertFalse(c.isRing());
		assertTrue(c.isVibrate());
		assertTrue(c.isRunning());
		CountDownView card = cards().get(0);
		assertEquals("Tea", label(card).getText().toString());
		// Past 596 hours the time no longer fits an int.
		assertTrue(time(card), time(card).startsWith("999:00:"));
		assertEquals("Pause", button(card, 0).getText().toString());
	}

	@Test
	public void pausesResumesAddsAMinuteResetsAndDeletes() {
		create(0, 1, 0, "Tea", false, false);
		CountdownService.Countdown tea = service().getCountdowns().get(0);
		CountDownView card = cards().get(0);
		// While a countdown runs, the first button pauses it; once paused, the two buttons become
		// Resume and Delete.
		button(card, 0).performClick();
		host.pump();
		assertFalse(tea.isRunning());
		long left = tea.getRemainingTime();
		assertEquals("Resume", button(card, 0).getText().toString());
		assertEquals("Delete", button(card, 1).getText().toString());
		button(card, 0).performClick();
		host.pump();
		assertTrue(tea.isRunning());
		// Time may keep passing after resuming, so the check allows the remaining time to drop but
		// never to rise above the paused value.
		assertTrue(tea.getRemainingTime() <= left);
		// With the countdown running again, the second button adds 60,000 ms to the total: 60,000
		// becomes 120,000.
		button(card, 1).performClick();
		assertEquals(120000, tea.totalTime);
		assertTrue(tea.getRemainingTime() > 60000);

		// An empty time is one second, which runs out: its card stops it and resets it.
		create(0, 0, 0, "", false, false);
		// The blank name gets the number 2 because it is the second countdown made in this test.
		final CountdownService.Countdown egg = named("Countdown 2");
		assertEquals(1000, egg.totalTime);
		// Polls in real time until the 1,000 ms have passed and the remaining time has gone
		// negative, that is, overdue.
		waitFor(() -> egg.getRemainingTime() < 0);
		// Cards are recycled whenever the list changes: each step looks its card up again.
		button(card(egg), 0).performClick();
		host.pump();
		assertFalse(egg.isRunning());
		assertEquals("Reset", button(card(egg), 0).getText().toString());
		button(card(egg), 0).performClick();
		host.pump();
		assertEquals(1000, egg.getRemainingTime());
		assertEquals("Start", button(card(egg), 0).getText().toString());
		// Clicking the second button of the stopped Egg card removes it, leaving only Tea.
		button(card(egg), 1).performClick();
		host.pump();
		assertEquals(1, cards().size());
		button(cards().get(0), 0).performClick();
		host.pump();
		button(cards().get(0), 1).performClick();
		host.pump();
		assertEquals(0, cards().size());
		// No card and no countdown are left, so the host no longer lists the service as running.
		assertNull(service());
	}

	@Test
	public void renamesACountdownAndShowsTheStoredName() {
		create(0, 1, 0, "Tea", false, false);
		CountDownView card = cards().get(0);
		rename(card, "Green tea");
		assertEquals("Green tea", label(card).getText().toString());
		assertEquals("Green tea", card.counter.name);
		// A blank name is stored as "Countdown N", and the card shows that.
		rename(card, "  ");
		// The number is 1 because Tea is the only countdown.
		assertEquals("Countdown 1", card.counter.name);
		assertEquals("Countdown 1", label(card).getText().toString());
	}

	@Test
	public void removesSeveralSelectedCountdowns() {
		create(0, 1, 0, "Tea", false, false);
		create(0, 2, 0, "Eggs", false, false);
		// A long click starts selection mode; after that a plain click adds a card to the
		// selection instead of acting on it.
		cards().get(0).performLongClick();
		host.pump();
		assertNotNull(find(main.getWindow().getDecorView(), "1 countdown selected"));
		cards().get(1).performClick();
		host.pump();
		assertTrue(cards().get(0).isActivated() && cards().get(1).isActivated());
		assertNotNull(find(main.getWindow().getDecorView(), "2 countdowns selected"));
		main.getWindow().getDecorView().findViewById(R.id.remove_countdowns).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message counts the selected countdowns, here 2.
		assertEquals("Do you want to remove the 2 selected countdowns?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(0, cards().size());
		assertNull(service());
	}

	@Test
	public void theThirdCountdownOpensTheBuyScreen() {
		create(0, 1, 0, "Tea", false, false);
		create(0, 2, 0, "Eggs", false, false);
		CountdownCreator creator = create(0, 3, 0, "Rice", false, false);
		// Without premium the third countdown is refused: the creator stays open with its pickers
		// as they were set, the buy screen is started, and the service keeps two countdowns.
		assertFalse(creator.isFinishing());
		Intent buy = shadowOf(host.app).getNextStartedActivity();
		assertEquals("fema.premium.AbbiamoFame", buy.getComponent().getClassName());
		assertEquals("Premium version needed", buy.getStringExtra("title"));
		assertEquals(3, creator.min_picker.getValue());
		assertEquals(2, service().getCountdowns().size());
	}

	@Test
	public void atZeroTheRingScreenSoundsAndVibratesAsSetAndActsOnTheCountdown() {
		create(0, 0, 1, "Tea", true, false);
		final CountdownService.Countdown tea = service().getCountdowns().get(0);
		ActivityCountdownRing ring = ring();
		assertNotNull(find(ring.getWindow().getDecorView(), "Tea"));
		// Captured before the screen closes, so that after close the player's state can still be
		// read.
		ShadowMediaPlayer player = shadowOf(ring.sound.player);
		assertTrue(ring.sound.player.isPlaying());
		assertTrue(ring.sound.player.isLooping());
		// Sound is played on the alarm stream, on a loop, until the screen is left.
		assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
		assertFalse(shadowOf(vibrator()).isVibrating());
		find(ring.getWindow().getDecorView(), "Add a minute").performClick();
		assertTrue(ring.isFinishing());
		host.close(ring);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		// Adding a minute at zero gives 1,000 + 60,000 = 61,000 ms, and the countdown runs again.
		assertEquals(61000, tea.totalTime);
		assertTrue(tea.isRunning() && tea.getRemainingTime() > 50000);

		create(0, 0, 1, "Eggs", false, true);
		ring = ring();
		assertNotNull(find(ring.getWindow().getDecorView(), "Eggs"));
		assertNull(find(ring.getWindow().getDecorView(), "Tea"));
		// With sound off no player is made, and vibration is on instead.
		assertNull(ring.sound.player);
		assertTrue(shadowOf(vibrator()).isVibrating());
		// A repeat index of 0 makes the vibration pattern play again from its start until it is
		// cancelled.
		assertEquals(0, shadowOf(vibrator()).getRepeat());
		find(ring.getWindow().getDecorView(), "Stop").performClick();
		assertTrue(ring.isFinishing());
		host.close(ring);
		assertTrue(shadowOf(vibrator()).isCancelled());
		assertFalse(named("Eggs").isRunning());
		// Stopping Eggs from its ring screen leaves Tea running.
		assertTrue(tea.isRunning());
	}

	@Test
	public void leavingShowsTheNotificationWhoseButtonsActOnTheCountdown() throws Exception {
		create(0, 1, 0, "Tea", false, false);
		CountdownService.Countdown tea = service().getCountdowns().get(0);
		// Leaving the activity is what brings the notification; coming back at the end clears it.
		host.leave(main);
		// A single countdown has its own notification, with its buttons.
		Notification n = notifications().getNotification(tea.id + 1);
		assertEquals("Tea is running", title(n));
		assertEquals("Pause", n.actions[0].title.toString());
		assertEquals("Add a minute", n.actions[1].title.toString());
		n.actions[1].actionIntent.send();
		host.pump();
		assertEquals(120000, tea.totalTime);
		n.actions[0].actionIntent.send();
		host.pump();
		assertFalse(tea.isRunning());
		n = notifications().getNotification(tea.id + 1);
		assertEquals("Tea is paused", title(n));
		assertEquals("Resume", n.actions[0].title.toString());
		assertEquals("Delete", n.actions[1].title.toString());
		n.actions[0].actionIntent.send();
		host.pump();
		assertTrue(tea.isRunning());
		// Its tap opens the app on the countdown tab.
		notifications().getNotification(tea.id + 1).contentIntent.send();
		ViewPager pager = main.findViewById(R.id.pager);
		// The pager is moved away from the tab first, so the check that follows shows that the tap
		// itself switched back to page 3.
		pager.setCurrentItem(0);
		// Main is still open, so follow hands the intent to it instead of launching a second copy.
		assertEquals(main, host.follow());
		assertEquals(3, pager.getCurrentItem());
		host.returnTo(main);
		assertEquals(0, notifications().size());
	}

	@Test
	public void twoCountdownsShareOneSummaryUntilTheSettingAsksForOneEach() {
		create(0, 1, 0, "Tea", false, false);
		create(0, 2, 0, "Eggs", false, false);
		host.leave(main);
		assertEquals(1, notifications().size());
		// With two countdowns and the default setting there is one notification with id 1: the
		// first countdown's title, a count of how many are left, and no buttons.
		Notification n = notifications().getNotification(1);
		assertEquals("Tea is running", title(n));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" - 2 left"));
		assertNull(n.actions);

		setting("countdown_multiple_notifications", true);
		// The setting is read again only once this action is broadcast.
		ActionReceiver.sendActionIntent(host.app, "countdownSingleNotificationSettingChanged");
		host.pump();
		assertEquals(2, notifications().size());
		for (CountdownService.Countdown c : service().getCountdowns())
			assertEquals(2, notifications().getNotification(c.id + 1).actions.length);
	}

	@Test
	public void inPerCountdownModeANewCountdownGetsItsNotificationAndARemovedOneLosesIt() throws Exception {
		setting("countdown_multiple_notifications", true);
		create(0, 1, 0, "Tea", false, false);
		create(0, 2, 0, "Eggs", false, false);
		host.leave(main);
		assertEquals(2, notifications().size());
		// A premium user's third countdown reaches the service as the creator sends it.
		host.app.startService(new Intent(host.app, CountdownService.class).putExtra("action", "start").putExtra("timeDelta", 180000L).putExtra("name", "Rice"));
		host.pump();
		CountdownService.Countdown rice = named("Rice");
		Notification n = notifications().getNotification(rice.id + 1);
		assertEquals("Rice is running", title(n));

		// Rice is not the foreground notification: removing it must take its own away.
		n.actions[0].actionIntent.send();
		host.pump();
		notifications().getNotification(rice.id + 1).actions[1].actionIntent.send();
		host.pump();
		assertNull(named("Rice"));
		assertNull(notifications().getNotification(rice.id + 1));
		assertEquals(2, notifications().size());
		// The next refresh brings no removed countdown back, and none once the app is back.
		host.afterRefresh();
		assertNull(notifications().getNotification(rice.id + 1));
		assertEquals(2, notifications().size());
		// Buttons on the Eggs notification still act after Rice is gone.
		notifications().getNotification(named("Eggs").id + 1).actions[0].actionIntent.send();
		host.pump();
		assertFalse(named("Eggs").isRunning());
		host.returnTo(main);
		host.afterRefresh();
		assertEquals(0, notifications().size());
	}

	@Test
	public void aRunningCountdownWithTimeLeftIsNotPaintedOverdue() {
		// Soup has 5 min 43 s to run, so it stays running with time left for the whole test.
		create(0, 5, 43, "Soup", false, false);
		create(0, 0, 1, "Egg", false, false);
		ActivityCountdownRing ring = ring();
		find(ring.getWindow().getDecorView(), "Stop").performClick();
		host.close(ring);
		CountDownView card = card(named("Egg"));
		// Egg, stopped past zero, is painted in this colour; the reused card must stop using it
		// once it shows Soup.
		assertEquals(0xFFCC0000, color(card));
		// The grid reuses the card for another countdown, as when Egg goes.
		card.setCounter(named("Soup"));
		assertEquals(0xFF323232, color(card));
	}

	@Test
	public void closingTheTabEndsAnOverdueCardsFlashing() {
		create(0, 0, 1, "Egg", false, false);
		// Threads alive before the ring screen closes are taken as a baseline; any thread that
		// appears afterwards is counted as the card's flashing timer.
		Set<Thread> before = AlarmClockTest.timers(), flash = new HashSet<>();
		host.close(ring());
		// Overdue and still running, the card flashes on a timer of its own.
		waitFor(() -> {
			flash.addAll(AlarmClockTest.timers());
			flash.removeAll(before);
			return !flash.isEmpty();
		});
		host.close(main);
		// Every flashing thread must end once the tab's activity is destroyed.
		waitFor(() -> flash.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void theSortOrderSettingOrdersTheCards() {
		create(0, 2, 0, "Tea", false, false);
		create(0, 1, 0, "Eggs", false, false);
		// Pairs of a sort key and the labels expected from the top card down. Tea (2 min) is the
		// oldest and Eggs (1 min) the newest, so least_remaining and newest both give Eggs first.
		String[] orders = {"least_remaining", "Eggs Tea", "most_remaining", "Tea Eggs", "oldest", "Tea Eggs", "newest", "Eggs Tea"};
		for (int i = 0; i < orders.length; i += 2) {
			PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("countdown_sort_order", orders[i]).commit();
			// The order is applied only once this action is broadcast.
			ActionReceiver.sendActionIntent(host.app, "countdownSortOrderSettingChanged");
			host.pump();
			List<CountDownView> cards = cards();
			assertEquals(orders[i], orders[i + 1], label(cards.get(0)).getText() + " " + label(cards.get(1)).getText());
		}
	}

	/** Through the tab's menu and the creator, as the user does; back on the tab when it closes. */
	CountdownCreator create(int h, int m, int s, String name, boolean sound, boolean vibrate) {
		shadowOf(main).clickMenuItem(R.id.add_countdown);
		// The creator opens over the tab, so the tab is paused and stopped first, as it would be
		// on a phone.
		host.leave(main);
		CountdownCreator creator = (CountdownCreator) host.follow();
		creator.h_picker.setValue(h);
		creator.min_picker.setValue(m);
		creator.sec_picker.setValue(s);
		((EditText) creator.findViewById(R.id.label)).setText(name);
		// A toggle is clicked only when its activated state differs from the one wanted, because
		// each click flips it.
		for (View toggle : new View[]{creator.findViewById(R.id.sound), creator.findViewById(R.id.vibrate)})
			if (toggle.isActivated() != (toggle.getId() == R.id.sound ? sound : vibrate))
				toggle.performClick();
		shadowOf(creator).clickMenuItem(R.id.accept);
		host.pump();
		// When the creator refuses the countdown it stays open, and the tab stays left.
		if (creator.isFinishing()) {
			host.close(creator);
			host.returnTo(main);
		}
		return creator;
	}

	/** Waits (in real time) for a countdown to ring, and opens the ring screen it started. */
	ActivityCountdownRing ring() {
		waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		return (ActivityCountdownRing) host.follow();
	}

	/**
	 * The card's first child holds the label at index 0 and, at index 1, the view that opens the
	 * rename dialog. The dialog's field must start with the stored name.
	 */
	void rename(CountDownView card, String name) {
		((ViewGroup) card.getChildAt(0)).getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
		assertEquals(card.counter.name, field.getText().toString());
		field.setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/**
	 * Returns the first countdown with exactly this name, or null when none matches. Callers must
	 * make sure the service is running.
	 */
	CountdownService.Countdown named(String name) {
		for (CountdownService.Countdown c : service().getCountdowns())
			if (c.name.equals(name))
				return c;
		return null;
	}

	static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	CountdownService service() {
		// Null once the service has stopped; tests check this after the last countdown is removed.
		return host.service(CountdownService.class);
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	Vibrator vibrator() {
		return (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	void setting(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(key, value).commit();
	}

	List<CountDownView> cards() {
		// Only visible cards, in depth-first layout order, which is the order the sort test
		// compares.
		return find(main.getWindow().getDecorView(), CountDownView.class);
	}

	/**
	 * Matches by countdown id, because cards are reused for other countdowns whenever the list
	 * changes. Returns null when no card currently shows it.
	 */
	CountDownView card(CountdownService.Countdown c) {
		for (CountDownView v : cards())
			if (v.counter.id == c.id)
				return v;
		return null;
	}

	static TextView label(CountDownView card) {
		return (TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(0);
	}

	static int color(CountDownView card) {
		// The card's second child is its TimeView; its bold part carries the colour that is
		// checked.
		return ((TimeView) card.getChildAt(1)).bold.getCurrentTextColor();
	}

	static String time(CountDownView card) {
		TimeView tv = (TimeView) card.getChildAt(1);
		return tv.bold.getText() + "" + tv.sec.getText();
	}

	static TextView button(CountDownView card, int i) {
		// The card's fourth child holds the buttons, with the first button at index 0.
		return (TextView) ((ViewGroup) card.getChildAt(3)).getChildAt(i);
	}

	static <T extends View> List<T> find(View v, Class<T> cls) {
		List<T> out = new ArrayList<>();
		// A view that is not VISIBLE is skipped along with everything under it, even if its
		// children are themselves visible.
		if (v.getVisibility() == View.VISIBLE && cls.isInstance(v))
			out.add(cls.cast(v));
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(find(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}

	static TextView find(View root, String text) {
		for (TextView t : find(root, TextView.class))
			if (text.contentEquals(t.getText()))
				return t;
		return null;
	}

	static void waitFor(BooleanSupplier condition) {
		// A 10 s limit in real time, not in Robolectric's clock, because the service's timers run
		// on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited 10 s", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed, so the wait cannot end
				// early without notice.
				throw new AssertionError(e);
			}
		}
	}
}
