/*
 * Shows the saved stopwatches from the database and lets the user open, rename, multi-select,
 * delete and export them to an XML file. onResume reloads the rows on a background thread and
 * hands them to setAdapter. setAdapter draws each row and asks the bound stopwatch service whether
 * that row's stopwatch is running now. The service is reached only through getService, which binds
 * once and only while the service is working; callbacks run whenever the connection delivers it.
 * Selection state lives in the adapter's checked values plus the action mode held in mMode, which
 * both click listeners consult and onDestroyActionMode clears.
 */
package fema.time;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fema.time.database.Database;
import fema.time.services.StopwatchService;
import fema.time.services.utils.GetServiceClass;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperServiceConnection;
import fema.time.utils.ConfirmRemoveDialog;
import fema.time.utils.EditTextDialog;
import fema.time.utils.GridAdapter;
import fema.time.utils.StringUtils;
import fema.time.utils.XmlUtils;
import fema.time.views.TwoLinesWithEditView;

import font.TextViewRobotoLight;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class ActivitySavedStopwatches extends Activity{

	/**
	 * Rows in display order. Adapter positions, click handlers and removal all index into this
	 * list, so it is replaced only by loadData, which then rebuilds the adapter.
	 */
	ArrayList<Database.SavedStopwatch> stopwatches;
	/**
	 * Maps each list position to whether that row's stopwatch was found running in the service. It
	 * is recreated empty by setAdapter, set false when a row is drawn, and set true by the
	 * asynchronous service answer.
	 */
	SparseBooleanArray runnings;
	ListView list;
	/**
	 * Null until the first getService call binds; reset to null on disconnect, so the next call
	 * binds again.
	 */
	SuperServiceConnection<StopwatchService> conn;
	GridAdapter adap;
	View emptyView;
	/**
	 * Open selection mode, or null when nothing is being selected.
	 */
	private ActionMode mMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.saved_stopwatches);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.list);
		list = (ListView)findViewById(R.id.list);
		((RelativeLayout)findViewById(R.id.list_container)).addView(emptyView = new TextViewRobotoLight(this){{
			setText(R.string.no_saved_stopwatches);
			setGravity(Gravity.CENTER);
			// MATCH_PARENT in both directions, so the message fills the container.
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		}});
	}

	public void loadData(){
		final ProgressDialog p = new ProgressDialog(this);
		p.setIndeterminate(true);
		p.setCancelable(false);
		p.setMessage(getString(R.string.wait_please));
		p.show();
		new Thread(){
			@Override
			public void run() {
				// Reading the database runs off the UI thread. The list is swapped and the adapter
				// built on the UI thread only after the data has arrived.
				final ArrayList<Database.SavedStopwatch> loaded = Database.getInstance(ActivitySavedStopwatches.this).getSavedStopwatches();
				p.dismiss();
				runOnUiThread(new Runnable(){
					public void run() {
						stopwatches = loaded;
						setAdapter();
					}
				});
			}
		}.start();
	}

	/**
	 * Each call creates a fresh adapter and running map, so a reload drops both the checked rows
	 * and the cached running flags.
	 */
	public void setAdapter(){
		runnings = new SparseBooleanArray();
		// An 8 dp gap between rows, converted to pixels for the screen density.
		list.setDividerHeight(MetricsUtils.DpToPx(8, this));
		list.setAdapter(adap = new GridAdapter<TwoLinesWithEditView>(this, 1){
			@Override
			public TwoLinesWithEditView createView(final int position, int viewType) {
				return new TwoLinesWithEditView(ActivitySavedStopwatches.this);
			}
			@Override
			public void updateView(final int position, final TwoLinesWithEditView v) {
				final Database.SavedStopwatch s = stopwatches.get(position);
				v.setText1(s.name);
				v.setText2(StringUtils.toCompleteDateAndTime(ActivitySavedStopwatches.this,  new Date(stopwatches.get(position).saveTime), true, true, true));
				v.setEditOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						EditTextDialog e = new EditTextDialog(ActivitySavedStopwatches.this);
						e.setTitle(R.string.change_name);
						e.setText(s.name);
						e.setListener(new EditTextDialog.EditTextDialogListener(){
							public void onConfirm(String text) {
								Database.getInstance(ActivitySavedStopwatches.this).renameSavedStopwatch(s.id, text);
								// Updating the in-memory row as well as the database lets the
								// redraw show the new name without a reload.
								stopwatches.get(position).name = text;
								notifyDataSetChanged();
							}});
						e.show();
					}});
				// Reset before asking the service, because row views are reused. Otherwise a view
				// last drawn for a running stopwatch would keep its running flag and its hidden
				// edit button.
				runnings.put(position, false);
				v.setEditVisible(true);
				// A stopwatch that is currently running cannot be renamed
				getService(new GetServiceClass<StopwatchService>() {
					@Override
					public void onGottenService(StopwatchService service) {
						if(service.isDbIdRunning(s.id)){
							v.setText2(getString(R.string.this_stopwatch_currently_running));
							v.setEditVisible(false);
							runnings.put(position, true);
						}
					}
				});
			}

			@Override
			public int getNumberOfColumns(int row) {
				return 1;
			}

			@Override
			public int getViewCount() {
				// The empty view is refreshed whenever the list asks for the row count, so it
				// follows every data change.
				emptyView.setVisibility(stopwatches.isEmpty() ? View.VISIBLE : View.GONE);
				return stopwatches.size();
			}
		});
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adap.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View item,
					final int position, long id) {
				// In selection mode a tap toggles the row. Unchecking the last row finishes the
				// mode, and its destroy callback clears the selection.
				if(mMode != null){
					adap.setCheckedValue(position, !adap.getCheckedValue(position));
					if(adap.getCheckedCount() > 0){
						if(mMode != null){
							mMode.invalidate();
						}
						reloadActionBar();
					} else {
						if(mMode != null){
							mMode.finish();
						}
					}
				} else {
					final long dbId = stopwatches.get(position).id;
					// A running row opens the live stopwatch by its service id; any other row
					// opens by database id. Example: saved row 5 running as service stopwatch 2
					// sends "id"=2; when not running it sends "dbId"=5.
					if(runnings.get(position, false)){
						getService(new GetServiceClass<StopwatchService>() {
							@Override
							public void onGottenService(final StopwatchService service) {
								startActivity(new Intent(ActivitySavedStopwatches.this, ActivityStopWatch.class).putExtra("id", service.getStopwatchFromDbIdRunning(dbId).id));
							}
						});
					} else {
						startActivity(new Intent(ActivitySavedStopwatches.this, ActivityStopWatch.class).putExtra("dbId", dbId));
					}
				}
			}
		});
		adap.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press starts selection mode with the pressed row already checked. In an
				// open mode it adds the row: a new mode would end that one and clear its selection.
				if(mMode == null) mMode = startActionMode(new MyActionMode());
				mMode.invalidate();
				adap.setCheckedValue(position, true);
				reloadActionBar();
				return true;
			}});
	}
	private void reloadActionBar(){
		if(mMode != null){
			// The count picks the plural form of the title. For example, 3 checked rows gives the
			// "3 stopwatches selected" form.
			int count = adap.getCheckedCount();
			mMode.setTitle(getResources().getQuantityString(R.plurals.x_stopwatches_selected, count, count));
		}
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
			case R.id.export:
				exportData();
				break;
			case R.id.import_manage:
				startActivity(new Intent(this, ActivityImportManageSavedStopwatches.class));
				break;
			case R.id.folder:
				ActivitySettings.showSelectBackupFolderDialog(this);
				break;
			// Any item other than the three above, such as the Up arrow, closes the screen.
			default:
				finish();
		}
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_saved_stopwatches, menu);
		return true;
	}
	public void exportData(){
		final ProgressDialog p = new ProgressDialog(this);
		p.setIndeterminate(true);
		p.setCancelable(false);
		p.setMessage(getString(R.string.wait_please));
		p.show();
		new Thread(){
			@Override
			public void run() {
				File f = new File(ActivitySettings.getBackupPath(ActivitySavedStopwatches.this));
				// The folder is created if missing. If it cannot be made, opening the writer fails
				// and the catch below reports the error.
				f.mkdirs();
				try{
					// The current time in milliseconds goes into the file name, so each export
					// writes a new file rather than replacing one.
					PrintWriter writer = new PrintWriter(f.getAbsolutePath() + "/backup-" + System.currentTimeMillis() + ".xml");
					writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Stopwatches date=\"" + System.currentTimeMillis() + "\">\n");
					Database.getInstance(ActivitySavedStopwatches.this);
					for(Database.SavedStopwatch s : stopwatches){
						// Only the name is XML-encoded, because time and lap values are numbers. A
						// stopwatch named "A&B" with time 5000 and one lap at 1200 becomes a
						// stopwatch element with name "A&amp;B" and time "5000", holding one lap
						// element with time "1200".
						writer.print("\t<stopwatch name=\"" + XmlUtils.xmlEncode(s.name) + "\" time=\"" + s.time + "\">\n");
						for(Long l : s.laps){
							writer.print("\t\t<lap time=\"" + l + "\" />\n");
						}
						writer.print("\t</stopwatch>\n");
					}
					writer.print("</Stopwatches>");
					writer.close();
					runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(ActivitySavedStopwatches.this, R.string.export_ok, Toast.LENGTH_SHORT).show();
						}
					});
				} catch(Exception e){
					runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(ActivitySavedStopwatches.this, R.string.error, Toast.LENGTH_LONG).show();
						}
					});
				}
				p.dismiss();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up renames, imports or deletions made while the screen
		// was hidden.
		loadData();
		getService(new GetServiceClass<StopwatchService>() {
			@Override
			public void onGottenService(final StopwatchService service) {
				// Each service update redraws the visible rows, which asks again about their
				// running state.
				service.setStopwatchServiceListener(new StopwatchService.StopwatchServiceListener() {
					@Override
					public void onUpdate(
							ArrayList<StopwatchService.Stopwatch> stopwatches) {
						if(adap != null){
							adap.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The service has one listener: it is this screen's only while shown, as onResume sets it.
		if(conn != null && conn.service != null) conn.service.setStopwatchServiceListener(null);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only if getService ever created a connection.
		if(conn != null) unbindService(conn);
	}
	/**
	 * Binding with flags 0 does not start the service, so this binds only when the service already
	 * works. Later calls reuse the same connection, and a request made before it connects is
	 * handed to the connection to deliver.
	 */
	public void getService(GetServiceClass gsc){
		if(stopwatchWorking()){
			if(conn == null){
				bindService(new Intent(this, StopwatchService.class), conn = new SuperServiceConnection<StopwatchService>(){
					@Override
					public void onServiceDisconnected(ComponentName name) {
						conn = null;
					}}, 0);
			}
			conn.getService(gsc);
		}
	}
	private boolean stopwatchWorking(){
		return GetServiceUtils.getServiceWorking(this, StopwatchService.class);
	}
	public class MyActionMode implements ActionMode.Callback{
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.saved_stopwatch_context_menu, menu);
			return true;
		}
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu did not change.
			return false;
		}
		public boolean onActionItemClicked(final ActionMode mode,
				final MenuItem item) {
			boolean ret = true;
			switch(item.getItemId()){
				case R.id.remove_stopwatches:{
					// The checked positions are captured now, so the removal works on the
					// selection shown in the confirmation dialog.
					final ArrayList<Integer> arr = adap.getChecked();
					int size = arr.size();
					new ConfirmRemoveDialog(ActivitySavedStopwatches.this).setQuantityMessage(R.plurals.saved_stopwatches, size, size).setOnRemoveListener(new ConfirmRemoveDialog.OnRemoveListener(){
						@Override public void onRemove() {
							final ProgressDialog p = new ProgressDialog(ActivitySavedStopwatches.this);
							p.setIndeterminate(true);
							p.setCancelable(false);
							p.setMessage(getString(R.string.wait_please));
							p.show();
							new Thread(){
								@Override
								public void run() {
									Database db = Database.getInstance(ActivitySavedStopwatches.this);
									for(int i : arr){
										// These positions index the list as it was before removal.
										// It is not replaced until every row has been deleted, so
										// each index still points at the intended stopwatch.
										final long id = stopwatches.get(i).id;
										db.removeSavedStopwatch(id);
										getService(new GetServiceClass<StopwatchService>(){
											@Override
											public void onGottenService(StopwatchService service) {
												// Setting dbId to -1 detaches the running copy, if
												// there is one, from the saved row just removed.
												StopwatchService.Stopwatch running = service.getRunningSavedStopwatch(id);
												if(running != null) running.dbId = -1;
											}});
									}
									p.dismiss();
									runOnUiThread(new Runnable(){
										public void run() {
											// Reloading rebuilds the adapter. Finishing the mode
											// clears the checked values and mMode.
											loadData();
											mode.finish();
										}});
								}
							}.start();
						}
					}).show();
					break;
				}
				default:{
					// Any other item ends the mode and reports the click as not handled.
					mode.finish();
					ret = false;
					break;
				}
			}
			return ret;
		}
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the checks and mMode makes the next tap open a stopwatch instead of
			// toggling a selection.
			adap.cleanCheckedValues();
			mMode = null;
		}
	}
}
