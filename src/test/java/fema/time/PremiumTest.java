/*
 * Exercises the FAQ list, the Info screen, the buy screen, the unlock-key help, the deal dialog
 * and premium detection by driving the app through Host, which provides the app, looper pumping,
 * follow, an offline switch and billing. waitFor bridges the app's background threads: it pumps
 * the main looper until a condition holds. start launches MainActivity and waits for its deal
 * check. Some state outlives a single test: the Database instance, the premium singleton and the
 * stats file that stats() reads. So tests clear the cities first, compare the stats' length or
 * ending rather than their whole content, and undo a purchase in a finally block.
 */
package fema.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fema.premium.AbbiamoFame;
import fema.time.database.Database;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.premium.MyPremium;
import servers.PremiumServer;

/** FAQ, Info, the buy screen, the unlock-key help, the deal dialog and the licence check. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Host.
	 */
	final Host host = new Host();

	/** Polls while pumping, as the app's threads end out of the main looper; up to 10 s. */
	static void waitFor(Host host, BooleanSupplier done) {
		// 200 rounds of 50 ms give the 10 s limit, and pumping each round lets callbacks that
		// worker threads posted to the main looper run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			host.pump();
			SettingsTest.sleep(50);
		}
		// One last pump and check after the loop, so a condition that comes true during the final
		// sleep still passes.
		host.pump();
		assertTrue("waited 10 s", done.getAsBoolean());
	}

	/** Starts the app and waits for its deal check, which flips the deal's stored turn. */
	static MainActivity start(Host host) {
		// No current-location city, so no location lookup starts its own screen.
		Database.getInstance(host.app).setCurrentCityEnabled(false);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(host.app);
		// before has three states: null when the key is absent, otherwise the stored value.
		Boolean before = p.contains("sale_1") ? p.getBoolean("sale_1", false) : null;
		MainActivity main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
		// The wait ends once the key exists and differs from before. For example, with before null
		// it ends as soon as any value is written, and with before true it waits for false,
		// because equals(null) is always false.
		waitFor(host, () -> p.contains("sale_1") && !Boolean.valueOf(p.getBoolean("sale_1", false)).equals(before));
		return main;
	}

	Activity open(Activity from, int menuItem) {
		shadowOf(from).clickMenuItem(menuItem);
		return host.follow();
	}

	/**
	 * Returns null when the click starts no activity, which the tests use to prove that a dialog
	 * or toast came instead. It also removes the returned intent from the queue of started
	 * activities.
	 */
	Intent clickFor(Activity a, int button) {
		a.findViewById(button).performClick();
		host.pump();
		return shadowOf(host.app).getNextStartedActivity();
	}

	/**
	 * Depth-first and pre-order, so the first matching view in layout order wins, and the method
	 * returns null when nothing matches.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theFaqListShowsEachQuestionWithItsAnswer() {
		Activity faqs = open(start(host), R.id.faqs);
		String[] q = faqs.getResources().getStringArray(R.array.faqs_questions), a = faqs.getResources().getStringArray(R.array.faqs_answers);
		assertEquals(q.length, a.length);
		ListView list = find(faqs.getWindow().getDecorView(), ListView.class);
		ListAdapter rows = list.getAdapter();
		// Row 0 is the title, so the adapter has one more row than there are questions, and
		// question i sits at position i + 1.
		assertEquals(faqs.getString(R.string.faqs_title), ((TextView) rows.getView(0, null, list)).getText().toString());
		assertEquals(q.length + 1, rows.getCount());
		for (int i = 0; i < q.length; i++) {
			View row = rows.getView(i + 1, null, list);
			assertEquals(q[i], ((TextView) row.findViewById(R.id.question)).getText().toString());
			assertEquals(a[i], ((TextView) row.findViewById(R.id.answer)).getText().toString());
		}
	}

	@Test
	public void infoShowsTheVersionAndFreeVersionAndItsButtonsStartTheirIntents() {
		Activity info = open(start(host), R.id.info);
		assertEquals("Version " + info.getString(R.string.app_version), text(info, R.id.app_version));
		assertEquals(info.getString(R.string.free_version), text(info, R.id.premium_status));
		assertEquals(View.VISIBLE, info.findViewById(R.id.buy).getVisibility());
		// Disabled and enabled again, a button has its theme's text colour back (the library's and the app's own).
		for (TextView b : new TextView[] {(TextView) info.findViewById(R.id.buy), new fema.time.views.ButtonAlwaysMarquee(info)}) {
			int color = b.getCurrentTextColor();
			b.setEnabled(false);
			b.setEnabled(true);
			assertEquals(color, b.getCurrentTextColor());
		}
		assertEquals(AbbiamoFame.class.getName(), clickFor(info, R.id.buy).getComponent().getClassName());
		assertEquals(ActivityFAQs.class.getName(), clickFor(info, R.id.read_faqs).getComponent().getClassName());
		assertEquals("market://details?id=fema.time", clickFor(info, R.id.rate_us).getDataString());
		assertEquals("https://play.google.com/store/search?q=pub:Example Studio", clickFor(info, R.id.other_apps).getDataString());
		assertEquals("http://www.example-studio.example", clickFor(info, R.id.facebook).getDataString());

		// contact_us first asks whether the FAQs were read, rather than starting anything.
		assertNull(clickFor(info, R.id.contact_us));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.have_you_read_faqs_question), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// The mail intent arrives wrapped in EXTRA_INTENT of the started intent, as it does with a
		// chooser.
		Intent mail = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@appmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Clicking again gives a new dialog, and here the negative answer is tested: it opens the
		// FAQs and shows a toast.
		clickFor(info, R.id.contact_us);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.pump();
		assertEquals(ActivityFAQs.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(info.getString(R.string.read_faqs_please), ShadowToast.getTextOfLatestToast());
	}

	Activity buyScreen() {
		Activity info = open(start(host), R.id.info);
		info.findViewById(R.id.buy).performClick();
		Activity buy = host.follow();
		// mainLL becomes visible only after the buy screen has finished loading, which happens off
		// the main thread.
		waitFor(host, () -> buy.findViewById(R.id.mainLL).getVisibility() == View.VISIBLE);
		return buy;
	}

	@Test
	public void theBuyScreenShowsThePricesAndTheStoreRefusesThePurchase() {
		Activity buy = buyScreen();
		assertEquals(buy.getString(R.string.premium_version_needed), buy.getTitle().toString());
		assertEquals("Buy the unlock key - 2.49 $ (USD) 1.49 $ (USD)", text(buy, R.id.b1));
		CharSequence b2 = ((TextView) buy.findViewById(R.id.b2)).getText();
		assertEquals("Buy the premium version - 1.99 $ (USD) 0.99 $ (USD)", b2.toString());
		// The first strikethrough span must cover the higher price, and the [0] index throws if
		// the text has no such span.
		StrikethroughSpan old = ((Spanned) b2).getSpans(0, b2.length(), StrikethroughSpan.class)[0];
		assertEquals("1.99 $ (USD)", b2.subSequence(((Spanned) b2).getSpanStart(old), ((Spanned) b2).getSpanEnd(old)).toString());

		// b2 starts nothing, and the refused purchase shows up only as the error toast.
		assertNull(clickFor(buy, R.id.b2));
		assertEquals(buy.getString(R.string.error_during_purchase), ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=fema.serietv.premium", clickFor(buy, R.id.b1).getDataString());
		clickFor(buy, R.id.b3);
		// b3 closes the buy screen by finishing it.
		assertTrue(buy.isFinishing());
	}

	@Test
	public void aCountrysOwnPriceComesFirst() {
		// The country is set before the buy screen opens, because the prices are picked while it
		// loads.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
		Activity buy = buyScreen();
		assertTrue(text(buy, R.id.b2), text(buy, R.id.b2).startsWith("Buy the premium version - 1.59 £ (GBP) "));
		// The key has no pound price: dollars before euros.
		assertEquals("Buy the unlock key - 2.49 $ (USD) 1.49 $ (USD)", text(buy, R.id.b1));
	}

	@Test
	public void theUnlockKeyHelpListsTheAppsThatHoldTheKey() {
		Activity buy = buyScreen();
		buy.findViewById(R.id.unlock_key_help).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(buy.getString(R.string.unlock_key_info), shadowOf(help).getTitle().toString());
		ListView list = find(help.getWindow().getDecorView(), ListView.class);
		// The adapter is set only once the app list has loaded in the background.
		waitFor(host, () -> list.getAdapter() != null);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		assertEquals("[Time, Notes, Tasks]", names.toString());
		// Position 1 is the second row, Notes, and its click opens that app's store page.
		list.performItemClick(null, 1, 0);
		assertEquals("market://details?id=com.example.notes", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void offlineTheBuyScreenShowsNoPricesAndTheHelpSaysConnectionError() {
		MainActivity main = start(host);
		// Going offline after start lets start's deal check complete first. The buy screen is then
		// opened directly, without going through Info.
		host.offline(true);
		MyPremium.getInstance().showBuyMeActivity(main);
		Activity buy = host.follow();
		waitFor(host, () -> buy.findViewById(R.id.mainLL).getVisibility() == View.VISIBLE);
		assertEquals(buy.getString(R.string.buy_unlock_key), text(buy, R.id.b1));
		assertEquals(buy.getString(R.string.buy_app), text(buy, R.id.b2));
		buy.findViewById(R.id.unlock_key_help).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		// The help dialog closes by itself when its lookup fails, and that is followed by the
		// connection-error toast.
		waitFor(host, () -> !help.isShowing());
		assertEquals(buy.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDealDialogAppearsOnEveryOtherStartWhileUnpaid() {
		boolean[] shown = new boolean[3];
		boolean bought = false;
		for (int i = 0; i < 3; i++) {
			// Each start is a new process of the app, and each uploads its stats.
			Host process = i == 0 ? host : new Host();
			// The stats length is taken before the start, so the wait below needs a newly appended
			// line and cannot match an old one.
			int uploaded = stats().length();
			// The dialog is compared by identity, so a deal dialog left over from an earlier start
			// does not count as shown.
			Dialog before = ShadowDialog.getLatestDialog();
			MainActivity main = start(process);
			waitFor(process, () -> stats().length() > uploaded && stats().endsWith("premiumType=NOT_PREMIUM, app=fema.time}\n"));
			AlertDialog deal = ShadowAlertDialog.getLatestAlertDialog();
			shown[i] = deal != before && deal.isShowing();
			// Only the first deal that is shown gets clicked through, which keeps the later starts
			// unpaid.
			if (shown[i] && !bought) {
				bought = true;
				assertTrue(SettingsTest.texts(deal.getWindow().getDecorView(), new ArrayList<String>()).toString().contains("half price.\nNo limits"));
				deal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				Activity buy = process.follow();
				assertTrue(buy.getIntent().getBooleanExtra(AbbiamoFame.EXTRA_BOOLEAN_BUYNOW, false));
				waitFor(process, () -> buy.findViewById(R.id.mainLL).getVisibility() == View.VISIBLE);
				assertEquals(main.getString(R.string.error_during_purchase), ShadowToast.getTextOfLatestToast());
				// Closing both activities means the next Host starts the app from nothing.
				process.close(buy);
			}
			process.close(main);
		}
		// The first start shows the deal, the next does not, the third does again.
		assertTrue(shown[0]);
		assertFalse(shown[1]);
		assertTrue(shown[2]);
	}

	/**
	 * Each %d is filled with the city number, which is used both as the city id and in its name.
	 */
	static final String CITY = "{\"coord\":{\"lon\":9.19,\"lat\":45.46},\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],"
			+ "\"main\":{\"temp\":290.1,\"pressure\":1013,\"humidity\":60,\"temp_min\":288,\"temp_max\":292},\"dt\":1700010000,\"id\":%d,\"name\":\"City %d\"}";

	/** The saved cities are these (the database outlives a test: it is the app's single instance). */
	static void cities(Host host, String... current) {
		// Database is a single app-wide instance, so cities left by earlier tests are removed here
		// first.
		Database db = Database.getInstance(host.app);
		db.setCurrentCityEnabled(false);
		// Only entries with a database id of 0 or more are removed; the others stay.
		for (fema.time.openweatherapi.City c : db.getAllCities())
			if (c.getDatabseId() >= 0)
				db.removeCity(c.getDatabseId());
		// Database ids run from 1 in argument order, and both forecast documents hold empty lists.
		for (int id = 1; id <= current.length; id++)
			db.addCity(id, current[id - 1], "{\"cod\":\"200\",\"list\":[]}", "{\"cod\":\"200\",\"list\":[]}", "Europe/Rome");
	}

	@Test
	public void anItemOwnedOpensTheFifthCityInfoSaysSoAndTheStatsHearIt() throws Exception {
		// Four saved cities make the fifth one over the limit, so adding it while unpaid starts
		// AbbiamoFame instead of saving the city.
		cities(host, String.format(CITY, 1, 1), String.format(CITY, 2, 2), String.format(CITY, 3, 3), String.format(CITY, 4, 4));
		MainActivity main = start(host);
		CityWithOnlyCurrentInfo fifth = new CityWithOnlyCurrentInfo(new CityWithOnlyCurrentInfo.BaseInfo(5, String.format(CITY, 5, 5)));
		fifth.addToDatabase(main, null);
		host.pump();
		assertEquals(AbbiamoFame.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		host.billing.own("fema.time", "fema.time.premium");
		// finally refunds the purchase and runs the premium check again even when an assertion
		// fails, so later tests start unpaid.
		try {
			fifth.addToDatabase(main, null);
			host.pump();
			assertNull(shadowOf(host.app).getNextStartedActivity());
			// With the item owned, adding the city starts no activity and shows the adding-city
			// progress dialog instead.
			assertEquals(main.getString(R.string.adding_city), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			waitFor(host, () -> !ShadowDialog.getLatestDialog().isShowing());

			Activity info = open(main, R.id.info);
			assertEquals(info.getString(R.string.in_app_version), text(info, R.id.premium_status));
			assertEquals(View.GONE, info.findViewById(R.id.buy).getVisibility());
			waitFor(host, () -> stats().contains("{deviceId=3f2a9c1e7b5d4086, premiumType=IN_APP_PURCHASE, app=fema.time}"));
		} finally {
			host.billing.refundAll();
			MyPremium.getInstance().isPremium(host.app, null, true);
			host.pump();
		}
		// The last stats line must turn back to NOT_PREMIUM, which shows the refund reached the
		// premium check.
		waitFor(host, () -> stats().endsWith("premiumType=NOT_PREMIUM, app=fema.time}\n"));
	}

	/**
	 * Returns an empty string when the file is missing or cannot be read, so before the first
	 * upload the length is 0.
	 */
	static String stats() {
		try {
			return new String(Files.readAllBytes(PremiumServer.STATS.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
