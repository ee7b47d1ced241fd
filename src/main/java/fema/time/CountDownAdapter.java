/*
 * Shows countdown timers as a grid of CountDownView cards. It also keeps a map from countdown id
 * to the view last bound to it, so update can redraw a running timer without rebinding the grid.
 * setTimers copies the given list and refreshes the grid.
 */
package fema.time;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import fema.time.services.CountdownService;
import fema.time.utils.GridAdapter;
import fema.time.views.CountDownView;

import java.util.ArrayList;

public class CountDownAdapter extends GridAdapter<CountDownView> {
    final ArrayList<CountdownService.Countdown> timers = new ArrayList<CountdownService.Countdown>();
    /**
     * Keyed by countdown id; a recycled view can stay under an old id after it is rebound to
     * another timer.
     */
    final SparseArray<CountDownView> map = new SparseArray<>();
    final Context c;
    final View emptyView;
    public CountDownAdapter(Context c,View emptyView) {
        super(c,1);
        this.c = c;
        this.emptyView = emptyView;
        setMargin(MetricsUtils.DpToPx(8,c));
    }

    @Override
    public Object getItem(int position) {
        return map.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public boolean update(CountdownService.Countdown what) {
        boolean updated = false;
        final CountDownView v = map.get(what.id);
        // The mapped view is used only if its counter still has this id, because it may since show
        // another countdown. False tells the caller that no visible card matched.
        if (v != null && v.counter != null && v.counter.id == what.id) {
            updated = true;
            // The second value is elapsed time: 60000 total with 15000 remaining gives 45000.
            v.setTime(what.totalTime,what.totalTime-what.getRemainingTime());
        }
        return updated;
    }

    public void setTimers(ArrayList<CountdownService.Countdown> timers) {
        this.timers.clear();
        this.timers.addAll(timers);
        notifyDataSetChanged();
    }

    public ArrayList<CountdownService.Countdown> getTimers() {
        // Returns the internal list itself, which setTimers refills in place.
        return timers;
    }

    @Override
    public CountDownView createView(int column, int index_view) {
        return new CountDownView(c);
    }

    @Override
    public void updateView(int viewToUpdateIndex, CountDownView v) {
        final CountdownService.Countdown timer = timers.get(viewToUpdateIndex);
        v.setCounter(timer);
        // Records the latest binding so update can find this view by countdown id.
        map.put(timer.id, v);
    }

    @Override
    public int getNumberOfColumns(int row) {
        return Math.max(1,MetricsUtils.Measuredwidth_dp / 450);
    }

    @Override
    public int getViewCount() {
        emptyView.setVisibility(timers.isEmpty() ? View.VISIBLE : View.GONE);
        return timers.size();
    }

    @Override
    public int getLastRowGravity() {
        return getViewCount() < getNumberOfColumns(0) ? Gravity.CENTER : Gravity.LEFT;
    }
}
