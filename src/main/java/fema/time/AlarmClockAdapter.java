/*
 * Fills a grid with one AlarmView card per alarm in the list. Columns scale with screen width, and
 * the empty-state view is toggled whenever the count is read.
 */
package fema.time;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import fema.time.alarm.Alarm;
import fema.time.utils.GridAdapter;
import fema.time.views.AlarmView;

import java.util.ArrayList;

public class AlarmClockAdapter extends GridAdapter<AlarmView> {
    ArrayList<Alarm> list;
    final Context c;
    final View emptyView;
    public AlarmClockAdapter(ArrayList<Alarm> list,Context c,View emptyView) {
        super(c,1);
        this.list = list;
        this.c = c;
        this.emptyView = emptyView;
        setMargin(MetricsUtils.DpToPx(8,c));
    }
    @Override
    public AlarmView createView(int column, int index_view) {
        return new AlarmView(false,c);
    }

    @Override
    public void updateView(int viewToUpdateIndex, AlarmView v) {
        v.setAlarm(list.get(viewToUpdateIndex));
    }
    @Override
    public int getNumberOfColumns(int row) {
        // One column per full 450 dp, never fewer than one: 1000 dp gives 2 and 400 dp gives 1.
        return  Math.max(1,MetricsUtils.Measuredwidth_dp / 450);
    }

    @Override
    public int getViewCount() {
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        return list.size();
    }

    @Override
    public int getLastRowGravity() {
        // When there are fewer cards than first-row columns, they are centred instead of packed to
        // the left.
        return getViewCount() < getNumberOfColumns(0) ? Gravity.CENTER : Gravity.LEFT;
    }

    /**
     * Only swaps the list reference and does not refresh the grid itself.
     */
    public void setAlarms(ArrayList<Alarm> alarms) {
        list = alarms;
    }
}
