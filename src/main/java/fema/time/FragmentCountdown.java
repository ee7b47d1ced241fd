/*
 * Shows the countdowns kept by CountdownService in a list, where tapping a row pauses, resumes or
 * resets it and a long press starts a contextual action mode for selecting and deleting several.
 * The service is reached through a bind made only while the service is already running. onResume
 * registers a listener that feeds the adapter whole lists and single updates, and onPause removes
 * that listener and unbinds. The mMode field links the click handlers to the action mode: while it
 * is non-null, taps toggle selection, and onDestroyActionMode clears the checks and sets it back
 * to null.
 */
package fema.time;

import android.content.ComponentName;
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

import fema.time.services.CountdownService;
import fema.time.services.utils.GetServiceClass;
import fema.time.services.utils.GetServiceUtils;
import fema.time.services.utils.SuperServiceConnection;
import fema.time.utils.ConfirmRemoveDialog;
import fema.time.views.AddSomethingView;
import fema.time.views.CountDownView;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentCountdown extends Fragment {

	CountDownAdapter adapter;
	ListView list;
	View emptyView;
	SuperServiceConnection<CountdownService> connection;

	@Override
	public void onResume() {
		super.onResume();
		setServiceListener();
	}
	
	/**
	 * Does nothing unless CountdownService is running. The binding is created once and reused
	 * through connection. Flag 0 means binding does not start the service, and a disconnect clears
	 * connection so the next call binds again.
	 */
	public void getService(final GetServiceClass gsc) {
		if (countdownWorking()) {
			if (connection == null)
				getActivity().bindService(new Intent(getActivity(),
						CountdownService.class), connection = new SuperServiceConnection<CountdownService>() {

					@Override
					public void onServiceDisconnected(ComponentName name) {
						connection = null;
					}

				}, 0);
			connection.getService(gsc);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list, container, false);
		list = (ListView) v.findViewById(R.id.list);
		((RelativeLayout) v.findViewById(R.id.list_container))
				.addView(emptyView = new AddSomethingView(getActivity(),
						getString(R.string.add_countdown).toUpperCase(Locale.US),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(getActivity(),
										CountdownCreator.class));
							}
						}) {
					{
						// Instance initializer of the anonymous subclass; it makes the empty view
						// fill the list container.
						setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								AbsListView.LayoutParams.MATCH_PARENT));
					}
				});
		// The same empty view added to the layout is also handed to the adapter.
		list.setAdapter(adapter = new CountDownAdapter(getActivity(), emptyView));
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setItemsCanFocus(false);
		adapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press always opens a new action mode and checks the pressed row, then
				// sets the title from the checked count.
				mMode = getActivity().startActionMode(new MyActionMode());
				mMode.invalidate();
				adapter.setCheckedValue(position, true);
				reloadActionBar();
				return true;
			}
		});
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// While an action mode is open, a tap toggles the row. Unchecking the last checked
				// row finishes the mode, and its onDestroyActionMode clears the checks.
				if (mMode != null) {
					adapter.setCheckedValue(position, !adapter.getCheckedValue(position));

					if (adapter.getCheckedCount() > 0) {
						if (mMode != null) {
							mMode.invalidate();
						}
						reloadActionBar();
					} else
						if (mMode != null) {
							mMode.finish();
						}
				} else {
					((CountDownView)view).pauseOrResumeOrReset();
				}
			}
		});
		return v;
	}

	private boolean countdownWorking() {
		return GetServiceUtils.getServiceWorking(getActivity(),
				CountdownService.class);
	}

	public void setServiceListener() {
		// With the service stopped, the adapter gets an empty list instead of a binding.
		if (!countdownWorking()) {
			adapter.setTimers(new ArrayList<CountdownService.Countdown>());
		} else
			getService(new GetServiceClass<CountdownService>() {

				@Override
				public void onGottenService(CountdownService service) {
					service.setOnCountdownActionListener(new CountdownService.OnCountdownActionListener() {

						@Override
						public void onModify(ArrayList<CountdownService.Countdown> countdowns) {
							adapter.setTimers(countdowns);				
							// A full list replacement ends any selection, since the checked
							// positions refer to the old list.
							if (mMode != null) {
								mMode.finish();
							}
						}

						@Override
						public void onUpdate(int id, CountdownService.Countdown c) {
							adapter.update(c);
						}
					});
				}
			});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches the listener so the service stops pushing updates into this fragment's adapter
		// while it is paused.
		getService(new GetServiceClass<CountdownService>() {

			@Override
			public void onGottenService(CountdownService service) {
				service.setOnCountdownActionListener(null);
			}
		});
		// unbindService throws when the connection was never bound. That exception is ignored so
		// pausing does not fail.
		try {
			getActivity().unbindService(connection);
			connection = null;
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.countdown, menu);
	}

	private ActionMode mMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	private void reloadActionBar() {
		if (mMode != null)
			mMode.setTitle(getResources().getQuantityString(
					R.plurals.x_countdown_selected, adapter.getCheckedCount(),
					adapter.getCheckedCount()));
	}

	public class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.countdown_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.remove_countdowns:
				// The count is read once for the confirmation message. Nothing is removed until
				// the dialog calls onRemove.
				final int size = adapter.getCheckedCount();
				new ConfirmRemoveDialog(getActivity()).setQuantityMessage(R.plurals.countdowns, size, size)
				.setOnRemoveListener(new ConfirmRemoveDialog.OnRemoveListener() {

					@Override
					public void onRemove() {
						// Every checked index is turned into a countdown object before any removal
						// starts, so all indexes are looked up in the list as it was at
						// confirmation.
						final ArrayList<CountdownService.Countdown> toRemove = new ArrayList<CountdownService.Countdown>();
						for (int i : adapter.getChecked()) {
							toRemove.add(adapter.timers.get(i));
						}
						for (CountdownService.Countdown c : toRemove) {
							c.remove();
						}
						mode.finish();
					}
				}).show();
				break;
			default:
				// Any other item just closes the mode and reports the click as unhandled.
				mode.finish();
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs whenever the mode ends, so the checks and mMode are reset together.
			adapter.cleanCheckedValues();
			mMode = null;
		}
	}
}
