/*
 * Shows the times recorded by one stopwatch in a ListView through a TimesAdapter, and lets the
 * user select rows and remove them as laps. setStopwatch stores the stopwatch, registers the
 * listener and copies its elapsed time into now. Each callback then refreshes the adapter:
 * updateTime posts a header refresh to the UI thread, and lap changes rebuild the whole list.
 * onPause removes the listener and onResume registers it again through setStopwatch. Rows use the
 * ListView's multiple-choice checks, and mMode is non-null only while the contextual action mode
 * is open.
 */
package fema.time;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fema.time.services.StopwatchService;
import fema.time.utils.ConfirmRemoveDialog;

import java.util.ArrayList;

/**
 * Display times taken using stopwatch class. 
 **/
public class FragmentStopWatchLaps extends Fragment {
	ListView times;
	TimesAdapter adap;
	/**
	 * Null until setStopwatch is called.
	 */
	StopwatchService.Stopwatch s;
	/**
	 * Last elapsed time received from the stopwatch, copied into adap.now before every list
	 * update.
	 */
	long now;
	StopwatchService.Stopwatch.StopwatchListener listener = new StopwatchService.Stopwatch.StopwatchListener() {
		@Override
		public void onNameChanged(String newName) {
		}

		@Override
		public void onDeleteLaps(ArrayList<Integer> indexes) {
			setTookTimes();
		}

		@Override
		public void onTimeTaken(long takenTime, ArrayList<Long> allTimes) {
			setTookTimes();
			// The row-to-lap mapping depends on the lap count, so a new lap makes any existing
			// selection point at different laps. The selection and the action mode are dropped.
			// times is null until onCreateView runs.
			if (times != null) {
				times.clearChoices();
			}
			if (mMode != null) {
				mMode.finish();
			}
		}

		// Runs through times.post so the adapter and header are touched on the UI thread; for
		// example, with a last time of 30000 and now of 45000, newMax is 15000, and if adap.max
		// was 12000 it becomes 15000 and the header is redrawn through the MAX_CHANGED variant.
		private final Runnable postTookTimes = new Runnable() {
			@Override
			public void run() {
				long newMax;
				// se è vuoto il maxTime è pari al tempo attuale, altrimenti è
				// pari al tempo attuale - l ultimo tempo impostato!
				if (adap.times.isEmpty()) {
					newMax = now;
				} else {
					newMax = now
							- adap.times.get(adap.times.size() - 1).longValue();
				}
				if (adap.max < newMax) {
					adap.max = newMax;
					adap.updateHeaderMAX_CHANGED(now);
				} else {
					adap.updateHeader(now);
				}
			}
		};

		@Override
		public void updateTime(long time, StopwatchService.Stopwatch s) {
			// Repeated ticks with the same time, and ticks while the fragment is not attached, do
			// no work.
			if (now != time && isAdded()) {
				now = time;
				if (times != null) {
					times.post(postTookTimes);
				}
			}
		}

		@Override
		public void updateButtons() {
		}

		@Override
		public void onDelete() {
		}
	};

	/**
	 * Read when the view is created and on every click, so disableLapsSelecting works whether it
	 * is called before or after onCreateView.
	 */
	boolean disableSelection = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stopwatch_laps, container, false);

		times = (ListView) v.findViewById(R.id.times);

		if (disableSelection) {
			times.setChoiceMode(ListView.CHOICE_MODE_NONE);
		} else {
			times.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		// adap is null before this point, so earlier setTookTimes calls do nothing; the call just
		// below fills the new adapter.
		times.setAdapter(adap = new TimesAdapter(getActivity()));

		setTookTimes();
		setOnClickListeners();
		return v;
	}

	public void setTookTimes() {
		if (s != null) {
			setTookTimes(s.getTimes());
		}
	}

	public void setTookTimes(ArrayList<Long> times) {
		if (adap != null) {
			adap.now = now;
			adap.update(times);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (s != null) {
			s.removeStopwatchListener(listener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (s != null) {
			// Adds again the listener that onPause removed and refreshes now, which stopped
			// updating while paused.
			setStopwatch(s);
		}
	}

	public void setStopwatch(StopwatchService.Stopwatch s) {
		this.s = s;
		// Adds the listener on every call; the removal in onPause balances the call made in
		// onResume.
		s.addStopwatchListener(listener);

		now = s.getElapsedTime();
		setTookTimes();
	}

	private void setOnClickListeners() {
		times.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!disableSelection) {
					SparseBooleanArray checked = times.getCheckedItemPositions();
					boolean hasCheckedElement = false;
					// Stops at the first true value, because getCheckedItemPositions can also hold
					// false entries for rows that were unchecked.
					for (int i = 0; i < checked.size() && !hasCheckedElement; i++) {
						hasCheckedElement = checked.valueAt(i);
					}
					if (hasCheckedElement) {
						if (mMode == null) {
							(mMode = getActivity().startActionMode(
									new MyActionMode())).invalidate();
						} else {
							mMode.invalidate();
							reloadActionBar();
						}
					} else if (mMode != null) {
						mMode.finish();
					}
				}
			}
		});
		times.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (!disableSelection) {
					if (mMode == null) {
						// Start an action mode
						mMode = getActivity().startActionMode(
								new MyActionMode());
					}

					mMode.invalidate();

					// A long click only ever checks the row, never unchecks it, and then the title
					// is updated with the new count.
					times.setItemChecked(position, true);
					reloadActionBar();
				}
				return true;
			}
		});
	}

	private void reloadActionBar() {
		if (mMode != null) {
			mMode.setTitle(getResources().getQuantityString(
					R.plurals.x_laps_selected, times.getCheckedItemCount(),
					times.getCheckedItemCount()));
		}
	}

	private ActionMode mMode;

	public class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.laps_context_menu, menu);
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
			case R.id.remove_laps:

				final SparseBooleanArray checkedItems = times
						.getCheckedItemPositions();
				// Only checked rows count: the array also keeps unchecked ones.
				final int size = times.getCheckedItemCount();

				new ConfirmRemoveDialog(getActivity())
						.setQuantityMessage(R.plurals.laps, size, size)
						.setOnRemoveListener(new ConfirmRemoveDialog.OnRemoveListener() {
							@Override
							public void onRemove() {
								final ArrayList<Integer> lapIndexes = new ArrayList<Integer>();
								for (int i = 0; i < checkedItems.size(); i++) {
									// Row 0 is never removed, and rows are numbered in reverse of
									// the times list: with 5 times, row 1 maps to index 4 and row
									// 5 maps to index 0.
									if (checkedItems.valueAt(i)
											&& checkedItems.keyAt(i) != 0) {
										int indiceTempoDaRimuovere = adap.times
												.size() - checkedItems.keyAt(i);
										lapIndexes.add(indiceTempoDaRimuovere);
									}
								}
								s.deleteLaps(lapIndexes);
								// Ending the mode clears the list's choices in
								// onDestroyActionMode.
								mode.finish();
							}
						}).show();

				return true;
			default:
				// Any other menu item ends the mode without acting.
				mode.finish();
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Every way the mode can end, whether remove, back or a new lap, leaves the list with
			// no checked rows, and a null mMode lets the next selection start a fresh mode.
			times.clearChoices();
			mMode = null;
		}
	}

	/**
	 * Works before the view exists as well, because onCreateView reads the flag.
	 */
	public void disableLapsSelecting() {
		disableSelection = true;
		if (times != null) {
			times.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}

}
