/*
 * Drives the saved-stopwatch screens through Robolectric as a user would, clicking menu items and
 * rows and answering dialogs, then checks the views, the Database and the backup files. Each test
 * starts with an empty saved list, a temporary backup folder set in the preferences and the main
 * screen open, and it ends by stopping the stopwatch service. seed writes records straight into
 * the Database. rows, click and waitFor pump before views are read, so work posted by the last
 * action has landed. The click, find, text and waitFor helpers come from StopwatchTest.
 */
package fema.time;

import static fema.time.StopwatchTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fema.time.database.Database;
import fema.time.services.StopwatchService;
import fema.time.utils.SharedPreferencesUtils;
import fema.time.views.StopwatchView;
import fema.time.views.TwoLinesWithEditView;

/** "Saved stopwatches": the list, the read-only screen and restore, backups and their folder. */
@RunWith(RobolectricTestRunner.class)
public class SavedStopwatchesTest {
	/**
	 * A fresh folder for each test, removed afterwards, so backups from one test never show in
	 * another test's folder list.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Host host;
	Database db;
	File folder;
	MainActivity main;

	@Before
	public void openTab() throws Exception {
		host = new Host();
		db = Database.getInstance(host.app);
		db.setCurrentCityEnabled(false);
		// Empties the saved list so that the row counts below start from zero.
		for (Database.SavedStopwatch s : db.getSavedStopwatches())
			db.removeSavedStopwatch(s.id);
		folder = tmp.newFolder("backups");
		// The backup folder setting points at the temporary folder before any screen reads it;
		// commit writes at once, unlike apply.
		new SharedPreferencesUtils(host.app).putString("saved_stopwatches_backup_folder", folder.getPath()).commit();
		main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("tabToOpen", 2));
	}

	@After
	public void stopService() {
		// Stops the service through its own action intent, and the pump lets that intent be
		// handled before the test ends.
		host.app.startService(new Intent(host.app, StopwatchService.class).putExtra("action", "stopService"));
		host.pump();
	}

	@Test
	public void openASavedOneReadOnlyAndRestoreIt() throws Exception {
		// 60000 ms with laps at 1, 2 and 50 s, so the copy's clock must read 1, 00, 00.
		long id = seed("Run", 60000, 1000L, 2000L, 50000L);
		ActivitySavedStopwatches saved = openSaved();
		List<TwoLinesWithEditView> rows = rows(saved);
		assertEquals(1, rows.size());
		assertTrue(texts(rows.get(0)).get(1), texts(rows.get(0)).get(1).startsWith("Today at "));
		click(rows.get(0));
		ActivityStopWatch copy = (ActivityStopWatch) host.follow();
		assertEquals("Run", text(copy, R.id.name));
		assertEquals(Arrays.asList("1", "00", "00"), Arrays.asList(text(copy, R.id.min), text(copy, R.id.sec), text(copy, R.id.cent)));
		assertEquals(View.GONE, copy.findViewById(R.id.start).getVisibility());
		// One Current row plus one per lap: 1 + 3 = 4.
		assertEquals(4, ((ListView) copy.findViewById(R.id.times)).getAdapter().getCount());
		assertNull(copy.getWindow().getDecorView().findViewById(R.id.save_stopwatch));

		// Restore ends the read-only screen and hands the record to the service as a paused
		// stopwatch that keeps its time and laps.
		click(copy.getWindow().getDecorView().findViewById(R.id.restore_stopwatch));
		assertTrue(copy.isFinishing());
		StopwatchService.Stopwatch live = host.service(StopwatchService.class).getRunningSavedStopwatch(id);
		assertTrue(live.isPaused());
		assertEquals(60000, live.getElapsedTime());
		assertEquals(Arrays.asList(1000L, 2000L, 50000L), live.getTimes());
		// The restored stopwatch's own screen opens, though the service was not running before.
		ActivityStopWatch restored = (ActivityStopWatch) host.follow();
		assertEquals(live.id, restored.getIntent().getIntExtra("id", -1));
		host.close(restored);

		// It shows on the stopwatch tab; its screen resumes it and the lap button counts from the last lap.
		StopwatchView card = find(main.findViewById(R.id.pager), StopwatchView.class).get(0);
		assertEquals("Run", text(card, R.id.name));
		// Child 0 of a card is its clickable body, which opens the stopwatch's screen.
		click(card.getChildAt(0));
		ActivityStopWatch screen = (ActivityStopWatch) host.follow();
		click(find(screen.findViewById(R.id.stopwatch), StopwatchView.class).get(0).getChildAt(0));
		assertFalse(live.isPaused());
		// The sleep takes the clock past the 60000 ms it was restored with; the lap button shows
		// the time since the last lap, 60000 plus a little minus 50000, about 0:10, hence the
		// prefix.
		Thread.sleep(50);
		host.pump();
		String lap = text(screen, R.id.reset);
		assertTrue(lap, lap.startsWith("Lap (0:1"));
		click(screen.findViewById(R.id.reset));
		// The restored stopwatch stays tied to its saved record: the new lap reaches the Database,
		// 3 + 1 = 4.
		assertEquals(4, db.getSavedStopwatch(id).laps.size());
	}

	@Test
	public void renameAndRemoveSavedOnesDetachingTheRunningCopy() {
		long a = seed("A", 5000), b = seed("B", 7000, 1000L);
		ActivitySavedStopwatches saved = openSaved();
		click(row(saved, "A"));
		// Restoring A starts a running copy; both screens that follow are closed.
		click(host.follow().getWindow().getDecorView().findViewById(R.id.restore_stopwatch));
		host.close(host.follow());
		StopwatchService.Stopwatch running = host.service(StopwatchService.class).getRunningSavedStopwatch(a);
		// The list is reopened so that its rows are built again with A running.
		host.close(saved);
		saved = openSaved();
		assertEquals("This stopwatch is running now", texts(row(saved, "A")).get(1));
		assertEquals(View.GONE, find(row(saved, "A"), ImageButton.class).get(0).getVisibility());

		// The ImageButton of B's row opens the rename dialog, whose view is the EditText itself.
		click(find(row(saved, "B"), ImageButton.class).get(0));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Bike");
		click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Bike", db.getSavedStopwatch(b).name);

		// The long press starts a selection holding A and the click adds Bike, so two are
		// selected.
		row(saved, "A").performLongClick();
		click(row(saved, "Bike"));
		click(saved.getWindow().getDecorView().findViewById(R.id.remove_stopwatches));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove the 2 selected saved stopwatches?", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		final ActivitySavedStopwatches list = saved;
		// Removal is awaited until the rows are gone and the running copy of A has lost its
		// record, shown by dbId -1.
		waitFor(() -> rows(list).isEmpty() && running.dbId == -1);
		assertTrue(db.getSavedStopwatches().isEmpty());
		assertTrue(texts(saved.findViewById(R.id.list_container)).contains("No saved stopwatches"));
	}

	@Test
	public void exportToTheChosenFolderAndImportMergesByName() throws Exception {
		// Three records; Swim & Co carries the ampersand that the export must escape.
		long run = seed("Run", 60000, 1000L, 2000L, 50000L), walk = seed("Walk", 9000, 3000L, 6000L), swim = seed("Swim & Co", 800, 500L);
		File chosen = new File(folder, "chosen");
		chosen.mkdirs();
		ActivitySavedStopwatches saved = openSaved();
		shadowOf(saved).clickMenuItem(R.id.folder);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		View fields = shadowOf(pick).getView();
		assertEquals(folder.getPath(), text(fields, R.id.path));
		click(fields.findViewById(R.id.button));
		AlertDialog browse = ShadowAlertDialog.getLatestAlertDialog();
		ListView folders = (ListView) shadowOf(browse).getView().findViewById(R.id.list);
		// The browser lists Up first, then the subfolders of the current folder, so item 1 is
		// chosen.
		assertEquals(Arrays.asList("Up", "chosen"), texts(folders));
		folders.performItemClick(null, 1, 0);
		click(browse.getButton(AlertDialog.BUTTON_POSITIVE));
		click(pick.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(chosen.getPath(), ActivitySettings.getBackupPath(host.app));

		shadowOf(saved).clickMenuItem(R.id.export);
		waitFor(() -> "Saved stopwatches exported".equals(ShadowToast.getTextOfLatestToast()));
		File[] files = chosen.listFiles();
		assertEquals(1, files.length);
		String xml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Stopwatches date=\""));
		// Records are tab-indented with one lap element per lap, and & is written as &amp;.
		assertTrue(xml, xml.contains("\t<stopwatch name=\"Swim &amp; Co\" time=\"800\">\n\t\t<lap time=\"500\" />\n\t</stopwatch>\n"));
		assertTrue(xml, xml.endsWith("</stopwatch>\n</Stopwatches>"));

		// Meanwhile Run got other laps, Walk lost its last lap and Swim & Co was removed.
		db.removeSavedStopwatch(run);
		seed("Run", 4000, 1000L, 4000L);
		db.removeSavedStopwatch(walk);
		// Reseeding gives new ids; walk is updated so the import can be checked to keep Walk's
		// current id.
		walk = seed("Walk", 3000, 3000L);
		db.removeSavedStopwatch(swim);
		shadowOf(saved).clickMenuItem(R.id.import_manage);
		Activity manage = host.follow();
		assertEquals(chosen.getPath(), text(manage, R.id.path));
		List<TwoLinesWithEditView> backups = rows(manage);
		assertEquals(files[0].getName(), texts(backups.get(0)).get(0));
		click(backups.get(0));
		AlertDialog recover = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Import this backup?", shadowOf(recover).getMessage().toString());
		click(recover.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> manage.isFinishing() && "Backup imported".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Database.SavedStopwatch> byName = new HashMap<>();
		for (Database.SavedStopwatch s : db.getSavedStopwatches())
			byName.put(s.name, s);
		assertEquals(4, byName.size());
		// Run's laps differ from the backup's, so the current Run stays as it is and the backup's
		// Run is added under a numbered name with its 60000 ms.
		assertEquals(Arrays.asList(1000L, 4000L), byName.get("Run").laps);
		assertEquals(Arrays.asList(1000L, 2000L, 50000L), byName.get("Run (1)").laps);
		assertEquals(60000, byName.get("Run (1)").time);
		// Walk, whose single lap begins the backup's list, keeps its id and takes the backup's
		// laps.
		assertEquals(walk, byName.get("Walk").id);
		assertEquals(Arrays.asList(3000L, 6000L), byName.get("Walk").laps);
		// Swim & Co, removed in the meantime, is added back from the backup with its name
		// unescaped.
		assertEquals(Arrays.asList(500L), byName.get("Swim & Co").laps);
	}

	@Test
	public void backupFilesOfAnotherFolderAreListedRenamedAndDeleted() throws Exception {
		File other = new File(folder, "other");
		other.mkdirs();
		// Dates 1000, 2000 and 500 set the list order; bad.xml has a time that is not a number,
		// and notes.xml is no Stopwatches file.
		write(new File(other, "a.xml"), "<Stopwatches date=\"1000\"><stopwatch name=\"A\" time=\"1\"/></Stopwatches>");
		write(new File(other, "b.xml"), "<Stopwatches date=\"2000\"><stopwatch name=\"B\" time=\"2\"/></Stopwatches>");
		write(new File(other, "bad.xml"), "<Stopwatches date=\"500\"><stopwatch name=\"C\" time=\"soon\"/></Stopwatches>");
		write(new File(other, "notes.xml"), "<notes/>");
		shadowOf(main).clickMenuItem(R.id.saved_stopwatches);
		shadowOf(host.follow()).clickMenuItem(R.id.import_manage);
		Activity manage = host.follow();
		// The backup folder holds only the subfolder, so the manage screen starts empty.
		assertTrue(texts(manage.findViewById(R.id.list_container)).contains("No backups in this folder"));
		click(manage.findViewById(R.id.button));
		AlertDialog browse = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) shadowOf(browse).getView().findViewById(R.id.list)).performItemClick(null, 1, 0);
		click(browse.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(other.getPath(), text(manage, R.id.path));
		// Newest date first: 2000, 1000, 500; notes.xml is left out, while bad.xml is listed
		// although it does not import.
		assertEquals(Arrays.asList("b.xml", "a.xml", "bad.xml"), names(manage));

		click(find(rows(manage).get(0), ImageButton.class).get(0));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(rename).getView();
		// The rename field shows the name without .xml, which is added back on save.
		assertEquals("b", field.getText().toString());
		field.setText("mine");
		click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("File renamed", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(other, "mine.xml").exists());
		assertEquals("mine.xml", names(manage).get(0));
		// The name of another backup is refused, and that backup is kept.
		click(find(rows(manage).get(0), ImageButton.class).get(0));
		rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("a");
		click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Could not rename the file", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(other, "mine.xml").exists());
		assertTrue(new String(Files.readAllBytes(new File(other, "a.xml").toPath()), StandardCharsets.UTF_8).contains("name=\"A\""));

		// Row 1 is a.xml, and the long press selects it alone.
		rows(manage).get(1).performLongClick();
		click(manage.getWindow().getDecorView().findViewById(R.id.remove_backups));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove the selected file?", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		// Removal is awaited until a.xml is gone and the list, reread on each look, has two rows.
		waitFor(() -> !new File(other, "a.xml").exists() && names(manage).size() == 2);

		// A backup that does not parse leaves the database and the screen as they were.
		click(rows(manage).get(1));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(manage.isFinishing());
		assertTrue(db.getSavedStopwatches().isEmpty());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void rowNamesHaveTheLabelSizeOnADenseScreen() {
		seed("Run", 1000);
		TextView name = find(rows(openSaved()).get(0), TextView.class).get(0);
		assertEquals(host.app.getResources().getDimension(R.dimen.label_font_size), name.getTextSize(), 0.01);
	}

	long seed(String name, long time, Long... laps) {
		// Id -1 marks a new record, and saveStopwatch returns the id it got. The laps are copied
		// into an ArrayList because Arrays.asList alone is fixed-size.
		return db.saveStopwatch(new Database.SavedStopwatch(-1, name, time, 0, new ArrayList<>(Arrays.asList(laps))));
	}

	ActivitySavedStopwatches openSaved() {
		shadowOf(main).clickMenuItem(R.id.saved_stopwatches);
		ActivitySavedStopwatches saved = (ActivitySavedStopwatches) host.follow();
		// The list gets its adapter only once its data has loaded, so the screen is returned only
		// after that, within waitFor's 10 s.
		waitFor(() -> ((ListView) saved.findViewById(R.id.list)).getAdapter() != null);
		return saved;
	}

	List<TwoLinesWithEditView> rows(Activity a) {
		// Pumps first so that updates posted after the last action are in the rows.
		host.pump();
		return find(a.findViewById(R.id.list), TwoLinesWithEditView.class);
	}

	TwoLinesWithEditView row(Activity a, String name) {
		// Compares the first visible line of each row; the first match wins, and a missing name
		// fails the test.
		for (TwoLinesWithEditView r : rows(a))
			if (texts(r).get(0).equals(name))
				return r;
		throw new AssertionError("no row " + name);
	}

	List<String> names(Activity a) {
		List<String> names = new ArrayList<>();
		for (TwoLinesWithEditView r : rows(a))
			names.add(texts(r).get(0));
		return names;
	}

	static String text(Activity a, int id) {
		return StopwatchTest.text(a.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return StopwatchTest.text(parent, id);
	}

	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (TextView t : find(root, TextView.class))
			if (t.getVisibility() == View.VISIBLE)
				texts.add(t.getText().toString());
		return texts;
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	void click(View v) {
		StopwatchTest.click(host, v);
	}

	void waitFor(BooleanSupplier condition) {
		StopwatchTest.waitFor(host, condition);
	}
}
