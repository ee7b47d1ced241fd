/*
 * Drives the stopwatch tab and the single stopwatch screen through Robolectric, checking the
 * results in the cards, the service's stopwatches, the Database and the posted notifications. Each
 * test empties the saved list and opens the main screen, and afterwards the service is stopped
 * through its own action. Stopwatches are added through the menu and reached through the cards
 * under the pager, which cards() rereads after a pump. The static helpers find, text, click and
 * waitFor are shared with the other test classes, and waitFor is how tests await work the app
 * finishes later.
 */
package fema.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import fema.premium.AbbiamoFame;
import fema.time.database.Database;
import fema.time.intentutils.ActionReceiver;
import fema.time.services.StopwatchService;
import fema.time.utils.TimeUtils;
import fema.time.views.SimplePlotView;
import fema.time.views.StopwatchView;

/** The stopwatch tab: live stopwatches, their screen, laps, saving, the premium limit, notifications. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
	Host host;
	MainActivity main;

	@Before
	public void openTab() {
		host = new Host();
		Database db = Database.getInstance(host.app);
		db.setCurrentCityEnabled(false);
		for (Database.SavedStopwatch s : db.getSavedStopwatches())
			db.removeSavedStopwatch(s.id);
		main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("tabToOpen", 2));
	}

	@After
	public void stopService() {
		// Sent as an action rather than through stopService, and pumped so the service handles it
		// before the next test.
		host.app.startService(new Intent(host.app, StopwatchService.class).putExtra("action", "stopService"));
		host.pump();
	}

	@Test
	public void addStartPauseAndLapsShowInTheLapListAndPlots() throws Exception {
		add();
		add();
		List<StopwatchView> cards = cards();
		assertEquals(2, cards.size());
		// New stopwatches are numbered in the order they are added.
		assertEquals("Stopwatch 1", text(cards.get(0), R.id.name));
		assertEquals("Stopwatch 2", text(cards.get(1), R.id.name));
		StopwatchService.Stopwatch first = service().getStopwatch(1);
		// A new stopwatch runs at once, so its first button reads Pause.
		assertEquals("Pause", text(cards.get(0), R.id.start));
		click(cards.get(0).findViewById(R.id.start));
		assertTrue(first.isPaused());
		assertEquals("Resume", text(cards.get(0), R.id.start));
		assertEquals("Delete", text(cards.get(0), R.id.reset));
		// While paused, the elapsed time must not move over the 30 ms sleep.
		long frozen = first.getElapsedTime();
		Thread.sleep(30);
		assertEquals(frozen, first.getElapsedTime());
		click(cards.get(0).findViewById(R.id.start));
		assertFalse(first.isPaused());

		ActivityStopWatch detail = open(cards.get(0));
		takeLaps(detail, 3);
		ArrayList<Long> laps = first.getTimes();
		assertEquals(3, laps.size());
		ListView times = (ListView) detail.findViewById(R.id.times);
		// One Current row plus one per lap: 1 + 3 = 4, newest lap first, so row 1 is lap 3.
		assertEquals(4, times.getAdapter().getCount());
		assertEquals("Current", text(times.getAdapter().getView(0, null, times), R.id.number));
		View newest = times.getAdapter().getView(1, null, times);
		assertEquals("3", text(newest, R.id.number));
		assertEquals(TimeUtils.getFormattedTime(laps.get(2)), text(newest, R.id.absoulte_time));
		// The lap time is the difference from the previous lap; the absolute time is the lap value
		// itself.
		assertEquals(TimeUtils.getFormattedTime(laps.get(2) - laps.get(1)), text(newest, R.id.lap_time));

		((android.support.v4.view.ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
		host.pump();
		for (int id : new int[] {R.id.plot_1, R.id.plot_2}) {
			SimplePlotView plot = (SimplePlotView) detail.findViewById(id);
			// Each plot is drawn into a bitmap of at least 1 by 1, since an unmeasured view may
			// report size 0 and createBitmap rejects that.
			plot.draw(new Canvas(Bitmap.createBitmap(Math.max(1, plot.getWidth()), Math.max(1, plot.getHeight()), Bitmap.Config.ARGB_8888)));
			assertEquals(4, plot.lastCount);
		}
		assertEquals("Lap times", ((TextView) ((ViewGroup) detail.findViewById(R.id.plot_1)).getChildAt(0)).getText().toString());
		assertEquals("Cumulative times", ((TextView) ((ViewGroup) detail.findViewById(R.id.plot_2)).getChildAt(0)).getText().toString());
	}

	@Test
	public void removingLapsCountsOnlyCheckedRowsAndDeletingStopsTheServiceAtTheLast() throws Exception {
		add();
		add();
		StopwatchService.Stopwatch first = service().getStopwatch(1);
		ActivityStopWatch detail = open(cards().get(0));
		takeLaps(detail, 3);
		// Laps 1 and 2 are kept, because only lap 3 ends up selected below.
		ArrayList<Long> kept = new ArrayList<>(first.getTimes().subList(0, 2));
		ListView times = (ListView) detail.findViewById(R.id.times);
		// The long press on row 1, the newest lap 3, starts the selection; the two clicks on row 2
		// check and then uncheck lap 2, so one row stays checked.
		times.getOnItemLongClickListener().onItemLongClick(times, null, 1, 0);
		times.performItemClick(null, 2, 0);
		times.performItemClick(null, 2, 0);
		click(detail.getWindow().getDecorView().findViewById(R.id.remove_laps));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove the selected lap?", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(kept, first.getTimes());
		// Current plus the 2 kept laps.
		assertEquals(3, times.getAdapter().getCount());
		host.close(detail);
		assertTrue("the closed screen unbinds", shadowOf(host.app).getUnboundServiceConnections().contains(detail.conn));
		assertFalse("the closed screen lets go of the stopwatch", listeners(first).contains(ReflectionHelpers.getField(detail, "listener")));
		// A long press in an open selection adds its row.
		((ViewGroup) cards().get(0)).getChildAt(0).performLongClick();
		((ViewGroup) cards().get(1)).getChildAt(0).performLongClick();
		click(main.getWindow().getDecorView().findViewById(R.id.remove_stopwatches));
		AlertDialog both = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove the 2 selected stopwatches?", shadowOf(both).getMessage().toString());
		// Cancelled, so both stopwatches stay.
		click(both.getButton(AlertDialog.BUTTON_NEGATIVE));

		// The second button deletes a paused stopwatch; the list selection removes the rest.
		StopwatchView second = cards().get(1);
		// The first click pauses the running second stopwatch, so its reset button then deletes
		// it.
		click(second.findViewById(R.id.start));
		click(second.findViewById(R.id.reset));
		assertEquals(1, cards().size());
		assertNull(service().getStopwatch(2));
		((ViewGroup) cards().get(0)).getChildAt(0).performLongClick();
		click(main.getWindow().getDecorView().findViewById(R.id.remove_stopwatches));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, cards().size());
		// Removing the last stopwatch stops the service, so none is found.
		assertNull(service());
	}

	@Test
	public void renameChangesTheCardAndTheService() {
		add();
		click(cards().get(0).findViewById(R.id.editName));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("Stopwatch 1", field.getText().toString());
		field.setText("Intervals");
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Intervals", text(cards().get(0), R.id.name));
		assertEquals("Intervals", service().getStopwatch(1).getName());
		// A lap taken while the stopwatch's screen is still being built.
		Robolectric.buildActivity(ActivityStopWatch.class, new Intent(host.app, ActivityStopWatch.class).putExtra("id", 1)).create();
		host.pump();
		service().getStopwatch(1).takeTime();
		assertEquals(1, service().getStopwatch(1).getTimes().size());
	}

	@Test
	public void saveOneFromItsScreenAndSeveralFromTheList() {
		add();
		add();
		Database db = Database.getInstance(host.app);
		StopwatchService.Stopwatch first = service().getStopwatch(1), second = service().getStopwatch(2);
		// On a phone the service answers the screen's bind after the screen has built its menu.
		ComponentName component = new ComponentName(host.app, StopwatchService.class);
		// Declared unbindable, the component gets no automatic connection, while the shadow still
		// records the bind.
		shadowOf(host.app).declareComponentUnbindable(component);
		ActivityStopWatch detail = open(cards().get(0));
		assertNull(detail.getWindow().getDecorView().findViewById(R.id.save_stopwatch));
		List<ServiceConnection> binds = shadowOf(host.app).getBoundServiceConnections();
		// The last recorded connection is the screen's; it is connected by hand with the service's
		// own binder after the menu was built.
		binds.get(binds.size() - 1).onServiceConnected(component, service().onBind(null));
		host.pump();
		View save = detail.getWindow().getDecorView().findViewById(R.id.save_stopwatch);
		assertNotNull("the live screen offers Save", save);
		click(save);
		// Saving finishes later, so it is awaited before the toast and the record are read.
		waitFor(first::isSaved);
		assertEquals("Stopwatch saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Stopwatch 1", db.getSavedStopwatch(first.dbId).name);
		// Renaming a saved stopwatch renames its saved copy too.
		first.setName("Warm-up");
		// setName alone renames the saved record.
		assertEquals("Warm-up", db.getSavedStopwatch(first.dbId).name);
		shadowOf(detail).clickMenuItem(R.id.save_stopwatch);
		waitFor(() -> !first.isSaved());
		assertEquals("Stopwatch no longer saved", ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getSavedStopwatches().size());
		host.close(detail);

		// A saved name already taken gets a number.
		db.saveStopwatch(new Database.SavedStopwatch(-1, "Stopwatch 2", 1000, 0, new ArrayList<Long>()));
		((ViewGroup) cards().get(0)).getChildAt(0).performLongClick();
		((ViewGroup) cards().get(1)).getChildAt(0).performClick();
		click(main.getWindow().getDecorView().findViewById(R.id.save_stopwatches));
		waitFor(() -> first.isSaved() && second.isSaved() && "Selected stopwatches saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Warm-up", db.getSavedStopwatch(first.dbId).name);
		// The saved name Stopwatch 2 is taken by the seeded record, so the second stopwatch gets
		// the number 1 and its card shows the new name, while the first keeps Warm-up.
		assertEquals("Stopwatch 2 (1)", db.getSavedStopwatch(second.dbId).name);
		assertEquals("Stopwatch 2 (1)", text(cards().get(1), R.id.name));
		// The seeded record plus the two just saved: 1 + 2 = 3.
		assertEquals(3, db.getSavedStopwatches().size());
	}

	@Test
	public void theThirdRunningStopwatchOpensTheBuyScreen() {
		add();
		add();
		shadowOf(main).clickMenuItem(R.id.add_stopwatch);
		// The buy screen starts later, so the test waits for any started activity.
		waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		assertEquals(AbbiamoFame.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// The refused third add leaves two stopwatches.
		assertEquals(2, service().getStopwatches().size());
	}

	@Test
	public void leavingTheAppShowsNotificationsWhoseButtonsActOnTheStopwatch() throws Exception {
		add();
		add();
		host.close(main);
		assertEquals("the closed screen's cards let go of their stopwatch", 0, listeners(service().getStopwatch(1)).size());
		ShadowNotificationManager nm = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		// With both running and the app closed, one summary notification stands for both.
		assertEquals(1, nm.size());
		Notification summary = nm.getNotification(502);
		assertEquals("Time", summary.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("2 stopwatches running", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Pausing one leaves the summary alone.
		host.app.startService(new Intent(host.app, StopwatchService.class).putExtra("action", "pause").putExtra("id", 1));
		host.pump();
		assertEquals(1, nm.size());

		// The settings checkbox "one notification per stopwatch".
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("stopwatch_multiple_notifications", true).commit();
		// The broadcast tells the service to read the setting again, and the pump lets it act.
		ActionReceiver.sendActionIntent(host.app, "stopwatchSingleNotificationSettingChanged");
		host.pump();
		assertEquals(2, nm.size());
		assertEquals("Stopwatch 1", nm.getNotification(503).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Arrays.asList("Pause", "Lap"), buttons(nm.getNotification(504)));
		// The notification checked below belongs to stopwatch 2: its Lap action adds a lap to it.
		StopwatchService.Stopwatch second = service().getStopwatch(2);
		nm.getNotification(504).actions[1].actionIntent.send();
		host.pump();
		assertEquals(1, second.getTimes().size());
		// Action 0 pauses it, after which the actions read Start and Delete, and action 1 then
		// deletes.
		nm.getNotification(504).actions[0].actionIntent.send();
		host.pump();
		assertTrue(second.isPaused());
		assertEquals(Arrays.asList("Start", "Delete"), buttons(nm.getNotification(504)));
		nm.getNotification(504).actions[1].actionIntent.send();
		host.pump();
		assertNull(service().getStopwatch(2));
		assertNull(nm.getNotification(504));
		assertEquals(1, nm.size());
		// The next refresh brings no deleted stopwatch back, and none once the app is back.
		host.afterRefresh();
		assertNull(nm.getNotification(504));
		assertEquals(1, nm.size());
		host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
		host.afterRefresh();
		// Back in the app, no notification remains.
		assertEquals(0, nm.size());
	}

	@Test
	public void sortOrderSettingReordersTheList() throws Exception {
		add();
		// The sleep keeps the two stopwatches apart in time.
		Thread.sleep(30);
		add();
		// Each pair is a sort order value and the name of the card expected first; only the first
		// card is checked.
		for (String[] order : new String[][] {{"3", "Stopwatch 2"}, {"1", "Stopwatch 1"}, {"0", "Stopwatch 2"}}) {
			PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("stopwatch_sort_order", order[0]).commit();
			ActionReceiver.sendActionIntent(host.app, "stopwatchSortOrderSettingChanged");
			host.pump();
			assertEquals(order[0], order[1], text(cards().get(0), R.id.name));
		}
	}

	void add() {
		shadowOf(main).clickMenuItem(R.id.add_stopwatch);
		host.pump();
	}

	StopwatchService service() {
		return host.service(StopwatchService.class);
	}

	List<StopwatchView> cards() {
		host.pump();
		return find(main.findViewById(R.id.pager), StopwatchView.class);
	}

	/** The views of a class under root, in layout order. */
	static <T extends View> List<T> find(View root, Class<T> cls) {
		List<T> found = new ArrayList<>();
		// A match is not searched inside, so views of the class nested in another match are left
		// out; the walk is depth first, in child order.
		if (cls.isInstance(root))
			found.add(cls.cast(root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
		return found;
	}

	/** The listeners that a stopwatch still reaches. */
	static List<Object> listeners(StopwatchService.Stopwatch s) {
		List<Object> live = new ArrayList<>();
		// The listeners are weak references in a private field read by reflection; null and
		// cleared entries are skipped, so only listeners still alive count.
		for (WeakReference<?> w : ReflectionHelpers.<List<WeakReference<?>>>getField(s, "stopwatchListener"))
			if (w != null && w.get() != null)
				live.add(w.get());
		return live;
	}

	ActivityStopWatch open(StopwatchView card) {
		((ViewGroup) card).getChildAt(0).performClick();
		return (ActivityStopWatch) host.follow();
	}

	void takeLaps(Activity detail, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Keeps successive laps at least 20 ms apart.
			Thread.sleep(20);
			click(detail.findViewById(R.id.reset));
		}
	}

	void click(View v) {
		click(host, v);
	}

	static void click(Host host, View v) {
		// performClick returns true only when a click listener ran, so a click on a view without
		// one fails the test; the pump then runs what the click posted.
		assertTrue(v.performClick());
		host.pump();
	}

	static String text(View parent, int id) {
		// Fails with a ClassCastException when the view is not a TextView and with a
		// NullPointerException when it is missing.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static List<String> buttons(Notification n) {
		List<String> titles = new ArrayList<>();
		for (Notification.Action a : n.actions)
			titles.add(a.title.toString());
		return titles;
	}

	void waitFor(BooleanSupplier condition) {
		waitFor(host, condition);
	}

	/** Waits up to 10 s for the app's threads, pumping the looper between looks. */
	static void waitFor(Host host, BooleanSupplier condition) {
		// The condition is checked after each pump, then 20 ms pass so the app's threads can move
		// on, until 10 s from the start have gone.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			host.pump();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}
}
