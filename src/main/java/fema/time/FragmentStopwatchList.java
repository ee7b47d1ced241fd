/*
 * Lists the stopwatches kept by StopwatchService. Tapping a row opens ActivityStopWatch for it,
 * and a long press starts an action mode that can delete or save the selected stopwatches.
 * onResume installs a service listener through a bound connection, and onPause removes it; each
 * update replaces the adapter's list and ends any open action mode. A receiver registered in
 * onCreate and unregistered in onDestroy re-subscribes when a stopwatch is added. Selection state
 * lives in the adapter, not in the ListView's choice mode.
 */
package fema.time;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fema.time.intentutils.ActionReceiver;
import fema.time.intentutils.Actionable;
import fema.time.services.StopwatchService;
import fema.time.services.utils.GetServiceClass;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperServiceConnection;
import fema.time.utils.ConfirmRemoveDialog;
import fema.time.views.AddSomethingView;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentStopwatchList extends Fragment implements Actionable {
	StopwatchAdapter adap;
	ListView list;
	ActionReceiver ar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list, container, false);
		list = (ListView) v.findViewById(R.id.list);

		RelativeLayout layout = (RelativeLayout) v
				.findViewById(R.id.list_container);
		AddSomethingView emptyView = new AddSomethingView(getActivity(),
				getString(R.string.add_stopwatch).toUpperCase(Locale.US),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StopwatchService.addStopwatch(getActivity());
					}
				}) {
			{
				// Instance initializer of the anonymous subclass: the empty view fills the list
				// container.
				setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		};
		layout.addView(emptyView);
		list.setAdapter(adap = new StopwatchAdapter(getActivity(), emptyView));

		adap.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new mode would end the open one and clear its selection.
				if (mMode == null) {
					mMode = getActivity().startActionMode(new MyActionMode());
				}
				mMode.invalidate();

				adap.setCheckedValue(position, true);
				reloadActionBar();

				return true;
			}
		});

		adap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While the action mode is open, taps toggle selection instead of opening a
				// stopwatch, and unchecking the last row ends the mode.
				if (mMode != null) {
					adap.setCheckedValue(position, !adap.getCheckedValue(position));

					if (adap.getCheckedCount() > 0) {
						if (mMode != null) {
							mMode.invalidate();
						}
						reloadActionBar();
					} else {
						if (mMode != null) {
							mMode.finish();
						}
					}
				} else {
					// The id comes from the adapter's timers list at the tapped position.
					startActivity(new Intent(getActivity(),
							ActivityStopWatch.class).putExtra("id",
							adap.timers.get(position).id));
				}
			}
		});

		return v;
	}

	/**
	 * Null until the first getService call made while the service runs, and reset on disconnect so
	 * that the next call binds again.
	 */
	SuperServiceConnection<StopwatchService> conn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ar = ActionReceiver.registerActionReceiver(getActivity(), this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(ar);
		if (conn != null) {
			getActivity().unbindService(conn);
		}
	}

	@Override
	public void onAction(Context c, Actionable.ActionMap actions) {
		if (actions.hasAction("stopwatchAdded")) {
			added();
		}
	}

	/**
	 * called when a stopwatch has been added
	 **/
	public void added() {
		// A non-empty list only arrives through the service listener, so only an empty list means
		// no listener may be installed yet.
		if (adap.timers.isEmpty()) {
			setServiceListener();
		}
	}

	public void getService(final GetServiceClass gsc) {
		if (stopwatchWorking()) {
			if (conn == null) {
				// A flags value of 0 omits BIND_AUTO_CREATE, so binding never starts the service;
				// the stopwatchWorking check above already limits binding to a running service.
				getActivity().bindService(
						new Intent(getActivity(), StopwatchService.class),
						conn = new SuperServiceConnection<StopwatchService>() {
							@Override
							public void onServiceDisconnected(ComponentName componentName) {
								conn = null;
							}
						}, 0);
			}
			conn.getService(gsc);
		}
	}

	private boolean stopwatchWorking() {
		return GetServiceUtils.getServiceWorking(getActivity(),
				StopwatchService.class);
	}

	public void setServiceListener() {
		if (!stopwatchWorking()) {
			// With no service running, the list is simply emptied and no listener is installed.
			adap.setTimers(new ArrayList<StopwatchService.Stopwatch>());
		} else {
			getService(new GetServiceClass<StopwatchService>() {
				@Override
				public void onGottenService(StopwatchService service) {
					service.setStopwatchServiceListener(new StopwatchService.StopwatchServiceListener() {
						@Override
						public void onUpdate(ArrayList<StopwatchService.Stopwatch> stopwatches) {
							adap.setTimers(stopwatches);
							if (mMode != null) {
								// The new list makes any checked positions stale, and finishing
								// the mode clears them in onDestroyActionMode.
								mMode.finish();
							}
						}

					});
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setServiceListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Does nothing when the service is not running, because getService then neither binds nor
		// calls back.
		getService(new GetServiceClass<StopwatchService>() {
			@Override
			public void onGottenService(StopwatchService service) {
				service.setStopwatchServiceListener(null);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.stopwatch, menu);
	}

	private ActionMode mMode;

	private void reloadActionBar() {
		if (mMode != null) {
			mMode.setTitle(getResources().getQuantityString(
					R.plurals.x_stopwatches_selected, adap.getCheckedCount(),
					adap.getCheckedCount()));
		}
	}

	public class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.stopwatch_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, final Menu menu) {
			// Here, you can check the state of selected items to
			// determine a different action mode
			// menu that serves a different set of services based on the current
			// state of the the selected items.

			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.remove_stopwatches:

				final int size = adap.getCheckedCount();

				new ConfirmRemoveDialog(getActivity())
						.setQuantityMessage(R.plurals.stopwatches, size, size)
						.setOnRemoveListener(new ConfirmRemoveDialog.OnRemoveListener() {
							@Override
							public void onRemove() {
								// All selected stopwatches are read from adap.timers before any
								// delete call, so every index from getChecked refers to the same
								// list.
								final ArrayList<StopwatchService.Stopwatch> stops = new ArrayList<StopwatchService.Stopwatch>(
										size);
								for (int i : adap.getChecked()) {
									stops.add(adap.timers.get(i));
								}
								for (StopwatchService.Stopwatch s : stops) {
									s.delete();
								}
								mode.finish();
							}
						}).show();
				return true;
			case R.id.save_stopwatches:
				// Selected stopwatches are gathered on the UI thread, and only those not yet saved
				// are written on the background thread. The toast and the end of the mode are then
				// posted back to the UI thread.
				final ArrayList<StopwatchService.Stopwatch> st = new ArrayList<StopwatchService.Stopwatch>(adap.getCheckedCount());
				final ProgressDialog p = new ProgressDialog(getActivity());
				p.setMessage(getString(R.string.wait_please));
				// Not cancelable, so the user cannot act on the list until saving ends.
				p.setCancelable(false);
				p.setIndeterminate(true);
				p.show();

				for (int i : adap.getChecked()) {
					st.add(adap.timers.get(i));
				}

				new Thread() {
					@Override
					public void run() {
						for (StopwatchService.Stopwatch s : st) {
							if(!s.isSaved()) {
								s.saveCode(getActivity());
							}
						}
						getActivity().runOnUiThread(new Runnable() { @Override public void run() {
							Toast.makeText(getActivity(), R.string.selected_stopwatches_saved_succefully, Toast.LENGTH_SHORT).show();
							mode.finish();
						}});
						p.dismiss();
					}
				}.start();
				// Falls through to return true after the switch.
				break;
			default:
				mode.finish();
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the adapter's checks here resets selection on every exit path, including
			// deletes, saves and list updates.
			adap.cleanCheckedValues();
			mMode = null;
		}
	}
}
