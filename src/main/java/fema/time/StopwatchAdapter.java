/*
 * Feeds StopwatchView cells to a GridAdapter from its own list of stopwatches, which setTimers
 * replaces. The column count comes from the screen width cached in MetricsUtils. Reading the view
 * count also shows or hides the empty view.
 */
package fema.time;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import fema.time.services.StopwatchService.Stopwatch;
import fema.time.utils.GridAdapter;
import fema.time.views.StopwatchView;

import java.util.ArrayList;

public class StopwatchAdapter extends GridAdapter<StopwatchView>{
    /**
     * Own list, so replacing the caller's list later does not change what is shown.
     */
    final ArrayList<Stopwatch> timers = new ArrayList<Stopwatch>();
    final Context context;
    final View emptyView;
    public StopwatchAdapter(Context context, final View emptyView){
            super(context, 1);
            this.context=context;
            this.emptyView=emptyView;
            setMargin(MetricsUtils.DpToPx(8, context));
    }
    @Override
    public Object getItem(int position) {
            return null;
    }
    @Override
    public boolean hasStableIds() {
            return true;
    }
    /**
     * Clears and refills the list in place, then notifies the grid.
     */
    public void setTimers(ArrayList<Stopwatch> timers){
            this.timers.clear();
            this.timers.addAll(timers);
            notifyDataSetChanged();
    }
    /**
     * Returns the internal list, so changes made through it bypass notifyDataSetChanged.
     */
    public ArrayList<Stopwatch> getTimers(){
            return this.timers;
    }
    @Override
    public StopwatchView createView(int position, int viewType) {
            return new StopwatchView(context);
    }
    @Override
    public void updateView(int position, StopwatchView v) {
            Stopwatch timer = timers.get(position);
            v.setStopwatch(timer);
    }
    @Override
    public int getNumberOfColumns(int rowNumber) {
            // One column per 450 dp, at least one, e.g. 960 dp gives 2 and 400 dp gives 1.
            return Math.max(1, MetricsUtils.Measuredwidth_dp/450);
    }
    @Override
    public int getViewCount() {
            // Toggles the empty view each time the count is read.
            emptyView.setVisibility(timers.isEmpty()?View.VISIBLE:View.GONE);
            return timers.size();
    }
    @Override
    public int getLastRowGravity() {
            // Centers a short last row, e.g. one stopwatch with two columns is centered.
            return getViewCount()<getNumberOfColumns(0)?Gravity.CENTER:Gravity.LEFT;
    }
}
