/*
 * Draws two plots of a stopwatch's laps: the relative plot shows each lap's own duration, and the
 * cumulative plot shows the elapsed time at each lap. Both plots put the running current lap
 * first. The times list holds the cumulative lap times in order and now holds the live elapsed
 * time; both data providers read them directly, newest lap first. A listener on the stopwatch
 * delivers new laps through setTookTimes and ticks through updateTime. Each tick posts a refresh
 * that widens the relative plot's scale only when the current lap grows past the cached maximum.
 * The listener is removed in onPause and added back in onResume.
 */
package fema.time;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fema.time.services.StopwatchService;
import fema.time.utils.TimeUtils;
import fema.time.views.SimplePlotView;

import java.util.ArrayList;

public class FragmentLapStats extends Fragment {

	SimplePlotView relative;
	SimplePlotView cumulative;
	StopwatchService.Stopwatch stopwatch;
	final ArrayList<Long> times = new ArrayList<Long>();
	long now = 0;
	// -1 marks the cached maximum as stale
	double maxCache = 15 * 1000;

	/**
	 * Point 0 is the current lap and point k is lap number size - k + 1, so laps appear newest
	 * first. Example: times [10000, 25000] with now 32000 give three points: current 7000, lap 2
	 * at 15000, and lap 1 at 10000.
	 */
	private SimplePlotView.PlotDatasProvider relativeDataProvider = new SimplePlotView.PlotDatasProvider() {

		@Override
		public int getPlotLayersCount() {
			return 1;
		}

		@Override
		public String getPlotLayerName(int plotLayer) {
			return getString(R.string.relative_times);
		}

		@Override
		public int getPlotLayerIcon(int plotLayer) {
			return 0;
		}

		@Override
		public int getPlotLayerSubPlotsCount(int plotLayer) {
			return 1;
		}

		@Override
		public int getPlotLayerColor(int plotLayer, int subPlot) {
			return 0xff33b5e5;
		}

		@Override
		public int getPointCount(int plotlayer) {
			return times.size() + 1;
		}

		@Override
		public String getPointLabel(int plotLayer, int pointIndex) {
			return pointIndex == 0 ? getString(R.string.current) : Integer
					.toString(times.size() - pointIndex + 1);
		}

		@Override
		public double getPointValue(int plotLayer, int pointIndex, int subPlot) {
			// The current lap runs from the last recorded lap time, or from zero when no lap is
			// recorded yet.
			if (pointIndex == 0) {
				return times.isEmpty() ? now : now
						- times.get(times.size() - 1);
			} else {
				final int i = times.size() - pointIndex;
				// Lap durations are differences of neighbouring cumulative times; the first lap
				// starts at zero.
				return i == 0 ? times.get(0) : times.get(i) - times.get(i - 1);
			}
		}

		@Override
		public String getPointCaption(int plotLayer, int pointIndex, int subPlot) {
			if (pointIndex == 0) {
				return TimeUtils
						.getTimeRapresentation(getActivity(),
								times.isEmpty() ? now : now
										- times.get(times.size() - 1));
			} else {
				final int i = times.size() - pointIndex;
				return TimeUtils
						.getTimeRapresentation(
								getActivity(),
								i == 0 ? times.get(0) : times.get(i)
										- times.get(i - 1));
			}
		}

		@Override
		public double getMaxValue(int plotLayer) {
			// Returns the cached scale, so queries do not rescan every lap.
			return loadMax(plotLayer);
		}

		@Override
		public double getMinValue(int plotLayer) {
			return 0;
		}

		@Override
		public boolean drawTextUp(int plotLayer, int subPlot, int pointIndex) {
			return true;
		}
	};
	private SimplePlotView.PlotDatasProvider cumulativeDataProvider = new SimplePlotView.PlotDatasProvider() {

		@Override
		public int getPlotLayersCount() {
			return 1;
		}

		@Override
		public String getPlotLayerName(int plotLayer) {
			return getString(R.string.cumulative_times);
		}

		@Override
		public int getPlotLayerIcon(int plotLayer) {
			return 0;
		}

		@Override
		public int getPlotLayerSubPlotsCount(int plotLayer) {
			return 1;
		}

		@Override
		public int getPlotLayerColor(int plotLayer, int subPlot) {
			return 0xff33b5e5;
		}

		@Override
		public int getPointCount(int plotlayer) {
			return times.size() + 1;
		}

		@Override
		public String getPointLabel(int plotLayer, int pointIndex) {
			return pointIndex == 0 ? getString(R.string.current) : Integer
					.toString(times.size() - pointIndex + 1);
		}

		@Override
		public double getPointValue(int plotLayer, int pointIndex, int subPlot) {
			if (pointIndex == 0) {
				// The cumulative value of the current point is the live elapsed time itself.
				return now;
			} else {
				final int i = times.size() - pointIndex;
				return times.get(i);
			}
		}

		@Override
		public String getPointCaption(int plotLayer, int pointIndex, int subPlot) {
			if (pointIndex == 0) {
				return TimeUtils.getTimeRapresentation(getActivity(), now);
			} else {
				final int i = times.size() - pointIndex;
				return TimeUtils.getTimeRapresentation(getActivity(),
						times.get(i));
			}
		}

		@Override
		public double getMaxValue(int plotLayer) {
			// The larger of 15000, now and the last lap time; with the example above this gives
			// 32000.
			return times.isEmpty() ? Math.max(15 * 1000, now) : Math.max(
					Math.max(15 * 1000, now), times.get(times.size() - 1));
		}

		@Override
		public double getMinValue(int plotLayer) {
			return 0;
		}

		@Override
		public boolean drawTextUp(int plotLayer, int subPlot, int pointIndex) {
			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {
		View v = inflater.inflate(R.layout.stopwatch_stats, container, false);
		relative = (SimplePlotView) v.findViewById(R.id.plot_1);
		cumulative = (SimplePlotView) v.findViewById(R.id.plot_2);
		relative.setPlotDatasProvider(relativeDataProvider);
		cumulative.setPlotDatasProvider(cumulativeDataProvider);
		// Loads the laps here because setTookTimes ignores calls made before the plot views exist,
		// such as a setStopwatch that runs before the view is created.
		setTookTimes();
		updatePlotsVisibility();
		return v;
	}

	public void setTookTimes() {
		if (stopwatch != null) {
			setTookTimes(stopwatch.getTimes());
		}
	}

	public void setTookTimes(ArrayList<Long> times) {
		// Skipped while either plot view is still null. The contents of the final list are
		// replaced rather than the reference, because both providers read that list.
		if (this.times != null && relative != null && cumulative != null) {
			this.times.clear();
			this.times.addAll(times);
			notifyChanges();
			updatePlotsVisibility();
		}
	}

	boolean isPaused = false;

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		if (stopwatch != null) {
			stopwatch.removeStopwatchListener(listener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		if (stopwatch != null) {
			// Re-registers the listener removed in onPause and reloads now and the laps, which may
			// have changed while paused.
			setStopwatch(stopwatch);
		}
	}

	public void setStopwatch(StopwatchService.Stopwatch stopwatch) {
		this.stopwatch = stopwatch;
		stopwatch.addStopwatchListener(listener);
		now = stopwatch.getElapsedTime();
		setTookTimes();
	}

	private void updatePlotsVisibility() {
	}

	private void notifyChanges() {
		// Marking the cache stale forces loadMax to recompute from all relative points before both
		// plots redraw.
		maxCache = -1;
		loadMax(0);
		relative.notifyDataSetChanged();
		cumulative.notifyDataSetChanged();
	}

	private double loadMax(final int plotLayer) {
		if (maxCache != -1)
			return maxCache;
		else {
			// The result is never below 15000. With the example above, the point values 7000,
			// 15000 and 10000 give 15000.
			double max = Math.max(15 * 1000,
					times.isEmpty() ? now : now - times.get(times.size() - 1));
			int size = relativeDataProvider.getPointCount(plotLayer);
			for (int i = 0; i < size; i++) {
				double value = relativeDataProvider
						.getPointValue(plotLayer, i, 0);
				if (value > max)
					max = value;
			}
			return (maxCache = max);
		}
	}

	final StopwatchService.Stopwatch.StopwatchListener listener = new StopwatchService.Stopwatch.StopwatchListener() {

		private final Runnable postNotifyChanges = new Runnable() {

			@Override
			public void run() {
				// The posted refresh may run after the fragment is detached; in that case nothing
				// is touched.
				if (isAdded()) {
					final long newTime = times.isEmpty() ? now : now
							- times.get(times.size() - 1);
					// A longer current lap raises the cached scale and redraws the whole relative
					// plot. Otherwise the notify call receives 0, the index of the current-lap
					// point.
					if (newTime > maxCache) {
						maxCache = newTime;
						relative.notifyDataSetChanged();
					} else {
						relative.notifyDataSetChanged(0);
					}
					cumulative.notifyDataSetChanged();
				}
			}
		};

		@Override
		public void updateButtons() {
		}

		@Override
		public void onTimeTaken(long time, ArrayList<Long> allLaps) {
			setTookTimes(allLaps);
		}

		@Override
		public void onDelete() {
		}

		@Override
		public void updateTime(long time, StopwatchService.Stopwatch s) {
			// Repeated ticks with the same time cause no redraw.
			if (time == now)
				return;
			if (relative != null) {
				now = time;
				// now is updated here, and View.post queues the redraw to run on the view's UI
				// thread.
				relative.post(postNotifyChanges);
			}
		}

		@Override
		public void onNameChanged(String newName) {
		}

		@Override
		public void onDeleteLaps(ArrayList<Integer> indexes) {
		}
	};
}
