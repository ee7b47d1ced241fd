/*
 * Lists the XML stopwatch backups in a chosen folder, newest first, and lets the user rename,
 * delete or import them. onResume and each folder choice call setAdapter, which rescans the folder
 * through getBackups; each row's date comes from parsing the file, and files without a readable
 * date are left out. A tap asks for confirmation and imports the backup, unless a selection action
 * mode is open, where a tap toggles the row instead. A long press opens that mode, whose remove
 * action deletes the checked files on a worker thread. Import parses on a background thread and
 * merges into the Database by stopwatch name.
 */
package fema.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fema.time.database.Database;
import fema.time.utils.ConfirmRemoveDialog;
import fema.time.utils.EditTextDialog;
import fema.time.utils.FolderSelectDialog;
import fema.time.utils.GridAdapter;
import fema.time.utils.StringUtils;
import fema.time.views.TwoLinesWithEditView;

import font.TextViewRobotoLight;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivityImportManageSavedStopwatches extends Activity {

	/**
	 * Current scan result, or null if the scan failed; adapter positions index straight into it.
	 */
	ArrayList<Backup> backups;
	/**
	 * Folder being scanned: the settings backup path at first, then whatever the folder dialog
	 * returns.
	 */
	File location;
	TextView path;
	ListView list;
	GridAdapter<TwoLinesWithEditView> adap;
	/**
	 * Empty-state label whose visibility the adapter's getViewCount sets.
	 */
	View emptyView;

	/**
	 * Pairs a backup file with its stored date; file is reassigned after a successful rename.
	 */
	public static class Backup {
		File file;
		Date date;

		public Backup(File file, Date date) {
			this.file = file;
			this.date = date;
		}

		public Date getDate() {
			return date;
		}

		public File getFile() {
			return file;
		}

		public String getName() {
			return file.getName();
		}

		/**
		 * Reads the "date" attribute of the first Stopwatches element as milliseconds since the
		 * epoch, so "1000" is one second after it. Any failure, such as an unparseable file, a
		 * missing element or attribute, or a non-numeric value, returns null, and getBackups then
		 * skips the file.
		 */
		public static Date getDateBackup(File f) {
			Date date;
			try {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
						.newInstance();
				try {
					// DOCTYPE declarations are refused when the parser supports this feature; if
					// it doesn't, parsing goes on without the setting.
					docBuilderFactory.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
				} catch (ParserConfigurationException ignored) {
					// parser without support for this feature
				}
				DocumentBuilder docBuilder = docBuilderFactory
						.newDocumentBuilder();
				Document doc = docBuilder.parse(f);
				doc.getDocumentElement().normalize();
				date = new Date(
						Long.parseLong(doc
								.getElementsByTagName("Stopwatches").item(0)
								.getAttributes().getNamedItem("date")
								.getTextContent()));
			} catch (Exception e) {
				e.printStackTrace();
				date = null;
			}
			return date;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.import_manage);
		setTitle(R.string.import_manage_backups);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		path = (TextView) findViewById(R.id.path);
		// Marquee text scrolls only on a selected or focused view, which is why the path is made
		// focusable here.
		path.setSingleLine();
		path.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		path.setFocusable(true);
		path.setFocusableInTouchMode(true);
		list = (ListView) findViewById(R.id.list);
		((RelativeLayout) findViewById(R.id.list_container))
				.addView(emptyView = new TextViewRobotoLight(this) {
					{
						// Fills the list container and is shown or hidden on every count query, so
						// it follows each rescan.
						setText(R.string.no_backups_found_in_folder);
						setGravity(Gravity.CENTER);
						setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								AbsListView.LayoutParams.MATCH_PARENT));
					}
				});
		((Button) findViewById(R.id.button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog starts at the folder now shown and also gets the settings
						// backup path; its result becomes location and the list is rebuilt.
						new FolderSelectDialog(
								ActivityImportManageSavedStopwatches.this,
								new FolderSelectDialog.OnEndDialogListener() {

									@Override
									public void dialogEnded(
											File selectedFolder) {
										location = selectedFolder;
										path.setText(location
												.getAbsolutePath());
										setAdapter();
									}
								}, new File(path.getText().toString()),
								ActivitySettings.getBackupPath(ActivityImportManageSavedStopwatches.this))
								.showDialog();
					}
				});
		// Nothing is listed yet: onResume, which follows onCreate, calls setAdapter.
		path.setText(ActivitySettings.getBackupPath(this));
		location = new File(path.getText().toString());
	}

	/**
	 * Rescans and installs a new adapter on each call, so checked rows held by the previous
	 * adapter are dropped.
	 */
	public void setAdapter() {
		backups = getBackups();
		list.setDividerHeight(MetricsUtils.DpToPx(8, this));
		list.setAdapter(adap = new GridAdapter<TwoLinesWithEditView>(this, 1) {

			@Override
			public TwoLinesWithEditView createView(int position, int viewType) {
				return new TwoLinesWithEditView(
						ActivityImportManageSavedStopwatches.this);
			}

			@Override
			public void updateView(final int position,
					TwoLinesWithEditView v) {
				final Backup b = backups.get(position);
				v.setText1(b.getName());
				v.setText2(StringUtils
						.toCompleteDateAndTime(
								ActivityImportManageSavedStopwatches.this,
								b.getDate(), true, true, true));
				v.setEditOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditTextDialog e = new EditTextDialog(
								ActivityImportManageSavedStopwatches.this);
						String name = b.file.getName();
						// Strips the extension for editing, turning "backup.xml" into "backup";
						// pos > 0 leaves a name like ".xml", whose dot is at index 0, unchanged.
						int pos = name.lastIndexOf(".");
						if (pos > 0)
							name = name.substring(0, pos);
						e.setText(name);
						e.setListener(new EditTextDialog.EditTextDialogListener() {
							@Override
							public void onConfirm(String text) {
								// The new name always ends in ".xml" so the file still passes the
								// listing filter. Another file of that name is never replaced.
								File renameTo = new File(b.file.getParent()
										+ "/" + text + ".xml");
								// Keeping the same name counts as success; the Backup then points
								// at the new file and rows refresh without a rescan.
								if ((renameTo.equals(b.file) || !renameTo.exists()) && b.file.renameTo(renameTo)) {
									Toast.makeText(
											ActivityImportManageSavedStopwatches.this,
											R.string.rename_file_ok, Toast.LENGTH_LONG).show();
									b.file = renameTo;
									notifyDataSetChanged();
								} else
									Toast.makeText(
											ActivityImportManageSavedStopwatches.this,
											R.string.rename_file_error, Toast.LENGTH_LONG)
											.show();
							}
						});
						e.setTitle(R.string.rename_backup);
						e.show();
					}
				});
			}

			@Override
			public int getNumberOfColumns(int rowNumber) {
				return 1;
			}

			// A null list from a failed scan shows zero rows, and the empty label is shown.
			@Override
			public int getViewCount() {
				emptyView
						.setVisibility(backups == null || backups.isEmpty() ? View.VISIBLE
								: View.GONE);
				return backups == null ? 0 : backups.size();
			}
		});
		adap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a tap toggles the row, and unchecking the last checked row
				// closes the mode.
				if (mMode != null) {
					adap.setCheckedValue(position,
							!adap.getCheckedValue(position));
					if (adap.getCheckedCount() > 0) {
						if (mMode != null)
							mMode.invalidate();
						reloadActionBar();
					} else {
						if (mMode != null)
							mMode.finish();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
									ActivityImportManageSavedStopwatches.this);
					builder.setMessage(R.string.recover_this_backup_question);
					builder.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Imports the Backup at the tapped position.
									importBackup(backups
											.get(position));
								}
							});
					builder.setNegativeButton(android.R.string.no, null);
					builder.show();
				}
			}
		});
		adap.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press opens selection mode with the pressed row already checked. In an
				// open mode it adds the row: a new mode would end that one and clear its selection.
				if (mMode == null)
					mMode = startActionMode(new MyActionMode());
				mMode.invalidate();
				adap.setCheckedValue(position, true);
				reloadActionBar();
				return true;
			}
		});
	}

	/**
	 * Lists files whose names end in ".xml" (case-sensitive), keeps those with a readable date and
	 * sorts them newest first. Any exception gives null rather than an empty list, including a
	 * null array from listFiles when location can't be listed, since looping over it throws.
	 */
	public ArrayList<Backup> getBackups() {
		ArrayList<Backup> backupList;
		try {
			backupList = new ArrayList<Backup>();
			File[] xmls = location.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".xml");
				}
			});
			for (File ff : xmls) {
				Date d = Backup.getDateBackup(ff);
				if (d != null)
					backupList.add(new Backup(ff, d));
			}
			Collections.sort(backupList, new Comparator<Backup>() {

				@Override
				public int compare(Backup lhs, Backup rhs) {
					// Compares right to left, so dates 5 and 9 come out as 9 then 5.
					return rhs.date.compareTo(lhs.date);
				}
			});
		} catch (Exception e) {
			backupList = null;
		}
		return backupList;
	}

	/**
	 * Titles the action mode with the checked count, passed both to select the plural form and as
	 * its format argument.
	 */
	private void reloadActionBar() {
		if (mMode != null) {
			int count;
			mMode.setTitle(getResources().getQuantityString(
					R.plurals.x_backups_selected,
					count = adap.getCheckedCount(), count));
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		finish();
		return true;
	}

	/**
	 * Null whenever no selection mode is open; row clicks branch on it.
	 */
	private ActionMode mMode;

	public class MyActionMode implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.import_export_context_menu,
					menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed on invalidate.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode,
				MenuItem item) {
			switch (item.getItemId()) {
			case R.id.remove_backups: {
				// The checked values are backup positions, cast to Integer when deleting. Each
				// file is deleted on a worker thread with failures ignored, and then the list is
				// rebuilt and the mode closed on the UI thread.
				final ArrayList arr = adap.getChecked();
				int size = arr.size();
				new ConfirmRemoveDialog(ActivityImportManageSavedStopwatches.this)
						.setQuantityMessage(R.plurals.files, size, size)
						.setOnRemoveListener(
								new ConfirmRemoveDialog.OnRemoveListener() {
									@Override
									public void onRemove() {
										final ProgressDialog p = new ProgressDialog(
												ActivityImportManageSavedStopwatches.this);
										p.setIndeterminate(true);
										p.setCancelable(false);
										p.setMessage(getString(R.string.wait_please));
										p.show();
										new Thread() {
											@Override
											public void run() {
												for (Object i : arr) {
													try {
														backups.get((Integer) i).file
																.delete();
													} catch (Exception e) {
													}
												}
												p.dismiss();
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														setAdapter();
														mode.finish();
													}
												});
											}
										}.start();
									}
								}).show();
				break;
			}
			// An unknown item closes the mode and is reported as not handled.
			default:
				mode.finish();
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the checks and mMode lets the next tap import again instead of toggling.
			adap.cleanCheckedValues();
			mMode = null;
		}

	}

	/**
	 * Parses every stopwatch element into a SavedStopwatch with id -1, holding its name, time and
	 * nested lap times, then merges them into the database by name. A malformed time or lap value
	 * throws while parsing, before any database write, so nothing is imported in that case.
	 */
	public void importBackup(final Backup b) {
		final ProgressDialog p = new ProgressDialog(this);
		p.setIndeterminate(true);
		p.setCancelable(false);
		p.setMessage(getString(R.string.wait_please));
		p.show();
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<Database.SavedStopwatch> stopwatches = new ArrayList<Database.SavedStopwatch>();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
							.newInstance();
					try {
						docBuilderFactory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException ignored) {
						// parser without support for this feature
					}
					DocumentBuilder docBuilder = docBuilderFactory
							.newDocumentBuilder();
					Document doc = docBuilder.parse(b.file);
					doc.getDocumentElement().normalize();
					NodeList list = doc.getElementsByTagName("stopwatch");
					int count = list.getLength();
					for (int i = 0; i < count; i++) {
						Element e = (Element) list.item(i);
						String name = e.getAttribute("name");
						long time = Long.parseLong(e.getAttribute("time"));
						ArrayList<Long> laps = new ArrayList<Long>();
						NodeList lapsList = e.getElementsByTagName("lap");
						int lapscount = lapsList.getLength();
						for (int j = 0; j < lapscount; j++) {
							Element lap = (Element) lapsList.item(j);
							long lapTime = Long.parseLong(lap.getAttribute("time"));
							laps.add(lapTime);
						}
						stopwatches.add(new Database.SavedStopwatch(-1, name,
								time, -1, laps));
					}
					final Database db = Database
							.getInstance(ActivityImportManageSavedStopwatches.this);
					HashMap<String, Database.SavedStopwatch> databaseStopwatches = new HashMap<String, Database.SavedStopwatch>();
					// Keyed by name; if several saved stopwatches share a name, the one iterated
					// last is kept.
					for (Database.SavedStopwatch s : db.getSavedStopwatches()) {
						databaseStopwatches.put(s.name, s);
					}
					Database.SavedStopwatch ds;
					boolean same;
					for (Database.SavedStopwatch s : stopwatches) {
						ds = databaseStopwatches.get(s.name);
						if (ds == null) // if doesn't exist
							db.saveStopwatch(s);
						else {
							same = true;
							// Compares laps pair by pair, only up to the shorter list's length;
							// the time value is not compared.
							for (int i = 0; i < s.laps.size()
									&& i < ds.laps.size() && same; i++) {
								if (!s.laps.get(i).equals(ds.laps.get(i)))
									same = false;
							}
							// With saved laps [1,2] and backup laps [1,2,3], the saved one is
							// replaced and keeps its id. With saved [1,2,3] and backup [1,2],
							// nothing changes. With differing laps, the backup is saved under a
							// new name that no saved stopwatch uses.
							if (same && ds.laps.size() <= s.laps.size()) {
								db.removeSavedStopwatch(ds.id);
								s.id = ds.id;
								db.saveStopwatch(s);
							} else if (!same) {
								s.name = StringUtils.newName(
										s.name,
										new StringUtils.OnNewName() {
											@Override
											public boolean accept(String name) {
												return !db.savedStopwatchNameExists(name);
											}
										}, false);
								db.saveStopwatch(s);
							}
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									ActivityImportManageSavedStopwatches.this,
									R.string.backup_imported_succefully, Toast.LENGTH_LONG)
									.show();
						}
					});
					// The activity closes only after a successful import; on failure it stays open
					// and shows the error toast.
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									ActivityImportManageSavedStopwatches.this,
									R.string.error, Toast.LENGTH_LONG).show();
						}
					});
				}
				// Runs after both success and failure, so the progress dialog always goes away.
				p.dismiss();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rescans each time the screen returns, so files changed elsewhere show up.
		setAdapter();
	}
}
